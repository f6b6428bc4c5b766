/*
 * Declares the suit section of the config and turns its entries into the values the suit runs on:
 * how much of a hit it takes, and what forming, keeping and soaking damage cost. The constructor
 * pushes suit, defines each entry with its default and range, then pops, so every key lands inside
 * that section. The getters read the entries through the inherited on and num helpers, and all but
 * steadiness narrow to float. protection blends the two share entries by the bearer's progress.
 */
package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The suit a ring makes on its bearer. */
public final class SuitSettings extends Settings {

    private final ModConfigSpec.BooleanValue enabled;
    private final ModConfigSpec.DoubleValue protectionNewBearer;
    private final ModConfigSpec.DoubleValue protectionMaster;
    private final ModConfigSpec.DoubleValue formCost;
    private final ModConfigSpec.DoubleValue upkeepPerSecond;
    private final ModConfigSpec.DoubleValue costPerDamage;
    private final ModConfigSpec.DoubleValue steadiness;

    /**
     * Package-private, so only the config package builds it. The single push is matched by the pop
     * at the end, which leaves the spec at the level it was at on entry.
     */
    SuitSettings(Spec spec, BooleanSupplier loaded) {
        super(loaded);

        spec.push("suit", "The suit a ring makes on its bearer. It soaks up a share of every hit, and the ring pays for it.");

        enabled = spec.flag("enabled", true,
                "If true, a ring makes its suit on its bearer when they ask for it. If false, it won't (and one on now disappears).");
        // The key written to the config is protectionUntried, although the field is
        // protectionNewBearer. The key is what a server owner sees and edits.
        protectionNewBearer = spec.number("protectionUntried", 0.5, 0.0, 1.0,
                "The share of each hit the suit takes for a new bearer.");
        protectionMaster = spec.number("protectionMaster", 0.8, 0.0, 1.0,
                "The share of each hit it takes for a master (in between, it scales with their emotional strength).");
        formCost = spec.number("formCost", 12.0, 0.0, 100_000.0,
                "Energy to form the suit. A stronger bearer pays less.");
        upkeepPerSecond = spec.number("upkeepPerSecond", 0.15, 0.0, 100_000.0,
                "Energy a second to keep the suit on.");
        costPerDamage = spec.number("costPerDamage", 2.5, 0.0, 100_000.0,
                "Energy for each point of damage the suit takes instead of its bearer.");
        steadiness = spec.number("steadiness", 0.6, 0.0, 1.0,
                "How much it steadies its bearer against knockback from hits and blasts (0 none,",
                "1 all). It kicks in when a suit forms.");

        spec.pop();
    }

    public boolean enabled() { return on(enabled); }

    /**
     * Share of each hit the suit takes, scaled from {@code protectionNewBearer} up to
     * {@code protectionMaster} by the bearer's emotional strength (0..1).
     */
    public float protection(float progress) {
        // Worked example with the defaults 0.5 and 0.8: progress 0.5 gives 0.5 + 0.3 × 0.5 = 0.65.
        // The clamp only matters when the line leaves 0..1, for example progress 2 gives 1.1,
        // which is returned as 1.0. If untried is set above master, the share falls as progress
        // rises.
        float untried = (float) num(protectionNewBearer);
        float master = (float) num(protectionMaster);
        return Math.clamp(untried + (master - untried) * progress, 0.0F, 1.0F);
    }

    public float formCost() { return (float) num(formCost); }
    public float upkeepPerSecond() { return (float) num(upkeepPerSecond); }
    public float costPerDamage() { return (float) num(costPerDamage); }
    /**
     * Only steadiness is returned as a double. The other numbers are narrowed to float.
     */
    public double steadiness() { return num(steadiness); }
}
