package io.github.priteto.createlanterns.client.render;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * The v4 suit sheet: where its skin and emblem lie on each supported sheet
 * size, the slim-arm re-cut of the skin, and the chest plate the emblem is
 * drawn on.
 */
final class SuitV4 {
    /** The wide sheet's size. */
    static final int WIDTH = 98;

    /**
     * Every supported sheet is 64 high, whatever its width.
     */
    static final int HEIGHT = 64;

    /** The skin's square size, and the row stride of the skin arrays. */
    private static final int SKIN = 64;

    /** Emblem source rectangle (U,V) and its square size on the wide sheet. */
    static final int EMBLEM_U = 66;

    static final int EMBLEM_V = 2;

    static final int EMBLEM = 15;

    /** The narrow sheet (80x64), emblem at (65,18). */
    static final int NARROW_WIDTH = 80;

    static final int NARROW_EMBLEM_U = 65;

    static final int NARROW_EMBLEM_V = 18;

    /** The 128x64 sheet, emblem at (64,0) with a 16px square. */
    static final int HAIR_WIDTH = 128;

    static final int HAIR_EMBLEM_U = 64;

    static final int HAIR_EMBLEM_V = 0;

    static final int HAIR_EMBLEM = 16;

    /** Where the art sits on the model grid. */
    private static final float ART_LEFT = -2.8F;

    private static final float ART_RIGHT = 2.8F;

    private static final float ART_TOP = 0.3F;

    private static final float ART_BOTTOM = 5.9F;

    private static final float ART_FRONT = -2.4F;

    /** The grow of the body cube the art was placed on. */
    private static final float ART_JACKET = 0.25F;

    /** The bare body cube the artwork overlays, and its front plane. */
    private static final float BODY_WIDTH = 8F;

    private static final float BODY_HEIGHT = 12F;

    private static final float BODY_FRONT = 2.0F;

    /**
     * The arm cells on the skin, {u, v, 1 for a right arm | 0 for a left},
     * each 16x16.
     */
    private static final int[][] ARMS = {{40, 16, 1}, {40, 32, 1}, {32, 48, 0}, {48, 48, 0}};

    private SuitV4() {}

    /** A rectangle on the model grid, with the z of its face. */
    record Plate(float left, float top, float right, float bottom, float front) {
        float across() {
            return (left + right) / 2F;
        }

        float down() {
            return (top + bottom) / 2F;
        }
    }

    /**
     * The skin: the sheet's top-left 64x64 field for any supported sheet,
     * null for any other size.
     */
    @Nullable
    static int[] skin(int[] sheet, int width, int height) {
        // Crops with the sheet's own width as the row stride, so narrow and wide sheets give the
        // same 64x64 layout.
        return fits(width, height) ? crop(sheet, width, 0, 0, SKIN, SKIN) : null;
    }

    /**
     * The emblem, cropped from the sheet at its rectangle. Picks the sheet
     * variant by width: 98 wide reads (66,2), 128 wide reads (64,0), 80 wide
     * reads (65,18). Anything else has no emblem.
     */
    @Nullable
    static int[] emblem(int[] sheet, int width, int height) {
        // The widths exclude one another, so the order of these checks does not matter.
        if (width == HAIR_WIDTH && height == HEIGHT) {
            return crop(sheet, width, HAIR_EMBLEM_U, HAIR_EMBLEM_V, HAIR_EMBLEM, HAIR_EMBLEM);
        }
        if (width == NARROW_WIDTH && height == HEIGHT) {
            return crop(sheet, width, NARROW_EMBLEM_U, NARROW_EMBLEM_V, EMBLEM, EMBLEM);
        }
        if (width == WIDTH && height == HEIGHT) {
            return crop(sheet, width, EMBLEM_U, EMBLEM_V, EMBLEM, EMBLEM);
        }
        return null;
    }

    /** True for any supported sheet: 98, 80 or 128 wide, 64 high. */
    static boolean fits(int width, int height) {
        return (width == WIDTH || width == NARROW_WIDTH || width == HAIR_WIDTH) && height == HEIGHT;
    }

    /** The emblem's square size on a sheet of this width. */
    static int emblemSize(int width) {
        // Any width other than 128 gets 15, including unsupported widths.
        return width == HAIR_WIDTH ? HAIR_EMBLEM : EMBLEM;
    }

