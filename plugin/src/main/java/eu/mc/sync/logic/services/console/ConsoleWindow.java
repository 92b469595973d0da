/*
 * The live console as the remote "mcsync:console" question sees it: whether it can be watched,
 * and a way to open the window for some seconds. LiveConsoleService implements it.
 */
package eu.mc.sync.logic.services.console;

/**
 * A console view that the dashboard opens for a while.
 */
public interface ConsoleWindow {

    /** Opens the window, or keeps it open, for at least {@code seconds} from now. */
    void open(int seconds);

    /** Whether the console can be watched at all: switched on and hooked into the logger. */
    boolean isAvailable();
}
