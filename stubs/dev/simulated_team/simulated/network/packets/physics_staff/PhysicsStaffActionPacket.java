// Stand-in for Simulated's physics staff action packet: the staff's lock toggle on a body, handled on the server (nothing sends it here).
package dev.simulated_team.simulated.network.packets.physics_staff;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public record PhysicsStaffActionPacket(UUID body) {
    /** Toggles the lock on the body in the sending player's level. */
    public void handle(Player player) {
        if (!(player.level() instanceof ServerLevel level))
            return;
        PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(level);
        staff.toggleLock(body);
    }
}
