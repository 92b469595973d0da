/*
 * Builds the chat answers of the mcsync command as lists of formatted lines and leaves sending
 * them to the caller. Each subcommand method checks its input in a fixed order: the in-game check,
 * then the shape of the argument, then state held by McSyncCommon. It returns early with a single
 * explanatory answer at the first failure. Work that finishes later, such as redeeming a connect
 * code or looking up the Discord invite, hands its lines to a consumer instead of returning them,
 * and connected turns a redeem outcome into the final answer. Status lines come from McSyncStatus,
 * and this class adds the config-file name and the client-mod line.
 */
package eu.mc.sync.logic.services.player;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.connect.ConnectCode;
import eu.mc.sync.logic.services.connect.ConnectResult;
import eu.mc.sync.logic.services.invite.DiscordInvite;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.FormatCodes;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The text answers of the {@code /mcsync} command.
 */
public final class McSyncCommandReplies
{
    /**
     * Upper bound on a trimmed link code or a normalized connect code; a longer one gets the "too
     * long" answer before anything is sent.
     */
    public static final int MAX_CODE_LENGTH = 64;

    /**
     * Full usage line for the mcsync label, including the connect subcommand.
     */
    public static final String USAGE = usage("mcsync", true);

    /**
     * File named in the token hint by the four-argument status; it takes the place of the
     * config.yml wording that McSyncStatus writes.
     */
    private static final String MOD_LOADER_CONFIG = "config/mc-sync/mc-sync.properties";

    private static final String IN_GAME_ONLY = "\u00A79[MC-Sync] \u00A77This command can only be used in game.";

    private McSyncCommandReplies()
    {
    }

    /** The line with its formatting codes stripped. */
    public static String plain(String line)
    {
        return FormatCodes.strip(line);
    }

    /**
     * {@code advanced} adds the {@code connect <code>} subcommand.
     */
    public static String usage(String label, boolean advanced)
    {
        // Each subcommand is preceded by a separator; with advanced false the connect entry is
        // left out entirely, not just hidden.
        return "\u00A79[MC-Sync] \u00A77/" + label
                + " \u00A7fstatus \u00A77| \u00A7freload \u00A77| \u00A7ftoggle"
                + " \u00A77| \u00A7flink <code> \u00A77| \u00A7fdiscord \u00A77| \u00A7freply <nr> <text>"
                + (advanced ? " \u00A77| \u00A7fconnect <code>" : "");
    }

    public static List<String> status(McSyncCommon common, String token,
                                      String commandMode, String updateMode)
    {
        // Overload that names the mod-loader config file in the token hint.
        return status(common, token, commandMode, updateMode, MOD_LOADER_CONFIG);
    }

    public static List<String> status(McSyncCommon common, String token, String commandMode, String updateMode,
                                      String configFile)
    {
        boolean configured = ApiToken.isConfigured(token);
        // A null common is reported as stream not connected and passes null version, download page
        // and delivery, so the report still has its token, mode and update lines. The result is
        // copied into a new ArrayList so lines can be replaced and appended here.
        List<String> lines = new ArrayList<>(McSyncStatus.lines(
                common != null && common.isStreamConnected(),
                configured,
                commandMode,
                updateMode,
                common == null ? null : common.newerVersion(),
                common == null ? null : common.downloadPage(),
                common == null ? null : common.delivery()));
        // Without a token, McSyncStatus returns early with a hint that mentions config.yml; every
        // line is rewritten so that the hint names configFile instead, for example
        // config/mc-sync/mc-sync.properties. The client-mod line is added only when a token is
        // configured and common exists.
        if (!configured)
        {
            // only the token-hint line names a file
            for (int i = 0; i < lines.size(); i++)
            {
                lines.set(i, lines.get(i).replace("config.yml", configFile));
            }
        }
        else if (common != null)
        {
            String clientMods = common.clientModStatus();
            // A null status adds no line.
            if (clientMods != null)
            {
                lines.add(clientMods);
            }
        }
        return lines;
    }

    public static List<String> reload(Runnable reload)
    {
        // Without a McSyncCommon no token is compared, and the answer leaves out the clause about
        // a new API token.
        return reload(null, reload);
    }

    /**
     * Runs a reload that never reports a problem.
     */
    public static List<String> reload(McSyncCommon common, Runnable reload)
    {
        // Wraps the Runnable in the Supplier form; it always answers null, so the problem branch
        // is never taken and consoleFallback is false.
        return reload(common, new java.util.function.Supplier<String>()
        {
            @Override
            public String get()
            {
                reload.run();
                return null;
            }
        }, false);
    }

