/*
 * Direct (peer-to-peer) channels over WebRTC. answer takes a remote offer, loads the
 * libdatachannel-java binding through WebRtcLibrary into its own class loader, and drives it by
 * reflection: it builds a peer with the given STUN servers and port range, sets the offer, waits
 * until the local candidates are gathered and returns the local description, so one signed round
 * trip opens a channel. Each binary message on a channel is one FileFrame; it is handed to the
 * Host on the Host's executor, with the caller the offer was bound to, and the Host's answer goes
 * back on the same channel. Limits bound the sessions in all, per visitor name and the requests
 * in flight per session; a session ends at its expiry, when its peer fails, closes or disconnects,
 * or on closeAll. When the binding cannot be loaded, answer fails with p2p-unavailable and the
 * loader's reason. The binding's callbacks must not close a peer themselves, so closing from them
 * is handed to the timer thread.
 */
package eu.mc.sync.logic.services.files.rtc;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.files.FileOperations;
import eu.mc.sync.logic.services.general.DaemonThreads;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Answers WebRTC offers and serves FileFrame requests over the resulting data channels. */
public final class DirectChannels {

    /** A session whose offer names no expiry lives this long. */
    static final long DEFAULT_LIFETIME = TimeUnit.HOURS.toMillis(2);
    /** How long an answer waits for the local candidates; after that it answers with what it has. */
    static final long GATHER_MILLIS = 10000;
    /** The limits when the owner names none: a few file-manager sessions, no replacing. */
    static final Limits DEFAULT_LIMITS = new Limits(8, 4, 16, false);
    /** The binding's package, as WebRtcLibrary loads it. */
    private static final String BINDING = "tel.schich.libdatachannel.";
    /** The binding calls back on its own threads; the handlers only hand work on. */
    private static final Executor CALLBACKS = Runnable::run;

    /** What the owner lends the channels. */
    public interface Host {
        /** The natives cache WebRtcLibrary loads into. */
        File cache();

        /** Where channel requests run. */
        Executor work();

        /** Serves one request of a channel; returns its one answer. */
        FileFrame handle(FileFrame request, FileOperations.Caller caller);

        void debug(String message);
    }

    /** Bounds on the sessions: in all, per visitor name, and requests in flight in one session. */
    public static final class Limits {
        final int sessions;
        final int perVisitor;
        final int inFlight;
        /** When a visitor is at its limit: true ends that visitor's oldest session to admit the new
         *  one (a reloaded page), false refuses the new one as busy. */
        final boolean replaceOldest;

        public Limits(int sessions, int perVisitor, int inFlight, boolean replaceOldest) {
            this.sessions = sessions;
            this.perVisitor = perVisitor;
            this.inFlight = inFlight;
            this.replaceOldest = replaceOldest;
        }
    }

    private final Host host;
    private final Gson gson;
    private final Limits limits;
    /** The live sessions, oldest first; also the lock for admitting and ending them. */
    private final List<Session> sessions = new ArrayList<Session>();
    /** Ends sessions at their expiry and closes peers off the binding's threads; its one thread
     *  ends when idle. */
    private final ScheduledThreadPoolExecutor timer;

    public DirectChannels(Host host, Gson gson) {
        this(host, gson, DEFAULT_LIMITS);
    }

    public DirectChannels(Host host, Gson gson, Limits limits) {
        this.host = host;
        this.gson = gson;
        this.limits = limits;
        this.timer = new ScheduledThreadPoolExecutor(1, DaemonThreads.factory("direct-channels"));
        this.timer.setKeepAliveTime(30, TimeUnit.SECONDS);
        this.timer.allowCoreThreadTimeOut(true);
        this.timer.setRemoveOnCancelPolicy(true);
    }

    /** Whether channels may be attempted on this host; loads nothing. */
    public static boolean possible() {
        return WebRtcLibrary.unsupportedReason() == null;
    }

