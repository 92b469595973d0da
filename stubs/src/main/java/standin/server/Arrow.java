// Stand-in for a server's arrow (CraftArrow): a projectile with its shooter.
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** An arrow that hit a player. */
final class Arrow extends BaseEntity implements Projectile {

    private final ProjectileSource shooter;

    Arrow(StandinServer server, ProjectileSource shooter, Location location) {
        super(server, EntityType.ARROW, "Arrow", UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }
}
