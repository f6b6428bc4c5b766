package io.github.priteto.createlanterns.calling.ship;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.ring.RingGrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Levels the hull it sits on while lit.
 *
 * <p>Lit controllers on a body are gathered each tick; the first of them applies the
 * {@link Leveller}'s torque impulse through the {@code RigidBodyHandle}, with a torque cap that
 * grows with the number of lit controllers.
 */
public class FlightControllerBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    /** Torque cap contributed by each lit controller. */
    public static final double STRENGTH = 3000.0;

    /** Per-sublevel tally for the current tick, weakly keyed by the sublevel. */
    private static final Map<ServerSubLevel, Helm> HELMS = new WeakHashMap<>();

    /**
     * Both tick markers start far in the past, so the "within one tick" checks fail until set. A
     * quarter of Long.MIN_VALUE keeps "now - tick" from overflowing.
     */
    private static final class Helm {
        long tick = Long.MIN_VALUE / 4;
        long steeredAt = Long.MIN_VALUE / 4;
        /**
         * Positions are kept in the order controllers ticked this game tick. The first entry is
         * the one that levels the hull.
         */
        final List<BlockPos> crew = new ArrayList<>();
        final Leveller leveller = new Leveller();
    }

    public FlightControllerBlockEntity(BlockPos pos, BlockState state) {
        super(GLBlockEntities.FLIGHT_CONTROLLER.get(), pos, state);
    }

    /** Whether this body was levelled on the last tick. */
    public static boolean steering(ServerSubLevel body) {
        Helm helm = HELMS.get(body);
        // The check allows a gap of 1, so a body levelled on the previous tick still reads as
        // steering.
        return helm != null && body.getLevel().getGameTime() - helm.steeredAt <= 1;
    }

    /** The number of lit controllers on this body on the last tick. */
    public static int crew(ServerSubLevel body) {
        Helm helm = HELMS.get(body);
        // A tally older than one tick reads as zero crew.
        return helm != null && body.getLevel().getGameTime() - helm.tick <= 1 ? helm.crew.size() : 0;
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        if (level == null) return;
        // Re-check the redstone signal every tick as well as on neighbour changes.
        FlightControllerBlock.follow(level, worldPosition, getBlockState());
        // The map has weak keys, so an entry goes away once its sublevel is no longer referenced
        // elsewhere.
        Helm helm = HELMS.computeIfAbsent(subLevel, s -> new Helm());
        long now = level.getGameTime();
        // The first controller to tick in a new game tick clears the last tick's tally before
        // adding itself.
        if (helm.tick != now) {
            helm.tick = now;
            helm.crew.clear();
        }
        if (getBlockState().getValue(FlightControllerBlock.LIT)) helm.crew.add(worldPosition);
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (level == null) return;
        Helm helm = HELMS.get(subLevel);
        long now = level.getGameTime();
        // A tally from an earlier game tick means no controller reported this tick, so nothing
        // levels.
        if (helm == null || helm.tick != now || helm.crew.isEmpty()
                || !helm.crew.getFirst().equals(worldPosition)) {
            // Only the first lit controller levels the hull, so several do not stack the torque.
            return;
        }
        // Leave the body alone while a ring grips it.
        if (RingGrip.holder(subLevel.getUniqueId()) != null) return;
        MassData mass = subLevel.getMassTracker();
        // Levelling is skipped without valid mass data, since the leveller needs the inertia
        // tensor.
        if (mass == null || mass.isInvalid()) return;
        // Start the leveller fresh when levelling lapsed for more than a tick.
        if (now - helm.steeredAt > 1) helm.leveller.reset();
        helm.steeredAt = now;

        Vector3d spin = handle.getAngularVelocity(new Vector3d());
        Vector3d torque = helm.leveller.step(subLevel.logicalPose().orientation(), spin,
                mass.getInertiaTensor(), timeStep, STRENGTH * helm.crew.size(), new Vector3d());
        handle.applyLinearAndAngularImpulse(JOMLConversion.ZERO, torque, !helm.leveller.settled());
    }
}
