/*
 * Takes remote file requests by id, queues them on a bounded pool of three workers and, on a
 * worker, decodes each one from inline base64 or a relay fetch and checks its signature before
 * routing it. The map op goes to MapShare, ops starting with timelapse. go to the timelapse part,
 * rtc becomes a direct-channel offer, and every other op goes to FileOperations. Each readable
 * request leads to exactly one relay answer, sent either inline by serve or later from a part's
 * callback. The constructor wires the parts together: it picks a settings file, a work folder and
 * a natives cache, and lends the same worker pool and FileOperations handler to DirectChannels.
 * The Minecraft version is fetched lazily and cached once the platform gives one, while settings
 * and capabilities are read again on each call.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.config.McSyncPaths;
import eu.mc.sync.config.TimelapseSettings;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.services.command.FileSignatureCheck;
import eu.mc.sync.logic.services.files.rtc.DirectChannels;
import eu.mc.sync.logic.services.files.rtc.WebRtcLibrary;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.map.MapShare;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The remote file manager: each request arrives over the {@link Relay} (or inline as base64), runs on a
 *  small bounded pool and is answered with one relay send. Map and timelapse requests go to their own parts,
 *  {@code rtc} opens a direct channel, everything else goes to {@link FileOperations}. */
public class FileService {

    /** The bounded pool: three workers and a queue of 64. Beyond the queue a request is dropped. */
    static final int THREADS = 3;
    /**
     * With THREADS, this bounds in-flight work: 3 running plus 64 waiting are accepted, and the
     * 68th concurrent submit is rejected by the default abort policy and caught in submit.
     */
    static final int QUEUE = 64;
    public static final int INLINE_LIMIT = 4096;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final Relay relay;

    /**
     * get() is called again wherever current values matter, so no FilesSettings object is held
     * across requests here.
     */
    private final FilesSettings.Source settings;
    private final TimelapseSettings.Source timelapseSettings;
    private final FileOperations operations;
    private final DirectChannels direct;
    /** The shared-folder map part. */
    private final MapShare map;
    /** The server-side timelapse part. */
    private final TimelapsePart timelapse;
    /**
     * Shared with DirectChannels through its Host, so direct-channel work and relay requests run
     * on the same three workers.
     */
    private final ThreadPoolExecutor work;
    /**
     * Given the request id and the raw request bytes, returns a refusal message, or null when the
     * request is accepted.
     */
    private final FileSignatureCheck signatures;

    /** The running server's Minecraft version as the platform reports it, or null when it reports none,
     *  nothing that looks like a version, or fails. */
    static String runningMinecraft(PlatformAdapter platform) {
        try {
            String version = platform.minecraftVersion();
            // The trimmed text is both checked and returned, so " 1.20.4 " yields "1.20.4"; a
            // blank or non-matching answer yields null.
            return version != null && looksLikeVersion(version.trim()) ? version.trim() : null;
        } catch (RuntimeException e) {
            // A throwing platform counts as no answer, so minecraft() will ask again on its next
            // call.
            return null;
        }
    }

    /** A digit first, then a short printable word. */
    private static boolean looksLikeVersion(String version) {
        // matches() must cover the whole string: a leading digit plus up to 31 letters, digits,
        // dots, hyphens, underscores or spaces, so at most 32 characters; "1.20.4" passes and
        // "v1.20" does not.
        return version.matches("[0-9][0-9A-Za-z.\\-_ ]{0,31}");
    }

    /**
     * Null means not yet known; volatile because worker threads and the timelapse part read and
     * write it.
     */
    private volatile String minecraft;

    /** The current answer, asked of the platform until it gives one. */
    private String minecraft() {
        String known = minecraft;
        // Two threads can both see null and both ask the platform, and the last write stands; once
        // a non-null value is stored the platform is never asked again.
        if (known == null) minecraft = known = runningMinecraft(platform);
        return known;
    }

    public FileService(PlatformAdapter platform, Gson gson, Relay relay) {
        // The public path builds the signature check from the platform itself; the package-private
        // constructor lets a different check be passed in.
        this(platform, gson, relay, new FileSignatureCheck(platform));
    }

