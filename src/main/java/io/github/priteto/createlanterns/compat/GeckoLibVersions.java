package io.github.priteto.createlanterns.compat;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jetbrains.annotations.Nullable;

/** The GeckoLib versions this mod knows how to work with. */
public final class GeckoLibVersions {
    public static final String MOD_ID = "geckolib";

    public static final String POSES = "createlanterns.geckolib.posesBones";

    /** Known versions: from 4.6 up to, but not including, 5. */
    private static final ArtifactVersion OLDEST = new DefaultArtifactVersion("4.6");
    /**
     * Range is half-open: 4.6 is inside and 5 is outside.
     */
    private static final ArtifactVersion TOO_NEW = new DefaultArtifactVersion("5");

    private GeckoLibVersions() {
    }

    /** True for a version inside the known range. */
    public static boolean known(@Nullable ArtifactVersion version) {
        // A null version is never known. "4.7.1" is inside the range; "5.0" compares equal to "5"
        // and is outside.
        return version != null
            && version.compareTo(OLDEST) >= 0
            && version.compareTo(TOO_NEW) < 0;
    }
}
