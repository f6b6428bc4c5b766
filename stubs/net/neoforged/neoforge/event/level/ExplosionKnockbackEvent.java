// Stand-in for NeoForge's ExplosionKnockbackEvent: the push an explosion gives one entity, which can change.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExplosionKnockbackEvent extends ExplosionEvent {
    private final Entity entity;
    private final List<BlockPos> affectedBlocks;
    private Vec3 knockbackVelocity;

    public ExplosionKnockbackEvent(Level level, Explosion explosion, Entity entity, Vec3 knockbackVelocity) {
        super(level, explosion);
        this.entity = entity;
        this.affectedBlocks = explosion.getToBlow();
        this.knockbackVelocity = knockbackVelocity;
    }

    public List<BlockPos> getAffectedBlocks() {
        return affectedBlocks;
    }

    public Entity getAffectedEntity() {
        return entity;
    }

    public Vec3 getKnockbackVelocity() {
        return knockbackVelocity;
    }

    public void setKnockbackVelocity(Vec3 knockbackVelocity) {
        this.knockbackVelocity = knockbackVelocity;
    }
}
