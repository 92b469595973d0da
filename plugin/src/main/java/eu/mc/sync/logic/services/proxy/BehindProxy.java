/*
 * Decides whether behind-proxy mode is active and prepares interactions for forwarding to the
 * proxy side. applies combines the platform's switch with a Minecraft version gate, and
 * ignoredNotice reports the one case where the switch is on but the gate fails. forwards and
 * tagged work as a pair: an interaction whose type is on the forward list is copied with its meta
 * extended by a marker and, optionally, a server name. configured and configuredServerName read
 * mc-sync.properties directly and fall back to environment variables, with serverName normalizing
 * the name. Every member is static and the class keeps no state between calls.
 */
package eu.mc.sync.logic.services.proxy;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Shared rules for running behind a proxy: whether the mode applies,
 * which interaction types are forwarded, how forwarded interactions are
 * tagged, and how the operator's settings are read.
 */
public final class BehindProxy {

    private BehindProxy() {
    }

    /**
     * The operator switch in mc-sync.properties.
     */
    public static final String SETTING = "proxy.behindProxy";

    /**
     * The same switch as an environment variable, used when the
     * properties file does not set it.
     */
    public static final String ENVIRONMENT = "MC_SYNC_BEHIND_PROXY";

    /**
     * The name under which this server is addressed behind the proxy.
     */
    public static final String SERVER_NAME_SETTING = "proxy.serverName";

    /**
     * Environment counterpart of {@link #SERVER_NAME_SETTING}, used when
     * the properties file does not set it.
     */
    public static final String SERVER_NAME_ENVIRONMENT = "MC_SYNC_PROXY_SERVER_NAME";

    /**
     * Interaction meta key carrying the server name.
     */
    public static final String SERVER_META_KEY = "server";

    /**
     * Maximum length of a normalized server name.
     */
    static final int MAX_SERVER_NAME = 48;

    /**
     * The interaction meta key that tags every interaction forwarded
     * from behind a proxy.
     */
    public static final String META_KEY = "behind_proxy";

    /**
     * HTTP header name for behind-proxy mode.
     */
    public static final String HEADER = "X-MCSync-Behind-Proxy";

    /**
     * The minimum Minecraft version for behind-proxy mode.
     */
    public static final String SINCE = "1.21";

