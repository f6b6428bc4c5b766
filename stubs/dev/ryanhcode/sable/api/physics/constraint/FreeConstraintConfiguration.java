// Stand-in for Sable's free (motor-driven) constraint configuration: the two anchors and the joint frame, as given.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record FreeConstraintConfiguration(Vector3dc firstAnchor, Vector3dc secondAnchor, Quaterniondc orientation)
    implements PhysicsConstraintConfiguration {
}
