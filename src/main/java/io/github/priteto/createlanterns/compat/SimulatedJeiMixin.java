package io.github.priteto.createlanterns.compat;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.util.List;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.jetbrains.annotations.Nullable;

/**
 * Cancels Simulated's {@code ItemStackListFactoryMixin} when the loaded JEI is at or past the
 * first version the mixin breaks on.
 */
public final class SimulatedJeiMixin implements MixinCanceller {
    /** The Simulated mixin this cancels. */
    static final String BROKEN = "dev.simulated_team.simulated.mixin.silence_jei.ItemStackListFactoryMixin";

    /** The first JEI version the mixin breaks on. */
    static final DefaultArtifactVersion FIRST_JEI_IT_BREAKS = new DefaultArtifactVersion("19.43.0.390");

    @Override
    public boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        // The name is checked first, so JEI's version is only looked up for the one mixin this
        // cancels.
        return BROKEN.equals(mixinClassName) && breaks(jeiVersion());
    }

    /** Whether the mixin breaks on this JEI version; an unknown version doesn't. */
    static boolean breaks(@Nullable String jei) {
        return jei != null && new DefaultArtifactVersion(jei).compareTo(FIRST_JEI_IT_BREAKS) >= 0;
    }

    /** JEI's version as the loading mod list has it, or null when JEI or the list isn't there. */
    @Nullable
    private static String jeiVersion() {
        LoadingModList mods = LoadingModList.get();
        if (mods == null) {
            return null;
        }
        ModFileInfo jei = mods.getModFileById("jei");
        // The version of the first mod declared in JEI's file is taken as JEI's.
        return jei == null || jei.getMods().isEmpty()
                ? null : jei.getMods().getFirst().getVersion().toString();
    }
}
