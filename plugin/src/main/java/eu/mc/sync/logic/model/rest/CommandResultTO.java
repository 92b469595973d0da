/*
 * The result of one remote command as it is reported back to the bot: one of four kinds and one
 * text. Gson writes it as {"status":"ok","output":"..."}.
 */
package eu.mc.sync.logic.model.rest;

/**
 * How a command from Discord ended, with its output or the reason it did not run.
 */
public final class CommandResultTO {
    /** One of ok, failed, forbidden and unsupported. */
    private final String status;

    /** The command's output, or the message telling why it failed or was refused. */
    private final String output;

    private CommandResultTO(String status, String output) {
        this.status = status;
        this.output = output;
    }

    /** The command (or question) ran; {@code output} is what it printed or answered. */
    public static CommandResultTO ok(String output) {
        return new CommandResultTO("ok", output);
    }

    /** The command ran and failed, or could not be run now. */
    public static CommandResultTO failed(String message) {
        return new CommandResultTO("failed", message);
    }

    /** The signature or the command policy refused the command. */
    public static CommandResultTO forbidden(String reason) {
        return new CommandResultTO("forbidden", reason);
    }

    /** This platform cannot run console commands. */
    public static CommandResultTO unsupported(String message) {
        return new CommandResultTO("unsupported", message);
    }
}
