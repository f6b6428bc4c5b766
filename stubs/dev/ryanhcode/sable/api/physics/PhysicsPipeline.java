// Stand-in for Sable's physics pipeline: keeps velocities, wake state, constraints and section additions as set; no solver.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsPipeline {
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();
    private final Set<ServerSubLevel> awake = Collections.newSetFromMap(new WeakHashMap<>());
    private final List<long[]> sectionAdditions = new ArrayList<>();

    public void wakeUp(ServerSubLevel body) {
        awake.add(body);
    }

    public boolean isAwake(ServerSubLevel body) {
        return awake.contains(body);
    }

    public Vector3d getLinearVelocity(ServerSubLevel body, Vector3d dest) {
        return dest.set(body.linearVelocity());
    }

    public Vector3d getAngularVelocity(ServerSubLevel body, Vector3d dest) {
        return dest.set(body.angularVelocity());
    }

    public void resetVelocity(ServerSubLevel body) {
        body.linearVelocity().zero();
        body.angularVelocity().zero();
    }

    public void addLinearAndAngularVelocity(ServerSubLevel body, Vector3dc linear, Vector3dc angular) {
        body.linearVelocity().add(linear);
        body.angularVelocity().add(angular);
    }

    /** Puts the body's rotation point at a world position with an orientation. */
    public void teleport(ServerSubLevel body, Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation);
    }

    public PhysicsConstraintHandle addConstraint(@Nullable ServerSubLevel first, ServerSubLevel second, PhysicsConstraintConfiguration configuration) {
        PhysicsConstraintHandle handle = new PhysicsConstraintHandle(this, first, second, configuration);
        constraints.add(handle);
        return handle;
    }

    public void removeConstraint(PhysicsConstraintHandle handle) {
        constraints.remove(handle);
    }

    public List<PhysicsConstraintHandle> getConstraints() {
        return List.copyOf(constraints);
    }

    public void handleChunkSectionAddition(LevelChunkSection section, int x, int y, int z, boolean uploadOnly) {
        sectionAdditions.add(new long[] {x, y, z, uploadOnly ? 1 : 0});
    }

    public List<long[]> getSectionAdditions() {
        return sectionAdditions;
    }
}
