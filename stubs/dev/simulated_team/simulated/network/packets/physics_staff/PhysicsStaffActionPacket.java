// Stand-in for Simulated's physics staff action packet (its handling is Simulated's own; nothing of it runs here).
package dev.simulated_team.simulated.network.packets.physics_staff;

public final class PhysicsStaffActionPacket {
}
