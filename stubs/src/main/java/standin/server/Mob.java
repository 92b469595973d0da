// Stand-in for a server's living mob (CraftLivingEntity), used as the killer in death scenes.
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;

/** A mob standing next to a player, with full health and no equipment. */
final class Mob extends BaseEntity implements LivingEntity {

    Mob(StandinServer server, EntityType type, String name, Location location) {
        super(server, type, name, UUID.randomUUID(), location);
    }

    @Override
    public double getHealth() {
        return 20;
    }

    @Override
    public EntityEquipment getEquipment() {
        return null;
    }
}
