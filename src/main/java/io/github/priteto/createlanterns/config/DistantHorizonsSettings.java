package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code distantHorizons} section: what Distant Horizons builds while the ring flies.
 * Only written when Distant Horizons is installed.
 */
public final class DistantHorizonsSettings extends Settings {

    /**
     * Null when Distant Horizons isn't installed; {@link #buildAhead()} is then on.
     */
    @Nullable private final ModConfigSpec.BooleanValue buildAhead;

    /**
     * buildAhead is final, so the not-installed path assigns null and returns before any push.
     * That leaves nothing to pop.
     */
    DistantHorizonsSettings(final Spec s, final BooleanSupplier loaded, final boolean installed) {
        super(loaded);
        if (!installed) {
            buildAhead = null;
            return;
        }
        s.push(
                "distantHorizons",
                "With Distant Horizons installed. What it builds while the ring flies you. A game"
                        + " without Distant Horizons won't",
                "have this section.");
        buildAhead =
                s.flag(
                        "buildAhead",
                        true,
                        "If true, while the ring flies you (or a construct you're riding), Distant"
                            + " Horizons keeps building its",
                        "far terrain as you fly instead of waiting until you slow down. Where the"
                            + " world makes land ahead of fast fliers,",
                        "it builds around where you're heading first. It won't do this while the"
                            + " ring's holding you back at the edge of",
                        "the land, since that'd make the land come in slower. If false, it waits"
                            + " like it normally does.");
        // Pairs the push above. Only reached when Distant Horizons is installed.
        s.pop();
    }

    /**
     * Whether Distant Horizons keeps building far terrain while the ring flies.
     */
    public boolean buildAhead() {
        // Null counts as on, so this reads true without Distant Horizons.
        return buildAhead == null || on(buildAhead);
    }

}