    /**
     * Runs the reload and tells which settings apply now and which need a restart.
     * {@code reload} answers a problem to show, or {@code null} if the reload succeeded.
     */
    public static List<String> reload(McSyncCommon common, java.util.function.Supplier<String> reload, boolean consoleFallback)
    {
        // The token is read before the reload runs so that afterReload can compare it with the
        // reloaded one; reading it afterwards would hide a change.
        String before = common == null ? null : common.apiToken();
        // A non-null answer ends here with one line and skips afterReload, so a failed reload
        // reports no token change.
        String problem = reload.get();
        if (problem != null)
        {
            return java.util.Collections.singletonList("\u00A79[MC-Sync] \u00A7c" + problem);
        }

        boolean tokenChanged = common != null && common.afterReload(before);
        List<String> lines = new ArrayList<>();
        lines.add("\u00A79[MC-Sync] \u00A7aConfiguration reloaded.");
        // With consoleFallback the list of settings that apply at once also names
        // commands.consoleFallback: "commands.mode, commands.allow, commands.deny,
        // commands.denyDefaults and commands.consoleFallback apply immediately".
        lines.add("\u00A77commands.mode, commands.allow, commands.deny"
                + (consoleFallback ? ", commands.denyDefaults and commands.consoleFallback" : " and commands.denyDefaults")
                + " apply immediately"
                + (common != null ? ", and so does a new API token." : "."));
        if (tokenChanged)
        {
            // Added only when afterReload reported a changed token.
            lines.add("\u00A77The new API token is in use.");
        }
        lines.add("\u00A77update.mode, console.live and queue.* require a restart.");
        return lines;
    }

    public static List<String> toggle(McSyncCommon common, String uuid)
    {
        // A null uuid gets the in-game-only answer and leaves the mute state untouched.
        if (uuid == null)
        {
            return java.util.Collections.singletonList(IN_GAME_ONLY);
        }
        // The mute state flips per uuid; a true answer from toggle gives the "disabled" line,
        // false the "enabled" one.
        boolean muted = common.mutes().toggle(uuid);
        return java.util.Collections.singletonList(muted
                ? "\u00A79[MC-Sync] \u00A77Discord chat \u00A7cdisabled\u00A77."
                : "\u00A79[MC-Sync] \u00A77Discord chat \u00A7aenabled\u00A77.");
    }

    /**
     * The answer is handed to {@link McSyncCommon#onDiscordReply}.
     */
    public static List<String> reply(McSyncCommon common, String uuid, String ref, String text)
    {
        // The sink forwards the checked answer to onDiscordReply. The clock passed in is
        // System.nanoTime converted to milliseconds, a monotonic value fit for spacing replies but
        // not a wall-clock time.
        return reply(common.replies(), new McSyncCommandReplies.ReplySink()
        {
            @Override
            public void send(String player, eu.mc.sync.logic.services.message.DiscordReplies.Target target, String answer)
            {
                common.onDiscordReply(player, target, answer);
            }
        }, uuid, ref, text, System.nanoTime() / 1_000_000L);
    }

    /**
     * The reference numbers that can still be answered, at most ten.
     */
    public static List<String> replyRefs(McSyncCommon common)
    {
        if (common == null)
        {
            return java.util.Collections.emptyList();
        }
        List<String> refs = new ArrayList<>();
        // recent(10) caps the list; each Integer becomes a string such as "12", without the '#'
        // that reply also accepts.
        for (Integer ref : common.replies().recent(10))
        {
            refs.add(String.valueOf(ref));
        }
        return refs;
    }

