// Stand-in for Sable's constraint configuration type: what a constraint joins and where.
package dev.ryanhcode.sable.api.physics.constraint;

public interface PhysicsConstraintConfiguration {
}
