// Stand-in for Minecraft's Explosion: where and how big a blast is; the blast itself is not simulated here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Only the blast's parameters are held: nothing here fills toBlow, whereas Minecraft's explode
 * method works out the blocks to destroy.
 */
public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public boolean fire() { return fire; }

    @Nullable
    public Entity getDirectSourceEntity() { return source; }

    public BlockInteraction getBlockInteraction() { return blockInteraction; }

    public List<BlockPos> getToBlow() { return toBlow; }

    public void clearToBlow() { toBlow.clear(); }

    public Level level() { return level; }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
