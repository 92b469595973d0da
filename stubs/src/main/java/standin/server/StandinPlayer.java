// Stand-in for a server's online player (CraftPlayer): what the player is sent is printed as "[to Name] ...".
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.StandardMessenger;

/**
 * A player played from the console. It stands at the world spawn with a small kit, is an operator
 * when ops.json says so, holds the permissions set from the console or their plugin.yml defaults,
 * and listens on the plugin channels its client registered (a client mod's hello registers the
 * mcsync ones).
 */
final class StandinPlayer extends BaseEntity implements Player {

    private final PlayerItems inventory = new PlayerItems(41);
    private final PlayerItems enderChest = new PlayerItems(27);
    private final Set<String> channels = new CopyOnWriteArraySet<>();
    private final long joined = System.currentTimeMillis();
    private volatile boolean online;
    private double health = 20;
    private int deaths;

    StandinPlayer(StandinServer server, String name, UUID id) {
        super(server, EntityType.PLAYER, name, id, server.world().getSpawnLocation());
        inventory.setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        inventory.setItem(1, new ItemStack(Material.BREAD, 16));
        inventory.setItem(2, new ItemStack(Material.TORCH, 32));
        inventory.setItem(38, new ItemStack(Material.LEATHER_CHESTPLATE));
        enderChest.setItem(0, new ItemStack(Material.OAK_LOG, 64));
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    /** Prints and keeps one line the player is sent, as "[to Name] text". */
    private void show(String text) {
        server.print("[to " + getName() + "] " + text);
    }

    /** Shows the message a player sees when the server ends the connection. */
    void disconnect(String message) {
        show("(disconnected) " + message);
    }

    /** The player died: full health again, one death more in the statistics. */
    void respawn() {
        deaths++;
        health = 20;
    }

    /** The vanilla statistics file of this player, as the game writes it. */
    String statsJson() {
        long ticks = (System.currentTimeMillis() - joined) / 50;
        return "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":" + ticks
                + ",\"minecraft:deaths\":" + deaths + ",\"minecraft:leave_game\":1}},\"DataVersion\":4189}";
    }

    /** Channels a client registers (minecraft:register). */
    void addChannels(String... names) {
        Collections.addAll(channels, names);
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            show(message);
        }
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                if (online) {
                    show(describe(components));
                }
            }
        };
    }

    /** Component text in legacy form, each click action after the text it sits on, as "<suggest_command: /x>". */
    static String describe(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            text.append(component.toLegacyText());
            ClickEvent click = component.getClickEvent();
            if (click != null) {
                text.append(" <").append(click.getAction().name().toLowerCase()).append(": ")
                        .append(click.getValue()).append('>');
            }
            if (component.getExtra() != null) {
                for (BaseComponent extra : component.getExtra()) {
                    ClickEvent inner = extra.getClickEvent();
                    if (inner != null && inner != click) {
                        text.append(" <").append(inner.getAction().name().toLowerCase()).append(": ")
                                .append(inner.getValue()).append('>');
                    }
                }
            }
        }
        return text.toString();
    }

    /**
     * Sends on a channel the player listens on; a plugin that did not register the channel as
     * outgoing is refused, as on a server. The payload is printed as text.
     */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        StandardMessenger.validatePluginMessage(server.getMessenger(), source, channel, message);
        if (online && channels.contains(channel)) {
            show("(" + channel + ") " + new String(message, StandardCharsets.UTF_8));
        }
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Collections.unmodifiableSet(channels);
    }

    /** Ends the connection on the main thread (elsewhere refused, as Spigot refuses it). */
    @Override
    public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        if (online) {
            server.getLogger().info(getName() + " lost connection: " + message);
            disconnect(message);
            server.verbs().leave(this);
        }
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return server.files().isOp(getUniqueId());
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permission(getName(), isOp(), name);
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public double getHealth() {
        return health;
    }

    void setHealth(double health) {
        this.health = health;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public boolean isSleeping() {
        return false;
    }

    @Override
    public boolean isSneaking() {
        return false;
    }

    @Override
    public int getFoodLevel() {
        return 20;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + getName() + "}";
    }
}
