// Stand-in for Sable's fixed constraint configuration: the two anchors and the held orientation, as given.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record FixedConstraintConfiguration(Vector3dc firstAnchor, Vector3dc secondAnchor, Quaterniondc orientation)
    implements PhysicsConstraintConfiguration {
}