    /** Checks a reply and hands it to {@code sink}. */
    static List<String> reply(DiscordReplies replies, ReplySink sink, String uuid, String ref, String text, long nowMillis)
    {
        if (uuid == null)
        {
            return java.util.Collections.singletonList(IN_GAME_ONLY);
        }

        // A null ref behaves like an empty one and fails parsing below. One leading '#' is
        // dropped, so " #12 " and "12" both become 12, while "##12" and "abc" get the usage
        // answer.
        String number = ref == null ? "" : ref.trim();
        if (number.startsWith("#"))
        {
            number = number.substring(1);
        }
        int parsed;
        try
        {
            parsed = Integer.parseInt(number);
        }
        catch (NumberFormatException notANumber)
        {
            return java.util.Collections.singletonList(
                    "\u00A79[MC-Sync] \u00A77Usage: \u00A7f/mcsync reply <nr> <text>"
                            + "\u00A77, or click a Discord message in the chat.");
        }

        // A number that find no longer knows gives null, and the answer repeats the parsed number.
        DiscordReplies.Target target = replies.find(parsed);
        if (target == null)
        {
            return java.util.Collections.singletonList(
                    "\u00A79[MC-Sync] \u00A7cThat Discord message can no longer be answered \u00A77(#"
                            + parsed + ")\u00A7c. \u00A77Click a newer one to reply.");
        }

        // clean is given no length limit here because the 256-char cut follows. A missing text, or
        // one that clean reduces to nothing, gets the usage answer.
        String answer = DiscordReplies.clean(text, Integer.MAX_VALUE);
        if (answer == null || answer.isEmpty())
        {
            return java.util.Collections.singletonList(
                    "\u00A79[MC-Sync] \u00A77Usage: \u00A7f/mcsync reply <nr> <text>"
                            + "\u00A77, or click a Discord message in the chat.");
        }
        // Example: a 300-char answer whose char at index 255 is a high surrogate is cut at 255,
        // not 256, so no half of a pair ends the text.
        if (answer.length() > MAX_REPLY_LENGTH)
        {
            // don't cut a surrogate pair in half
            int end = MAX_REPLY_LENGTH;
            if (Character.isHighSurrogate(answer.charAt(end - 1)))
            {
                end--;
            }
            answer = answer.substring(0, end);
        }

        // The rate check comes after all other checks, so usage and expired-number answers never
        // reach allowAnswer; the limit is per uuid and is measured with the nowMillis given by the
        // caller.
        if (!replies.allowAnswer(uuid, nowMillis))
        {
            return java.util.Collections.singletonList(
                    "\u00A79[MC-Sync] \u00A7cNot so fast, one reply per second.");
        }

        // Success answers with an empty list; what the player sees of the reply is up to the sink.
        sink.send(uuid, target, answer);
        return java.util.Collections.emptyList();
    }

    /**
     * The chat line that shows a player's reply to a Discord message.
     */
    public static String replyEcho(String player, DiscordReplies.Target target, String text)
    {
        // A null author shows as "Discord". For example, player Steve answering author Alex gives
        // "<Steve> ↪ Alex: text", with formatting codes around the arrow.
        String author = target.getAuthor() == null ? "Discord" : target.getAuthor();
        return "<" + player + "> \u00A77\u21AA " + author + ":\u00A7r " + text;
    }

    /**
     * In-game counterpart of {@code /link <code>} on Discord.
     */
    public static List<String> link(McSyncCommon common, String name, String uuid, String code)
    {
        // Only name is checked for the in-game case; uuid is passed to onLinkRequest as given.
        if (name == null)
        {
            return java.util.Collections.singletonList(IN_GAME_ONLY);
        }
        String trimmed = code == null ? "" : code.trim();
        List<String> lines = new ArrayList<>();
        if (trimmed.isEmpty())
        {
            lines.add("\u00A79[MC-Sync] \u00A77Usage: \u00A7f/mcsync link <code>");
            lines.add("\u00A77Use \u00A7f/link\u00A77 in Discord to get a code.");
            return lines;
        }
        // Length is measured after trimming, so surrounding spaces never push a code over the
        // limit.
        if (trimmed.length() > MAX_CODE_LENGTH)
        {
            lines.add("\u00A79[MC-Sync] \u00A7cInvalid code: too long.");
            return lines;
        }
        // The answer only confirms that the code was sent; the outcome of the link does not come
        // back through this method.
        common.onLinkRequest(name, uuid, trimmed);
        lines.add("\u00A79[MC-Sync] \u00A77Code sent, waiting for confirmation.");
        return lines;
    }

    /**
     * Starts redeeming the code; the outcome reaches {@code later}.
     *
     * @return the lines to answer with
     */
    public static List<String> connect(McSyncCommon common, String typed,
                                       java.util.function.Consumer<List<String>> later)
    {
        // Unlike link, the code goes through ConnectCode.normalize rather than a trim. The usage
        // and length checks come before the check for common, so a badly typed code gets its own
        // answer even when MC-Sync is not running.
        String code = ConnectCode.normalize(typed);
        List<String> lines = new ArrayList<>();
        if (code.isEmpty())
        {
            lines.add("\u00A79[MC-Sync] \u00A77Usage: \u00A7f/mcsync connect <code>");
            lines.add("\u00A77Discord and the dashboard show the code when you set up a chat sync.");
            return lines;
        }
        if (code.length() > MAX_CODE_LENGTH)
        {
            lines.add("\u00A79[MC-Sync] \u00A7cInvalid code: too long.");
            return lines;
        }
        if (common == null)
        {
            lines.add("\u00A79[MC-Sync] \u00A7cMC-Sync is not running.");
            return lines;
        }
        // A false answer means a redemption is already pending, and the player is told to wait.
        if (!common.connect(code, later))
        {
            lines.add("\u00A79[MC-Sync] \u00A7eA code is already being redeemed; wait for its answer.");
            return lines;
        }
        // Only this acknowledgement is returned; the outcome is passed to later.
        lines.add("\u00A79[MC-Sync] \u00A77Redeeming the code...");
        return lines;
    }

