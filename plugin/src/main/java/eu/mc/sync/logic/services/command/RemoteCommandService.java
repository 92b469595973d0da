/*
 * Receives commands and questions and reports each result through the transport, using three
 * separate worker queues. submit and drainPending feed the command queue, where pushed and fetched
 * commands run one after another. Questions go through ask to the query queue. When a queue will
 * not take work, the refusal is answered on the report queue. Everything that runs passes through
 * execute and handle, which check for a duplicate id, check the signature and claim the id, then
 * either answer a question from InternalQuery or vet a console command before the platform runs
 * it. Continuation questions share the nextPending slot, so at most one of them waits at a time.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.logic.services.general.DataAccessLog;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.logic.services.general.Worker;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Queues commands and questions received from Discord, checks them against
 * their signature and the command policy, runs them and reports the result.
 */
public class RemoteCommandService {

    /**
     * Each queue gets this many seconds in shutdown(). shutdown(Deadline) passes it as 5000 ms to
     * remainingMillis.
     */
    static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

    /**
     * Reported as a failed result whenever a queue refuses work for a reason other than shutdown.
     */
    private static final String BUSY =
            "The server is busy or shutting down; try again.";

    private final PlatformAdapter platform;
    private final CommandTransport transport;
    private final Supplier<CommandPolicy> policy;
    private final ConsoleWindow console;

    /**
     * Capacity of the query queue; once it is full, further questions are answered with BUSY.
     */
    static final int QUERY_QUEUE = 32;

    /**
     * Capacity of the command queue, also quoted in the debug messages when a command or a poll is
     * refused.
     */
    static final int COMMAND_QUEUE = 128;

    /** Commands, running one at a time in arrival order. */
    private final Worker worker = new Worker("mc-sync-commands", COMMAND_QUEUE);

    /** Questions get their own queue so they do not wait behind commands. */
    private final Worker queries = new Worker("mc-sync-queries", QUERY_QUEUE);

    /**
     * Capacity of the report queue; a report that does not fit is dropped and only logged.
     */
    static final int REPORT_QUEUE = 64;

    private final Worker reports = new Worker("mc-sync-command-reports", REPORT_QUEUE);

    /** The newest continuation question waiting; older ones are superseded by it. */
    private final AtomicReference<ServerCommandTO> nextPending = new AtomicReference<>();
    /**
     * Command ids and question ids are tracked apart, so a question never counts as a duplicate of
     * a command with the same id, or the reverse.
     */
    private final RecentIds executed = new RecentIds();
    private final RecentIds answered = new RecentIds();

    private final CommandSignatureCheck signatures;
    private final DataAccessLog access;

    public RemoteCommandService(PlatformAdapter platform, CommandTransport transport,
            ConsoleWindow console, Supplier<CommandPolicy> policy) {
        // The public constructor builds the signature check from the same platform.
        this(platform, transport, console, policy, new CommandSignatureCheck(platform));
    }

    /** Allows the signature check to be supplied, e.g. by tests. */
    RemoteCommandService(PlatformAdapter platform, CommandTransport transport,
            ConsoleWindow console, Supplier<CommandPolicy> policy, CommandSignatureCheck signatures) {
        this.platform = platform;
        this.transport = transport;
        this.console = console;
        this.policy = policy;
        this.signatures = signatures;
        // The access log is only handed on to InternalQuery.answer when a question is answered.
        this.access = new DataAccessLog(platform);
    }

    /** Queues one command for execution. A question goes to the query queue instead. */
    public void submit(final ServerCommandTO command) {
        // Null or incomplete commands are dropped without any report, because there may be no
        // usable id to report against.
        if (command == null || !command.isComplete()) {
            return;
        }
        if (InternalQuery.is(command.getCommand())) {
            ask(command);
            return;
        }
        // Worker.submit returning false means refusal. During shutdown the command is only logged.
        // When the queue is full, a BUSY failure is sent on the report queue so the caller does
        // not wait on the transport.
        if (!worker.submit(new Runnable() {
            public void run() { execute(command); }
        })) {
            if (worker.isShutdown()) {
                platform.logDebug("Command ignored: server is shutting down.");
            } else {
                platform.logDebug("Command not taken: " + COMMAND_QUEUE + " commands are waiting already.");
                reportLater(command.getId(), CommandResultTO.failed(BUSY));
            }
        }
    }