    /**
     * The sheet is row-major with stride width. The rectangle must lie inside it, or arraycopy
     * throws.
     */
    private static int[] crop(int[] sheet, int width, int u0, int v0, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(sheet, (v0 + y) * width + u0, out, y * w, w);
        }
        return out;
    }

    /**
     * The wide-armed skin re-cut for 3px arms: each arm cell is cleared, then
     * redrawn with the top and bottom faces and the front and back sides one
     * column narrower, the columns after them shifted in to close the gap.
     */
    static int[] slim(int[] wide) {
        // A clone, so everything outside the arm cells is carried over unchanged.
        int[] slim = wide.clone();
        for (int[] arm : ARMS) {
            int u0 = arm[0];
            int v0 = arm[1];
            boolean right = arm[2] == 1;
            // The index within a 4-texel run that is dropped. A right arm loses column 1 of its
            // front and column 2 of its back, and a left arm the reverse.
            int front = right ? 1 : 2;
            int back = right ? 2 : 1;
            for (int v = v0; v < v0 + 16; v++) {
                // The whole 16-wide cell is cleared first, so the columns freed at its right end
                // come out transparent.
                Arrays.fill(slim, v * SKIN + u0, v * SKIN + u0 + 16, 0x00000000);
            }
            // For the top four rows, at u0 = 40 the top face 44..47 becomes 44..46, and the bottom
            // face 48..51 moves in to 47..49.
            for (int v = v0; v < v0 + 4; v++) {
                narrow(wide, slim, v, u0 + 4, u0 + 4, front);
                narrow(wide, slim, v, u0 + 8, u0 + 7, front);
            }
            // The outer side is kept whole, the front goes to 3 texels, the inner side shifts left
            // by one, and the back goes to 3 at u0+11. Columns u0+14 and u0+15 stay clear.
            for (int v = v0 + 4; v < v0 + 16; v++) {
                copy(wide, slim, v, u0, u0);
                narrow(wide, slim, v, u0 + 4, u0 + 4, front);
                copy(wide, slim, v, u0 + 8, u0 + 7);
                narrow(wide, slim, v, u0 + 12, u0 + 11, back);
            }
        }
        return slim;
    }

    /** Copies a 4-texel run of a row as 3 texels, leaving out the column {@code drop}. */
    private static void narrow(int[] wide, int[] slim, int v, int from, int to, int drop) {
        int out = 0;
        for (int c = 0; c < 4; c++) {
            if (c != drop) {
                slim[v * SKIN + to + out++] = wide[v * SKIN + from + c];
            }
        }
    }

    private static void copy(int[] wide, int[] slim, int v, int from, int to) {
        System.arraycopy(wide, v * SKIN + from, slim, v * SKIN + to, 4);
    }

    /**
     * The plate on a body grown by {@code grow}: the art's rectangle, placed
     * on the art's own grown body, is scaled onto this one, and the face sits
     * the art's distance in front of the body.
     */
    static Plate plate(float grow) {
        // At grow = ART_JACKET (0.25) this gives the art's own rectangle back: left -2.8, top 0.3,
        // front -2.4. The gap is then 2.4 - 2.0 - 0.25 = 0.15.
        float artWidth = BODY_WIDTH + 2 * ART_JACKET;
        float artHeight = BODY_HEIGHT + 2 * ART_JACKET;
        float bodyWidth = BODY_WIDTH + 2 * grow;
        float bodyHeight = BODY_HEIGHT + 2 * grow;
        float artLeft = -BODY_WIDTH / 2 - ART_JACKET;
        float bodyLeft = -BODY_WIDTH / 2 - grow;
        float gap = -ART_FRONT - BODY_FRONT - ART_JACKET;
        // For grow 0.5 the body is 9 wide, so left = -4.5 + 1.45 / 8.5 × 9 ≈ -2.97, and front =
        // -2.5 - 0.15 = -2.65.
        return new Plate(
                bodyLeft + (ART_LEFT - artLeft) / artWidth * bodyWidth,
                -grow + (ART_TOP + ART_JACKET) / artHeight * bodyHeight,
                bodyLeft + (ART_RIGHT - artLeft) / artWidth * bodyWidth,
                -grow + (ART_BOTTOM + ART_JACKET) / artHeight * bodyHeight,
                -(BODY_FRONT + grow) - gap);
    }

    /** The plate as a model part: a flat cube with only its north face. */
    static ModelPart model(Plate plate) {
        float w = plate.right() - plate.left();
        float h = plate.bottom() - plate.top();
        // A zero-depth cube with zero grow. Its texture size equals its face, so the north face
        // takes the whole bound texture. North faces -z, where the plate's front lies.
        ModelPart.Cube cube = new ModelPart.Cube(
                0,
                0,
                plate.left(),
                plate.top(),
                plate.front(),
                w,
                h,
                0F,
                0F,
                0F,
                0F,
                false,
                w,
                h,
                EnumSet.of(Direction.NORTH));
        // A part with just this cube and no children.
        return new ModelPart(List.of(cube), Map.of());
    }
}
