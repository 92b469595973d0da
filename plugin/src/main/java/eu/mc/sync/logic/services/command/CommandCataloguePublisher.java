/*
 * Periodically fetches the platform's command catalogue, filters it down to the commands the
 * current CommandPolicy allows, and uploads it page by page through Upload, skipping the upload
 * when the fingerprint matches the last complete send. start acquires a shared timer lease and
 * queues the first round. Each round calls publish and then schedules the next one: REFRESH_HOURS
 * after a success or an unchanged catalogue, or a delay from retryMinutes after a failure.
 * publishSoon clears the fingerprint and runs one extra pass without touching that chain. stop
 * closes the lease, after which schedule queues nothing, so the chain ends.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Publishes the allowed command list page by page, and again whenever it
 * changes. The first pass waits 30 seconds, after that it looks again every
 * six hours. When a send goes wrong it tries again after a minute, then after
 * five, then every fifteen minutes until a pass succeeds.
 */
public final class CommandCataloguePublisher {

    /** How often the catalogue is refreshed, in hours. */
    static final int REFRESH_HOURS = 6;

    /** When a send goes wrong: first after a minute, then after five, then after fifteen. */
    static final int[] RETRY_MINUTES = {1, 5, 15};

    /** Delay before the first send. */
    static final int FIRST_DELAY_SECONDS = 30;

    /**
     * Sends one page, and says whether it arrived.
     * Every page carries the page count and the total number of commands.
     */
    public interface Upload {
        /**
         * A false return makes publish stop at that page and mark the pass failed; publish passes
         * commands.size(), the number of commands, as the third argument.
         */
        boolean send(int page, int pages, int commandCount, String fingerprint, List<String> pageLines);
    }

    private final PlatformAdapter platform;
    private final Upload upload;

    /**
     * Null means not started or stopped; start, schedule, publishSoon and stop all synchronize on
     * this object before reading or replacing it.
     */
    private SharedTimer.Lease ticker;

    /** Fingerprint of what was sent last. */
    private volatile String sent;

    /** Failed passes in a row, decides the delay of the next retry. */
    private int failures;

    /** Whether the last attempt failed. */
    private volatile boolean lastFailed;

    /** Whether the last attempt failed, readable for whoever steers the retry. */
    boolean lastFailed() {
        // Written by publish on whichever thread runs it; round reads it right after its own
        // publish call.
        return lastFailed;
    }

    public CommandCataloguePublisher(PlatformAdapter platform, Upload upload) {
        this.platform = platform;
        this.upload = upload;
    }

    /** Starts the periodic publishing, does nothing when already started. */
    public synchronized void start() {
        if (ticker != null) {
            return;
        }
        // A second start finds ticker set and returns at the check above, so a running publisher
        // never gets two chains of rounds.
        ticker = SharedTimer.acquire("command-catalogue");
        schedule(FIRST_DELAY_SECONDS);
    }

    /** One publishing pass, then schedules the next one. */
    private void round() {
        publish();
        // An unchanged catalogue makes publish return false but leaves lastFailed false, so it
        // counts as a success and waits the full six hours.
        if (lastFailed) {
            // retry sooner after a failure
            failures++;
            // Example: the third failure in a row gives retryMinutes(3) = 15, so 900 seconds.
            schedule(TimeUnit.MINUTES.toSeconds(retryMinutes(failures)));
        } else {
            failures = 0;
            schedule(TimeUnit.HOURS.toSeconds(REFRESH_HOURS));
        }
    }

    /**
     * The delay of the next send after so many failures in a row:
     * the given minutes, staying at the last one from then on.
     */
    static int retryMinutes(int failures) {
        // Example: failures 1 gives index 0 (1 minute), 2 gives index 1 (5), 3 gives index 2 (15),
        // 10 is capped to 3 and also gives 15, and 0 is raised from -1 to index 0.
        return RETRY_MINUTES[Math.max(0, Math.min(failures, RETRY_MINUTES.length) - 1)];
    }

    private synchronized void schedule(long delaySeconds) {
        // A round that finishes after stop finds ticker null here, so nothing further is queued.
        if (ticker == null) {
            return;
        }
        ticker.scheduleWork(new Runnable() {
            @Override
            public void run() {
                round();
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Publishes again right away, no matter what has been sent before.
     */
    public synchronized void publishSoon() {
        // Cleared even when not started, so the first pass after a later start sends the catalogue
        // in full.
        sent = null;
        if (ticker == null) {
            return;
        }
        // A one-off pass; the periodic chain keeps its own timing and the failure counter is left
        // alone.
        ticker.executeWork(new Runnable() {
            @Override
            public void run() {
                publish();
            }
        });
    }

    /** Stops the periodic publishing. */
    public synchronized void stop() {
        if (ticker != null) {
            ticker.close();
            ticker = null;
        }
    }

    /** Sends now whatever is allowed, unless it is unchanged since the last successful send. */
    boolean publish() {
        // Reset first so lastFailed only ever describes this pass.
        lastFailed = false;
        try {
            String answer = platform.commandCatalogue(null);
            if (answer == null) {
                // no catalogue available, counts as a failure
                lastFailed = true;
                return false;
            }
            // only what Discord users are allowed to run
            answer = InternalQuery.allowedOnly(answer, new CommandPolicy(
                    platform.getCommandMode(),
                    platform.getAllowedCommands(),
                    platform.getDeniedCommands(),
                    platform.isDenyDefaultsEnabled()));

            List<String> commands = CommandCataloguePages.linesOf(answer);
            String fingerprint = CommandCataloguePages.fingerprint(commands);
            // Unchanged since the last complete send: nothing is uploaded and the pass does not
            // count as failed.
            if (fingerprint.equals(sent)) {
                return false;
            }
            int pages = CommandCataloguePages.pageCount(commands.size());
            for (int page = 1; page <= pages; page++) {
                // a failed page cancels the rest
                if (!upload.send(page, pages, commands.size(), fingerprint,
                        CommandCataloguePages.page(commands, page))) {
                    lastFailed = true;
                    return false;
                }
            }
            // Stored only after every page was accepted, so a pass that stops partway leaves the
            // old value and the next pass sends all pages again.
            sent = fingerprint;
            return true;
        } catch (Throwable t) {
            if (platform.getDevMode()) {
                platform.logInfo("Could not send the command list: " + t);
            }
            lastFailed = true;
            return false;
        }
    }
}
