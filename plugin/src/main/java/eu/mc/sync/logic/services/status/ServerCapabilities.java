/*
 * Builds the flat key-value map in which a server reports its own abilities. Each shorter overload
 * of collect passes null for its missing trailing arguments and delegates to the widest one. That
 * one asks the PlatformAdapter, CommandPolicy, BuildInfo, InventorySupport and LuckPermsRanks
 * about each feature and writes one entry per key. Keys starting with f. are feature states, keys
 * starting with i. are informational values, and v carries the field-set version. The map is
 * returned read-only and keeps the order in which the keys are written.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.inventory.InventorySupport;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What this server can do.
 *
 * Values are {@code state} or {@code state:note}. A disabled setting reports {@code no:off}
 * - the wiring is there, the setting is off.
 */
public final class ServerCapabilities
{
    /** Version of the field set, sent as {@code v}. */
    static final String SCHEMA = "1";

    /**
     * The bare positive state; a note is appended after a colon, as in yes:luckperms.
     */
    static final String YES = "yes";

    /**
     * The state for a feature that the running loader or platform does not provide.
     */
    static final String NO_LOADER = "no:loader";

    private ServerCapabilities()
    {}

    /**
     * {@code newerVersion} is sent as {@code i.update} when it is not null.
     */
    public static Map<String,String> collect(final PlatformAdapter platform, final boolean liveConsoleHooked, final boolean warningsHooked, final String newerVersion)
    {
        // Every argument after newerVersion is null here, so the files, map and timelapse keys are
        // all left out.
        return collect(platform, liveConsoleHooked, warningsHooked, newerVersion, null, null);
    }

    /**
     * {@code files} is sent as {@code f.files} when not null, together with {@code filesDirect}
     * as {@code f.files_p2p} ({@code no:unknown} when that is null).
     */
    public static Map<String,String> collect(final PlatformAdapter platform, final boolean liveConsoleHooked, final boolean warningsHooked, final String newerVersion, final String files, final String filesDirect)
    {
        return collect(platform, liveConsoleHooked, warningsHooked, newerVersion, files, filesDirect, null, null);
    }

    /**
     * {@code map} and {@code mapWorlds} are sent only when not null.
     */
    public static Map<String,String> collect(final PlatformAdapter platform, final boolean liveConsoleHooked, final boolean warningsHooked, final String newerVersion, final String files, final String filesDirect, final String map, final String mapWorlds)
    {
        return collect(platform, liveConsoleHooked, warningsHooked, newerVersion, files, filesDirect, map, mapWorlds, null);
    }

    /**
     * {@code timelapse} is sent only when not null; a proxy always reports {@code no:loader}.
     */
    public static Map<String,String> collect(final PlatformAdapter platform, final boolean liveConsoleHooked, final boolean warningsHooked, final String newerVersion, final String files, final String filesDirect, final String map, final String mapWorlds, final String timelapse)
    {
        return collect(platform, liveConsoleHooked, warningsHooked, newerVersion, files, filesDirect, map, mapWorlds, timelapse, null);
    }

