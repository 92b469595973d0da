/*
 * Joins the platform capability interfaces into one type and supplies three defaults built on
 * them. broadcastComponent turns a JSON chat component into a tellraw console command and judges
 * delivery from the CommandOutcome; the whitelist and ban list are read from the vanilla JSON
 * files under serverDirectory().
 */
package eu.mc.sync.platform;

import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.command.BanListCache;
import eu.mc.sync.logic.services.command.WhitelistFile;
import eu.mc.sync.logic.services.message.EmojiComponent;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * All platform capabilities as one type, with a console-command component broadcast and file-based whitelist and ban
 * list readers as defaults.
 */
public interface PlatformAdapter extends PlatformLog, ConfigView, ChatSink, CommandRunner, PlayerView, ServerFacts {

    @Override
    default boolean broadcastComponent(String componentJson, Set<String> targets) {
        // Only when the running version allows leaving the skipped players out.
        if (!EmojiComponent.canLeaveOut(runningVersion(this), targets)) {
            // false tells the caller the component was not broadcast, so it can send the message
            // another way.
            return false;
        }
        String command = EmojiComponent.tellraw(componentJson, targets);
        CommandOutcome outcome = executeConsoleCommand(command);
        // All three must hold: the command is supported, it succeeded, and it printed nothing but
        // whitespace; any console output counts as not delivered.
        return outcome.isSupported() && outcome.isSuccess() && outcome.getOutput().trim().isEmpty();
    }


    @Override
    default List<String> whitelistedPlayers() {
        // The file is resolved against serverDirectory(), which defaults to the working directory.
        return WhitelistFile.read(new File(serverDirectory(), "whitelist.json"), this::logDebug);
    }

    @Override
    default List<BanEntry> bannedPlayers() {
        return BanListCache.forFile(new File(serverDirectory(), "banned-players.json"), this::logDebug).get();
    }

    /**
     * The running Minecraft version, or null when the platform cannot tell.
     */
    static String runningVersion(PlatformAdapter adapter) {
        // A RuntimeException while asking for the version becomes null, which is then passed to
        // EmojiComponent.canLeaveOut.
        try {
            return adapter.minecraftVersion();
        } catch (RuntimeException notYet) {
            return null;
        }
    }
}
