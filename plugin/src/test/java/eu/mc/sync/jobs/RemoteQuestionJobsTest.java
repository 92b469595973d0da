package eu.mc.sync.jobs;

import static eu.mc.sync.jobs.RemoteCommandJobsTest.assertResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bot's mcsync: questions, signed with a test key and answered from the enabled
 * plugin's platform on the server stand-in; answers reach the bot stand-in, reads of player data
 * are written to the server log.
 */
class RemoteQuestionJobsTest {

    @TempDir
    static Path dir;
    static StandIns s;
    static RemoteCommandJobsTest.Signed signed;

    @BeforeAll
    static void start() throws Exception {
        s = StandIns.start(dir, true);
        signed = new RemoteCommandJobsTest.Signed(s);
        s.server.run("join Alex");
        s.server.run("die Alex");
        s.server.run("quit Alex");
        s.server.run("join Steve");
    }

    @BeforeEach
    void defaults() {
        signed.config("whitelist", "", "", true);
        setting("data.players", true);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    @Test
    void playersAndStatistics() throws Exception {
        assertEquals("Steve", output(signed.run("mcsync:players")));
        // An hour of play, as the game writes it; Alex's own minute of play would not be listed.
        Files.writeString(dir.resolve("world/stats/" + uuid("Alex") + ".json"), "{\"stats\":{\"minecraft:custom\":"
                + "{\"minecraft:play_time\":72000,\"minecraft:deaths\":2,\"minecraft:player_kills\":1,"
                + "\"minecraft:mob_kills\":5}},\"DataVersion\":4189}");
        assertEquals("Alex;60;2;1;5", output(signed.run("/MCSYNC:Stats")));
        assertLogged("Data access from Discord: statistics of all players.");

        signed.config("off", "", "", true);
        assertEquals("Steve", output(signed.run("mcsync:players")));
        assertResult("forbidden", "commands.mode: off", signed.run("mcsync:stats"));
    }

    @Test
    void inventoriesOnlineAndOffline() throws Exception {
        Bukkit.getPlayerExact("Steve").getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD, 1));
        String steve = output(signed.run("mcsync:inventory steve"));
        assertTrue(steve.startsWith("player=Steve\nuuid=" + uuid("Steve") + "\nonline=yes"), steve);
        assertTrue(steve.contains("\nslot=0;minecraft:diamond_sword;1;d=0/1561"), steve);
        assertLogged("Data access from Discord: inventory and ender chest of Steve (" + uuid("Steve") + ").");
        assertEquals("player=Alex\nonline=no", output(signed.run("mcsync:inventory alex")));
        assertEquals("error=unknown_player", output(signed.run("mcsync:inventory Nobody")));

        setting("data.players", false);
        assertResult("forbidden", "data.players: false", signed.run("mcsync:inventory Steve"));
    }

    @Test
    void itemIconsFromTheServersAssets() throws Exception {
        Path assets = dir.resolve("kubejs/assets/testmod");
        Files.createDirectories(assets.resolve("models/item"));
        Files.createDirectories(assets.resolve("textures/item"));
        Files.writeString(assets.resolve("models/item/gear.json"),
                "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"testmod:item/gear\"}}");
        byte[] png = "\u0089PNG gear".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(assets.resolve("textures/item/gear.png"), png);
        String icons = output(signed.run("mcsync:itemicons testmod:gear testmod:nothing size=32"));
        assertTrue(icons.contains("texture=0;" + Base64.getEncoder().encodeToString(png)), icons);
        assertTrue(icons.contains("\nicon=testmod:gear;"), icons);
        assertTrue(icons.contains("missing=testmod:nothing"), icons);
    }

    @Test
    void whitelistAndBans() throws Exception {
        s.server.run("whitelist add Alex");
        s.server.run("ban Griefer Broke; the spawn");
        assertEquals("players=Alex", output(signed.run("mcsync:whitelist")));
        String bans = output(signed.run("mcsync:bans"));
        assertTrue(bans.matches("bans=1\nGriefer;Server;\\d{4}-[^;]+Z;;Broke; the spawn"), bans);
    }

    @Test
    void playerDataFiles() throws Exception {
        String alex = uuid("Alex");
        String files = output(signed.run("mcsync:playerdata Alex stats,data"));
        Path world = dir.resolve("world");
        assertTrue(files.startsWith("player=Alex\nuuid=" + alex + "\nonline=no\nstats="
                + Base64.getEncoder().encodeToString(Files.readAllBytes(world.resolve("stats/" + alex + ".json")))
                + "\ndata=" + Base64.getEncoder().encodeToString(Files.readAllBytes(world.resolve("playerdata/" + alex + ".dat")))
                + "\nmodified.stats="), files);
        assertLogged("Data access from Discord: player files (stats, data) of Alex (" + alex + ").");
        assertTrue(output(signed.run("mcsync:playerdata " + alex + " advancements")).contains("\nadvancements="));
        assertEquals("error=unknown_player", output(signed.run("mcsync:playerdata Nobody")));
    }

    private static String output(JsonObject result) {
        assertEquals("ok", result.get("status").getAsString(), result.toString());
        return result.get("output").getAsString();
    }

    private static void setting(String key, boolean value) {
        s.server.plugin().getConfig().set(key, value);
    }

    /** The id an offline-mode server gives a name, as the server stand-in does. */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static void assertLogged(String line) throws InterruptedException {
        assertTrue(s.server.await(l -> l.contains(line), 5000), line);
    }
}