    /**
     * @param save the result of saving the token of an accepted code, or {@code null}
     */
    public static List<String> connected(ConnectResult result, TokenSave save)
    {
        List<String> lines = new ArrayList<>();
        // The three failure kinds each return their own answer; every other kind falls through to
        // the save check as an accepted code.
        switch (result.kind())
        {
            case UNKNOWN_CODE:
                lines.add("\u00A79[MC-Sync] \u00A7cThis code is unknown, has expired or was already used.");
                lines.add("\u00A77Get a new one in Discord; a code is valid for 15 minutes, once.");
                return lines;
            case THROTTLED:
                lines.add("\u00A79[MC-Sync] \u00A7cToo many attempts from this server."
                        + " Wait a few minutes and try again.");
                return lines;
            case FAILED:
                lines.add("\u00A79[MC-Sync] \u00A7cCould not redeem the code: " + result.reason() + ".");
                lines.add("\u00A77Nothing was changed. The code stays valid until it expires.");
                return lines;
            default:
                break;
        }

        // An accepted code with no save, or with a failed save, is reported as used up. The file
        // falls back to "the configuration", and the problem is added in parentheses only when
        // known, for example "... but config.yml could not be written (disk full).".
        if (save == null || !save.isSaved())
        {
            String file = save == null || save.file() == null ? "the configuration" : save.file();
            lines.add("\u00A79[MC-Sync] \u00A7cThe code was accepted, but " + file
                    + " could not be written"
                    + (save == null || save.problem() == null ? "" : " (" + save.problem() + ")") + ".");
            lines.add("\u00A77The code is used up now. Fix the file, then get a new code in Discord.");
            return lines;
        }

        lines.add("\u00A79[MC-Sync] \u00A7aConnected to " + describe(result) + "\u00A7a.");
        // Only a save that replaced an existing token adds the backup note.
        if (save.replacedToken())
        {
            lines.add("\u00A77The token that was in " + save.file()
                    + " has been replaced. The previous file is kept next to it as a backup.");
        }
        lines.add("\u00A77Connecting with the new token now, no restart needed.");
        return lines;
    }

    public static String describe(ConnectResult result)
    {
        String server = result.server();
        String guild = result.guild();
        // Example: server "Survival" with guild "Builders" gives "Survival on Builders". If only
        // one of them is set, just that name is shown, and if neither is set the answer is plain
        // "Discord".
        if (server == null && guild == null)
        {
            return "Discord";
        }
        if (guild == null)
        {
            return "\u00A7f" + server;
        }
        if (server == null)
        {
            return "\u00A7f" + guild;
        }
        return "\u00A7f" + server + "\u00A7a on \u00A7f" + guild;
    }

    /**
     * Shows the invite to the player with {@code tellraw}; answers with the
     * plain lines when that is not possible.
     */
    public static void discord(McSyncCommon common, PlatformAdapter platform, final String player,
                               final java.util.function.Consumer<List<String>> reply)
    {
        // Without common the answer is immediate and no invite is looked up.
        if (common == null)
        {
            reply.accept(java.util.Collections.singletonList(
                    "\u00A79[MC-Sync] \u00A77There is no Discord link set up on this server."));
            return;
        }
        // discordInvite hands the invite to this callback, so the answer goes through reply rather
        // than being returned.
        common.discordInvite(new java.util.function.Consumer<DiscordInvite.Invite>()
        {
            @Override
            public void accept(DiscordInvite.Invite invite)
            {
                // tellraw needs a player to target, so a null player or a disabled invite goes
                // straight to the plain lines.
                if (player != null && invite.isEnabled())
                {
                    CommandOutcome shown = platform.executeConsoleCommand(DiscordInvite.tellraw(player, invite));
                    // The invite counts as shown only when the platform supports console commands,
                    // reports success and prints nothing; any output means the plain lines are
                    // sent as well.
                    if (shown.isSupported() && shown.isSuccess() && shown.getOutput().trim().isEmpty())
                    {
                        return;
                    }
                }
                reply.accept(DiscordInvite.lines(invite));
            }
        });
    }

    /**
     * Same 256-char limit that reply uses when it cuts an answer.
     */
    public static final int MAX_REPLY_LENGTH = 256;

    /**
     * Same text as the usage answer that reply builds inline.
     */
    public static final String REPLY_USAGE = "\u00A79[MC-Sync] \u00A77Usage: "
            + "\u00A7f/mcsync reply <nr> <text>\u00A77, or click a Discord message in the chat.";

    /**
     * Receives a reply that passed every check in reply, together with the player's uuid, the
     * target message and the cut answer.
     */
    public interface ReplySink
    {
        void send(String uuid, eu.mc.sync.logic.services.message.DiscordReplies.Target target, String text);
    }
}
