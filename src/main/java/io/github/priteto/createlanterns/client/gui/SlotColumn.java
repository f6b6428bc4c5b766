package io.github.priteto.createlanterns.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Screen positions for the ring's slot column, measured against the vanilla hotbar, and the
 * frame its slots are drawn in.
 */
public final class SlotColumn {
    private SlotColumn() {}

    // A slot with its frame.
    static final int SLOT = 18;

    static final int GAP = 1;

    /** Distance from one slot to the next. */
    static final int PITCH = SLOT + GAP;

    /** Distance from the screen's side. */
    static final int EDGE = 4;

    /** Distance off the screen's bottom. */
    static final int FLOOR = 2;
    static final int FRAME_BORDER = 3;
    static final int ICON = 16;
    static final int ICON_AT = 1;
    /**
     * The last pixel inside the icon area.
     */
    static final int INSIDE_LAST = ICON_AT + ICON - 1; // 16

    // Vanilla hotbar measures.
    static final int HOTBAR_HALF = 91;
    static final int OFFHAND_W = 29;    // the offhand slot's frame width
    /** Height of the hotbar row above the screen's bottom. */
    static final int HOTBAR_ROW = 23;

    static int left()               { return EDGE; }
    /**
     * The slot's left x, which puts its right edge EDGE pixels from the screen's right.
     */
    static int right(int guiWidth)  { return guiWidth - EDGE - SLOT; }

    /** The lower slot's top: near the screen's bottom, or lifted above the hotbar row. */
    static int bottomSlotY(int guiHeight, boolean lifted) {
        // Lifted, it sits one pixel above the hotbar row. At guiHeight 240 that is 198; unlifted
        // it is 220.
        return lifted
            ? guiHeight - HOTBAR_ROW - 1 - SLOT
            : guiHeight - SLOT - FLOOR;
    }
    /**
     * Each slot higher adds one PITCH of 19 px.
     */
    static int above(int y, int slots) { return y - slots * PITCH; }

    /** Left edge of the offhand slot's frame, beside the hotbar. */
    static int offHandLeft(int guiWidth) { return guiWidth / 2 - HOTBAR_HALF - OFFHAND_W; }

    /** The hotbar's edges. */
    static int hotbarLeft(int guiWidth)  { return guiWidth / 2 - HOTBAR_HALF; }
    static int hotbarRight(int guiWidth) { return guiWidth / 2 + HOTBAR_HALF; }

    /** A slot frame tinted in the given tones. */
    static void frame(GuiGraphics g, int x, int y, LanternTheme.Tones tones, float alpha) {
        // A 22-by-22 source region drawn at one slot's size with FRAME_BORDER-pixel edges.
        Pixel.regionSliced(g, Pixel.OFFHAND, 7, 1, 22, 22, FRAME_BORDER, x, y, SLOT, SLOT, tones, alpha);
    }

    /**
     * Runs {@code cleanHalf} clipped to the left of {@code splitX} and {@code themedHalf} clipped
     * to its right.
     */
    static void halves(GuiGraphics g, int left, int top, int splitX, int right, int bottom, Runnable cleanHalf, Runnable themedHalf) {
        // Each clip is disabled before the next begins. The column at splitX belongs to the themed
        // half.
        g.enableScissor(left, top, splitX, bottom);
        cleanHalf.run();
        g.disableScissor();
        g.enableScissor(splitX, top, right, bottom);
        themedHalf.run();
        g.disableScissor();
    }
}
