// Stand-in for Minecraft's ChunkPos: a chunk's x and z, packed into a long as the game does.
package net.minecraft.world.level;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class ChunkPos {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);
    public static final long INVALID_CHUNK_POS = asLong(1875066, 1875066);
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }

    public static ChunkPos minFromRegion(int x, int z) { return new ChunkPos(x << 5, z << 5); }

    public static ChunkPos maxFromRegion(int x, int z) { return new ChunkPos((x << 5) + 31, (z << 5) + 31); }

    public long toLong() { return asLong(x, z); }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }

    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }

    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public int getMiddleBlockX() { return getBlockX(8); }

    public int getMiddleBlockZ() { return getBlockZ(8); }

    public int getMinBlockX() { return SectionPos.sectionToBlockCoord(x); }

    public int getMinBlockZ() { return SectionPos.sectionToBlockCoord(z); }

    public int getMaxBlockX() { return getBlockX(15); }

    public int getMaxBlockZ() { return getBlockZ(15); }

    public int getRegionX() { return x >> 5; }

    public int getRegionZ() { return z >> 5; }

    public int getBlockX(int offset) { return SectionPos.sectionToBlockCoord(x, offset); }

    public int getBlockZ(int offset) { return SectionPos.sectionToBlockCoord(z, offset); }

    public BlockPos getBlockAt(int x, int y, int z) { return new BlockPos(getBlockX(x), y, getBlockZ(z)); }

    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }

    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }

    public int getChessboardDistance(ChunkPos other) { return getChessboardDistance(other.x, other.z); }

    public int getChessboardDistance(int x, int z) { return Math.max(Math.abs(this.x - x), Math.abs(this.z - z)); }

    public int distanceSquared(ChunkPos other) {
        int dx = x - other.x, dz = z - other.z;
        return dx * dx + dz * dz;
    }

    public static Stream<ChunkPos> rangeClosed(ChunkPos center, int radius) {
        return rangeClosed(new ChunkPos(center.x - radius, center.z - radius), new ChunkPos(center.x + radius, center.z + radius));
    }

    /**
     * Builds the whole stream at once, starting at the lowest x and z with z varying fastest;
     * Minecraft streams lazily from the first corner toward the second, with x varying fastest.
     */
    public static Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        int minX = Math.min(a.x, b.x), maxX = Math.max(a.x, b.x), minZ = Math.min(a.z, b.z), maxZ = Math.max(a.z, b.z);
        Stream.Builder<ChunkPos> out = Stream.builder();
        for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++) out.add(new ChunkPos(cx, cz));
        return out.build();
    }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    /**
     * Hashes the packed long, whereas Minecraft mixes x and z with its own formula, so orders that
     * depend on the hash differ.
     */
    @Override
    public int hashCode() { return Long.hashCode(toLong()); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