    /**
     * The interaction types forwarded from behind a proxy; everything
     * else stays local.
     */
    static final Set<String> FORWARDED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "message",
            "death",
            "advancement",
            "link_request",
            "error_report",
            "ban",
            "pardon",
            "rank_changed",
            "console")));

    /**
     * Whether behind-proxy mode is switched on and supported by this server.
     *
     * @param adapter the platform to ask
     * @return true when the mode applies
     */
    public static boolean applies(PlatformAdapter adapter) {
        // Short-circuits, so the version gate is only evaluated when the switch is on.
        return switchedOn(adapter) && supported(adapter);
    }

    /**
     * The log line for when the switch was set but the server is too old
     * for it.
     *
     * @param adapter the platform to ask
     * @return the notice, or null when nothing is to report
     */
    public static String ignoredNotice(PlatformAdapter adapter) {
        // Null both when the switch is off and when the version passes, so only a switch that is
        // on together with a failing gate produces a message.
        if (!switchedOn(adapter) || supported(adapter)) {
            return null;
        }
        return "MC-Sync: " + SETTING + " is ignored: it needs Minecraft "
                + SINCE + " or newer (this server: " + version(adapter) + ").";
    }

    /**
     * A switch that cannot be read counts as off.
     */
    private static boolean switchedOn(PlatformAdapter adapter) {
        try {
            // A failing adapter is swallowed here, so applies and ignoredNotice never throw
            // because of the switch.
            return adapter.isBehindProxy();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Support follows the version the server runs; the build's version
     * is the fallback when that cannot be parsed.
     */
    private static boolean supported(PlatformAdapter adapter) {
        return supported(PlatformAdapter.runningVersion(adapter),
                BuildInfo.get().getMinecraftVersion());
    }

    private static String version(PlatformAdapter adapter) {
        String running = PlatformAdapter.runningVersion(adapter);
        // Makes the same choice as supported(String, String), so the notice names the version the
        // gate actually judged rather than a running version that could not be parsed.
        return McVersions.parses(running) ? running : BuildInfo.get().getMinecraftVersion();
    }

    /**
     * The version gate with the versions passed in; an unparsable
     * version is not supported.
     */
    static boolean supported(String running, String builtFor) {
        // The running version wins when it parses and the build's version stands in otherwise; if
        // neither parses, the second parses check returns false and compare is never reached with
        // an unparsable value.
        String version = McVersions.parses(running) ? running : builtFor;
        return McVersions.parses(version)
                && McVersions.compare(version, SINCE) >= 0;
    }

    /**
     * Whether the given interaction type is on the forward list.
     *
     * @param interactionType an interaction type, or null
     * @return true to forward the report, tagged
     */
    public static boolean forwards(String interactionType) {
        // Matching is exact and case-sensitive, so a type such as "Message" is not forwarded.
        return interactionType != null && FORWARDED.contains(interactionType);
    }

    /**
     * The tagged copy of an interaction about to be forwarded: original
     * username/timestamp/type/message, meta extended by the
     * {@link #META_KEY} marker (and the server name when given).
     *
     * @param interaction the report to tag
     * @return the forwardable copy
     */
    public static InteractionTO tagged(InteractionTO interaction) {
        return tagged(interaction, null);
    }

    public static InteractionTO tagged(InteractionTO interaction, String serverName) {
        // A fresh map leaves the original interaction's meta untouched, and insertion order keeps
        // the original keys first.
        Map<String, String> meta = new LinkedHashMap<>();
        if (interaction.getMeta() != null) {
            meta.putAll(interaction.getMeta());
        }
        // Written after putAll, so the marker and the server name overwrite any same-named keys
        // already in the original meta.
        meta.put(META_KEY, "yes");
        // With a null server name, any existing server key from the original meta is kept as it
        // was.
        if (serverName != null) {
            meta.put(SERVER_META_KEY, serverName);
        }
        return new InteractionTO(interaction.getUsername(), interaction.getTimestamp(),
                interaction.getInteractionType(), interaction.getMessage(), meta);
    }

    /**
     * Whether the operator switched the mode on, read directly from the
     * properties file; the environment variable is used when the file
     * does not set it.
     *
     * @param dataDirectory the server's mc-sync data directory
     * @return true when the operator opted in
     */
    public static boolean configured(File dataDirectory) {
        String value = property(dataDirectory, SETTING);
        // A value found in the file decides alone, even when it is not true or yes: a file saying
        // "false" turns the mode off although the environment says "true". The environment is
        // consulted only when the key is absent or the file cannot be read.
        return isTrue(value != null ? value : System.getenv(ENVIRONMENT));
    }

    /**
     * The configured server name (see {@link #SERVER_NAME_SETTING}),
     * the properties file winning over the environment variable,
     * normalized by {@link #serverName(String)}.
     *
     * @param dataDirectory the server's mc-sync data directory
     * @return the normalized name, or null
     */
    public static String configuredServerName(File dataDirectory) {
        String value = property(dataDirectory, SERVER_NAME_SETTING);
        // Same precedence as configured; a blank value in the file does not fall through to the
        // environment but is normalized to null by serverName.
        return serverName(value != null ? value : System.getenv(SERVER_NAME_ENVIRONMENT));
    }

    /**
     * Strips color codes and control characters, trims, and cuts to
     * {@link #MAX_SERVER_NAME}.
     *
     * @param raw the operator's words
     * @return the normalized name, or null when nothing clean remains
     */
    public static String serverName(String raw) {
        if (raw == null) {
            return null;
        }
        // First removes the section sign together with the one character after it, then every
        // control character, and trims last so that whitespace exposed by the removals also goes;
        // for example "§aLobby\t " becomes "Lobby".
        String clean = raw.replaceAll("\\u00a7.?", "")
                .replaceAll("\\p{Cntrl}", "").trim();
        if (clean.isEmpty()) {
            return null;
        }
        // Trims again after cutting, so a name whose 48th character is a space loses it; the
        // result can therefore be shorter than MAX_SERVER_NAME.
        return clean.length() <= MAX_SERVER_NAME ? clean
                : clean.substring(0, MAX_SERVER_NAME).trim();
    }

    /**
     * One property from mc-sync.properties, or null.
     */
    private static String property(File dataDirectory, String key) {
        if (dataDirectory == null) {
            return null;
        }
        // The file is opened and parsed on every call; nothing is cached between calls.
        File file = new File(dataDirectory, "mc-sync.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
            return props.getProperty(key);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            // Closed in finally so the stream is released on every path; a failing close is
            // ignored because the value has already been taken.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    static boolean isTrue(String value) {
        // Accepts "true" or "yes" in any case after trimming; anything else, including "1" or
        // "on", counts as off.
        return value != null && ("true".equalsIgnoreCase(value.trim())
                || "yes".equalsIgnoreCase(value.trim()));
    }
}
