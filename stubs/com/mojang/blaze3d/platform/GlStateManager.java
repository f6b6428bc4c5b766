// Stand-in for Minecraft's GlStateManager: GL state calls do nothing; blend factor enums carry their GL values.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static int boundTexture;

    public static void _bindTexture(int id) {
        boundTexture = id;
    }

    /**
     * Always 0, where Minecraft queries GL.
     */
    public static int _getTexLevelParameter(int target, int level, int parameter) {
        return 0;
    }

    public static int _getActiveTexture() {
        return 0;
    }

    public static void _activeTexture(int unit) {
    }

    public static void _enableBlend() {
    }

    public static void _disableBlend() {
    }

    public static void _depthMask(boolean mask) {
    }

    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public static void _deleteTexture(int id) {
    }

    /**
     * Hands out 1, 2, 3 and so on, never reusing a deleted id, whereas GL's glGenTextures may give
     * a freed name again.
     */
    public static int _genTexture() {
        return TextureIds.next();
    }

    static final class TextureIds {
        private static int next = 1;

        static synchronized int next() {
            return next++;
        }
    }

    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_COLOR(768), ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
