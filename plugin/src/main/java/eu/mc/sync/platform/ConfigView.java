/*
 * Exposes the deployment settings a host reads. Only getApiToken must be implemented; every other
 * method returns a built-in default that a host may override, with the permissive switches on and
 * the command lists empty.
 */
package eu.mc.sync.platform;

import eu.mc.sync.config.TimelapseSettings;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.services.batch.QueueSettings;

/**
 * Deployment configuration a host exposes.
 */
public interface ConfigView {

    /** The API token, or {@code null} when none is configured. */
    String getApiToken();

    /** The update mode; {@code notify} by default. */
    default String getUpdateMode() {
        return "notify";
    }

    /** The command mode; {@code whitelist} by default. */
    default String getCommandMode() {
        return "whitelist";
    }

    /** The allowed command entries. */
    default String getAllowedCommands() {
        // Empty by default, so no allowed command entries are listed.
        return "";
    }

    /** The denied command entries. */
    default String getDeniedCommands() {
        // Empty by default, so only the built-in deny defaults, when enabled, restrict commands.
        return "";
    }

    /** Whether the built-in deny defaults apply (default on). */
    default boolean isDenyDefaultsEnabled() {
        return true;
    }

    /** Whether the live console is enabled (default on). */
    default boolean isLiveConsoleEnabled() {
        return true;
    }

    /** Whether player data is enabled (default on). */
    default boolean isPlayerDataEnabled() {
        return true;
    }

    /** Whether error reports are enabled (default on). */
    default boolean isErrorReportEnabled() {
        return true;
    }

    /** The request queue settings. */
    default QueueSettings getQueueSettings() {
        return QueueSettings.defaults();
    }

    /**
     * By default the token cannot be saved, and the caller is told so through
     * TokenSave.unsupported().
     */
    default TokenSave saveApiToken(String token) {
        return TokenSave.unsupported();
    }

    /** The timelapse settings, or {@code null} when none are provided. */
    default TimelapseSettings.Source timelapseSettings() {
        return null;
    }

    /** Whether performance reports are enabled (default on). */
    default boolean isPerformanceReportEnabled() {
        return true;
    }
}
