package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The four modes, the allow and deny lists and the default deny list decide what Discord may run. */
class CommandPolicyTest {

    @Test
    void offRunsNothing() {
        CommandPolicy off = new CommandPolicy("OFF ", "say", null);
        assertFalse(off.allows("whitelist list"));
        assertFalse(off.allows("say hi"));
        assertFalse(off.couldAllow("whitelist list"));
        assertTrue(off.rejectionReason("say hi").contains("commands.mode: off"));
    }

    @Test
    void whitelistModeRunsOnlyTheWhitelistCommands() {
        for (String mode : new String[] {"whitelist", null, "allowlist"}) {
            CommandPolicy policy = new CommandPolicy(mode, "say", null);
            assertEquals("whitelist", policy.getMode());
            assertTrue(policy.allows("whitelist add Steve"));
            assertTrue(policy.allows("/minecraft:WHITELIST  remove Alex"));
            assertTrue(policy.allows("whitelist list"));
            assertFalse(policy.allows("whitelist add @a"), "a wildcard never stands for a selector");
            assertFalse(policy.allows("whitelist off"));
            assertFalse(policy.allows("whitelist add Steve Alex"));
            assertFalse(policy.allows("say hi"), "commands.allow counts only in allow mode");
        }
    }

    @Test
    void allowModeAddsTheAllowListButDenyWins() {
        CommandPolicy policy = new CommandPolicy("allow", "say, tp *, time set $, ,kick", "kick");
        assertTrue(policy.allows("whitelist list"));
        assertTrue(policy.allows("say hello there"), "a single word allows any arguments");
        assertTrue(policy.allows("tp Steve"));
        assertFalse(policy.allows("tp Steve Alex"), "a pattern of several words needs as many words");
        assertFalse(policy.allows("tp @p"));
        assertTrue(policy.allows("time set"));
        assertFalse(policy.allows("time set day"), "$ pins the end");
        assertFalse(policy.allows("kick Steve"));
        assertTrue(policy.rejectionReason("kick Steve").contains("(commands.deny)"));
        assertFalse(policy.allows("give Steve diamond"));
        assertTrue(policy.rejectionReason("give Steve diamond").contains("is not allowed (commands.mode: allow)"));
        assertTrue(policy.couldAllow("/tp <targets>"));
        assertTrue(policy.couldAllow("whitelist (add|remove) <targets>"));
        assertFalse(policy.couldAllow("kick <targets>"));
        assertFalse(policy.couldAllow("op <targets>"));
    }

    @Test
    void allModeRunsAllButTheDenyLists() {
        CommandPolicy policy = new CommandPolicy("all", null, "lp user * permission, tp *");
        assertTrue(policy.allows("time set day"));
        assertTrue(policy.allows("lp user Steve info"));
        assertFalse(policy.allows("lp user Steve permission set x"));
        assertFalse(policy.allows("tp @a"), "in a deny pattern the wildcard covers selectors too");
        for (String denied : new String[] {"op Steve", "/deop Steve", "stop", "restart", "reload confirm", "rl",
                "shutdown", "end", "velocity reload", "essentials:op Steve", "minecraft:stop"}) {
            assertFalse(policy.allows(denied), denied);
        }
        assertTrue(policy.rejectionReason("op Steve").contains("blocked by default"));
        assertFalse(policy.allows("execute as @a run op Steve"), "execute tails are checked");
        assertFalse(policy.allows("minecraft:execute if entity @p run stop"));
        assertTrue(policy.allows("execute as @a run say hi"));

        CommandPolicy noDefaults = new CommandPolicy("all", null, "tp *", false);
        assertTrue(noDefaults.allows("op Steve"));
        assertFalse(noDefaults.allows("tp Steve"));
        assertTrue(new CommandPolicy("whitelist", null, null, true).rejectionReason("op x").contains("not allowed"),
                "the default deny list belongs to mode all only");
    }
}
