// Stand-in for Sable's constraint handle: keeps its bodies, configuration, motors and contact flag until removed.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.EnumMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class PhysicsConstraintHandle {
    public record Motor(double target, double stiffness, double damping, boolean enabled, double maxForce) {
    }

    private final PhysicsPipeline pipeline;
    @Nullable
    private final ServerSubLevel first;
    private final ServerSubLevel second;
    private final PhysicsConstraintConfiguration configuration;
    private final Map<ConstraintJointAxis, Motor> motors = new EnumMap<>(ConstraintJointAxis.class);
    private boolean contactsEnabled = true;
    private boolean valid = true;

    public PhysicsConstraintHandle(PhysicsPipeline pipeline, @Nullable ServerSubLevel first, ServerSubLevel second, PhysicsConstraintConfiguration configuration) {
        this.pipeline = pipeline;
        this.first = first;
        this.second = second;
        this.configuration = configuration;
    }

    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean enabled, double maxForce) {
        motors.put(axis, new Motor(target, stiffness, damping, enabled, maxForce));
    }

    @Nullable
    public Motor getMotor(ConstraintJointAxis axis) {
        return motors.get(axis);
    }

    public void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }

    public boolean areContactsEnabled() {
        return contactsEnabled;
    }

    @Nullable
    public ServerSubLevel getFirst() {
        return first;
    }

    public ServerSubLevel getSecond() {
        return second;
    }

    public PhysicsConstraintConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isValid() {
        return valid && !second.isRemoved() && (first == null || !first.isRemoved());
    }

    public void remove() {
        if (!valid) return;
        valid = false;
        pipeline.removeConstraint(this);
    }
}
