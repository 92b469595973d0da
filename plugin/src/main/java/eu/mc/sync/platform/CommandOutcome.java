/*
 * The result of running a console command: whether the platform can run commands at all, whether
 * this one succeeded, and the output it produced. Instances are immutable and the output is never
 * null, so callers can trim it without a check.
 */
package eu.mc.sync.platform;

/**
 * What came of a console command.
 */
public final class CommandOutcome {

    private static final CommandOutcome UNSUPPORTED = new CommandOutcome(false, false, "");

    private final boolean supported;
    private final boolean success;
    private final String output;

    private CommandOutcome(boolean supported, boolean success, String output) {
        this.supported = supported;
        this.success = success;
        this.output = output == null ? "" : output;
    }

    /** The platform cannot run console commands; not a success, with no output. */
    public static CommandOutcome unsupported() {
        return UNSUPPORTED;
    }

    /** The command could not be run or did not finish; {@code message} says why. */
    public static CommandOutcome failed(String message) {
        return new CommandOutcome(true, false, message);
    }

    /** The command ran, with the given success and no output. */
    public static CommandOutcome of(boolean success) {
        return of(success, "");
    }

    /** The command ran, with the given success and the output it produced (null counts as none). */
    public static CommandOutcome of(boolean success, String output) {
        return new CommandOutcome(true, success, output);
    }

    /** Whether the platform can run console commands at all. */
    public boolean isSupported() {
        return supported;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The output, or for a failure the reason; empty, never null, when there is none. */
    public String getOutput() {
        return output;
    }
}
