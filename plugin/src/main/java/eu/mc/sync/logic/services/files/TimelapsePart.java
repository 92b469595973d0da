/*
 * Not rebuilt in this project: recording and rendering the build timelapse, and event shots, need
 * the Minecraft client, downloaded under its EULA, and are left out. This part only says so: its
 * capabilities are no:off when the setting is off and no:<reason> otherwise, each timelapse.*
 * request gets one failure answer, an event shot gives null, and start and stop do nothing.
 */
package eu.mc.sync.logic.services.files;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.function.Consumer;

/** The server-side timelapse part, as far as this build has one: it reports why it is unavailable. */
public final class TimelapsePart {

    /** What the part gets from the file service; the settings-backed values are read fresh on each call. */
    public interface Host {
        PlatformAdapter platform();

        /** timelapse.enabled. */
        boolean allowed();

        /** timelapse.readFiles: whether unloaded chunks may be read from region files. */
        boolean readFiles();

        /** Where snapshots are kept. */
        File folder();

        /** The running Minecraft version, else the one the build names (may be "unknown"). */
        String minecraftVersion();

        /** timelapse.render.acceptDownload: the operator accepts the Minecraft EULA. */
        boolean renderAccepted();

        String renderFfmpeg();

        int renderThreads();

        long renderCacheBytes();

        /** Whether any player is online. */
        boolean playersOnline();

        String renderProcess();

        /** Bytes of the server's heap an inline render may use; 0 means auto. */
        long renderInlineHeap();
    }

    private final Host host;
    /** Why the part cannot run here, as a capability note. */
    private final String reason;

    TimelapsePart(Host host, String reason) {
        this.host = host;
        this.reason = reason;
    }

    /** {@code no:off} when the timelapse is switched off, else {@code no:<reason>}. */
    public String capability() {
        return host.allowed() ? "no:" + reason : "no:off";
    }

    /** {@code no:off} until the operator accepts the download, else {@code no:<reason>}. */
    public String renderCapability() {
        return host.renderAccepted() ? "no:" + reason : "no:off";
    }

    /** Event shots need the renderer, so they report as rendering does. */
    public String shotCapability() {
        return renderCapability();
    }

    /** Answers a timelapse.* request once, with a disabled failure that names the reason. */
    public void submit(FileFrame request, Consumer<FileFrame> answer) {
        answer.accept(request.failure(new FileAccessException(FileAccessException.DISABLED,
                host.allowed() ? "timelapse " + reason : "off")));
    }

    /** No renderer: no shot. */
    public String eventShot(EventShotRequest request) {
        return null;
    }

    /** Nothing is recorded, so there is nothing to start. */
    public void start() {
    }

    /** Nothing is recorded, so there is nothing to stop. */
    public void stop() {
    }
}
