// Stand-in server: an arrow in flight, shot by a player.
package standin.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

final class ArrowEntity extends BaseEntity implements Projectile {
    private final ProjectileSource shooter;

    ArrowEntity(StandInWorld world, Location location, ProjectileSource shooter) {
        super(world, EntityType.ARROW, UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public String getName() {
        return "Arrow";
    }
}
