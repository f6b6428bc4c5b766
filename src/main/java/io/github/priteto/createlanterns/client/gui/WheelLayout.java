package io.github.priteto.createlanterns.client.gui;

import java.util.List;

/** The screen-space numbers of the wheel, in one place: geometry only, no GuiGraphics. */
final class WheelLayout {
    /** One cell box's size on screen. */
    static final int SLOT = 26;
    /** The gap between cell boxes. */
    static final int SLOT_GAP = 2;

    /** The smallest and largest ring radius. */
    static final int LEAST_RADIUS = 48;
    static final int MOST_RADIUS = 160;

    /** The least centre-panel text width a ring grows to make room for, and the most that is counted. */
    static final int TEXT_LEAST = 60;
    static final int TEXT_MOST = 100;

    /** The text rows the centre panel is sized for. */
    static final int MOST_ROWS = 3;

    /** One line of centre text. */
    static final int LINE = 10;

    /** The centre panel's padding, and the clearance kept around the slots. */
    static final int PAD = 4, CLEAR = 1;

    static final int SETTLE = 4;

    /** The least gap kept from the screen's top edge. */
    static final int EDGE = 1;

    /** The pip's size, and the gap it keeps from the box. */
    static final int PIP = 4, PIP_GAP = 2;

    /** The page dots: their size, their spacing, and their gap from the wheel. */
    static final int DOT = 4, DOT_STEP = DOT + 2, DOTS_GAP = 12;

    /** Memoised radii, one per slot count. */
    private static final int[] RADII = new int[13];

    private WheelLayout() {}

    /** The memoised radius of a ring of {count} slots. */
    static int radius(int count) {
        if (count < 0 || count >= RADII.length) return roomyRadius(count);
        if (RADII[count] == 0) RADII[count] = roomyRadius(count);
        return RADII[count];
    }

    /** The ring's radius clamped to fit the screen height, never below one slot. */
    static int radius(int count, int screenHeight) {
        return Math.max(SLOT, Math.min(radius(count), screenHeight / 2 - SLOT / 2 - 1));
    }

    /**
     * The smallest radius, from the packed ring up to {MOST_RADIUS}, at which the slots leave a centre panel of
     * {MOST_ROWS} rows at least {TEXT_LEAST} wide.
     */
    private static int roomyRadius(int count) {
        int radius = PixelShapes.ringRadius(count, SLOT, SLOT_GAP, LEAST_RADIUS);
        while (radius < MOST_RADIUS && textRoom(PixelShapes.ringSlots(count, radius), MOST_ROWS) < TEXT_LEAST) radius++;
        return radius;
    }

    /** A text block's height for this many rows. */
    static int textHeight(int rows) {
        return LINE * rows - 2;
    }

    /** Half the centre panel's height: the text block plus padding. */
    static int boxHalfHeight(int rows) {
        return textHeight(rows) / 2 + PAD;
    }

    /** The widest centre panel of this many text rows that clears these slots, capped at {TEXT_MOST}. */
    static int textRoom(List<PixelShapes.Spot> slots, int rows) {
        int clear = PixelShapes.clearHalfWidth(slots, SLOT, boxHalfHeight(rows), CLEAR);
        return Math.max(0, Math.min(TEXT_MOST, 2 * (clear - PAD)));
    }

    /** The pip sitting just outside a slot, on the line from the centre. */
    static PixelShapes.Spot pip(PixelShapes.Spot slot) {
        double length = Math.hypot(slot.x(), slot.y());
        if (length < 1e-6D) return new PixelShapes.Spot(slot.x(), slot.y() - SLOT / 2 - 2 - PIP_GAP);
        double nx = slot.x() / length, ny = slot.y() / length;
        double out = SLOT / 2 / Math.max(Math.abs(nx), Math.abs(ny)) + 2.0 + PIP_GAP;
        return new PixelShapes.Spot(slot.x() + PixelShapes.round(nx * out), slot.y() + PixelShapes.round(ny * out));
    }

    /** Whether the dot row fits above a wheel of this radius. */
    static boolean dotsAbove(int centreY, int radius) {
        return centreY - radius - SLOT / 2 - DOTS_GAP - 2 >= EDGE;
    }

    /** The dot row's top edge: above the wheel when it fits, under it when the wheel would run off the top. */
    static int dotsY(int centreY, int settled, int radius) {
        return dotsAbove(centreY, settled)
                ? centreY - radius - SLOT / 2 - DOTS_GAP
                : centreY - radius + SLOT / 2 + DOT_STEP;
    }

    /** Page {page}'s dot, centred on the wheel whatever the page count. */
    static int dotX(int centreX, int page, int pages) {
        return centreX + (2 * page - (pages - 1)) * DOT_STEP / 2;
    }
}
