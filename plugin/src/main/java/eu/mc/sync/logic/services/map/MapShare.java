/*
 * Lets remote visitors browse the local BlueMap web server over peer-to-peer direct channels.
 * submit passes an offer to the offer pool. There, open checks that the feature can run and that
 * the visitor limit allows another channel, has DirectChannels answer it, and binds a new Caller
 * to the requested PublicView. Each later request on that channel comes back through the host
 * callback to onChannel, which finds the view by caller. get then checks the path, fetches the
 * page through LocalWeb and lets the view filter it. Settings and the config file are read again
 * on every call.
 */
package eu.mc.sync.logic.services.map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.files.FileOperations;
import eu.mc.sync.logic.services.files.FilesSettings;
import eu.mc.sync.logic.services.files.rtc.DirectChannels;
import eu.mc.sync.logic.services.files.rtc.WebRtcLibrary;
import eu.mc.sync.logic.services.general.DaemonThreads;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Shares the local BlueMap web server with visitors over direct channels, one channel per
 * visitor. */
public final class MapShare {

    /**
     * Handed to DirectChannels: 24 sessions in all, 2 per visitor and 32 requests per session.
     */
    static final int MAX_SESSIONS = 24;
    static final int MAX_SESSIONS_PER_VISITOR = 2;
    static final int MAX_REQUESTS_PER_SESSION = 32;
    /** Most map ids listed by worlds(). */
    static final int MAX_WORLDS = 32;
    /**
     * Used only when neither the settings nor BlueMap's config give a positive port.
     */
    static final int DEFAULT_PORT = 8100;

    /** Sizes of the fetch and offer pools. */
    static final int THREADS = 4;
    static final int QUEUE = 256;
    static final int OFFER_THREADS = 2;
    static final int OFFER_QUEUE = 8;

