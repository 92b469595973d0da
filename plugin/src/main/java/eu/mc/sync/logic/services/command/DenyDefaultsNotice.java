/*
 * Builds the one-line warning shown after a configuration update, but only when the update added
 * the deny-defaults key while the mode is "all". The warning lists the default denied patterns and
 * tells how to allow them again.
 */
package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The heads-up shown when an existing configuration is extended with
 * {@code commands.denyDefaults}.
 */
public final class DenyDefaultsNotice {

    /** The property whose default denies the commands. */
    static final String KEY = "commands.denyDefaults";

    private DenyDefaultsNotice() {
    }

    /**
     * Returns the single line to print after an update of the configuration, or
     * {@code null} when no notice is needed.
     *
     * @param mode  the value of {@code commands.mode} as it was read
     * @param added the keys which the update added
     * @param file  the configuration file named in the notice
     */
    public static String afterUpdate(String mode, Collection<String> added, String file) {
        // With no mode, no list of added keys, or the key absent from that list, there is nothing
        // to warn about.
        if (mode == null || added == null || !added.contains(KEY)) {
            return null;
        }
        // The mode is compared after trimming and lower-casing, so " ALL " counts as all. Any
        // other mode returns null.
        if (!"all".equals(mode.trim().toLowerCase(Locale.ROOT))) {
            return null;
        }
        List<String> names = new ArrayList<>();
        // The names come from the policy's own defaults through toString, so the notice lists
        // whatever the policy denies by default.
        for (CommandPattern pattern : CommandPolicy.DEFAULT_DENIED) {
            names.add(pattern.toString());
        }
        return "commands.mode is all, and " + String.join(", ", names)
                + " no longer run from Discord: " + KEY + " was just added to " + file
                + " with its default, true. Set it to false to allow them again; commands.deny can block more.";
    }
}
