// Stand-in for Minecraft's ClipContext: a ray from one point to another and which block/fluid shapes it hits.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = context;
    }

    /** The same ray test between other ends (a sub-level's plot frame). */
    ClipContext between(Vec3 from, Vec3 to) { return new ClipContext(from, to, block, fluid, collisionContext); }

    public Vec3 getTo() { return to; }

    public Vec3 getFrom() { return from; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block.get(state, level, pos, collisionContext); }

    /**
     * Builds the box straight from the fluid height, with a floor on it. Minecraft asks the fluid
     * state for its shape, which is a full block for a full fluid with the same fluid above.
     */
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        return fluid.canPick(state) ? Shapes.box(0, 0, 0, 1, Math.max(state.getHeight(level, pos), 0.0625), 1) : Shapes.empty();
    }

    public interface ShapeGetter {
        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context);
    }

    public enum Block implements ShapeGetter {
        COLLIDER((s, l, p, c) -> s.getCollisionShape(l, p, c)),
        OUTLINE((s, l, p, c) -> s.getShape(l, p, c)),
        VISUAL((s, l, p, c) -> s.getVisualShape(l, p, c)),
        /**
         * Uses the collision shape here, whereas Minecraft gives a full block for blocks tagged as
         * resetting fall damage and an empty shape for the rest.
         */
        FALLDAMAGE_RESETTING((s, l, p, c) -> s.getCollisionShape(l, p, c));

        private final ShapeGetter shape;

        Block(ShapeGetter shape) { this.shape = shape; }

        @Override
        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape.get(state, level, pos, context); }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(Fluids.WATER) || state.is(Fluids.FLOWING_WATER);
            };
        }
    }
}
