package io.github.priteto.createlanterns.calling.ship;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.ring.LightMarks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3d;

/**
 * A thruster's own data: its power (0 to 15), the push it gives a ship, and the client sync of that power.
 *
 * <p>While firing it also blows entities in front of the nozzle along. {@link #blow} runs on both sides: the server
 * pushes everything but players and hurts the living, the client pushes only its own local player.
 */
public class ThrusterBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {

    /** Push at full power. */
    public static final double THRUST = 100.0;

    /** Blocks, at full power. */
    public static final double REACH = 8.0;

    /** Added to an entity's motion along the jet each tick, at full power. */
    public static final double BLOW = 0.16;

    /** Contact damage at full power. */
    public static final double BURN = 4.0;

    /** The fastest anything is pushed along the jet. */
    private static final double TOP_SPEED = 1.4;

    /**
     * Looked up in Sable's force group registry on every physics tick; when no group has this id,
     * the push is applied as a plain impulse instead.
     */
    private static final ResourceLocation PROPULSION = ResourceLocation.fromNamespaceAndPath("sable", "propulsion");

    private int power;

    public ThrusterBlockEntity(BlockPos pos, BlockState state) {
        super(GLBlockEntities.THRUSTER.get(), pos, state);
    }

    /** The power, from 0 to 15. */
    public int power() {
        return this.power;
    }

