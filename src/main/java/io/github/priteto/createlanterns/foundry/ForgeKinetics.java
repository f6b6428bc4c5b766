package io.github.priteto.createlanterns.foundry;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.FoundrySettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ForgeKinetics {

    private ForgeKinetics() {}

    private static FoundrySettings settings() {
        return GLConfig.SERVER.foundry();
    }

    /** Default crucible mixer RPM. */
    public static final int CRUCIBLE_RPM = 64;

    /** Default Great Foundry mixer RPM. */
    public static final int GREAT_RPM = 128;

    /** Default bellows lighting threshold, in RPM. */
    public static final int BELLOWS_RPM = 64;

    /** Default RPM at which the bellows gives full heat. */
    public static final int BELLOWS_FULL_RPM = 128;

    /** Default stress multipliers for the crucible and the Great Foundry. */
    public static final float CRUCIBLE_STRESS = 2f;
    public static final float GREAT_STRESS = 8f;

    /** The mixer RPM a tier's stirring wants. */
    public static int rpmNeeded(@Nullable Foundry.Tier tier) {
        if (tier == null) {
            // With no tier, the need is 0, so any speed, even a still one, counts as fast enough.
            return 0;
        }
        return tier == Foundry.Tier.GREAT
                ? settings().greatMixerRpm()
                : settings().crucibleMixerRpm();
    }

    /** Whether a drive turns fast enough to stir for this tier - direction never matters. */
    public static boolean isFastEnough(float rpm, @Nullable Foundry.Tier tier) {
        return Math.abs(rpm) >= rpmNeeded(tier);
    }

    /** Stress-impact multiplier for a tier's stirring. */
    public static float multiplier(@Nullable Foundry.Tier tier) {
        if (tier == null) {
            // With no tier, the multiplier is 1, so the mixer's load is left unscaled.
            return 1f;
        }
        return tier == Foundry.Tier.GREAT
                ? settings().greatStress()
                : settings().crucibleStress();
    }

    /** What a spinning stirrer costs the network: base impact x multiplier x RPM. */
    public static float load(float impact, float rpm, @Nullable Foundry.Tier tier) {
        // For example, an impact of 4, the Great multiplier of 8 and -128 RPM cost 4096, since
        // direction is dropped.
        return impact * multiplier(tier) * Math.abs(rpm);
    }

    /** Whether the bellows turns fast enough to blow. */
    public static boolean blows(float rpm) {
        float speed = Math.abs(rpm);
        // The speed > 0 check stops a configured minimum of 0 from making a still bellows blow.
        return speed > 0 && speed >= settings().bellowsMinRpm();
    }

    /** The bellows' strength: 0 when still, 1 at the full RPM and above. */
    public static float bellowsShare(float rpm) {
        if (!blows(rpm)) {
            return 0;
        }
        // Max(1, ...) avoids dividing by zero when the full RPM is configured as 0. For example,
        // 96 RPM against 128 gives 0.75.
        return Math.min(1f, Math.abs(rpm) / Math.max(1, settings().bellowsFullRpm()));
    }

    /** The heat the bellows adds - unclamped, so it keeps rising past the full RPM. */
    public static float bellowsHeat(float rpm) {
        if (!blows(rpm)) {
            return 0;
        }
        // For example, 256 RPM against a full RPM of 128 gives 2.0, twice what bellowsShare would
        // allow.
        return Math.abs(rpm) / Math.max(1, settings().bellowsFullRpm());
    }

    /** The mixer two blocks above the basin, or null. */
    public static @Nullable MechanicalMixerBlockEntity mixer(Level level, BlockPos basin) {
        return level.getBlockEntity(basin.above(2)) instanceof MechanicalMixerBlockEntity mixer ? mixer : null;
    }

    /** The mixer's RPM, sign-free; no mixer reads as stopped. */
    public static float mixerRpm(Level level, BlockPos basin) {
        var mixer = mixer(level, basin);
        return mixer == null ? 0 : Math.abs(mixer.getSpeed());
    }

    /** Whether the mixer is over-stressed. */
    public static boolean overstressed(Level level, BlockPos basin) {
        var mixer = mixer(level, basin);
        return mixer != null && mixer.isOverStressed();
    }

    /** The speed of any kinetic block entity, sign-free - zero anywhere else. */
    public static float rpmAt(Level level, BlockPos at) {
        return level.getBlockEntity(at) instanceof KineticBlockEntity kinetic
                ? Math.abs(kinetic.getSpeed()) : 0;
    }

    /** Hands the tier's stress multiplier to the basin's mixer. */
    public static void bearLoad(Level level, BlockPos basin, @Nullable Foundry.Tier tier) {
        // Only a mixer carrying the Loaded interface takes the multiplier. Any other mixer, or
        // none at all, is skipped.
        if (mixer(level, basin) instanceof Loaded loaded) {
            loaded.createlanterns$setLoad(multiplier(tier));
        }
    }

    public interface Loaded {
        float createlanterns$load();
        void createlanterns$setLoad(float load);
    }
}
