// Stand-in for Sable's tracking point saved data: keeps a level's tracking points by id.
package dev.ryanhcode.sable.sublevel.tracking_points;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

public class SubLevelTrackingPointSavedData {
    private static final Map<ServerLevel, SubLevelTrackingPointSavedData> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<UUID, TrackingPoint> points = new LinkedHashMap<>();

    public static SubLevelTrackingPointSavedData getOrLoad(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new SubLevelTrackingPointSavedData());
    }

    public UUID addTrackingPoint(TrackingPoint point) {
        UUID id = UUID.randomUUID();
        points.put(id, point);
        return id;
    }

    public void putTrackingPoint(UUID id, TrackingPoint point) {
        points.put(id, point);
    }

    @Nullable
    public TrackingPoint getTrackingPoint(UUID id) {
        return points.get(id);
    }

    @Nullable
    public TrackingPoint removeTrackingPoint(UUID id) {
        return points.remove(id);
    }

    public Set<Map.Entry<UUID, TrackingPoint>> getAllTrackingPoints() {
        return points.entrySet();
    }
}
