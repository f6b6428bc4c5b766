// Stand-in for Simulated's physics staff server handler: keeps per level which bodies are locked and who drags what.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsStaffServerHandler {
    private static final Map<ServerLevel, PhysicsStaffServerHandler> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    public record Drag(UUID body, Vector3dc globalAnchor, Vector3dc localAnchor, Quaterniondc orientation) {
    }

    private final ServerLevel level;
    private final Set<UUID> locked = new LinkedHashSet<>();
    private final Map<UUID, Drag> dragging = new LinkedHashMap<>();

    public PhysicsStaffServerHandler(ServerLevel level) {
        this.level = level;
    }

    public static PhysicsStaffServerHandler get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, PhysicsStaffServerHandler::new);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean isLocked(ServerSubLevel body) {
        return locked.contains(body.getUniqueId());
    }

    public void removeLock(ServerSubLevel body) {
        locked.remove(body.getUniqueId());
    }

    public void toggleLock(UUID body) {
        if (!locked.remove(body)) locked.add(body);
    }

    public void drag(UUID player, UUID body, Vector3dc globalAnchor, Vector3dc localAnchor, Quaterniondc orientation) {
        dragging.put(player, new Drag(body, new Vector3d(globalAnchor), new Vector3d(localAnchor), new Quaterniond(orientation)));
    }

    @Nullable
    public Drag getDrag(UUID player) {
        return dragging.get(player);
    }

    public void stopDragging(UUID player) {
        dragging.remove(player);
    }
}
