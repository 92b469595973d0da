// Stand-in for the server's entity base (CraftEntity): what every entity of the stand-in world shares.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * An entity at a place in the stand-in world. Entities are not operators, hold no permissions
 * and ignore messages, as on a server.
 */
abstract class BaseEntity implements Entity {

    final StandinServer server;
    private final EntityType type;
    private final String name;
    private final UUID id;
    Location location;
    private EntityDamageEvent lastDamage;

    BaseEntity(StandinServer server, EntityType type, String name, UUID id, Location location) {
        this.server = server;
        this.type = type;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Entity getVehicle() {
        return null;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamage;
    }

    @Override
    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamage = event;
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        // Always an empty list, whatever the key, where Bukkit returns the values setMetadata
        // stored under it.
        return new ArrayList<>();
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean hasPermission(String name) {
        // False even for permissions whose default is true, which Bukkit grants to non-operators.
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }
}
