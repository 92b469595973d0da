/*
 * Immutable value holding optional death data, plus static helpers that turn raw ids into
 * lowercased or prefixed strings and return null for input they reject. Every constructor argument
 * passes through blankToNull, so stored strings are always trimmed and never blank. toMeta turns
 * the set fields into an ordered key/value map.
 */
package eu.mc.sync.logic.model.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Structured death data: {@link #cause} is a lowercased damage cause name,
 * {@link #killer} the killer's id or name, {@link #killerPlayer} whether the
 * killer was a player, and {@link #deathKey} the death message key. Every
 * field is optional; blank values are stored as {@code null}.
 */
public final class DeathDetails {
    /**
     * Shared empty instance with all strings null and killerPlayer false, so toMeta on it returns
     * the empty map.
     */
    private static final DeathDetails NONE = new DeathDetails(null, null, false, null);

    private final String cause;
    private final String killer;
    private final boolean killerPlayer;
    private final String deathKey;

    private DeathDetails(String cause, String killer, boolean killerPlayer, String deathKey) {
        // Because values are trimmed here, getters return " zombie " as "zombie", and "" or "   "
        // as null.
        this.cause = blankToNull(cause);
        this.killer = blankToNull(killer);
        this.killerPlayer = killerPlayer;
        this.deathKey = blankToNull(deathKey);
    }

    public static DeathDetails none() {
        return NONE;
    }

    public static DeathDetails of(String cause, String killer, boolean killerPlayer, String deathKey) {
        return new DeathDetails(cause, killer, killerPlayer, deathKey);
    }

    /** Lowercased Bukkit {@code DamageCause} name, or {@code null} when blank. */
    public static String bukkitCause(String enumName) {
        String name = blankToNull(enumName);
        // Locale.ROOT keeps the result independent of the default locale. For example, "FALL"
        // becomes "fall" even under a locale whose lowercase of 'I' differs.
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    /** {@code msgid:<id>} death key, or {@code null} when blank or containing a space. */
    public static String msgId(String id) {
        String value = blankToNull(id);
        // Trimming runs first, so only an inner space rejects the id: " abc " gives "msgid:abc",
        // while "a b" gives null.
        if (value == null || value.contains(" ")) {
            return null;
        }
        return "msgid:" + value;
    }

    /** Lowercased id with {@code minecraft:} added when it has no namespace ("ZOMBIE" -> {@code minecraft:zombie}). */
    public static String namespaced(String id) {
        String value = blankToNull(id);
        if (value == null || value.contains(" ")) {
            return null;
        }
        String lowered = value.toLowerCase(Locale.ROOT);
        // Any colon counts as a namespace. For example, "Mod:Thing" becomes "mod:thing" with no
        // prefix added, and "ZOMBIE" gets the minecraft: prefix.
        return lowered.indexOf(':') < 0 ? "minecraft:" + lowered : lowered;
    }

    public String getCause() {
        return cause;
    }

    public String getKiller() {
        return killer;
    }

    public boolean isKillerPlayer() {
        return killerPlayer;
    }

    public String getDeathKey() {
        return deathKey;
    }

    /** The set fields as a key/value map, empty when nothing is known. */
    public Map<String, String> toMeta() {
        Map<String, String> meta = new LinkedHashMap<>();
        if (cause != null) {
            meta.put("cause", cause);
        }
        if (killer != null) {
            meta.put("killer", killer);
        }
        // The key is written only when the flag is true, so a missing killer_player means either
        // no killer or a non-player killer.
        if (killerPlayer) {
            meta.put("killer_player", "yes");
        }
        if (deathKey != null) {
            meta.put("death_key", deathKey);
        }
        // The empty case returns an immutable map, so callers cannot add to it. Otherwise keys
        // come in the fixed order cause, killer, killer_player, death_key.
        return meta.isEmpty() ? Collections.emptyMap() : meta;
    }

    private static String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
