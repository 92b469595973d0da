/*
 * The values of the update.mode setting. parse reads what a config file holds, forgiving case and
 * surrounding spaces, and falls back to the default for anything it does not know; configValue is
 * the word written in the file.
 */
package eu.mc.sync.update;

import java.util.Locale;

/**
 * What MC-Sync does about new builds. Updates are never installed automatically.
 */
public enum UpdateMode {

    /** New builds are reported in the log and in /mcsync status. The default. */
    NOTIFY,

    /** No check for new builds. */
    OFF;

    /**
     * The mode a setting names. Null, blank and unknown values give {@link #NOTIFY}, the default.
     */
    public static UpdateMode parse(String value) {
        if (value != null && value.trim().equalsIgnoreCase("off")) {
            return OFF;
        }
        return NOTIFY;
    }

    /** The setting's value for this mode, as written in a config file ("notify" or "off"). */
    public String configValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
