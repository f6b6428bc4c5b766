/*
 * Declares the config's knockback section and reads it back. The constructor pushes the section,
 * registers the scope, threshold, strength and top speed values on the spec in that order, then
 * pops it. Each getter reads one value through the Settings helpers. The top speed is converted
 * from the blocks a second it is written in to blocks a tick.
 */
package io.github.priteto.createlanterns.config;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

/**
 * The knockback a hit past the threshold throws a ring's bearer with,
 * away from where the hit came from and harder the bigger it is, and who
 * gets it instead of vanilla knockback (see {@link #scope}).
 */
public final class KnockbackSettings extends Settings {

    public enum Scope implements TranslatableEnum {
        BEARERS,
        EVERYONE,
        NO_ONE;

        @Override
        public Component getTranslatedName() {
            return Component.translatable(
                    "createlanterns.configuration.knockback.scope." + name().toLowerCase(Locale.ROOT));
        }
    }

    private final ModConfigSpec.EnumValue<Scope> scope;
    private final ModConfigSpec.DoubleValue threshold;
    private final ModConfigSpec.DoubleValue strength;
    private final ModConfigSpec.DoubleValue topSpeed;

    KnockbackSettings(Spec spec, BooleanSupplier loaded) {
        super(loaded);
        // Every value registered between this push and the matching pop lands in the knockback
        // section, so a new setting belongs in between.
        spec.push("knockback", "How a hit knocks back a ring's bearer. It doesn't unless the hit does more than the threshold. Then it's away from",
                "where it came from, harder the bigger the hit.");
        scope = spec.choice("scope", Scope.BEARERS,
                "Who gets this knockback instead of the normal kind. BEARERS (players wearing a ring, on either hand), EVERYONE",
                "(every player, ring or not) or NO_ONE (vanilla knockback for all). Other living things always get vanilla knockback.");
        threshold = spec.number("threshold", 10.0, 0.0, 1e4,
                "How much damage a hit has to do, more than this (10 is five hearts), to knock",
                "them back at all. It's counted after armour, enchantments and effects, before the suit's share. Damage with no direction",
                "(a fall, fire, poison, hunger, the void, magic, drowning) doesn't knock anyone back.");
        strength = spec.number("strength", 1.0, 0.0, 10.0,
                "How hard a hit past the threshold throws them, compared to the default (1 is 9 blocks a",
                "second just past it, one and a half times that at 5 past it, about two and a half times at 20 past it).");
        topSpeed = spec.number("topSpeed", 40.0, 0.0, 1e3,
                "The fastest any hit throws them, in blocks a second.");
        spec.pop();
    }

    /**
     * Returns one of the three Scope constants, read through choice.
     */
    public Scope scope() {
        return choice(scope);
    }

    public float threshold() {
        return (float) num(threshold);
    }

    public double strength() {
        return num(strength);
    }

    /** The top speed, set in blocks a second, as blocks a tick. */
    public double topSpeed() {
        // There are 20 ticks in a second, so the default 40 blocks a second gives 2.0 blocks a
        // tick, and 0 stays 0.
        return num(topSpeed) / 20;
    }
}
