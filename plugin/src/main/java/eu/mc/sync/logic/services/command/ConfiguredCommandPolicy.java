/*
 * Supplies the current CommandPolicy. Every call reads the mode, the allowed and denied lists and
 * the deny-defaults flag from the platform. A new policy is built only when one of these differs
 * from the inputs of the cached one. The cache is a single immutable snapshot behind a volatile
 * field, so a reader always gets a policy together with the inputs it was built from. Two threads
 * that race may both build a policy, and the last write stays.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.function.Supplier;

/**
 * The command policy as read from the configuration.
 * <p>
 * The policy is rebuilt when one of its inputs changes, so that the patterns are not
 * recompiled for every command and a configuration reload takes effect immediately.
 */
public final class ConfiguredCommandPolicy implements Supplier<CommandPolicy> {

    private final PlatformAdapter platform;

    private volatile Cached cached;

    public ConfiguredCommandPolicy(PlatformAdapter platform) {
        this.platform = platform;
    }

    @Override
    public CommandPolicy get() {
        String mode = platform.getCommandMode();
        String allowed = platform.getAllowedCommands();
        String denied = platform.getDeniedCommands();
        boolean denyDefaults = platform.isDenyDefaultsEnabled();
        // The volatile field is read once, so the comparison and the returned policy come from the
        // same snapshot.
        Cached current = cached;
        if (current == null || !current.matches(mode, allowed, denied, denyDefaults)) {
            CommandPolicy next = new CommandPolicy(mode, allowed, denied, denyDefaults);
            current = new Cached(mode, allowed, denied, denyDefaults, next);
            cached = current;
        }
        return current.policy;
    }

    private static final class Cached {

        private final String mode;

        private final String allowed;

        private final String denied;

        private final boolean denyDefaults;

        private final CommandPolicy policy;

        private Cached(String mode, String allowed, String denied, boolean denyDefaults,
                       CommandPolicy policy) {
            this.mode = mode;
            this.allowed = allowed;
            this.denied = denied;
            this.denyDefaults = denyDefaults;
            this.policy = policy;
        }

        private boolean matches(String otherMode, String otherAllowed, String otherDenied,
                                boolean otherDenyDefaults) {
            return same(mode, otherMode) && same(allowed, otherAllowed) && same(denied, otherDenied)
                    && denyDefaults == otherDenyDefaults;
        }

        private static boolean same(String a, String b) {
            // A null compares equal only to null, so an unset setting that stays unset does not
            // cause a rebuild.
            return a == null ? b == null : a.equals(b);
        }
    }
}
