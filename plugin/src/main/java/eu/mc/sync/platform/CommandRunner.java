/*
 * Describes the in-process command support a host offers. Every method has a default, so a host
 * that overrides nothing reports no command tree, returns null for the catalogue and suggestions,
 * and answers every console command as unsupported.
 */
package eu.mc.sync.platform;

/**
 * Runs commands in process for a host. The defaults describe a host without an in-process command tree.
 */
public interface CommandRunner {

    /** Whether the {@code /mcsync} command is registered. */
    default boolean hasMcsyncCommand() {
        return false;
    }

    /** Whether the Discord command is available; by default the same as {@link #hasMcsyncCommand()}. */
    default boolean hasDiscordCommand() {
        // A host that overrides only hasMcsyncCommand therefore reports the Discord command as
        // available too.
        return hasMcsyncCommand();
    }

    /**
     * The live {@code mcsync} command catalogue, or {@code null} when no command tree is available.
     */
    default String commandCatalogue(String prefix) {
        return null;
    }

    /**
     * Suggestions for a partial {@code mcsync} command, or {@code null} when no command tree is available.
     */
    default String commandContinuations(String partial) {
        return null;
    }

    /**
     * Executes a command as the console and reports the outcome. {@link CommandOutcome#unsupported()}
     * means the host cannot run it in process.
     */
    default CommandOutcome executeConsoleCommand(String line) {
        return CommandOutcome.unsupported();
    }
}
