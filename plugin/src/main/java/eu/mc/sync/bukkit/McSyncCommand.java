/*
 * Implements /mcsync. onCommand routes the first argument to a subcommand, checks permissions, and
 * sends the lines that McSyncCommandReplies builds from the core. The connect and discord answers
 * come back through callbacks that move the sending onto the server thread via ServerThread, and
 * the lines are dropped if that fails. status shows the token from config.yml, or else the one
 * from a supplier that reads the environment. Tab completion hides connect and reply from senders
 * without the matching permission.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.invite.DiscordInvite;
import eu.mc.sync.logic.services.player.McSyncCommandReplies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class McSyncCommand implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final McSyncCommon common;

    /**
     * Where the token comes from if config.yml holds none: the environment.
     */
    private final Supplier<String> environmentToken;

    /**
     * Permission to answer with {@link #reply}.
     */
    static final String REPLY_PERMISSION = "mcsync.reply";


    public McSyncCommand(JavaPlugin plugin, McSyncCommon common) {
        // The default supplier reads the MC_SYNC_TOKEN environment variable each time status runs;
        // the other constructor takes any supplier instead.
        this(plugin, common, () -> System.getenv("MC_SYNC_TOKEN"));
    }


    McSyncCommand(JavaPlugin plugin, McSyncCommon common, Supplier<String> environmentToken) {
        this.plugin = plugin;
        this.common = common;
        this.environmentToken = environmentToken;
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments means status; the subcommand is lower-cased with Locale.ROOT, so /mcsync
        // STATUS works too.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "status":
                status(sender);
                return true;

            case "reload":
                reload(sender);
                return true;

            case "toggle":
                toggle(sender);
                return true;

            case "link":
                link(sender, args);
                return true;

            case "discord":
                discord(this.plugin, this.common, sender);
                return true;

            case "connect":
                connect(sender, args);
                return true;

            case "reply":
                reply(sender, args);
                return true;

            // Every branch returns true, so Bukkit never prints the plugin.yml usage; an unknown
            // subcommand gets the usage text instead, with a flag for whether the sender has
            // mcsync.admin.
            default:
                sender.sendMessage(McSyncCommandReplies.usage(label, sender.hasPermission("mcsync.admin")));
                return true;
        }
    }


    private void status(CommandSender sender) {
        // status, reload and connect need mcsync.admin, reply needs mcsync.reply, and toggle, link
        // and discord check no permission here.
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }

        // Use the token from config.yml, or the environment's if config.yml has none configured.
        String token = this.plugin.getConfig().getString("api.token", "");
        if (!ApiToken.isConfigured(token)) {
            String environment = this.environmentToken.get();
            // A missing environment variable becomes an empty token rather than null.
            token = environment == null ? "" : environment;
        }

        // commands.mode defaults to whitelist and update.mode to notify, and the string config.yml
        // is passed along with them.
        send(sender, McSyncCommandReplies.status(this.common, token, BukkitPlatformAdapter.mode(
                this.plugin.getConfig(), "commands.mode", "whitelist"),
                BukkitPlatformAdapter.mode(this.plugin.getConfig(), "update.mode", "notify"), "config.yml"));
    }


    private void reload(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }

        // The supplier updates the config, then calls reloadConfig, then clears remembered config
        // warnings, and returns BukkitConfigUpdate.unreadable; it is handed to
        // McSyncCommandReplies.reload rather than run here.
        send(sender, McSyncCommandReplies.reload(this.common, new Supplier<String>() {
            @Override
            public String get() {
                BukkitConfigUpdate.run(McSyncCommand.this.plugin);
                McSyncCommand.this.plugin.reloadConfig();

                // Config warnings may be shown again after the reload.
                BukkitPlatformAdapter.forgetConfigWarnings();
                return BukkitConfigUpdate.unreadable(McSyncCommand.this.plugin);
            }
        }, true));
    }


    private void reply(CommandSender sender, String[] args) {
        if (!sender.hasPermission(REPLY_PERMISSION)) {
            sender.sendMessage("§9[MC-Sync] §cYou need the permission " + REPLY_PERMISSION + ".");
            return;
        }

        // args[1] is the reference and the rest is the text, e.g. reply ab12 see you soon gives
        // ref ab12 and text see you soon; a missing reference becomes an empty string.
        String ref = args.length > 1 ? args[1] : "";
        StringBuilder text = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (text.length() > 0) {
                text.append(' ');
            }

            text.append(args[i]);
        }

        // A sender that is not a Player, such as the console, passes null as its name.
        send(sender, McSyncCommandReplies.reply(this.common, sender instanceof Player ? sender.getName() : null, ref,
                text.toString()));
    }


    private void toggle(CommandSender sender) {
        send(sender, McSyncCommandReplies.toggle(this.common, sender instanceof Player ? sender.getName() : null));
    }


    private void link(CommandSender sender, String[] args) {
        Player player = sender instanceof Player ? (Player) sender : null;
        // Everything after link is joined with spaces, e.g. link ab cd gives ab cd; a console
        // sender passes null for both name and UUID.
        send(sender, McSyncCommandReplies.link(this.common, player == null ? null : player.getName(),
                player == null ? null : player.getUniqueId().toString(), args.length < 2 ? "" : join(args)));
    }


    private void connect(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }

        // The reply lines are delivered through later, which sends them on the server thread.
        send(sender, McSyncCommandReplies.connect(this.common, args.length < 2 ? "" : join(args), later(this.plugin,
                sender)));
    }


    /**
     * Sends the Discord invite to the sender, on the server thread.
     */
    static void discord(final JavaPlugin plugin, McSyncCommon common, final CommandSender sender) {
        // Static so DiscordCommand can use it too; the invite callback switches to the server
        // thread before any line is sent.
        common.discordInvite(new Consumer<DiscordInvite.Invite>() {
            @Override
            public void accept(final DiscordInvite.Invite invite) {
                onServerThread(plugin, new Runnable() {
                    @Override
                    public void run() {
                        for (String line : DiscordInvite.lines(invite)) {
                            // Links in the line become clickable.
                            BukkitCompat.sendWithLinks(sender, line);
                        }
                    }
                });
            }
        });
    }


    /** Back on the server thread for those commands whose answer comes later via the core. */
    private static Consumer<List<String>> later(final JavaPlugin plugin, final CommandSender sender) {
        return new Consumer<List<String>>() {
            @Override
            public void accept(final List<String> lines) {
                onServerThread(plugin, new Runnable() {
                    @Override
                    public void run() {
                        send(sender, lines);
                    }
                });
            }
        };
    }


    /**
     * Runs the task on the server thread; if that is not possible, the task is dropped.
     */
    private static void onServerThread(final JavaPlugin plugin, final Runnable task) {
        try {
            // If ServerThread.run throws a RuntimeException, nothing reaches the sender and no
            // error is shown.
            ServerThread.run(plugin, task);
        } catch (RuntimeException cannot) {
            // the task is dropped.
        }
    }


    private static String join(String[] args) {
        StringBuilder joined = new StringBuilder();
        // Starts at index 1 to skip the subcommand, e.g. connect a b gives a b.
        for (int i = 1; i < args.length; i++) {
            if (joined.length() > 0) {
                joined.append(' ');
            }

            joined.append(args[i]);
        }

        return joined.toString();
    }


    private static void send(CommandSender sender, List<String> lines) {
        for (String line : lines) {
            sender.sendMessage(line);
        }
    }


    private void denied(CommandSender sender) {
        sender.sendMessage("§9[MC-Sync] §cYou need the permission mcsync.admin.");
    }


    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Reference completion uses a case-sensitive prefix match on the second argument.
        if (args.length == 2 && "reply".equalsIgnoreCase(args[0]) && sender.hasPermission("mcsync.reply")) {
            List<String> refs = new ArrayList<>();
            for (String ref : McSyncCommandReplies.replyRefs(this.common)) {
                if (ref.startsWith(args[1])) {
                    refs.add(ref);
                }
            }

            return refs;
        }

        if (args.length != 1) {
            return new ArrayList<>();
        }

        String typed = args[0].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        boolean admin = sender.hasPermission("mcsync.admin");
        // Example: typing re gives reload and reply, but only reload when the sender lacks
        // mcsync.reply; connect is hidden without mcsync.admin.
        for (String candidate : Arrays.asList("status", "reload", "toggle", "link", "discord", "reply",
                "connect")) {
            if ("connect".equals(candidate) && !admin) {
                continue;
            }

            if ("reply".equals(candidate) && !sender.hasPermission(REPLY_PERMISSION)) {
                continue;
            }

            if (candidate.startsWith(typed)) {
                options.add(candidate);
            }
        }

        return options;
    }

}
