/*
 * Sends a connect code to the hub on one background thread and hands the classified ConnectResult
 * to a callback. redeem guards with the busy flag and submits a task to the one-thread pool. The
 * task calls redeemNow, which posts the JSON body through ApiCall and passes the status and body
 * to ConnectResult.of. The busy flag is shared by the caller's thread and the worker: redeem sets
 * it, and it is cleared either by the task after the callback returns or by redeem itself when
 * submission fails.
 */
package eu.mc.sync.logic.services.connect;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCall;
import eu.mc.sync.rest.service.ApiEndpoints;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.ApiOutage;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Redeems a connect code against the management hub off the calling thread and
 * hands the outcome to a callback. The HTTP call is blocking, so it must never
 * run on the tick thread.
 *
 * <p>The request is a JSON body carrying the code and nothing else, sent
 * anonymously: a fresh installation has no usage token yet.</p>
 *
 * <p>Only one redeem runs at a time; a second request while one is in flight
 * is rejected instead of piling up behind the first. The pool's worker is
 * daemonized ({@link DaemonThreads}) so a wedged connect request can never keep
 * the JVM alive, and its core thread idles out after thirty seconds.</p>
 */
public final class ConnectService {

    private final PlatformAdapter platform;
    private final ApiCall api;
    /**
     * Stays true from a successful compareAndSet in redeem until the worker task ends; this flag
     * alone enforces the one-redeem-at-a-time rule.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final ThreadPoolExecutor worker;

    public ConnectService(PlatformAdapter platform, ApiErrorState errorState) {
        this(platform, new ApiCall(platform, errorState));
    }

    ConnectService(PlatformAdapter platform, ApiCall api) {
        this.platform = platform;
        this.api = api;
        this.worker = worker();
    }

    /**
     * Redeem the code asynchronously. {@code done} is invoked exactly once with
     * the classified outcome (an unreachable hub is mapped to
     * {@link ConnectResult#unreachable} rather than propagated) and runs on the
     * background worker thread, never on the server thread. Returns {@code false}
     * without touching the network when another redeem is already in flight or
     * the worker rejects the task.
     */
    public boolean redeem(String code, Consumer<ConnectResult> done) {
        // Atomic test-and-set: when two callers race, only one sees false and goes on.
        if (!busy.compareAndSet(false, true)) {
            return false;
        }
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        done.accept(redeemNow(code));
                    } finally {
                        // Cleared only after done returns, so a redeem started from inside the
                        // callback still sees busy and is refused with false.
                        busy.set(false);
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            // Submission failed, so no task will ever clear the flag; without this reset every
            // later redeem would be refused.
            busy.set(false);
            return false;
        }
    }

    private static ThreadPoolExecutor worker() {
        // One thread and room for one queued task; with the busy flag the pool never holds more
        // than one task at a time.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1), DaemonThreads.factory("connect"));
        // Lets even the single core thread end after 30 idle seconds; the next execute starts a
        // fresh one.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    ConnectResult redeemNow(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        try {
            ApiCall.Answer answer = api.postAnonymous(ApiEndpoints.CONNECT, body.toString());
            platform.logDebug("Connect code answered with HTTP " + answer.status());
            return ConnectResult.of(answer.status(), answer.body());
        } catch (IOException e) {
            // Only an IOException becomes a FAILED result, with its reason text taken from
            // ApiOutage.describe.
            return ConnectResult.unreachable(ApiOutage.describe(e));
        }
    }
}