    /** No fragments, no whitespace, at most 1024 characters. */
    private static final Pattern PATH = Pattern.compile("/[A-Za-z0-9._~!$&'()*+,;=:@%/?-]{0,1023}");
    /** A segment may not start with a dot, so `.` and `..` never pass. */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_~-][A-Za-z0-9._~-]*");

    /** Everything the module needs. */
    public interface Host {
        FilesSettings settings();

        /** The server directory; the config file is looked for here. */
        File serverDirectory();

        /** The native library cache. */
        File nativesCache();

        void debug(String message);
    }

    /** Receives the reply to an offer. */
    public interface Answer {
        void send(FileFrame frame);
    }

    private final Host host;
    private final Gson gson;
    private final LocalWeb web;
    /**
     * A full fetch pool throws from execute, so the rejection reaches the code that handed over
     * the task.
     */
    private final ThreadPoolExecutor work = pool("map", THREADS, QUEUE, new ThreadPoolExecutor.AbortPolicy());
    /**
     * A full offer pool drops the task silently, and that offer never gets an answer.
     */
    private final ThreadPoolExecutor offers = pool("map-offer", OFFER_THREADS, OFFER_QUEUE,
            new ThreadPoolExecutor.DiscardPolicy());
    private final DirectChannels channels;

    /** What this visitor's channels serve, kept by the visitor's own object identity, so
     * sessions of one name never share a view; the entry goes with the visitor object. */
    private final Map<FileOperations.Caller, PublicView> views =
            Collections.synchronizedMap(new WeakHashMap<FileOperations.Caller, PublicView>());

    public MapShare(Host host, Gson gson) {
        this(host, gson, new LocalWeb());
    }

    MapShare(Host host, Gson gson, LocalWeb web) {
        this.host = host;
        this.gson = gson;
        this.web = web;
        // Built after work exists, because the host's work() hands out that pool; every channel
        // request arrives at onChannel.
        this.channels = new DirectChannels(new DirectChannels.Host() {
            @Override public File cache() { return host.nativesCache(); }
            @Override public Executor work() { return work; }
            @Override public FileFrame handle(final FileFrame request, final FileOperations.Caller caller) {
                return onChannel(request, caller);
            }
            @Override public void debug(String message) { host.debug(message); }
        }, gson, new DirectChannels.Limits(MAX_SESSIONS, MAX_SESSIONS_PER_VISITOR,
                MAX_REQUESTS_PER_SESSION, true));
    }

    /** "yes:bluemap" or "no:<reason>". */
    public String capability() {
        // The checks run in this order: the switch, a missing config file with no configured port,
        // a disabled webserver, and then whether direct channels can run at all. Example: with no
        // config file but mapPort 8123, it goes on to the library check.
        if (!host.settings().mapShare()) return "no:off";
        BlueMapConfig.WebServer server = BlueMapConfig.find(host.serverDirectory());
        if (server == null && host.settings().mapPort() == 0) return "no:not-found";
        if (server != null && !server.enabled()) return "no:disabled";
        String reason = WebRtcLibrary.unsupportedReason();
        // A null reason means direct channels are usable; the reason text itself is not passed on.
        return reason == null ? "yes:bluemap" : "no:p2p";
    }

    /** Answers the offer off the calling thread; a full queue drops it. */
    public void submit(final FileFrame request, final Answer answer) {
        // The reply is sent from an offer pool thread.
        offers.execute(new Runnable() {
            @Override public void run() { answer.send(open(request)); }
        });
    }

    /** The map ids this server can offer, comma-joined; null when the feature is off, empty
     * when none are found. */
    public String worlds() {
        // Off gives null and on with no ids gives an empty string, so callers can tell the two
        // apart.
        if (!host.settings().mapShare()) return null;
        StringBuilder out = new StringBuilder();
        for (String id : BlueMapConfig.mapIds(host.serverDirectory(), MAX_WORLDS)) {
            // Example: ids world and world_nether give "world,world_nether".
            out.append(out.length() == 0 ? "" : ",").append(id);
        }
        return out.toString();
    }

    /** Answers one map offer; every failure is answered with a failure frame. */
    public FileFrame open(FileFrame request) {
        try {
            // capability is checked again for every offer, so turning the module off stops new
            // channels at once.
            if (!capability().startsWith("yes")) throw new FileAccessException("disabled", "map");
            PublicView view = PublicView.of(request.header().get("view"));
            // Counts all open channels on this server, not only this visitor's, against the
            // requested view's limit; with a limit of 3 and 3 channels open, the offer fails as
            // busy.
            if (channels.openChannels() >= view.maxVisitors) {
                throw new FileAccessException("busy", null);
            }
            // The visitor is created and bound to its view before the answer is produced, so
            // requests on the new channel can find their view.
            String sdp = channels.answer(request.string("sdp"), host.settings().stunServers(),
                    host.settings().portRangeBegin(), host.settings().portRangeEnd(),
                    visitor(request.string("visitor"), view), request.number("expires", 0L));
            JsonObject answer = request.answer();
            answer.addProperty("sdp", sdp);
            return new FileFrame(answer);
        } catch (FileAccessException e) {
            // Every FileAccessException becomes a failure frame; its message is logged only when
            // it is present.
            host.debug("No map channel: " + e.code() + (e.getMessage() == null ? "" : " " + e.getMessage()));
            return request.failure(e);
        } catch (RuntimeException e) {
            host.debug("No map channel: " + e);
            return request.failure(new FileAccessException("bad-request", null));
        }
    }

    /** The caller identity of one channel: a fresh object per offer, so a name repeats
     * freely. The view is bound once, here. */
    FileOperations.Caller visitor(String name, PublicView view) {
        // The view is stored only here, in a weak map, and the entry is dropped once nothing else
        // references this Caller.
        FileOperations.Caller visitor = new FileOperations.Caller(false, false, name);
        views.put(visitor, view);
        return visitor;
    }

    /** Every fetch of one channel: the caller's identity picks the view. */
    FileFrame onChannel(FileFrame request, FileOperations.Caller caller) {
        PublicView view = views.get(caller);
        // A caller with no bound view gets not-found instead of a page.
        if (view == null) return request.failure(new FileAccessException("not-found", null));
        return get(request, view);
    }

    /** One fetch from BlueMap through the visitor's view. A fetch with the module off closes
     * all channels first. */
    FileFrame get(FileFrame request, PublicView view) {
        try {
            // Only the get operation is served; any other op is a bad request.
            if (!"get".equals(request.string("op"))) throw new FileAccessException("bad-request", "op");
            if (!host.settings().mapShare()) {
                // The first fetch after the module is turned off closes every channel, not just
                // this one, and then refuses the request.
                channels.closeAll();
                throw new FileAccessException("disabled", "map");
            }
            // The path is checked first. The view may then hide it as not-found or rewrite the
            // fetched page, and the port is worked out fresh for each fetch.
            String path = safePath(request.string("path"));
            if (path == null) throw new FileAccessException("bad-request", "path");
            if (view.hides(path)) throw new FileAccessException("not-found", null);
            LocalWeb.Page page = view.apply(path, web.get(port(), path), gson);
            JsonObject answer = request.answer();
            answer.addProperty("status", page.status);
            if (page.type != null) answer.addProperty("type", page.type);
            // A gzip page is marked so the receiver knows the body bytes are compressed.
            if (page.gzip) answer.addProperty("encoding", "gzip");
            return new FileFrame(answer, page.body);
        } catch (FileAccessException e) {
            return request.failure(e);
        } catch (IOException e) {
            // Connection and read errors become an io failure that carries the exception's
            // message.
            return request.failure(new FileAccessException("io", e.getMessage()));
        }
    }

    /** The operator's port when given, else the plugin's own config, else the default. */
    int port() {
        int configured = host.settings().mapPort();
        // Only a positive setting wins. With the setting 0, a config port of 8123 gives 8123, and
        // a config with no port gives 8100.
        if (configured > 0) return configured;
        BlueMapConfig.WebServer server = BlueMapConfig.find(host.serverDirectory());
        return server != null && server.port() > 0 ? server.port() : DEFAULT_PORT;
    }

    /** Checks the visitor's path before it reaches the web server: format first, then the
     * part before the query segment by segment. Null when the path is not usable. */
    static String safePath(String path) {
        // Example: /maps/../x fails on its .. segment, /a//b and /a/ fail on empty segments, and
        // /?x=1 passes because only the part before ? is split.
        if (path == null || !PATH.matcher(path).matches()) return null;
        // Beyond PATH's character set the query is not checked, and percent signs can appear only
        // there, since SEGMENT rejects them.
        String pathOnly = path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
        if (pathOnly.equals("/")) return path;
        // The -1 limit keeps trailing empty segments, so a trailing slash is rejected instead of
        // ignored.
        for (String segment : pathOnly.substring(1).split("/", -1)) {
            if (!SEGMENT.matcher(segment).matches()) return null;
        }
        return path;
    }

    public int openChannels() {
        return channels.openChannels();
    }

    /** Closes every channel and stops background work. */
    public void shutdown() {
        // Channels close first; shutdownNow then interrupts running fetches and offers and
        // discards the queued ones.
        channels.closeAll();
        work.shutdownNow();
        offers.shutdownNow();
    }

    private static ThreadPoolExecutor pool(String name, int threads, int queue,
            RejectedExecutionHandler full) {
        // Core and maximum sizes are equal, so the pool never grows beyond threads, and with core
        // timeout allowed, idle threads end after 30 seconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queue), DaemonThreads.numbered(name), full);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
