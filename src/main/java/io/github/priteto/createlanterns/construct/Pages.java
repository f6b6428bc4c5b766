package io.github.priteto.createlanterns.construct;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * How many pages a wheel has, and how many slots on each.
 *
 * <p>Maps between "page + index" and a flat slot index; both are clamped to
 * the limits below.
 */
public record Pages(int pages, int perPage) {

    /** Most pages a wheel may have. */
    public static final int MAX_PAGE_COUNT = 16;

    /** Fewest slots on a page. */
    public static final int MIN_SLOTS_PER_PAGE = 2;

    /** Most slots on a page. */
    public static final int MAX_SLOTS_PER_PAGE = 12;

    /** Most slots in total. */
    public static final int MAX_SLOTS = MAX_PAGE_COUNT * MAX_SLOTS_PER_PAGE;

    /** A single page of eight slots. */
    public static final Pages ONE_WHEEL = new Pages(1, 8);

    /**
     * Decoding goes through the constructor, so values received are clamped as well.
     */
    public static final StreamCodec<ByteBuf, Pages> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, Pages::pages,
        ByteBufCodecs.VAR_INT, Pages::perPage,
        Pages::new);

    /**
     * Out-of-range values are clamped rather than rejected, e.g. Pages(0, 20) becomes 1 page of
     * 12; at most 16 × 12 = 192 slots.
     */
    public Pages {
        pages = Math.clamp(pages, 1, MAX_PAGE_COUNT);
        perPage = Math.clamp(perPage, MIN_SLOTS_PER_PAGE, MAX_SLOTS_PER_PAGE);
    }

    public int slots() {
        return pages * perPage;
    }

    /**
     * Valid slots run from 0 to slots() - 1, e.g. 0 to 15 for 2 pages of 8.
     */
    public boolean holds(int slot) {
        return slot >= 0 && slot < slots();
    }

    /** Which page a slot is on. */
    public int page(int slot) {
        // Negative slots count as 0; slots past the end are not clamped. With 8 per page, slot 13
        // is on page 1 at index 5.
        return Math.max(0, slot) / perPage;
    }

    /** The slot's place on its own page. */
    public int index(int slot) {
        return Math.max(0, slot) % perPage;
    }

    /** The slot a page and a place answer to. */
    public int slot(int page, int index) {
        // Not clamped: page 1, index 5 with 8 per page gives 13.
        return page * perPage + index;
    }

    /** {@code steps} pages on from {@code page}, wrapping around. */
    public int turn(int page, int steps) {
        // floorMod keeps backward turns in range: with 3 pages, turn(0, -1) is 2.
        return Math.floorMod(page + steps, pages);
    }
}
