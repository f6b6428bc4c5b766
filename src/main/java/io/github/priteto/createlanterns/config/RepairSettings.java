package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The settings for <b>a ring mending a ship</b>: what it costs to put blocks back, from how far, and
 * how fast. A bearer links their ring to a normal ship by typing at its Linked Typewriter or by tapping
 * the grip key while on board, and the ring then puts back the blocks the ship loses as hard light.
 */
public final class RepairSettings extends Settings {

    /** Whether a ring can link to a ship and mend it. */
    private final ModConfigSpec.BooleanValue enabled;

    /** Energy per block put back, compared to the default. 1 is half an energy a block. */
    private final ModConfigSpec.DoubleValue formCost;

    /** Energy per block kept, compared to the default. 1 is 0.005 a second for each block. */
    private final ModConfigSpec.DoubleValue upkeepCost;

    /** How far the bearer may be from the ship, in blocks. */
    private final ModConfigSpec.DoubleValue reach;

    /** How long a lost block waits before the ring gets round to it, in ticks. */
    private final ModConfigSpec.IntValue delayTicks;

    /** Most blocks one ship gets back a tick. */
    private final ModConfigSpec.IntValue mostPerShip;

    /** Most blocks a tick, across every ship at once. */
    private final ModConfigSpec.IntValue mostPerTick;

    /**
     * How long a linked ship holds together while the ring is still putting blocks back, in ticks.
     * Zero never holds it.
     */
    private final ModConfigSpec.IntValue holdSplitTicks;

    /**
     * Every entry between the push and the pop lands in the "repairs" section.
     */
    RepairSettings(Spec spec, BooleanSupplier loaded) {
        super(loaded);
        spec.push("repairs", "Ships a ring mends. A bearer links their ring to a normal ship by typing at its Linked Typewriter or by tapping",
                "the grip key while on board. The ring then puts back the blocks the ship loses as hard light.");

        enabled = spec.flag("enabled", true,
                "If true, a ring can link to a ship and mend it. If false, no ring links, and the hard light it put",
                "back fades.");
        // Scales half an energy per block: at 2, putting back 16 blocks costs 16 energy before a
        // stronger bearer pays less; 0 makes it free.
        formCost = spec.number("formCost", 1.0D, 0.0D, 100.0D,
                "What each block the ring puts back costs, compared to the default (1 is half an energy for",
                "each block, before a stronger bearer pays less).");
        // Scales 0.005 energy a second per block: at 1, keeping 200 blocks costs 1 energy a
        // second.
        upkeepCost = spec.number("upkeepCost", 1.0D, 0.0D, 100.0D,
                "What the ring pays to keep each block it put back, compared to the default (1 is 0.005 a",
                "second for each block).");
        // The link also ends after five seconds spent further away than this.
        reach = spec.number("reach", 96.0D, 8.0D, 512.0D,
                "How far the bearer can be from the ship, in blocks. Further away for five seconds and the link",
                "ends.");
        // 20 ticks is one second; 0 puts a lost block back straight away.
        delayTicks = spec.whole("delayTicks", 20, 0, 200,
                "How long the ring waits after a block is lost before it puts it back, in ticks (20 is a",
                "second).");
        // Both caps apply: with the defaults of 16 and 64, four ships mending at full rate use the
        // whole server's share for that tick.
        mostPerShip = spec.whole("mostPerShip", 16, 1, 4096,
                "The most blocks the ring puts back on one ship each tick.");
        // At least 1, so mending can't be stopped through these caps; use enabled for that.
        mostPerTick = spec.whole("mostPerTick", 64, 1, 4096,
                "The most blocks all rings put back each tick, across the whole server.");
        // 100 ticks is five seconds; 0 never holds a ship, so a ship cut in two splits as normal.
        holdSplitTicks = spec.whole("holdSplitTicks", 100, 0, 1200,
                "How long a linked ship holds together while the ring is still putting blocks back, in ticks.",
                "After that a ship cut in two splits as normal. 0 never holds it.");

        // Closes the "repairs" section; must stay paired with the push above.
        spec.pop();
    }

    /** {@code repairs.enabled}. */
    public boolean enabled() {
        return on(enabled);
    }

    /** {@code repairs.formCost}. */
    public float formCost() {
        // Narrowed to float; the range of 0 to 100 loses nothing that matters in the cast.
        return (float) num(formCost);
    }

    /** {@code repairs.upkeepCost}. */
    public float upkeepCost() {
        return (float) num(upkeepCost);
    }

    /** {@code repairs.reach}. */
    public double reach() {
        return num(reach);
    }

    /** {@code repairs.delayTicks}. */
    public int delayTicks() {
        return whole(delayTicks);
    }

    /** {@code repairs.mostPerShip}. */
    public int mostPerShip() {
        return whole(mostPerShip);
    }

    /** {@code repairs.mostPerTick}. */
    public int mostPerTick() {
        return whole(mostPerTick);
    }

    /** {@code repairs.holdSplitTicks}. */
    public int holdSplitTicks() {
        return whole(holdSplitTicks);
    }
}
