package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The land-ahead config: land that a fast flier, or a fast-ridden construct,
 * is about to reach gets made and kept loaded before they get there.
 */
public final class LandAheadSettings extends Settings {

    /** Default for how far ahead the land gets made, in seconds of flight. */
    public static final double SECONDS = 4.0;

    /** New chunks requested per server tick (the whole server, not per flier). */
    public static final int DEFAULT_CHUNKS_PER_TICK = 8;

    /** Chunks kept loaded along one flier's path at most. */
    public static final int DEFAULT_CHUNKS_PER_FLIER = 128;

    /** Chunks kept loaded along all fliers' paths, together, at most. */
    public static final int MOST = 512;

    private final ModConfigSpec.BooleanValue enabled;
    private final ModConfigSpec.DoubleValue seconds;
    private final ModConfigSpec.IntValue chunksPerTick;
    private final ModConfigSpec.IntValue chunksPerFlier;
    private final ModConfigSpec.IntValue maxChunks;

    /**
     * Every entry below is defined between the push and the pop, so each one sits in the landAhead
     * group of the config.
     */
    LandAheadSettings(final Spec spec, final BooleanSupplier loaded) {
        super(loaded);
        spec.push(
            "landAhead",
            "The land ahead of a fast flier, flying on the ring or riding a construct. It gets made and loaded before they",
            "reach it, so it's there when they arrive.");
        enabled = spec.flag(
            "enabled",
            true,
            "If true, the land in the path of a bearer flying fast, or riding a construct fast, gets made and loaded",
            "before they reach it, as far ahead as seconds says, nearest first (with Distant Horizons on the server, its far terrain gets",
            "built ahead of them first). If false, the land loads like it does for anyone, around them as they go, a",
            "few chunks at a time.");
        // The range is 0.5 to 30 seconds. At the 18 blocks a second named below, the default 4
        // makes land 72 blocks ahead, which is four and a half chunks.
        seconds = spec.number(
            "seconds",
            SECONDS,
            0.5,
            30.0,
            "How far ahead the land gets made, in seconds of flight at the fastest they went over the last that many",
            "seconds (so someone held back at the edge of the land still gets land made as fast as they flew). At 300 blocks a",
            "second, 4 is 1200 blocks ahead. At 18 (a construct ridden flat out, by default) it's 72.");
        // This is shared by all fliers. At 20 ticks a second, the default 8 is 160 chunks a
        // second, however many are flying.
        chunksPerTick = spec.whole(
            "chunksPerTick",
            DEFAULT_CHUNKS_PER_TICK,
            1,
            256,
            "The most chunks requested ahead in one server tick, for all fliers together.");
        chunksPerFlier = spec.whole(
            "chunksPerFlier",
            DEFAULT_CHUNKS_PER_FLIER,
            1,
            4096,
            "The most chunks kept loaded along one flier's path at once (each with the",
            "chunks around it fully made). At 1000 blocks a second, 128 is about two seconds of flight.");
        // The key is mostChunks, not maxChunks, and renaming it would leave values already set
        // under the old key unread. The default 512 covers four fliers at the default 128 each.
        maxChunks = spec.whole(
            "mostChunks",
            MOST,
            1,
            65536,
            "The most chunks kept loaded along the paths of all fliers together.");
        spec.pop();
    }

    public boolean enabled() {
        return on(enabled);
    }

    public double seconds() {
        return num(seconds);
    }

    public int chunksPerTick() {
        return whole(chunksPerTick);
    }

    public int chunksPerFlier() {
        return whole(chunksPerFlier);
    }

    public int maxChunks() {
        return whole(maxChunks);
    }
}
