package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * What a ring can do for a gun it made of hard light, with TaCZ installed. A world without TaCZ
 * won't have this section.
 */
public final class TaczSettings extends Settings {

    /** {@code roundCost}'s default. */
    public static final double ROUND_COST = 0.5;

    /** Null when TaCZ isn't installed: the spec won't have the section, so there's nothing to build. */
    @Nullable
    private final ModConfigSpec.DoubleValue roundCost;

    TaczSettings(Spec spec, BooleanSupplier loaded, boolean installed) {
        super(loaded);
        // Without TaCZ nothing is pushed, so the spec never gets a tacz section and the field
        // stays null.
        if (!installed) {
            this.roundCost = null;
            return;
        }

        spec.push("tacz", "With TaCZ installed. What a ring does for a gun it made of hard light. A world without TaCZ won't have this",
                "section.");
        roundCost = spec.number("roundCost", ROUND_COST, 0.0, 1000.0,
                "Energy for each round the ring puts back in a hard-light gun. The gun reloads from 999 rounds of light. The ring on",
                "the hand of whoever holds it keeps them topped up. If the ring can't pay, the rounds run down like any others.");
        spec.pop();
    }

    /** Energy for each round a ring puts back in a hard-light gun. */
    public float roundCost() {
        // A missing section falls back to the same default the spec would use. Callers get 0.5
        // whether or not TaCZ is installed.
        return (float) (roundCost == null ? ROUND_COST : num(roundCost));
    }
}
