package eu.mc.sync.logic.services.player;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /mcsync toggle: the choice flips per player name and survives a restart through the store. */
class DiscordChatMutesTest {

    @Test
    void toggleFlipsByNameAndTheFileStoreKeepsIt(@TempDir Path dir) {
        Path file = dir.resolve("mc-sync-discord-chat-off.txt");
        DiscordChatMutes mutes = new DiscordChatMutes(DiscordChatMutes.file(file));
        assertFalse(mutes.isMuted("Steve"), "a missing file mutes nobody");
        assertTrue(mutes.toggle("Steve"));
        assertTrue(mutes.isMuted("steve"), "names match in any case");
        assertFalse(mutes.isMuted("Alex"));

        DiscordChatMutes restarted = new DiscordChatMutes(DiscordChatMutes.file(file));
        assertTrue(restarted.isMuted("Steve"));
        assertFalse(restarted.toggle("STEVE"));
        assertFalse(new DiscordChatMutes(DiscordChatMutes.file(file)).isMuted("Steve"));
    }
}
