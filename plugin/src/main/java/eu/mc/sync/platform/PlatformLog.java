/*
 * Declares a platform's log channels: implementations supply the info and severe lines and the
 * developer-mode flag, and the defaults route warnings, debug lines and traced errors through
 * them. The traced overloads format with LogText.withTrace and then call the single-argument
 * method of the same level.
 */
package eu.mc.sync.platform;

/**
 * The diagnostic output of a running platform.
 * <p>
 * Implementations provide the informational and severe channels and the developer-mode flag; debug filtering and
 * trace rendering are defaults built on them.
 */
public interface PlatformLog {

    // abstract core

    /**
     * Write a line to the platform's informational log
     */
    void logInfo(String message);

    /**
     * Write a line to the platform's error log
     */
    void logSevere(String message);

    /**
     * Write a warning line. The default falls back to {@link #logInfo(String)} for platforms that do not override it.
     */
    default void logWarning(String message) {
        // Without an override, warnings end up in the informational log.
        logInfo(message);
    }

    /**
     * Whether developer diagnostics are enabled in the configuration
     */
    boolean getDevMode();

    // defaults built on the core

    /**
     * Write a developer diagnostic, suppressed unless developer mode is enabled
     */
    default void logDebug(String message) {
        // The flag is read on every call, so a change in developer mode takes effect on the next
        // debug line.
        if (getDevMode()) {
            logInfo(message);
        }
    }

    /**
     * Write a severe line together with the cause's trace
     */
    default void logSevere(String message, Throwable error) {
        // The combined message and trace go through the single-argument logSevere, so an
        // implementation that overrides that method also handles traced errors.
        logSevere(LogText.withTrace(message, error));
    }

    /**
     * Write a warning line together with the cause's trace
     */
    default void logWarning(String message, Throwable error) {
        logWarning(LogText.withTrace(message, error));
    }
}