    /** Sends a report on the report queue instead of the calling thread. */
    private void reportLater(final String commandId, final CommandResultTO result) {
        // If this queue is full too, the result is lost and only a debug line records it.
        if (!reports.submit(new Runnable() {
            public void run() { transport.report(commandId, result); }
        })) {
            platform.logDebug("Command report dropped: " + REPORT_QUEUE + " reports are waiting already.");
        }
    }

    /** Fetches and runs the commands waiting, on the command queue. */
    public void drainPending() {
        // Polling runs as a task on the command queue, so fetched commands run in order with
        // pushed ones and never at the same time as them.
        if (!worker.submit(new Runnable() {
            public void run() { fetchAndExecute(); }
        })) {
            platform.logDebug(worker.isShutdown()
                    ? "Command polling skipped: server is shutting down."
                    : "Command polling skipped: " + COMMAND_QUEUE + " commands are waiting already.");
        }
    }

    public void shutdown() {
        // The queues stop one after another, and the report queue stops last, after the two queues
        // that feed it.
        worker.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
        queries.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
        reports.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
    }

    /** Stops the queues within what is left of the given deadline. */
    public void shutdown(Deadline deadline) {
        // Each queue gets what is left of the deadline, capped as passed, so a slow first queue
        // leaves less time for the later ones.
        worker.shutdownWithin(deadline.remainingMillis(SHUTDOWN_TIMEOUT_SECONDS * 1000L));
        queries.shutdownWithin(deadline.remainingMillis(SHUTDOWN_TIMEOUT_SECONDS * 1000L));
        reports.shutdownWithin(deadline.remainingMillis(SHUTDOWN_TIMEOUT_SECONDS * 1000L));
    }

    private void fetchAndExecute() {
        // A null batch means nothing to do. Commands in the batch run inline on this worker thread
        // in list order, while questions are handed to ask.
        List<ServerCommandTO> pending = transport.fetchPending();
        if (pending == null) {
            return;
        }
        for (ServerCommandTO command : pending) {
            if (command == null || !command.isComplete()) {
                continue;
            }
            if (InternalQuery.is(command.getCommand())) {
                ask(command);
            } else {
                execute(command);
            }
        }
    }

    /** Questions run on their own queue and never wait behind a command. */
    private void ask(final ServerCommandTO command) {
        // Only the newest continuation waits; the one it replaces is answered
        // with an empty result right away.
        if (InternalQuery.isContinuations(command.getCommand())) {
            // Example: continuation A arrives while the slot is empty, so a task is queued. B
            // arrives before that task runs, so A is answered with an empty result here, and the
            // queued task later runs B.
            ServerCommandTO superseded = nextPending.getAndSet(command);
            if (superseded != null) {
                reportLater(superseded.getId(), CommandResultTO.ok(""));
                return;
            }
            if (!queries.submit(new Runnable() {
                public void run() {
                    // Takes whatever is newest when the task runs and empties the slot, so the
                    // next continuation to arrive schedules a fresh task.
                    ServerCommandTO newest = nextPending.getAndSet(null);
                    if (newest != null) {
                        execute(newest);
                    }
                }
            })) {
                // On refusal the slot is emptied again. Whatever sits there, this command or a
                // newer one that replaced it meanwhile, gets the BUSY failure exactly once.
                ServerCommandTO stranded = nextPending.getAndSet(null);
                if (stranded != null) {
                    reportLater(stranded.getId(), CommandResultTO.failed(BUSY));
                }
            }
            return;
        }
        // Other questions are queued one task each, in arrival order.
        if (!queries.submit(new Runnable() {
            public void run() { execute(command); }
        })) {
            reportLater(command.getId(), CommandResultTO.failed(BUSY));
        }
    }

    /**
     * Runs on the worker threads. Any Throwable from handle is logged and reported as a failed
     * result with its message.
     */
    void execute(ServerCommandTO command) {
        try {
            handle(command);
        } catch (Throwable t) {
            // A command that throws must not vanish without an answer.
            String message = describe(t);
            platform.logSevere("Command from Discord failed: " + LogText.oneLine(message));
            transport.report(command.getId(), CommandResultTO.failed(message));
        }
    }

