package io.github.priteto.createlanterns.client.render;

/**
 * The oldest supported Iris version, and the comparison against it.
 */
public final class IrisVersion {
    /** The oldest supported Iris version. */
    public static final String OLDEST = "1.8.14";

    /**
     * Parsed once: {1, 8, 14}.
     */
    private static final int[] OLDEST_PARTS = parts(OLDEST);

    private IrisVersion() {
    }

    /** Whether an Iris {@code version} is older than {@link #OLDEST}. */
    public static boolean tooOld(String version) {
        int[] parts = parts(version);
        // Only three numeric parts are compared. Missing parts count as 0, so "1.8" is {1, 8, 0}
        // and too old. An equal version is not too old.
        for (int i = 0; i < OLDEST_PARTS.length; i++) {
            if (parts[i] != OLDEST_PARTS[i]) {
                return parts[i] < OLDEST_PARTS[i];
            }
        }
        return false;
    }

    private static int[] parts(String version) {
        int[] out = new int[3];
        int part = 0;
        int i = 0;

        while (i < version.length() && part < out.length) {
            char ch = version.charAt(i++);
            if (Character.isDigit(ch)) {
                out[part] = out[part] * 10 + (ch - '0');
            } else if (ch == '.') {
                part++;
            } else {
                // Parsing stops at the first other character, so "1.8.14-beta" reads as {1, 8,
                // 14}.
                break;
            }
        }

        return out;
    }
}