    /** Sets the power and, on the server, sends it to clients. */
    void power(int power) {
        // Unchanged power skips both the save flag and the client update.
        if (power == this.power) return;
        this.power = power;
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            // The state goes in unchanged as both old and new; this only prompts the update
            // packet, whose tag carries the power.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Whether it is pushing anything: powered, lit, not broken, and not blocked right in front of the nozzle.
     */
    public boolean firing() {
        BlockState state = this.getBlockState();
        return this.power > 0
                && state.getValue(ThrusterBlock.LIT)
                && !state.getValue(ThrusterBlock.BROKEN)
                && !this.blocked();
    }

    /** Whether the block right in front of the nozzle is a full collision block. */
    private boolean blocked() {
        // Without a level nothing can fire.
        if (this.level == null) return true;
        BlockPos front = this.worldPosition.relative(this.getBlockState().getValue(ThrusterBlock.FACING));
        return this.level.getBlockState(front).isCollisionShapeFullBlock(this.level, front);
    }

    /** The push it gives at its current power. */
    public double thrust() {
        // Linear in power: power 15 gives 100, power 6 gives 40.
        return THRUST * this.power / 15.0;
    }

    /**
     * How far the jet reaches at the current power, cut short by the first full block along its axis.
     *
     * <p>On a ship, the jet is also clipped against the world in world space.
     */
    public double reach() {
        // Never below a quarter of REACH: power 0 gives 2 blocks, power 5 gives 4, power 15 gives
        // 8.
        double reach = REACH * (0.25 + 0.75 * this.power / 15.0);
        Direction facing = this.getBlockState().getValue(ThrusterBlock.FACING);

        // Checks block by block in the thruster's own grid, which on a ship is the ship's grid. A
        // full block 3 ahead caps the reach at 2.5.
        for (int step = 1; step <= Math.ceil(reach) && this.level != null; step++) {
            BlockPos ahead = this.worldPosition.relative(facing, step);
            if (this.level.getBlockState(ahead).isCollisionShapeFullBlock(this.level, ahead)) {
                return Math.min(reach, step - 0.5);
            }
        }
        // The ship's grid does not hold the world's blocks, so the jet is also cast as a ray from
        // the nozzle through the world.
        if (this.level != null && ShipSpace.onBody(this.level, this.worldPosition)) {
            Vec3 from = this.nozzle();
            BlockHitResult hit = this.level.clip(new ClipContext(from, from.add(this.out().scale(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.BLOCK) {
                reach = Math.min(reach, hit.getLocation().distanceTo(from) + 0.5);
            }
        }
        return reach;
    }

    /** The nozzle: the face, in world space. */
    public Vec3 nozzle() {
        Direction facing = this.getBlockState().getValue(ThrusterBlock.FACING);
        return ShipSpace.point(this.level, this.worldPosition, Vec3.atCenterOf(this.worldPosition).relative(facing, 0.5));
    }

    /** The direction the jet points, in world space. */
    public Vec3 out() {
        Direction facing = this.getBlockState().getValue(ThrusterBlock.FACING);
        return ShipSpace.direction(this.level, this.worldPosition, Vec3.atLowerCornerOf(facing.getNormal()));
    }

    static void serverTick(ThrusterBlockEntity thruster) {
        thruster.blow(false);
    }

    static void clientTick(ThrusterBlockEntity thruster) {
        // Effects only while firing; blow checks firing itself.
        if (thruster.firing()) ShipFx.CLIENT.fire(thruster);
        thruster.blow(true);
    }

    /**
     * Pushes every entity in the jet along it, and on the server hurts the living among them.
     *
     * <p>The push weakens with distance from the nozzle. The server pushes everything but players; the client
     * pushes only its own local player, whose movement it simulates itself.
     *
     * <p>Damage that lands also marks the entity as scorched.
     */
    private void blow(boolean client) {
        if (this.level == null || !this.firing()) return;

        Vec3 nozzle = this.nozzle();
        Vec3 out = this.out();
        double reach = this.reach();

        // A loose box around the jet; the exact cylinder test follows below.
        AABB jet = new AABB(nozzle, nozzle.add(out.scale(reach))).inflate(1.0);

        for (Entity entity : this.level.getEntities((Entity) null, jet, candidate -> !candidate.isSpectator()
                && !candidate.noPhysics
                && (!client || candidate instanceof Player player && player.isLocalPlayer()))) {
            // Measured from the entity's middle height, not its feet.
            Vec3 relative = entity.position().add(0.0, entity.getBbHeight() / 2.0, 0.0).subtract(nozzle);
            double along = relative.dot(out);

            // Too far behind the nozzle or past the reach, or too far off the jet's axis.
            if (along < -0.3 || along > reach) continue;
            // Distance from the axis; the jet's radius is 0.75 plus half the entity's width.
            if (relative.subtract(out.scale(along)).length() > 0.75 + entity.getBbWidth() / 2.0) continue;

            // Falls linearly from power/15 at the nozzle to 0 at the reach. Clamping along at 0
            // gives entities just behind the nozzle full heat. Power 15 at half the reach gives
            // 0.5.
            double heat = this.power / 15.0 * (1.0 - Math.max(0.0, along) / reach);

            // Players are pushed by their own client only.
            if (client || !(entity instanceof Player)) push(entity, out, BLOW * heat);
            // Damage is dealt on the server only.
            if (!client && this.level instanceof ServerLevel server && entity instanceof LivingEntity living && living.isAlive()) {
                this.scorch(server, living, heat);
            }
        }
    }

    /** Pushes along the jet, never past {@link #TOP_SPEED} along it; an upward jet also resets fall distance. */
    private static void push(Entity entity, Vec3 out, double strength) {
        Vec3 motion = entity.getDeltaMovement();
        double speed = motion.dot(out);
        // Only the part of the motion along the jet is capped; sideways motion is kept. At speed
        // 1.3 a push of 0.16 adds only 0.1; at 1.4 or more nothing is added.
        if (speed < TOP_SPEED) {
            entity.setDeltaMovement(motion.add(out.scale(Math.min(strength, TOP_SPEED - speed))));
        }
        // For a jet pointing mostly upward, the fall distance built up so far is dropped, so
        // landing after riding it does not count that fall.
        if (out.y > 0.5) entity.resetFallDistance();
        // Marks the motion change so it is sent on to clients.
        entity.hasImpulse = true;
    }

    /**
     * Hurts the entity and, if the damage landed, marks it scorched in the fitting's colour, or orange otherwise.
     */
    private void scorch(ServerLevel server, LivingEntity living, double heat) {
        // At least 1 damage anywhere in the jet: heat 0.5 deals 2, heat 0.1 deals 1. No mark when
        // the hurt does not land.
        if (!living.hurt(GLDamageTypes.thruster(server), (float) Math.max(1.0, BURN * heat))) return;

        int rgb = this.getBlockState().getBlock() instanceof CorpsFitting fitting
                ? fitting.band().palette().primary()
                : 0xFF8A30;
        // The mark lasts from 20 at zero heat up to 100 at full heat; heat 0.5 gives 60.
        LightMarks.put(living, LightMarks.Kind.SCORCHED, (int) Math.round(20 + 80 * heat), 1.0F, rgb, null);
    }

    /** Sable's sub-level tick; keeps the block's state up to date. */
    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        if (this.level != null) ThrusterBlock.update(this.level, this.worldPosition, this.getBlockState());
    }

    /**
     * Pushes the body opposite to the nozzle's facing, at the block's centre, with thrust scaled
     * by the time step: power 15 over a 0.05 step gives 5.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (!this.firing()) return;

        Direction nozzle = this.getBlockState().getValue(ThrusterBlock.FACING);
        Vector3d push = JOMLConversion.atLowerCornerOf(nozzle.getNormal()).negate().mul(this.thrust() * timeStep);

        // Queued in the propulsion force group if there is one; otherwise applied directly as an impulse.
        ForceGroup group = ForceGroups.REGISTRY.get(PROPULSION);
        if (group != null) {
            subLevel.getOrCreateQueuedForceGroup(group).applyAndRecordPointForce(JOMLConversion.atCenterOf(this.worldPosition), push);
        } else {
            handle.applyImpulseAtPoint(JOMLConversion.atCenterOf(this.worldPosition), push);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("power", this.power);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without a power reads as 0.
        this.power = tag.getInt("power");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag must carry the power, or clients never see it change.
        tag.putInt("power", this.power);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
