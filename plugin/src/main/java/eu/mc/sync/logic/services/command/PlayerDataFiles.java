/*
 * Resolves a player given by uuid or name and returns chosen files from the world's player folders
 * as Base64 lines. answer finds the uuid from the argument, online players or the name cache and
 * rejects players with neither a known name nor any file. render then reads each requested Part
 * within per-file and total size limits into newline-separated key=value text.
 */
package eu.mc.sync.logic.services.command;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class PlayerDataFiles {

    public enum Part {
        DATA("data", "playerdata", "players/data", ".dat"),
        STATS("stats", "stats", "players/stats", ".json"),
        ADVANCEMENTS("advancements", "advancements", "players/advancements", ".json");

        private final String key;
        private final String legacyDirectory;
        private final String directory;
        private final String suffix;

        Part(String key, String legacyDirectory, String directory, String suffix) {
            this.key = key;
            this.legacyDirectory = legacyDirectory;
            this.directory = directory;
            this.suffix = suffix;
        }

        public String key() {
            return key;
        }

        /**
         * Prefers the newer players/ directory and otherwise returns the legacy path even when
         * that file is missing too; callers test isFile.
         */
        File file(File world, String uuid) {
            File current = new File(new File(world, directory), uuid + suffix);
            return current.isFile() ? current : new File(new File(world, legacyDirectory), uuid + suffix);
        }
    }

    static final long MAX_FILE_BYTES = 2L * 1024 * 1024;
    static final int MAX_ANSWER_CHARS = 1_500_000;
    static final String UNKNOWN = "error=unknown_player";

    private static final Pattern UUID = Pattern.compile(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    private static final int MAX_NAME_LENGTH = 32;

    private PlayerDataFiles() {
    }

    /**
     * A uuid argument takes its name only from the cache. A name of at most 32 characters is
     * matched case-insensitively against online players, whose uuid the callback supplies, then
     * against cached names. A uuid without a cached name still answers if one of its files exists,
     * just without a player= line.
     */
    public static String answer(String argument, File world, Map<String, String> namesByUuid,
                                List<String> online, Function<String, String> uuidOfOnline) {
        world = StatsFiles.levelRoot(world);
        String[] words = argument == null ? new String[0] : argument.trim().split("\\s+", 2);
        String who = words.length == 0 ? "" : words[0];
        List<Part> parts = parts(words.length > 1 ? words[1] : "");

        // 36 is the length of a UUID in canonical form
        if (who.isEmpty() || who.length() > 36) {
            return UNKNOWN;
        }

        String uuid = canonicalUuid(who);
        String name;
        if (uuid != null) {
            name = namesByUuid.get(uuid);
        } else {
            if (who.length() > MAX_NAME_LENGTH) {
                return UNKNOWN;
            }
            name = onlineName(online, who);
            String live = name == null || uuidOfOnline == null ? null : canonicalUuid(uuidOfOnline.apply(name));
            uuid = live != null ? live : uuidByName(namesByUuid, name != null ? name : who);
            if (uuid == null) {
                return UNKNOWN;
            }
            if (name == null) {
                name = namesByUuid.get(uuid);
            }
        }

        if (name == null && !anyExists(world, uuid)) {
            return UNKNOWN;
        }

        // Online status needs a name, so a bare uuid always renders online=no.
        boolean isOnline = name != null && onlineName(online, name) != null;
        return render(name, uuid, isOnline, world, parts);
    }

    /**
     * Accepts any case and outer spaces and returns the lowercase form; the UUID.fromString round
     * trip rejects anything not written exactly canonically.
     */
    static String canonicalUuid(String text) {
        if (text == null) {
            return null;
        }
        String lower = text.trim().toLowerCase(Locale.ROOT);
        if (!UUID.matcher(lower).matches()) {
            return null;
        }
        try {
            return java.util.UUID.fromString(lower).toString().equals(lower) ? lower : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Words split on commas or spaces match keys case-insensitively, in given order without
     * repeats: "stats,DATA stats" gives [STATS, DATA]; no recognised word gives all three.
     */
    static List<Part> parts(String spec) {
        List<Part> parts = new ArrayList<>();
        if (spec != null) {
            for (String word : spec.split("[,\\s]+")) {
                for (Part part : Part.values()) {
                    if (part.key.equalsIgnoreCase(word.trim()) && !parts.contains(part)) {
                        parts.add(part);
                    }
                }
            }
        }
        if (parts.isEmpty()) {
            Collections.addAll(parts, Part.values());
        }
        return parts;
    }

    /**
     * Output order is player=, uuid=, online=, one Base64 line per sent part, then modified.
     * timestamps, then toolarge. and skipped. notes.
     */
    static String render(String name, String uuid, boolean online, File world, List<Part> parts) {
        StringBuilder answer = new StringBuilder();
        if (name != null) {
            answer.append("player=").append(name.replace("\n", "").replace("\r", "")).append('\n');
        }
        answer.append("uuid=").append(uuid)
            .append('\n').append("online=").append(online ? "yes" : "no");

        StringBuilder modified = new StringBuilder();
        StringBuilder notSent = new StringBuilder();
        for (Part part : parts) {
            File file = part.file(world, uuid);
            if (!file.isFile()) {
                continue;
            }
            long size = file.length();
            if (size > MAX_FILE_BYTES) {
                notSent.append("\ntoolarge.").append(part.key).append('=').append(size);
                continue;
            }
            // Estimates the line before reading: four characters per started three bytes plus key,
            // '=' and newline, so 10 bytes of "data" costs 16 + 4 + 2 = 22. Pending modified and
            // notSent text counts too, since both are appended last.
            long encoded = ((size + 2) / 3) * 4 + part.key.length() + 2;
            if (answer.length() + modified.length() + notSent.length() + encoded > MAX_ANSWER_CHARS) {
                notSent.append("\nskipped.").append(part.key).append('=').append(size);
                continue;
            }
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                // An unreadable file is left out without any note.
                continue;
            }
            // Checked again on the read bytes, since the file may have grown after length() was
            // taken.
            if (bytes.length > MAX_FILE_BYTES) {
                notSent.append("\ntoolarge.").append(part.key).append('=').append(bytes.length);
                continue;
            }
            answer.append('\n').append(part.key).append('=')
                .append(Base64.getEncoder().encodeToString(bytes));
            modified.append("\nmodified.").append(part.key).append('=')
                .append(Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS));
        }
        return answer.append(modified).append(notSent).toString();
    }

    private static String onlineName(List<String> online, String name) {
        if (online == null) {
            return null;
        }
        for (String player : online) {
            if (player != null && player.equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Takes the first case-insensitive name match in map order, giving null if that entry's key is
     * not a canonical uuid.
     */
    private static String uuidByName(Map<String, String> namesByUuid, String name) {
        for (Map.Entry<String, String> entry : namesByUuid.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return canonicalUuid(entry.getKey());
            }
        }
        return null;
    }

    /**
     * Lets a uuid missing from the name cache through when any of its files exists under either
     * directory.
     */
    private static boolean anyExists(File world, String uuid) {
        for (Part part : Part.values()) {
            if (part.file(world, uuid).isFile()) {
                return true;
            }
        }
        return false;
    }
}
