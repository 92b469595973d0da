package eu.mc.sync.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import eu.mc.sync.StandIns;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Discord chat in the game, run as users run it: messages by stream and by poll with their reply
 * links, /mcsync reply and toggle, and rich chat and emojis for a client mod.
 */
class ChatJobsTest {

    @Test
    void discordMessagesRepliesMutesAndClientMods(@TempDir Path dir) throws Exception {
        try (StandIns s = StandIns.start(dir, true)) {
            s.bot.console("emojis wave:111 party:222");
            s.server.run("join Steve");
            s.server.run("join Alex");
            s.server.run("hello Alex");
            assertTrue(seen(s, "Alex", l -> l.startsWith("(mcsync:hello)")), "hello answered");
            assertTrue(seen(s, "Alex", l -> l.startsWith("(mcsync:emojis)") && l.contains("wave")), "emoji list");

            // By stream: the poll fails, so only the stream can carry it.
            s.awaitBot("stream", t -> t.startsWith("connected"));
            s.bot.console("fail message 503");
            s.bot.console("say Bob one by stream");
            assertTrue(seen(s, "Steve", l -> l.contains("one by stream") && l.contains("/mcsync reply ")), "stream, reply link");
            assertTrue(s.bot.received().stream().noneMatch(r -> r.kind().equals("poll")), "not by poll");

            // By poll: the stream fails.
            s.bot.console("fail stream 503");
            s.bot.console("fail message off");
            s.bot.console("say Bob two by poll");
            assertTrue(seen(s, "Steve", l -> l.contains("two by poll") && l.contains("/mcsync reply ")), "poll, reply link");

            // The message is answered by the reference its link carries, which tab completion offers.
            String line = s.server.sent("Steve").stream().filter(l -> l.contains("two by poll")).findFirst().get();
            String ref = line.replaceAll(".*/mcsync reply (\\d+).*", "$1");
            assertTrue(last(s.server.run("tab Steve mcsync reply ")).contains(ref), "ref completed");
            String[] replyTo = new String[1];
            for (JsonElement message : s.awaitBot("poll", t -> true).body().getAsJsonArray()) {
                if (message.getAsJsonObject().get("message").getAsString().contains("two by poll")) {
                    replyTo[0] = message.getAsJsonObject().getAsJsonObject("reply").get("id").getAsString();
                }
            }
            s.server.run("cmd Steve mcsync reply " + ref + " see you soon");
            s.awaitBot("interaction", t -> t.contains("Steve: see you soon") && t.contains("\"reply_to\":\"" + replyTo[0] + "\""));

            // Muted, Steve gets nothing from Discord; the client mod gets rich chat instead of a line.
            s.server.run("cmd Steve mcsync toggle");
            s.bot.console("post {\"message\":\"[Discord] Bob: three\",\"rich\":{\"text\":\"three\"},"
                    + "\"reply\":{\"id\":\"42\",\"author\":\"Bob\"}}");
            assertTrue(seen(s, "Alex", l -> l.startsWith("(mcsync:chat)") && l.contains("\"rich\":{\"text\":\"three\"}")));
            s.server.run("cmd Steve mcsync toggle");
            s.bot.console("say Bob four");
            assertTrue(seen(s, "Steve", l -> l.contains("four")), "unmuted again");
            assertFalse(s.server.sent("Steve").stream().anyMatch(l -> l.contains("three")), "muted got a line");
            assertFalse(s.server.sent("Alex").stream().anyMatch(l -> !l.startsWith("(") && l.contains("three")),
                    "rich reader got a line too");
        }
    }

    private static boolean seen(StandIns s, String player, Predicate<String> line) throws Exception {
        String prefix = "[to " + player + "] ";
        return s.server.await(l -> l.startsWith(prefix) && line.test(l.substring(prefix.length())), 20_000);
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
