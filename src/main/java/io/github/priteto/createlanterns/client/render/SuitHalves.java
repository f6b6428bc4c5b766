package io.github.priteto.createlanterns.client.render;

/**
 * Which half of the suit a pixel of the skin layout belongs to: {@code true} for the right half,
 * {@code false} for the left. The head and body boxes, base and overlay layer alike, are each
 * split by a jagged seam of their own, indented at salted coordinates rather than regular intervals.
 */
public final class SuitHalves {

    /**
     * Skin layout rows: head and hat at v 0-15, body base at v 16-31 and overlay at v 32-47 in
     * columns 16-39, left limbs from v 48.
     */
    private static final int HEAD_BOTTOM = 16;
    private static final int LEFT_LIMBS_TOP = 48;
    private static final int BODY_LEFT = 16;
    private static final int BODY_RIGHT = 40;

    // face sizes of the head and body boxes
    private static final int HEAD = 8;
    private static final int BODY_WIDTH = 8;
    private static final int BODY_DEPTH = 4;
    private static final int BODY_HEIGHT = 12;

    /** How far the seam wanders from its box's centre, in pixels. */
    private static final int MAX_REACH = 2;
    /** No face. */
    private static final int NONE = -1;

    // the faces of a box in the texture layout
    private static final int TOP = 0;
    private static final int BOTTOM = 1;
    private static final int FRONT = 2;
    private static final int BACK = 3;
    private static final int RIGHT_SIDE = 4;
    private static final int LEFT_SIDE = 5;

    private SuitHalves() {
    }

    /** Whether {@code (u, v)} of the skin layout belongs to the right half. */
    public static boolean right(int u, int v) {
        if (v >= LEFT_LIMBS_TOP) {
            return false; // left limbs
        }
        if (v < HEAD_BOTTOM) {
            // head and hat, each with its own seam
            return box(u % 32, v, HEAD, HEAD, salt(u / 32, 0));
        }
        if (u >= BODY_LEFT && u < BODY_RIGHT) {
            return box(u - BODY_LEFT, v < 32 ? v - HEAD_BOTTOM : v - 32,
                    BODY_WIDTH, BODY_DEPTH, salt(v < 32 ? 0 : 1, 1));
        }
        // Everything else in rows 16-47 lies outside the body columns.
        return true; // right limbs
    }

    /** Whether {@code (u, v)} borders a pixel of the same face on the other half. */
    public static boolean seam(int u, int v) {
        int face = face(u, v);
        // The units digit is the face within its box.
        if (face == NONE || face % 10 == RIGHT_SIDE || face % 10 == LEFT_SIDE) {
            return false; // no seam outside the boxes or on their side faces
        }
        boolean side = right(u, v);
        int[][] near = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };
        for (int[] d : near) {
            int nu = u + d[0];
            int nv = v + d[1];
            // Neighbours must stay inside the 64x64 layout.
            if (nu >= 0 && nv >= 0 && nu < 64 && nv < 64
                    && face(nu, nv) == face && right(nu, nv) != side) {
                return true;
            }
        }
        return false;
    }

    /**
     * The face {@code (u, v)} lies on: the layer in the hundreds, the box (1 head, 2 body) in the
     * tens and the face (0-5) in the units; -1 outside the head and body boxes.
     */
    private static int face(int u, int v) {
        if (v < HEAD_BOTTOM) {
            // Example: u=40, v=10 is the hat's front face: 100 + 10 + 2 = 112.
            int f = faceOf(u % 32, v, HEAD, HEAD);
            return f == NONE ? NONE : u / 32 * 100 + 10 + f;
        }
        if (v < LEFT_LIMBS_TOP && u >= BODY_LEFT && u < BODY_RIGHT) {
            int f = faceOf(u - BODY_LEFT, v < 32 ? v - HEAD_BOTTOM : v - 32, BODY_WIDTH, BODY_DEPTH);
            return f == NONE ? NONE : (v < 32 ? 0 : 100) + 20 + f;
        }
        return NONE;
    }

    /** Which face a box-local texture coordinate lies on. */
    private static int faceOf(int x, int y, int width, int depth) {
        // Standard box layout: top then bottom in the first depth rows, starting at x = depth;
        // below them right side, front, left side and back.
        if (y < depth) {
            if (x >= depth && x < depth + width) {
                return TOP;
            }
            if (x >= depth + width && x < depth + 2 * width) {
                return BOTTOM;
            }
            return NONE; // the unused corners
        }
        if (x < depth) {
            return RIGHT_SIDE;
        }
        if (x < depth + width) {
            return FRONT;
        }
        if (x < 2 * depth + width) {
            return LEFT_SIDE;
        }
        if (x < 2 * (depth + width)) {
            return BACK;
        }
        return NONE;
    }

    /** A box's surface with a seam cut lengthwise across its middle. */
    private static boolean box(int x, int y, int width, int depth, int salt) {
        // Columns before the cut count as the right half. The salt offsets +0 to +3 give each face
        // its own teeth.
        if (y < depth) { // top and bottom: the seam runs along the width
            if (x < depth) {
                return true;
            }
            if (x < depth + width) {
                return x - depth < width / 2 + reach(salt + 0, y);
            }
            if (x < depth + 2 * width) {
                return x - depth - width < width / 2 + reach(salt + 1, y);
            }
            return true;
        }
        int row = y - depth; // right, front, left, back: the seam runs along the height
        if (x < depth) {
            return true;
        }
        if (x < depth + width) {
            return x - depth < width / 2 + reach(salt + 2, row);
        }
        if (x < 2 * depth + width) {
            // The right side face is wholly right, the left side face wholly left.
            return false; // the left side face
        }
        // Reversed on the back face: its far columns are the right half.
        return x - 2 * depth - width >= width / 2 - reach(salt + 3, row);
    }

    /** How far one box's seam cuts off its centre at a given row of that box. */
    static int reach(int salt, int row) {
        // Even rows push the cut by +1 and odd rows by -1, so the result stays within -2..2.
        int tooth = (row & 1) == 0 ? 1 : -1; // alternating teeth
        // floorMod keeps negative hashes in 0..2 before the shift to -1..1.
        int wander = Math.floorMod(hash(salt * 73 + row * 19 + 5), 3) - 1; // -1..1, lumpy
        return Math.clamp(tooth + wander, -MAX_REACH, MAX_REACH);
    }

    /** The salt of one box: its layer (0 base, 1 overlay) and box (0 head, 1 body). */
    private static int salt(int layer, int box) {
        // Salts are 17, 34, 51 and 68; the gap of 17 exceeds the +3 face offsets, so no two faces
        // share a salt.
        return 17 * (box * 2 + layer + 1);
    }

    /** A cheap integer hash, for the seams' salted irregularity. */
    private static int hash(int n) {
        // Multiplications wrap on overflow. The hash is deterministic, so a seam is the same on
        // every call.
        n = (n ^ 0x3D) ^ (n >>> 16);
        n *= 9;
        n ^= n >>> 4;
        n *= 0x27d4eb2d;
        n ^= n >>> 15;
        return n;
    }
}
