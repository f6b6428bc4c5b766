// Stand-in for Minecraft's WorldBorder: a square border with a center and a size; bounds checks and clamping.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * Keeps the border as plain fields with no listeners, so no setter tells anyone of a change,
 * unlike Minecraft, where changes to the center, size, damage and warnings are passed to
 * registered border listeners.
 */
public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    public static final double MAX_CENTER_COORDINATE = 2.9999984E7;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;
    private int absoluteMaxSize = 29999984;
    private double damagePerBlock = 0.2;
    private double safeZone = 5.0;
    private int warningTime = 15;
    private int warningBlocks = 5;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return pos.getMaxBlockX() > getMinX() && pos.getMinBlockX() < getMaxX() && pos.getMaxBlockZ() > getMinZ() && pos.getMinBlockZ() < getMaxZ();
    }

    public boolean isWithinBounds(double x, double z) { return isWithinBounds(x, z, 0.0); }

    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public BlockPos clampToBounds(BlockPos pos) { return clampToBounds(pos.getX(), pos.getY(), pos.getZ()); }

    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Math.max(getMinX(), Math.min(getMaxX() - 1.0, x)), y, Math.max(getMinZ(), Math.min(getMaxZ() - 1.0, z)));
    }

    public double getDistanceToBorder(Entity entity) { return getDistanceToBorder(entity.getX(), entity.getZ()); }

    public double getDistanceToBorder(double x, double z) {
        double a = z - getMinZ(), b = getMaxZ() - z, c = x - getMinX(), d = getMaxX() - x;
        return Math.min(Math.min(c, d), Math.min(a, b));
    }

    public double getMinX() { return Math.max(centerX - size / 2.0, -absoluteMaxSize); }

    public double getMinZ() { return Math.max(centerZ - size / 2.0, -absoluteMaxSize); }

    public double getMaxX() { return Math.min(centerX + size / 2.0, absoluteMaxSize); }

    public double getMaxZ() { return Math.min(centerZ + size / 2.0, absoluteMaxSize); }

    public double getCenterX() { return centerX; }

    public double getCenterZ() { return centerZ; }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public double getSize() { return size; }

    public void setSize(double size) { this.size = size; }

    /**
     * Jumps straight to the target size and ignores from and millis, unlike Minecraft, which moves
     * the border between the two sizes over that time.
     */
    public void lerpSizeBetween(double from, double to, long millis) { this.size = to; }

    public int getAbsoluteMaxSize() { return absoluteMaxSize; }

    public void setAbsoluteMaxSize(int size) { this.absoluteMaxSize = size; }

    public double getDamagePerBlock() { return damagePerBlock; }

    public void setDamagePerBlock(double damage) { this.damagePerBlock = damage; }

    public double getDamageSafeZone() { return safeZone; }

    public void setDamageSafeZone(double zone) { this.safeZone = zone; }

    public int getWarningTime() { return warningTime; }

    public void setWarningTime(int time) { this.warningTime = time; }

    public int getWarningBlocks() { return warningBlocks; }

    public void setWarningBlocks(int blocks) { this.warningBlocks = blocks; }
}