    FileService(PlatformAdapter platform, Gson gson, Relay relay, FileSignatureCheck signatures) {
        this.platform = platform;
        this.gson = gson;
        this.relay = relay;
        this.signatures = signatures;

        File data = platform.dataDirectory();
        File server = platform.serverDirectory();
        // At least one directory is needed to place the settings files; with only a server
        // directory everything goes under its config subfolder.
        if (data == null && server == null) {
            throw new IllegalStateException("The platform names neither a data nor a server directory");
        }
        File base = data != null ? data : new File(server, "config");
        // Problems the settings source reports are passed to the platform's severe log.
        this.settings = new FilesSettings.Source(new File(base, "mc-sync-files.properties"),
                new Consumer<String>() {
                    @Override
                    public void accept(String message) {
                        platform.logSevere(message);
                    }
                });
        TimelapseSettings.Source fromPlatform = platform.timelapseSettings();
        // Timelapse settings the platform supplies take precedence over a properties file in the
        // base folder.
        this.timelapseSettings = fromPlatform != null ? fromPlatform
                : TimelapseSettings.Source.properties(new File(base, "mc-sync.properties"));

        // The work folder lives under the platform's storage root, or the base folder without one.
        File store = platform.storageDirectory() != null ? platform.storageDirectory() : base;
        File workFolder = McSyncPaths.filesFolder(store);
        // When there is no data directory, base is already server/config, so both cases fall back
        // to it.
        File dataHome = data == null ? base : data;
        this.operations = new FileOperations(gson, settings, server, dataHome, store, workFolder,
                new FileOperations.Log() {
                    @Override
                    public void info(String message) {
                        platform.logInfo(message);
                    }
                }, new FileOperations.Direct() {
                    @Override
                    public boolean available() {
                        return DirectChannels.possible();
                    }
                }, new FileOperations.Runtime() {
                    @Override
                    public String loader() {
                        String loader = BuildInfo.get().getLoader();
                        // A loader reported as "unknown" is passed on as null, so FileOperations
                        // sees the same value as for no loader at all.
                        return "unknown".equals(loader) ? null : loader;
                    }
                    @Override
                    public String minecraft() {
                        // Goes through the lazy cache, so FileOperations never queries the
                        // platform once a version is known.
                        return FileService.this.minecraft();
                    }
                });

        this.work = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(QUEUE), DaemonThreads.numbered("files"));
        // Core threads equal the maximum, so without this the three workers would never end; with
        // it they exit after 30 idle seconds and the pool can shrink to none.
        this.work.allowCoreThreadTimeOut(true);

        // The direct (P2P) layer: live channels answer the same FileFrame ops as the relay.
        this.direct = new DirectChannels(new DirectChannels.Host() {
            @Override
            public File cache() {
                // The same natives folder under the work folder serves both direct channels and
                // the map part.
                return new File(workFolder, "natives");
            }
            @Override
            public Executor work() {
                return work;
            }
            @Override
            public FileFrame handle(FileFrame request, FileOperations.Caller caller) {
                // Requests arriving over a direct channel reach the same FileOperations.handle as
                // relay requests, with the channel's caller.
                return operations.handle(request, caller);
            }
            @Override
            public void debug(String message) {
                platform.logDebug(message);
            }
        }, gson);

        // The shared-folder map: answers the `map` op.
        this.map = new MapShare(new MapShare.Host() {
            @Override
            public FilesSettings settings() {
                return settings.get();
            }
            @Override
            public File serverDirectory() {
                return server;
            }
            @Override
            public File nativesCache() {
                return new File(workFolder, "natives");
            }
            @Override
            public void debug(String message) {
                platform.logDebug(message);
            }
        }, gson);

        // The server-side timelapse part; its settings are re-read on each use.
        File timelapseFolder = McSyncPaths.timelapseFolder(store);
        // Every settings-backed Host method below calls timelapseSettings.get() on each call
        // rather than keeping a copy.
        this.timelapse = TimelapseGate.open(new TimelapsePart.Host() {
            @Override
            public PlatformAdapter platform() {
                return platform;
            }
            @Override
            public boolean allowed() {
                return timelapseSettings.get().enabled();
            }
            @Override
            public boolean readFiles() {
                return timelapseSettings.get().readFiles();
            }
            @Override
            public File folder() {
                return timelapseFolder;
            }
            @Override
            public String minecraftVersion() {
                String running = FileService.this.minecraft();
                // Falls back to the version recorded in BuildInfo when the platform gives no
                // usable one.
                return running != null ? running : BuildInfo.get().getMinecraftVersion();
            }
            @Override
            public boolean renderAccepted() {
                return timelapseSettings.get().acceptDownload();
            }
            @Override
            public String renderFfmpeg() {
                return timelapseSettings.get().ffmpeg();
            }
            @Override
            public int renderThreads() {
                return timelapseSettings.get().threads();
            }
            @Override
            public long renderCacheBytes() {
                return timelapseSettings.get().cacheBytes();
            }
            @Override
            public boolean playersOnline() {
                return !platform.onlinePlayers().isEmpty();
            }
            @Override
            public String renderProcess() {
                return timelapseSettings.get().process();
            }
            @Override
            public long renderInlineHeap() {
                return timelapseSettings.get().inlineHeapBytes();
            }
        });

