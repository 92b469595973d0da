/*
 * Turns a player's last damage event into a DeathDetails record and decides whether a death
 * message is shown in game. of reads the damage cause, credits a projectile's shooter as the
 * killer, and names the killer's entity type through EntityType#getKey. shownInGame prefers the
 * event's own show flag and falls back to the world's gamerule through BukkitGameRules. Both
 * optional methods are looked up once at class load, and a null lookup or a failed call gives less
 * detail instead of an exception.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.model.player.DeathDetails;

import java.lang.reflect.Method;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Builds the {@link DeathDetails} for a Bukkit death from the player's last damage cause, and
 * tells whether a death message is shown in game. Reflection resolves the newer APIs, and every
 * step is guarded so an older server answers with less detail instead of failing.
 */
public final class BukkitDeaths {

    /**
     * {@code EntityType#getKey}, or {@code null} where the server API does not have it.
     */
    private static final Method ENTITY_TYPE_KEY = lookup();
    /**
     * Both spellings of the death-message gamerule this jar may meet.
     */
    private static final String[] SHOW_DEATH_MESSAGES = {"showDeathMessages", "show_death_messages"};
    /**
     * {@code PlayerDeathEvent#getShowDeathMessages()}, or {@code null} where the server API does
     * not have it.
     */
    private static final Method EVENT_SHOWS = eventShowsLookup();

    private BukkitDeaths() {
    }

    /**
     * Details for {@code player}'s latest death, with {@code deathKey} passed along as given.
     */
    public static DeathDetails of(final Player player, final String deathKey) {
        // Without recorded damage there is neither cause nor killer, and the player flag is false.
        EntityDamageEvent damage = player.getLastDamageCause();
        if (damage == null) {
            return DeathDetails.of(null, null, false, deathKey);
        }
        // The shooter of a projectile counts as the killer.
        Entity killer = damage instanceof EntityDamageByEntityEvent
                ? blame(((EntityDamageByEntityEvent) damage).getDamager()) : null;
        // Example: a skeleton's arrow is blamed on the skeleton, so the killer key comes from the
        // skeleton's entity type and the player flag is false; a player's arrow sets it true. A
        // shooter that is not an entity leaves no killer.
        return DeathDetails.of(
                DeathDetails.bukkitCause(damage.getCause() == null ? null : damage.getCause().name()),
                killer == null ? null : key(killer),
                killer instanceof Player,
                deathKey);
    }

    /**
     * Whether the death message {@code text} of {@code event} is shown in game: the event's own
     * flag where the server API has it, otherwise the death-message gamerule of the player's
     * world.
     */
    public static boolean shownInGame(final PlayerDeathEvent event, final String text) {
        if (text == null || text.trim().isEmpty()) {
            return false; // there is no message to show
        }
        // Null means the flag could not be read, not that messages are hidden, so the gamerule
        // decides.
        Boolean shown = eventShowsDeathMessages(event);
        return shown != null ? shown : showDeathMessages(event.getEntity().getWorld());
    }

    /** @return the event's announcement flag, or {@code null} where it cannot be read. */
    private static Boolean eventShowsDeathMessages(final PlayerDeathEvent event) {
        if (EVENT_SHOWS == null) {
            return null;
        }
        try {
            Object value = EVENT_SHOWS.invoke(event);
            // A result that is not a Boolean is treated like a failed call.
            return value instanceof Boolean ? (Boolean) value : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null; // the gamerule answers instead
        }
    }

    /**
     * The world's death-message gamerule, under whichever of its names the server knows.
     */
    static boolean showDeathMessages(final World world) {
        return BukkitGameRules.enabled(world, SHOW_DEATH_MESSAGES);
    }

    /**
     * Maps a projectile to its shooter when present; passes everything else through unchanged.
     */
    private static Entity blame(final Entity damager) {
        if (damager instanceof Projectile) {
            Object shooter = ((Projectile) damager).getShooter();
            return shooter instanceof Entity ? (Entity) shooter : null;
        }
        return damager;
    }

    /**
     * The killer as a namespaced key, {@code null} when it cannot be read.
     */
    private static String key(final Entity entity) {
        // The key comes from the entity's type, and its toString form is passed to
        // DeathDetails.namespaced; a missing method or type gives no key.
        if (ENTITY_TYPE_KEY == null || entity.getType() == null) {
            return null;
        }
        try {
            Object key = ENTITY_TYPE_KEY.invoke(entity.getType());
            return key == null ? null : DeathDetails.namespaced(key.toString());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static Method eventShowsLookup() {
        try {
            return PlayerDeathEvent.class.getMethod("getShowDeathMessages");
        } catch (NoSuchMethodException | RuntimeException e) {
            return null; // an older API surface; the gamerule has to answer for it
        }
    }

    /**
     * Only a missing method is caught, leaving ENTITY_TYPE_KEY null on an API without getKey.
     */
    private static Method lookup() {
        try {
            return EntityType.class.getMethod("getKey");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