    private void handle(ServerCommandTO command) {
        RecentIds seen = InternalQuery.is(command.getCommand()) ? answered : executed;
        // This early check only skips known ids before the signature work. The id is claimed
        // through isNew only after the signature is accepted.
        if (seen.contains(command.getId())) {
            platform.logDebug("Skipping duplicate command " + LogText.oneLine(command.getId()) + ".");
            return;
        }
        // A non-null value is the reason for refusal and is reported as forbidden. Null means the
        // signature was accepted.
        String signatureRefusal = signatures.refusal(command);
        if (signatureRefusal != null) {
            platform.logSevere("Command from Discord rejected (signature: " + signatureRefusal + "): "
                    + LogText.oneLine(command.getCommand()));
            transport.report(command.getId(), CommandResultTO.forbidden(signatureRefusal));
            return;
        }
        if (!seen.isNew(command.getId())) {
            // Another thread took the same id while the signature was checked.
            platform.logDebug("Skipping duplicate command " + LogText.oneLine(command.getId()) + ".");
            return;
        }
        // One read per command, so all checks below use the same policy.
        CommandPolicy policy = this.policy.get();
        // Questions never reach the console. They are refused or answered by InternalQuery with
        // the same policy read above.
        if (InternalQuery.is(command.getCommand())) {
            String refusal = InternalQuery.refusal(command.getCommand(), policy, platform);
            if (refusal != null) {
                platform.logDebug("Question from Discord refused: " + LogText.oneLine(command.getCommand()));
                transport.report(command.getId(), CommandResultTO.forbidden(refusal));
                return;
            }
            transport.report(command.getId(),
                    CommandResultTO.ok(InternalQuery.answer(command.getCommand(), platform, console, policy, access)));
            return;
        }
        // Both CR and LF are refused anywhere in the text, before the policy is consulted.
        if (command.getCommand().indexOf('\n') >= 0 || command.getCommand().indexOf('\r') >= 0) {
            // An allowed command must not carry a second command behind a
            // line break.
            platform.logInfo("Command from Discord rejected (line break): "
                    + LogText.oneLine(command.getCommand()));
            transport.report(command.getId(), CommandResultTO.forbidden("A command must be a single line."));
            return;
        }
        // The log line names the policy mode, and the reason sent back comes from the policy
        // itself.
        if (!policy.allows(command.getCommand())) {
            platform.logInfo("Command from Discord rejected (" + policy.getMode() + "): "
                    + LogText.oneLine(command.getCommand()));
            transport.report(command.getId(),
                    CommandResultTO.forbidden(policy.rejectionReason(command.getCommand())));
            return;
        }
        platform.logInfo("Command from Discord" + issuedBy(command) + ": "
                + LogText.oneLine(command.getCommand()));
        // The outcome is never null and never throws here, so one of the three reports below is
        // always reached.
        CommandOutcome outcome = executeSafely(command.getCommand());
        // Unsupported is tested first, so its result is never reported as an ordinary failure.
        if (!outcome.isSupported()) {
            transport.report(command.getId(),
                    CommandResultTO.unsupported("Running commands is not supported on this platform."));
            return;
        }
        if (outcome.isSuccess()) {
            transport.report(command.getId(), CommandResultTO.ok(outcome.getOutput()));
        } else {
            transport.report(command.getId(), CommandResultTO.failed(outcome.getOutput()));
        }
    }

    /**
     * A null outcome from the platform counts as unsupported. A Throwable becomes a failed outcome
     * carrying its message, so handle reports it like any other failure.
     */
    private CommandOutcome executeSafely(String command) {
        try {
            CommandOutcome outcome = platform.executeConsoleCommand(command);
            return outcome == null ? CommandOutcome.unsupported() : outcome;
        } catch (Throwable t) {
            String message = describe(t);
            platform.logSevere("Command from Discord failed: " + LogText.oneLine(message));
            return CommandOutcome.failed(message);
        }
    }

    /**
     * Falls back to the simple class name when there is no message; for example, a
     * NullPointerException without a message yields "NullPointerException".
     */
    private static String describe(Throwable t) {
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    /**
     * Returns " by <name>" for a non-empty name and an empty string for null or "", so the log
     * line reads naturally either way.
     */
    private String issuedBy(ServerCommandTO command) {
        String name = command.getIssuedBy();
        return name == null || name.isEmpty() ? "" : " by " + LogText.oneLine(name);
    }

}
