// Stand-in for the game's own server files: server.properties, whitelist.json, banned-players.json, ops.json, usercache.json.
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * The lists the game keeps in the server folder, read on start and written on every change in
 * the game's JSON shapes, so that whoever reads the files sees what the server does. Players
 * have offline-mode ids (derived from the name, as on a server with online-mode=false).
 */
final class VanillaFiles {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String WHITELIST = "whitelist.json";
    private static final String BANS = "banned-players.json";
    private static final String OPS = "ops.json";
    private static final String USERCACHE = "usercache.json";

    private final File folder;
    private final Properties properties = new Properties();
    private final Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<>();

    /** Reads the files, writing the missing ones with the game's defaults first. */
    VanillaFiles(File folder) throws IOException {
        this.folder = folder;
        File props = new File(folder, "server.properties");
        if (!props.isFile()) {
            StandinServer.write(props, "#Minecraft server properties\nlevel-name=world\nonline-mode=false\n"
                    + "white-list=false\nenforce-whitelist=false\nmax-players=" + StandinServer.MAX_PLAYERS
                    + "\nmotd=A Minecraft Server\nserver-port=25565\n");
        }
        try (InputStream in = new FileInputStream(props)) {
            properties.load(in);
        }
        for (String name : new String[] {WHITELIST, BANS, OPS, USERCACHE}) {
            File file = new File(folder, name);
            if (!file.isFile()) {
                StandinServer.write(file, "[]");
            }
            List<Map<String, Object>> entries = GSON.fromJson(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, Object>>>() { }.getType());
            lists.put(name, entries == null ? new ArrayList<>() : entries);
        }
    }

    /** @return the id a player of this name has on an offline-mode server */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** @return the date as the game writes it in its lists, "2024-06-01 12:00:00 +0000" */
    static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(date);
    }

    String levelName() {
        return properties.getProperty("level-name", "world").trim().isEmpty()
                ? "world" : properties.getProperty("level-name", "world").trim();
    }

    boolean whitelistOn() {
        return Boolean.parseBoolean(properties.getProperty("white-list", "false").trim());
    }

    synchronized void setWhitelistOn(boolean on) {
        properties.setProperty("white-list", String.valueOf(on));
        try (OutputStream out = new FileOutputStream(new File(folder, "server.properties"))) {
            properties.store(out, "Minecraft server properties");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized boolean whitelisted(UUID id) {
        return find(WHITELIST, id) != null;
    }

    /** @return false when nothing changed */
    synchronized boolean setWhitelisted(String name, UUID id, boolean listed) {
        if (listed == (find(WHITELIST, id) != null)) {
            return false;
        }
        if (listed) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("uuid", id.toString());
            entry.put("name", name);
            lists.get(WHITELIST).add(entry);
        } else {
            lists.get(WHITELIST).remove(find(WHITELIST, id));
        }
        save(WHITELIST);
        return true;
    }

    synchronized List<String> whitelistNames() {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> entry : lists.get(WHITELIST)) {
            names.add(String.valueOf(entry.get("name")));
        }
        return names;
    }

    /** @return the ban's reason, or null when the player is not banned */
    synchronized String banReason(UUID id) {
        Map<String, Object> entry = find(BANS, id);
        return entry == null ? null : String.valueOf(entry.get("reason"));
    }

    /** @return false when the player was banned already */
    synchronized boolean ban(String name, UUID id, String source, String reason) {
        if (find(BANS, id) != null) {
            return false;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("uuid", id.toString());
        entry.put("name", name);
        entry.put("created", date(new Date()));
        entry.put("source", source);
        entry.put("expires", "forever");
        entry.put("reason", reason);
        lists.get(BANS).add(entry);
        save(BANS);
        return true;
    }

    /** @return false when the player was not banned */
    synchronized boolean pardon(UUID id) {
        Map<String, Object> entry = find(BANS, id);
        if (entry == null) {
            return false;
        }
        lists.get(BANS).remove(entry);
        save(BANS);
        return true;
    }

    synchronized boolean isOp(UUID id) {
        return find(OPS, id) != null;
    }

    /** @return false when nothing changed */
    synchronized boolean setOp(String name, UUID id, boolean op) {
        if (op == (find(OPS, id) != null)) {
            return false;
        }
        if (op) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("uuid", id.toString());
            entry.put("name", name);
            entry.put("level", 4);
            entry.put("bypassesPlayerLimit", false);
            lists.get(OPS).add(entry);
        } else {
            lists.get(OPS).remove(find(OPS, id));
        }
        save(OPS);
        return true;
    }

    /** Puts a player who logged in at the top of usercache.json, valid for a month. */
    synchronized void remember(String name, UUID id) {
        List<Map<String, Object>> cache = lists.get(USERCACHE);
        cache.remove(find(USERCACHE, id));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", name);
        entry.put("uuid", id.toString());
        entry.put("expiresOn", date(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
        cache.add(0, entry);
        save(USERCACHE);
    }

    /** @return the name any of the lists gives the id, or null */
    synchronized String nameOf(UUID id) {
        for (String list : lists.keySet()) {
            Map<String, Object> entry = find(list, id);
            if (entry != null && entry.get("name") != null) {
                return String.valueOf(entry.get("name"));
            }
        }
        return null;
    }

    /** Writes the player's files in the world folder: player data, statistics, advancements. */
    void savePlayer(File world, StandinPlayer player, Map<String, Object> advancements) {
        String id = player.getUniqueId().toString();
        File data = new File(world, "playerdata/" + id + ".dat");
        data.getParentFile().mkdirs();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(data))) {
            // An empty, unnamed NBT compound: the shape of a player file, without contents.
            out.write(new byte[] {10, 0, 0, 0});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StandinServer.write(new File(world, "stats/" + id + ".json"), player.statsJson());
        Map<String, Object> done = new LinkedHashMap<>(advancements);
        done.put("DataVersion", 4189);
        StandinServer.write(new File(world, "advancements/" + id + ".json"), GSON.toJson(done));
    }

    private Map<String, Object> find(String list, UUID id) {
        for (Map<String, Object> entry : lists.get(list)) {
            if (id.toString().equals(entry.get("uuid"))) {
                return entry;
            }
        }
        return null;
    }

    private void save(String list) {
        StandinServer.write(new File(folder, list), GSON.toJson(lists.get(list)));
    }
}
