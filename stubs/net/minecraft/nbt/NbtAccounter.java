// Stand-in for Minecraft's NbtAccounter: counts bytes read and fails past a quota.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;
    private final int maxDepth;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, 512);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, 512);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public void accountBytes(long perItem, long items) {
        accountBytes(perItem * items);
    }

    public void pushDepth() {
        if (++depth > maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    /**
     * Depth can go below zero here; Minecraft throws when popping at the top level.
     */
    public void popDepth() {
        depth--;
    }

    public long getUsage() {
        return usage;
    }
}
