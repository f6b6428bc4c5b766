/*
 * Declares the Shoulder Laser's eleven settings in a "shoulderLaser" section of the server config
 * and reads them back. The constructor opens the section with its description, defines each
 * setting with its default and limits, and closes it before anything else is built on the same
 * Spec. Each getter reads through the inherited Settings readers, so it gives the file's value
 * once it has loaded and the default before that. Several getters narrow a double setting to float
 * for their callers.
 */
package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Settings for the Shoulder Laser, the power every light has.
 */
public final class ShoulderLaserSettings extends Settings {

    private final ModConfigSpec.DoubleValue secondsToEmpty;
    private final ModConfigSpec.IntValue chargeTicks;
    private final ModConfigSpec.DoubleValue reach;
    private final ModConfigSpec.DoubleValue hitDamage;
    private final ModConfigSpec.IntValue hitTicks;
    private final ModConfigSpec.DoubleValue beamWidth;
    private final ModConfigSpec.BooleanValue breakBlocks;
    private final ModConfigSpec.DoubleValue meltSpeed;
    private final ModConfigSpec.DoubleValue blastRadius;
    private final ModConfigSpec.BooleanValue combine;
    private final ModConfigSpec.IntValue overpoweredTicks;

    ShoulderLaserSettings(Spec spec, BooleanSupplier loaded) {
        super(loaded);
        // Because comment lines are passed here, Spec attaches them to the section itself before
        // pushing it. The section's translation key is the prefix plus "shoulderLaser" when no
        // outer section is open.
        spec.push(
                "shoulderLaser",
                "The Shoulder Laser, a power every light has. It puts a whole Laser of the ring's"
                    + " light, as big as a placed one, hovering",
                "above and behind its bearer, one on each side with two rings. It fires at whatever"
                    + " its bearer looks at. Each light's own settings turn it",
                "on or off and set its cost, cooldown, wind-up and strength.");
        // The floor of 1 keeps the time to empty a ring above zero, and the default is 30 seconds.
        this.secondsToEmpty = spec.number(
                "secondsToEmpty",
                30.0,
                1.0,
                100000.0,
                "How many seconds a rifle takes to empty a full ring while it is out. Each rifle",
                "draws on its own ring. This is for a bearer of middling will. A stronger bearer"
                    + " lasts longer and a weaker one less.");
        // At 20 ticks a second, the default of 20 is one second and the ceiling of 1200 is one
        // minute. 0 is accepted.
        this.chargeTicks = spec.whole(
                "chargeTicks",
                20,
                0,
                1200,
                "How long a rifle charges after it forms before it fires, in ticks (20 is a second).");
        // Accepts 1 to 4096 blocks, with 256 by default.
        this.reach = spec.number(
                "reach",
                256.0,
                1.0,
                4096.0,
                "How far its beam reaches, in blocks. It stops sooner at land that isn't loaded, since it never",
                "loads land.");
        // Accepts 0 to 1000, so a value of 0 is allowed. The default of 4 is two hearts at
        // strength 1.
        this.hitDamage = spec.number(
                "hitDamage",
                4.0,
                0.0,
                1000.0,
                "The harm of each hit of the beam at strength 1 (2 is a heart). Each light's strength setting",
                "scales it.");
        // The floor of 1 keeps the interval from being zero. At the default of 10 ticks that is
        // two hits a second.
        this.hitTicks =
                spec.whole("hitTicks", 10, 1, 200, "How often the beam hits what stands in it, in ticks.");
        // Accepts 0.1 to 4.0 blocks, with 0.75 by default.
        this.beamWidth = spec.number(
                "beamWidth",
                0.75,
                0.1,
                4.0,
                "How wide each beam is, in blocks. A combined beam is as wide as both. It is never thinner than",
                "the Laser Rifle's bore.");
        this.breakBlocks = spec.flag(
                "breakBlocks",
                true,
                "If true, the beam melts the blocks it touches, like the Laser Rifle's. It asks as its bearer,"
                        + " so claims",
                "hold. It never melts what can't be broken, and it obeys griefing.worldChanges and"
                        + " griefing.followMobGriefing. If false, it only hurts.");
        // Accepts 0 to 100, with 0.5 by default, so out of the box it melts at half the rate of a
        // Laser Rifle charged once.
        this.meltSpeed = spec.number(
                "meltSpeed",
                0.5,
                0.0,
                100.0,
                "How fast the beam melts blocks. At 1 it melts as fast as a Laser Rifle charged once.");
        // Accepts 0 to 3.5 blocks, with 0.75 by default.
        this.blastRadius = spec.number(
                "blastRadius",
                0.75,
                0.0,
                3.5,
                "How far around the spot the beam hits it also melts blocks, in blocks.");
        this.combine = spec.flag(
                "combine",
                true,
                "If true, a bearer with two rings who sneaks angles both beams in. They meet a few blocks ahead and"
                        + " combine into",
                "one beam in a blend of both colours, which goes on to whatever the bearer looks at. If false,"
                        + " sneaking does nothing to them.");
        // Accepts 0 to 6000 ticks, so at most five minutes. The default of 100 is five seconds.
        this.overpoweredTicks = spec.whole(
                "overpoweredTicks",
                100,
                0,
                6000,
                "How long a bearer waits to summon a laser again after another beam overpowers it, in",
                "ticks (20 is a second). weapons.laser.overpowerTicks sets how long a beam has to be overpowered"
                        + " first.");
        // Closes "shoulderLaser" on both the key stack and the builder, so sections built after it
        // don't nest under it.
        spec.pop();
    }

    /** How many seconds a rifle takes to empty a ring. */
    public float secondsToEmpty() {
        // Narrowed to float, which keeps about seven significant digits. Near the ceiling of
        // 100000, a fraction is rounded to steps of about 1/128 of a second.
        return (float) num(secondsToEmpty);
    }

    /** How long a rifle charges, in ticks. */
    public int chargeTicks() {
        return whole(chargeTicks);
    }

    /** Its reach, in blocks. */
    public double reach() {
        return num(reach);
    }

    /** Its hurt per hit at strength 1. */
    public float hitDamage() {
        // Narrowed to float, so the default 4.0 comes back as 4.0f.
        return (float) num(hitDamage);
    }

    /** How often it hits. */
    public int hitTicks() {
        // A whole number of ticks from 1 to 200, never zero.
        return whole(hitTicks);
    }

    /** How wide each beam is, in blocks. */
    public double beamWidth() {
        return num(beamWidth);
    }

    /** Whether its beam melts blocks. */
    public boolean breakBlocks() {
        return on(breakBlocks);
    }

    /** How fast it melts blocks. */
    public float meltSpeed() {
        // Narrowed to float. Values run from 0 to 100, so none lose their whole part.
        return (float) num(meltSpeed);
    }

    /** How far around a hit it also melts blocks, in blocks. */
    public double blastRadius() {
        return num(blastRadius);
    }

    /** Whether a two-ringed bearer combines the rings' beams when they sneak. */
    public boolean combine() {
        return on(combine);
    }

    /** How long a bearer waits to summon a laser again after one is overpowered, in ticks. */
    public int overpoweredTicks() {
        // A whole number of ticks from 0 to 6000. At 0 there is no wait.
        return whole(overpoweredTicks);
    }
}