        // Leftovers of an earlier run are cleaned up on load.
        this.operations.cleanUp();
        // Reads the settings once at start.
        this.settings.get();
    }

    /** Hand one request to the pool. {@code inline} is the request itself as base64; without it the request
     *  is fetched over the relay by {@code requestId}. A full queue drops the request. */
    public void submit(String requestId, String inline) {
        // A request without an id is dropped silently: there is no log line and no id to answer
        // to.
        if (requestId == null || requestId.isEmpty()) return;
        try {
            work.execute(new Runnable() {
                @Override
                public void run() {
                    FileService.this.serve(requestId, inline);
                }
            });
        } catch (RejectedExecutionException e) {
            // Nothing is sent back for a dropped request; only a debug line records it.
            platform.logDebug("File request " + requestId + " dropped: too many at once.");
        }
    }

    /** The largest request the relay fetch accepts: the upload limit plus headroom for the frame around it. */
    long maxFrameBytes() {
        // Example: with a 1000-byte upload limit the fetch accepts at most 1000 + 524288 + 4 =
        // 525292 bytes.
        return settings.get().maxUploadBytes() + FileFrame.MAX_HEADER + 4L;
    }

    /** Serve one request: decode, check the signature, do the file work, answer through the relay. An
     *  unreadable request gets no answer. */
    void serve(String requestId, String inline) {
        byte[] inbound;
        FileFrame request;
        try {
            // Inline data wins over a fetch; a bad base64 string throws IllegalArgumentException,
            // which is caught below like any other unreadable request.
            inbound = inline != null ? decodeBase64(inline) : relay.fetch(requestId, maxFrameBytes());
            request = FileFrame.decode(inbound, gson);
        } catch (IOException e) {
            platform.logDebug("File request " + requestId + " unreadable: " + e.getMessage());
            return;
        } catch (FileAccessException e) {
            platform.logDebug("File request " + requestId + " unreadable: " + e.getMessage());
            return;
        } catch (IllegalArgumentException e) {
            platform.logDebug("File request " + requestId + " unreadable: " + e.getMessage());
            return;
        }

        // May be null when the frame has no op; the null checks below then route it to
        // operations.handle.
        String op = request.string("op");
        // The signature is checked before any routing, so map, timelapse and rtc requests need it
        // just as much as plain file ops.
        String refusal = signatures.refusal(requestId, inbound);
        if (refusal != null) {
            platform.logDebug("File request " + requestId + " (" + LogText.oneLine(op) + ") refused: " + refusal);
            // The failure code is "unsigned" only when the refusal is exactly the unsigned-request
            // message, otherwise "signature"; in both cases the refusal text goes along.
            relay.answer(requestId, request.failure(new FileAccessException(
                    ("This server only accepts file requests signed by the MC-Sync bot, and this one is not "
                            + "signed. The bot needs an update.").equals(refusal) ? "unsigned" : "signature",
                    refusal)).encode(gson));
            return;
        }

        // The map op answers asynchronously through its own part.
        if ("map".equals(op)) {
            // serve returns right away, and the answer is sent from the map part's callback,
            // possibly on another thread.
            map.submit(request, new MapShare.Answer() {
                @Override
                public void send(FileFrame answer) {
                    relay.answer(requestId, answer.encode(gson));
                }
            });
            return;
        }
        // Timelapse ops answer asynchronously through the timelapse part.
        if (op != null && op.startsWith("timelapse.")) {
            timelapse.submit(request, new Consumer<FileFrame>() {
                @Override
                public void accept(FileFrame answer) {
                    relay.answer(requestId, answer.encode(gson));
                }
            });
            return;
        }
        FileFrame answer;
        try {
            // Caller.of sits inside the try, so a FileAccessException it throws becomes a failure
            // answer too.
            FileOperations.Caller caller = FileOperations.Caller.of(request);
            answer = "rtc".equals(op) ? openDirect(request, caller) : operations.handle(request, caller);
        } catch (FileAccessException e) {
            answer = request.failure(e);
        }
        // The single answer for rtc and plain file ops, whether it is a success or a failure.
        relay.answer(requestId, answer.encode(gson));
    }

    /** {@code rtc}: offer a direct channel. A refusal is answered as a normal failure. */
    private FileFrame openDirect(FileFrame request, FileOperations.Caller caller) {
        // One settings snapshot is taken so that mode, p2p flag, STUN servers and port range all
        // come from the same read.
        FilesSettings current = settings.get();
        try {
            // A file manager set to OFF refuses rtc even when p2p is switched on.
            if (current.mode() == FilesSettings.Mode.OFF) {
                throw new FileAccessException("disabled", null);
            }
            // The server's own p2p setting decides, whatever the bot asks for.
            if (!current.p2p()) {
                throw new FileAccessException("p2p-unavailable", "off");
            }
            // Passes the remote sdp with the server's STUN list, port range, caller and an expiry
            // that defaults to 0 when the request has none; the reply carries the local sdp.
            String sdp = direct.answer(request.string("sdp"),
                    current.stunServers(), current.portRangeBegin(), current.portRangeEnd(),
                    caller, request.number("expires", 0));
            JsonObject answer = request.answer();
            answer.addProperty("sdp", sdp);
            platform.logDebug("Direct file channel offered to " + caller.name + ".");
            return new FileFrame(answer);
        } catch (FileAccessException e) {
            // The "off" message is the one thrown above for p2p switched off; every other
            // p2p-unavailable cause gets a debug line.
            if ("p2p-unavailable".equals(e.code()) && !"off".equals(e.getMessage())) {
                // Switched off is not worth a log line; any other cause is.
                platform.logDebug("No direct file channel: " + e.getMessage());
            }
            return request.failure(e);
        }
    }

    /** {@code yes:<mode>} when the file manager is on, {@code no:off} when switched off. Read fresh on every
     *  call. */
    public String capability() {
        FilesSettings.Mode mode = settings.get().mode();
        // Example: a mode other than OFF whose wire() is "read" gives "yes:read".
        return mode == FilesSettings.Mode.OFF ? "no:off" : "yes:" + mode.wire();
    }

    /** {@code yes} when p2p is on and the native library is supported here, else {@code no:<why>}. */
    public String directCapability() {
        if (!settings.get().p2p()) return "no:off";
        String reason = WebRtcLibrary.unsupportedReason();
        // Reasons starting with "native" become "native", reasons longer than 24 characters become
        // "error", and any other reason is passed on as is; a null reason means the library is
        // supported.
        return reason == null ? "yes"
                : "no:" + (reason.startsWith("native") ? "native" : reason.length() > 24 ? "error" : reason);
    }

    public String mapCapability() {
        return map.capability();
    }

    public String mapWorlds() {
        return map.worlds();
    }

    public String timelapseCapability() {
        return timelapse.capability();
    }

    public String timelapseRenderCapability() {
        return timelapse.renderCapability();
    }

    /** The timelapse shot capability; {@code no:error} when the probe itself fails. */
    public String shotCapability() {
        // Unlike the other capability getters, this one goes through safeCapability, so a
        // RuntimeException or LinkageError from the timelapse part reads as no:error.
        return safeCapability(new Probe() {
            @Override
            public String read() {
                return timelapse.shotCapability();
            }
        });
    }

    /** Render one event shot; null when that fails. */
    public String eventShot(EventShotRequest request) {
        try {
            // LinkageError is caught alongside runtime failures, so a missing class in the
            // timelapse part also gives null instead of ending the caller's thread.
            return timelapse.eventShot(request);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** A capability probe; any failure reads as {@code no:error}. */
    private interface Probe { String read(); }

    private String safeCapability(Probe probe) {
        try {
            return probe.read();
        } catch (RuntimeException | LinkageError e) {
            return "no:error";
        }
    }

    /**
     * Delegates to the timelapse part; this class keeps no running state of its own for it.
     */
    public void startTimelapse() {
        timelapse.start();
    }

    public void stopTimelapse() {
        timelapse.stop();
    }

    public void shutdown() {
        // Parts are stopped before the pool; shutdownNow then interrupts the workers and discards
        // queued requests, which never get an answer.
        timelapse.stop();
        map.shutdown();
        direct.closeAll();
        work.shutdownNow();
    }

    static byte[] decodeBase64(String text) {
        // Throws IllegalArgumentException for input that is not valid base64, which serve treats
        // as an unreadable request.
        return Base64.getDecoder().decode(text);
    }

    /** The relay as far as this class needs it: fetch one request, send one answer. */
    public interface Relay {
        /**
         * maxBytes bounds how much one fetch may return; an IOException makes serve log the
         * request as unreadable.
         */
        byte[] fetch(String requestId, long maxBytes) throws IOException;
        void answer(String requestId, byte[] encodedFrame);
    }
}
