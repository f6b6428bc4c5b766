package io.github.priteto.createlanterns.util;

/**
 * The geometry of a ring of choices: which sector of the circle a point is standing in.
 *
 * <p>Pure angle arithmetic: the circle is carved equally, and a point at the centre is no choice at all.
 *
 * <p>North is 0 and angles grow clockwise, matching a screen whose y axis runs downward — the ring is
 * described in the coordinates it is drawn in.
 */
public final class Radial {
    private static final double TAU = Math.PI * 2;

    private Radial() {
    }

    /** The angle of {@code (dx,dy)} measured clockwise from north, in {@code [0, TAU)}. */
    public static double angleOf(double dx, double dy) {
        // The arguments are swapped so that 0 points up: (1, 0) gives π/2, east.
        double angle = Math.atan2(dx, -dy); // dx east, dy down — north is zero
        return angle < 0 ? angle + TAU : angle;
    }

    /**
     * The sector a point off the centre falls in, or -1 inside {@code deadZone} or without sectors —
     * sectors carved half a width off north so a choice owns the direction it is drawn at.
     */
    public static int sectorAt(double dx, double dy, int sectors, double deadZone) {
        // Compares squared lengths; a point exactly on the dead-zone radius is outside it.
        if (sectors <= 0 || dx * dx + dy * dy < deadZone * deadZone) return -1;
        double width = TAU / sectors;
        // The % wraps the half sector just left of north back to 0. With 4 sectors, 350° plus 45°
        // is 395°, floor(395/90) is 4, and 4 % 4 is 0.
        return (int) Math.floor((angleOf(dx, dy) + width / 2) / width) % sectors;
    }

    /** The angle a sector's item is drawn at. */
    public static double sectorCenter(int sector, int sectors) {
        // Sector 0 is drawn at north.
        return sector * TAU / sectors;
    }

    /** The on-screen x of a point swept round the centre — sin east, negated y because a screen's y runs down. */
    public static double x(double angle, double radius) {
        return Math.sin(angle) * radius;
    }

    /** See {@link #x}. */
    public static double y(double angle, double radius) {
        return -Math.cos(angle) * radius;
    }
}