    /** Opens a session for the remote offer and returns the local description. {@code expires} is
     *  epoch milliseconds, 0 for the default lifetime. The caller stays bound to the session. */
    public String answer(String offer, Collection<String> stunServers, int portBegin, int portEnd,
            FileOperations.Caller caller, long expires) throws FileAccessException {
        if (offer == null) throw new FileAccessException(FileAccessException.BAD_REQUEST, "sdp");
        ClassLoader binding;
        try {
            binding = WebRtcLibrary.load(host.cache(), DirectChannels.class.getClassLoader());
        } catch (IOException e) {
            throw new FileAccessException(FileAccessException.P2P_UNAVAILABLE, e.getMessage());
        }
        Session session = new Session(caller);
        admit(session);
        String local;
        try {
            local = session.open(binding, offer, stunServers, portBegin, portEnd);
        } catch (Exception | LinkageError e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            end(session, false);
            session.close();
            throw new FileAccessException(FileAccessException.P2P_UNAVAILABLE,
                    cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        long at = expires > 0 ? expires : System.currentTimeMillis() + DEFAULT_LIFETIME;
        session.expiry = timer.schedule(new Runnable() {
            @Override
            public void run() {
                if (end(session, false)) {
                    host.debug("Direct channel of " + session.caller.name + " expired.");
                    session.close();
                }
            }
        }, Math.max(0, at - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        // closeAll may have run while the peer was being built.
        synchronized (sessions) {
            if (sessions.contains(session)) return local;
        }
        session.close();
        throw new FileAccessException(FileAccessException.P2P_UNAVAILABLE, "closed");
    }

    /** Adds the session within the limits, or refuses it as busy. */
    private void admit(Session session) throws FileAccessException {
        Session replaced = null;
        synchronized (sessions) {
            List<Session> same = new ArrayList<Session>();
            for (Session live : sessions) {
                if (Objects.equals(live.caller.name, session.caller.name)) same.add(live);
            }
            if (same.size() >= limits.perVisitor) {
                if (!limits.replaceOldest || same.isEmpty()) {
                    throw new FileAccessException(FileAccessException.BUSY, "visitor");
                }
                replaced = same.get(0);
                sessions.remove(replaced);
            }
            if (sessions.size() >= limits.sessions) {
                if (replaced != null) sessions.add(0, replaced);
                throw new FileAccessException(FileAccessException.BUSY, "sessions");
            }
            sessions.add(session);
        }
        if (replaced != null) replaced.close();
    }

    /** Removes the session; true when it was still live. From a binding callback the peer is then
     *  closed on the timer thread. */
    private boolean end(final Session session, boolean fromCallback) {
        synchronized (sessions) {
            if (!sessions.remove(session)) return false;
        }
        if (fromCallback) {
            timer.execute(new Runnable() {
                @Override
                public void run() {
                    session.close();
                }
            });
        }
        return true;
    }

    public int openChannels() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /** Ends every session; used on shutdown and when the owner's feature is switched off. */
    public void closeAll() {
        List<Session> all;
        synchronized (sessions) {
            all = new ArrayList<Session>(sessions);
            sessions.clear();
        }
        for (Session session : all) session.close();
    }

    private static Class<?> type(ClassLoader binding, String name) throws ClassNotFoundException {
        return Class.forName(BINDING + name, true, binding);
    }

    /** Registers a handler for one of the binding's callback interfaces on the public listener
     *  container of {@code target} that is typed with it. */
    private static void listen(Object target, ClassLoader binding, String callback,
            final Consumer<Object[]> handler) throws ReflectiveOperationException {
        final Class<?> type = type(binding, callback);
        Object listener = Proxy.newProxyInstance(binding, new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() != Object.class) {
                handler.accept(args);
                return null;
            }
            if (method.getName().equals("equals")) return proxy == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            return type.getSimpleName();
        });
        for (Field field : target.getClass().getFields()) {
            if (!(field.getGenericType() instanceof ParameterizedType) || !Arrays.asList(
                    ((ParameterizedType) field.getGenericType()).getActualTypeArguments()).contains(type)) continue;
            Object container = field.get(target);
            for (Method register : container.getClass().getMethods()) {
                if (register.getName().equals("register") && register.getParameterCount() == 1) {
                    register.invoke(container, listener);
                    return;
                }
            }
        }
        throw new NoSuchFieldException(callback);
    }

    /** One peer connection with its bound caller. */
    private final class Session {
        /** Held for the session's life: the owner may key its state by this object. */
        final FileOperations.Caller caller;
        final AtomicInteger inFlight = new AtomicInteger();
        volatile ScheduledFuture<?> expiry;
        private Object peer;
        private boolean closed;

        Session(FileOperations.Caller caller) {
            this.caller = caller;
        }

        /** Builds the peer, sets the offer and returns the local description once gathered. */
        String open(ClassLoader binding, String offer, Collection<String> stunServers,
                int portBegin, int portEnd) throws Exception {
            Class<?> configType = type(binding, "PeerConnectionConfiguration");
            Object config = configType.getField("DEFAULT").get(null);
            List<URI> servers = new ArrayList<URI>();
            if (stunServers != null) for (String server : stunServers) servers.add(URI.create(server));
            config = configType.getMethod("withIceServers", Collection.class).invoke(config, servers);
            if (portBegin > 0 && portEnd >= portBegin) {
                // The binding takes ports as short; the bits above 32767 carry over unchanged.
                config = configType.getMethod("withPortRangeBegin", short.class).invoke(config, (short) portBegin);
                config = configType.getMethod("withPortRangeEnd", short.class).invoke(config, (short) portEnd);
            }
            Class<?> peerType = type(binding, "PeerConnection");
            Object created = peerType.getMethod("createPeer", configType, Executor.class).invoke(null, config, CALLBACKS);
            synchronized (this) {
                if (closed) {
                    peerType.getMethod("close").invoke(created);
                    throw new IllegalStateException("closed");
                }
                peer = created;
            }
            final CountDownLatch gathered = new CountDownLatch(1);
            listen(created, binding, "PeerConnectionCallback$GatheringStateChange", args -> {
                if (String.valueOf(args[1]).endsWith("COMPLETE")) gathered.countDown();
            });
            listen(created, binding, "PeerConnectionCallback$StateChange", args -> {
                String state = String.valueOf(args[1]);
                if ((state.endsWith("FAILED") || state.endsWith("CLOSED") || state.endsWith("DISCONNECTED"))
                        && end(this, true)) {
                    host.debug("Direct channel of " + caller.name + " ended: " + state);
                }
            });
            listen(created, binding, "PeerConnectionCallback$DataChannel", args -> {
                try {
                    listen(args[1], binding, "DataChannelCallback$Message", message -> {
                        if (message[1] instanceof ByteBuffer) received(message[0], (ByteBuffer) message[1]);
                    });
                } catch (ReflectiveOperationException e) {
                    host.debug("Direct channel of " + caller.name + " not served: " + e);
                }
            });
            Class<?> sdpType = type(binding, "SessionDescriptionType");
            peerType.getMethod("setRemoteDescription", String.class, sdpType)
                    .invoke(created, offer, sdpType.getField("OFFER").get(null));
            gathered.await(GATHER_MILLIS, TimeUnit.MILLISECONDS);
            Object local = peerType.getMethod("localDescription").invoke(created);
            if (local == null) throw new IllegalStateException("no local description");
            return local.toString();
        }

        /** One message from the remote side: a request frame, answered on the same channel. */
        void received(final Object channel, ByteBuffer data) {
            // The buffer belongs to the binding only during the callback.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            final FileFrame request;
            try {
                request = FileFrame.decode(bytes, gson);
            } catch (FileAccessException e) {
                send(channel, new FileFrame(new JsonObject()).failure(e), null);
                return;
            }
            if (inFlight.incrementAndGet() > limits.inFlight) {
                inFlight.decrementAndGet();
                send(channel, request.failure(new FileAccessException(FileAccessException.BUSY, null)), null);
                return;
            }
            try {
                host.work().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            send(channel, host.handle(request, caller), request);
                        } finally {
                            inFlight.decrementAndGet();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                inFlight.decrementAndGet();
                send(channel, request.failure(new FileAccessException(FileAccessException.BUSY, null)), null);
            }
        }

        /** Sends one frame as one message; an answer larger than the channel takes goes out as a
         *  too-large failure of its request instead. */
        private void send(Object channel, FileFrame frame, FileFrame request) {
            try {
                byte[] bytes = frame.encode(gson);
                int max = ((Number) channel.getClass().getMethod("maxMessageSize").invoke(channel)).intValue();
                if (request != null && max > 0 && bytes.length > max) {
                    bytes = request.failure(new FileAccessException(FileAccessException.TOO_LARGE,
                            String.valueOf(bytes.length))).encode(gson);
                }
                // The binding sends from direct buffers only.
                ByteBuffer out = ByteBuffer.allocateDirect(bytes.length);
                out.put(bytes).flip();
                channel.getClass().getMethod("sendMessage", ByteBuffer.class).invoke(channel, out);
            } catch (ReflectiveOperationException | RuntimeException e) {
                host.debug("Direct channel of " + caller.name + " could not send: " + e);
            }
        }

        /** Closes the peer once; blocks until its callbacks are done, so never from one of them. */
        void close() {
            ScheduledFuture<?> timeout = expiry;
            if (timeout != null) timeout.cancel(false);
            Object closing;
            synchronized (this) {
                closed = true;
                closing = peer;
                peer = null;
            }
            if (closing == null) return;
            try {
                closing.getClass().getMethod("close").invoke(closing);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                host.debug("Direct channel of " + caller.name + " did not close cleanly: " + e);
            }
        }
    }
}
