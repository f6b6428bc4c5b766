// Stand-in for Minecraft's SectionPos: a 16x16x16 section position, packed to/from a long like BlockPos.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(BlockPos pos) { return of(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }

    public static SectionPos of(Position p) { return of(BlockPos.containing(p)); }

    public static SectionPos of(long packed) { return of(x(packed), y(packed), z(packed)); }

    public static SectionPos of(net.minecraft.world.level.ChunkPos chunk, int y) { return of(chunk.x, y, chunk.z); }

    public static long offset(long packed, Direction d) { return offset(packed, d.getStepX(), d.getStepY(), d.getStepZ()); }

    public static long offset(long packed, int dx, int dy, int dz) { return asLong(x(packed) + dx, y(packed) + dy, z(packed) + dz); }

    public static int posToSectionCoord(double v) { return blockToSectionCoord((int) Math.floor(v)); }

    public static int blockToSectionCoord(int v) { return v >> 4; }

    public static int blockToSectionCoord(double v) { return (int) Math.floor(v) >> 4; }

    public static int sectionRelative(int v) { return v & 15; }

    public static int sectionToBlockCoord(int v) { return v << 4; }

    public static int sectionToBlockCoord(int v, int offset) { return (v << 4) + offset; }

    public static long blockToSection(long packedBlock) {
        return asLong(blockToSectionCoord(BlockPos.getX(packedBlock)), blockToSectionCoord(BlockPos.getY(packedBlock)),
                blockToSectionCoord(BlockPos.getZ(packedBlock)));
    }

    public static int x(long packed) { return (int) (packed << 0 >> 42); }

    public static int y(long packed) { return (int) (packed << 44 >> 44); }

    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static long asLong(BlockPos pos) { return of(pos).asLong(); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public int x() { return getX(); }

    public int y() { return getY(); }

    public int z() { return getZ(); }

    public int minBlockX() { return sectionToBlockCoord(getX()); }

    public int minBlockY() { return sectionToBlockCoord(getY()); }

    public int minBlockZ() { return sectionToBlockCoord(getZ()); }

    public int maxBlockX() { return sectionToBlockCoord(getX(), 15); }

    public int maxBlockY() { return sectionToBlockCoord(getY(), 15); }

    public int maxBlockZ() { return sectionToBlockCoord(getZ(), 15); }

    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }

    public BlockPos center() { return origin().offset(8, 8, 8); }

    public net.minecraft.world.level.ChunkPos chunk() { return new net.minecraft.world.level.ChunkPos(getX(), getZ()); }

    @Override
    public SectionPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : of(getX() + dx, getY() + dy, getZ() + dz); }
}