    /**
     * {@code timelapseRender} says whether this host can render the timelapse
     * ({@code yes} / {@code no:<why>}); it is sent only when not null.
     */
    public static Map<String,String> collect(final PlatformAdapter platform, final boolean liveConsoleHooked, final boolean warningsHooked, final String newerVersion, final String files, final String filesDirect, final String map, final String mapWorlds, final String timelapse, final String timelapseRender)
    {
        // LinkedHashMap keeps insertion order, so the reported key order follows the puts below.
        final Map<String,String> meta = new LinkedHashMap<>();
        meta.put("v", SCHEMA);

        meta.put("f.tps", tps(platform));

        final List<String> contextKeys = platform.playerContextKeys();
        // An empty key list reads as not provided; otherwise the keys are joined with commas, e.g.
        // [world, server] gives yes:world,server.
        meta.put("f.player_context", contextKeys.isEmpty() ? "no:loader" : YES + ":" + join(contextKeys));

        // The in-game command that records a link made in Discord.
        meta.put("f.mcsync_command", platform.hasMcsyncCommand() ? YES : "no:loader");

        // Disabled commands also switch off player data and the live console.
        final boolean commandOff = !new CommandPolicy(platform.getCommandMode(), null).isEnabled();
        // Player data only counts as enabled while commands are enabled too.
        final boolean playerData = platform.isPlayerDataEnabled() && !commandOff;
        // A proxy runs no players: no world on disk, no live console.
        final boolean proxy = platform.isProxy();
        // Checked in order: a proxy wins, then a disabled setting or disabled commands, then the
        // hook. For example, a non-proxy with the setting on but no hook attached gives
        // no:no-hook.
        meta.put("f.live_console", proxy ? "no:loader"
                : !platform.isLiveConsoleEnabled() || commandOff ? "no:off" : liveConsoleHooked ? YES : "no:no-hook");
        meta.put("f.console_warnings", warningsHooked ? YES : "no:no-hook");
        meta.put("f.performance_report", platform.isPerformanceReportEnabled() ? YES : "no:off");

        // The mode as CommandPolicy resolves it from the written setting, which may differ from
        // the raw text.
        final String effective = new CommandPolicy(platform.getCommandMode(), null).getMode();
        meta.put("f.commands", effective);
        meta.put("f.signed_commands", YES);
        meta.put("f.signed_files", YES);
        // A null setting counts as blank. The trimmed text is reported as i.commands_raw only when
        // it is non-blank and differs from the resolved mode.
        final String written = platform.getCommandMode() == null ? "" : platform.getCommandMode().trim();
        if (!written.isEmpty() && !written.equals(effective))
        {
            meta.put("i.commands_raw", written);
        }

        final BuildInfo build = BuildInfo.get();
        meta.put("f.link_gate", platform.hasLinkGate() ? YES : "no:loader");
        meta.put("f.ban_events", YES);
        // A proxy has no ban source of its own.
        meta.put("f.ban_source", proxy ? "no:loader" : YES + ":" + join(platform.banSources()));
        meta.put("f.rank_source", rankSource(platform));

        // Uses whether the platform reads inventories plus the loader and Minecraft version; the
        // result is only reported after the proxy and player-data checks below.
        final String inventory = InventorySupport.capability(platform.readsInventories(), build.getLoader(), build.getMinecraftVersion());
        // Order: proxy, then player data off, then the computed value. Only a plain yes is
        // upgraded to yes:icons when extras are available; any other computed value passes through
        // unchanged.
        meta.put("f.inventory", proxy ? "no:loader" : !playerData ? "no:off"
                // item icons are available on top of the plain inventory
                : YES.equals(inventory) && InventorySupport.extras(platform) ? YES + ":" + "icons" : inventory);
        final File world = platform.worldDirectory();
        // Requires an existing directory; a null world directory, or a path that is not a
        // directory, gives no:no-world.
        meta.put("f.playerdata", proxy ? "no:loader" : !playerData ? "no:off" : world != null && world.isDirectory() ? YES : "no:no-world");

        meta.put("f.discord_command", platform.hasDiscordCommand() ? YES : "no:loader");
        // A private Discord reply needs the in-game command as well.
        meta.put("f.discord_reply", platform.hasMcsyncCommand() ? YES : "no:loader");

        if (files != null)
        {
            meta.put("f.files", files);
            // Only when `files` is set; a missing value is reported as unknown.
            meta.put("f.files_p2p", filesDirect == null ? "no:unknown" : filesDirect);
        }
        if (map != null) meta.put("f.map", map);
        if (mapWorlds != null) meta.put("f.map_worlds", mapWorlds);
        // A non-null timelapse value is still replaced by no:loader on a proxy.
        if (timelapse != null) meta.put("f.timelapse", proxy ? "no:loader" : timelapse);
        if (timelapseRender != null) meta.put("f.timelapseRender", timelapseRender);

        // String.valueOf turns a null build value into the text null, so these keys are always
        // present.
        meta.put("i.loader", String.valueOf(build.getLoader()));
        meta.put("i.minecraft", String.valueOf(build.getMinecraftVersion()));
        meta.put("i.mod", String.valueOf(build.getModVersion()));
        meta.put("i.java", String.valueOf(System.getProperty("java.version")));
        if (newerVersion != null) meta.put("i.update", newerVersion);

        // The map is unmodifiable, so callers cannot add or change entries.
        return Collections.unmodifiableMap(meta);
    }

    /** Whether the performance sample carries a TPS value. */
    static String tps(final PlatformAdapter platform)
    {
        // No sample at all means that the platform offers no performance data.
        final PerformanceSample sample = platform.performance();
        if (sample == null) return "no:loader";
        final Map<String,String> fields = sample.values();
        if (fields.containsKey("tps")) return YES;

        // When tps is absent, tpsmissing holds the reason; with no reason given, the TPS counts as
        // not provided by the loader.
        final String absent = fields.get("tpsmissing");
        if (absent == null) return "no:loader";
        // Only "unsupported" is reported as missing; any other reason still counts as available.
        return "unsupported".equals(absent) ? "no:unsupported" : YES;
    }

    /**
     * LuckPerms takes precedence over the platform's fallback. A null or empty fallback gives
     * no:none, and any other name becomes yes:<name>.
     */
    static String rankSource(final PlatformAdapter platform)
    {
        if (LuckPermsRanks.isPresent()) return "yes:luckperms";

        final String fallback = platform.fallbackRankSource();
        return fallback != null && !fallback.isEmpty() ? "yes:" + fallback : "no:none";
    }

    /**
     * Joins with commas and no spaces; an empty list yields an empty string.
     */
    private static String join(final List<String> items)
    {
        final StringBuilder out = new StringBuilder();
        for (final String item : items)
        {
            if (out.length() > 0) out.append(',');
            out.append(item);
        }
        return out.toString();
    }
}
