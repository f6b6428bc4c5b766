// Stand-in for Sable's rigid body handle: applies impulses to a sub-level's kept velocity (impulse over mass); no integration.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel body;

    public RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public ServerSubLevel getBody() {
        return body;
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(body.linearVelocity());
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(body.angularVelocity());
    }

    /** A world-frame linear impulse and angular impulse. */
    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular, boolean wakeUp) {
        MassData mass = body.getMassTracker();
        if (mass.isInvalid()) return;
        body.linearVelocity().add(new Vector3d(linear).div(mass.getMass()));
        body.angularVelocity().add(worldInverseInertia(mass).transform(new Vector3d(angular)));
    }

    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular) {
        applyLinearAndAngularImpulse(linear, angular, true);
    }

    /** An impulse at a point, both given in the body's plot frame. */
    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) {
        MassData mass = body.getMassTracker();
        if (mass.isInvalid()) return;
        Vector3d arm = new Vector3d(point).sub(mass.getCenterOfMass());
        Vector3d torque = arm.cross(impulse, new Vector3d());
        Vector3d linear = body.logicalPose().transformNormal(new Vector3d(impulse));
        body.linearVelocity().add(linear.div(mass.getMass()));
        Vector3d spin = new Matrix3d(mass.getInertiaTensor()).invert().transform(torque);
        body.angularVelocity().add(body.logicalPose().transformNormal(spin));
    }

    private Matrix3d worldInverseInertia(MassData mass) {
        Matrix3d rotation = new Matrix3d().set(body.logicalPose().orientation());
        Matrix3d inverse = new Matrix3d(mass.getInertiaTensor()).invert();
        return new Matrix3d(rotation).mul(inverse).mul(rotation.transpose(new Matrix3d()));
    }
}
