/*
 * Declares the weapons config section and its two nested sections, laser and glove, and exposes
 * their entries through typed getters. The outer constructor pushes weapons and defines the shared
 * enabled and hurtPlayers switches. It then builds Laser and Glove, whose constructors push and
 * pop their own sections while weapons is still open, so they nest inside it. Only after both are
 * built does the outer pop close weapons. Laser and Glove are inner classes, so their getters read
 * entries through the enclosing instance's on, num and whole helpers.
 */
package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The {@code weapons} section: the Laser Rifle and the Boxing Glove. */
public final class WeaponSettings extends Settings {

    /**
     * These switches apply to the whole section. They sit directly under weapons, beside the laser
     * and glove subsections.
     */
    private final ModConfigSpec.BooleanValue enabled;
    private final ModConfigSpec.BooleanValue hurtPlayers;
    /**
     * Built once in the constructor and handed out by laser() and glove(), so every caller gets
     * the same two instances.
     */
    private final Laser laser;
    private final Glove glove;

    /**
     * Package-private, so instances only come from within the config package. loaded is passed
     * straight to Settings.
     */
    WeaponSettings(Spec spec, BooleanSupplier loaded) {
        super(loaded);

        spec.push("weapons",
                "Weapons that Create's rotation drives. A weapon is a mount, a cog in front of it and the weapon in front of that, all",
                "facing the same way. Each weapon has its own mount and cog. A Laser Rifle stands on a Weapon Cog and a Weapon Mount, and a",
                "Boxing Glove on a Glove Cog and a Glove Mount. A weapon needs rotation and a redstone signal, and a laser needs ammunition.");

        // Defined before the subsections are built, so these two keys come first in the weapons
        // section.
        enabled = spec.flag("enabled", true,
                "If true, weapons work. If false, their parts never lock together and nothing fires.");
        hurtPlayers = spec.flag("hurtPlayers", true,
                "If true, a weapon hurts players like anything else in its way. If false, players take no harm from",
                "weapons.");

        // Order matters: both must be created while weapons is pushed. Each pushes its own
        // section, which would otherwise land one level higher.
        this.laser = new Laser(spec);
        this.glove = new Glove(spec);

        // Closes weapons. Every push here and in the Laser and Glove constructors is matched by
        // one pop, so the spec's nesting stays balanced for the sections defined after it.
        spec.pop();
    }

    public boolean enabled() { return on(enabled); }
    public boolean hurtPlayers() { return on(hurtPlayers); }
    /**
     * These getters return the instances built in the constructor, not a new object on each call.
     */
    public Laser laser() { return laser; }
    public Glove glove() { return glove; }

    /** The Laser Rifle. */
    public final class Laser {

        /**
         * Each field holds a spec entry, not a value, and the matching getter below reads it. Int
         * entries are RPM or tick counts. Double entries are rates, distances, damage and costs.
         */
        private final ModConfigSpec.IntValue minimumSpeed;
        private final ModConfigSpec.DoubleValue stress;
        private final ModConfigSpec.IntValue chargeTicks;
        private final ModConfigSpec.DoubleValue overchargeLimit;
        private final ModConfigSpec.BooleanValue keepFiring;
        private final ModConfigSpec.IntValue shotTicks;
        private final ModConfigSpec.IntValue restTicks;
        private final ModConfigSpec.DoubleValue reach;
        private final ModConfigSpec.DoubleValue hitDamage;
        private final ModConfigSpec.IntValue hitTicks;
        private final ModConfigSpec.DoubleValue blastRadius;
        private final ModConfigSpec.BooleanValue breakBlocks;
        private final ModConfigSpec.DoubleValue meltSpeed;
        private final ModConfigSpec.DoubleValue shotCost;
        private final ModConfigSpec.DoubleValue chargeWorth;
        private final ModConfigSpec.BooleanValue combineBeams;
        private final ModConfigSpec.DoubleValue combinedWidthLimit;
        private final ModConfigSpec.IntValue overpowerTicks;

        /**
         * Private and called only from the WeaponSettings constructor, so a Laser's section always
         * sits under weapons. Being an inner class also ties each Laser to its enclosing settings.
         */
        private Laser(Spec spec) {
            spec.push("laser", "The Laser Rifle. Each shot burns a Laser Cell from its Weapon Mount.");

            // The lower bound of 1 keeps the required cog speed above zero. The glove's
            // minimumSpeed uses the same 1 to 256 range.
            minimumSpeed = spec.whole("minimumSpeed", 32, 1, 256,
                    "How fast the Weapon Cog has to turn for the laser to work, in RPM. Turning",
                    "faster overcharges each shot.");
            stress = spec.number("stress", 8.0D, 0.0D, 1024.0D,
                    "The load a laser puts on its Weapon Cog, in su for each RPM. The load is there whenever the",
                    "weapon is locked together, firing or not.");

            // chargeTicks may be 0, unlike shotTicks and hitTicks, whose lower bound is 1 tick.
            chargeTicks = spec.whole("chargeTicks", 64, 0, 1200,
                    "How long the laser charges before it fires, in ticks (20 is a second).");
            // The lower bound is 1, not 0, so the limit can never fall below a single charge. The
            // top of the range is 8.
            overchargeLimit = spec.number("overchargeLimit", 4.0D, 1.0D, 8.0D,
                    "How many times over the laser can charge. Each tick of charging adds the",
                    "cog's speed over minimumSpeed, so at the minimum a shot is charged once and at four times it is charged four times.",
                    "A shot charged more is stronger. It heats blocks that many times as fast, is wider and hits much harder.");

            keepFiring = spec.flag("keepFiring", true,
                    "If true, the laser keeps firing for as long as it has its signal, its rotation and Laser Cells.",
                    "It burns shotCost again for each shotTicks of beam. If false, each shot lasts shotTicks. Then it rests for restTicks and,",
                    "with the signal still on, charges the next.");
            shotTicks = spec.whole("shotTicks", 20, 1, 1200,
                    "How long one shot of beam lasts, in ticks. While the laser keeps firing, it burns shotCost",
                    "again each time this passes.");
            // restTicks may be 0, which allows no rest between shots.
            restTicks = spec.whole("restTicks", 40, 0, 1200,
                    "How long the laser rests after it stops firing before it can charge again, in ticks.");
            // The top of the range is the 30,000,000 value the entry's comment treats as no limit.
            // The lower bound keeps the beam at least a block long.
            reach = spec.number("reach", 4096.0D, 1.0D, 30_000_000.0D,
                    "How far the beam reaches, in blocks. It stops sooner at land that isn't loaded, since it never",
                    "loads land, and 512 blocks past the top or the bottom of the world. At 30000000 it has no limit of its own.");
            hitDamage = spec.number("hitDamage", 8.0D, 0.0D, 1000.0D,
                    "The harm of each hit of the beam on a shot charged once (2 is a heart). A shot charged twice",
                    "hurts four times as much, and one charged four times hurts sixteen times as much.");
            // Floors at 1 tick, like shotTicks, so neither interval can be configured to zero.
            hitTicks = spec.whole("hitTicks", 10, 1, 200,
                    "How often the beam hits what stands in it, in ticks.");
            // Capped at 3.5 blocks. 0 is inside the range.
            blastRadius = spec.number("blastRadius", 1.25D, 0.0D, 3.5D,
                    "How far around the spot the beam hits it also melts blocks, in blocks, on a shot",
                    "charged once. This starts when the beam stays on one block for more than a tick. It grows by half of that for each extra",
                    "charge. The blast hurts what stands up to a block further out. At 0 it melts only what the beam touches.");
            breakBlocks = spec.flag("breakBlocks", true,
                    "If true, the beam melts every block it touches. It never melts what can't be broken, and it",
                    "obeys griefing.worldChanges and griefing.followMobGriefing. If false, it only hurts.");
            meltSpeed = spec.number("meltSpeed", 1.0D, 0.0D, 100.0D,
                    "How fast the beam melts blocks. At 1 stone melts in a tenth of a second on a beam",
                    "charged once, and obsidian in about two seconds. A beam charged more melts that many times as fast. Every block that",
                    "can be broken melts in the end.");

            // shotCost and chargeWorth together set how many shots a cell pays for. At both
            // defaults, a Laser Cell worth 100 pays for exactly one 100-charge shot. With
            // chargeWorth at 2 the same cell is worth 200, or two shots.
            shotCost = spec.number("shotCost", 100.0D, 0.0D, 100_000.0D,
                    "The charge each shot burns. A beam that keeps firing burns it again for each shotTicks.",
                    "A Laser Cell holds 100. A full mount of anything that feeds the laser always pays for one shot, even when the shot costs",
                    "more than it holds.");
            chargeWorth = spec.number("chargeWorth", 1.0D, 0.0D, 100.0D,
                    "What each item's charge is multiplied by. 1 leaves a Laser Cell at 100.");

            combineBeams = spec.flag("combineBeams", true,
                    "If true, laser beams that meet combine into one bigger beam. It leaves from where they meet,",
                    "aimed between them, and stronger beams pull it their way. It is as wide as all of them together, up to combinedWidthLimit,",
                    "and hits as hard as all of them together. Equal beams that meet head on stop each other and burn where they meet. When",
                    "one side has more beams, or the same number charged more, it overpowers the other. It stops the weaker beams and runs on.",
                    "If false, beams pass through each other.");
            // Ranges from 1 to 64 blocks, so the width limit is never zero.
            combinedWidthLimit = spec.number("combinedWidthLimit", 16.0D, 1.0D, 64.0D,
                    "The widest a combined beam can get, in blocks. A combined beam is",
                    "as wide as all of its beams together, up to this. It is never narrower than its widest beam.");
            // 0 is inside the range.
            overpowerTicks = spec.whole("overpowerTicks", 20, 0, 1200,
                    "How long a laser's beam has to be overpowered head on without a break before the",
                    "laser is beaten, in ticks (20 is a second). A beaten Laser Rifle melts away, the way its beam melts any block, so",
                    "breakBlocks, griefing and claims hold. Where they keep it whole, it is switched off instead until its signal is cut and",
                    "given again. Its Weapon Cog and Weapon Mount stay. A beaten Shoulder Laser is sent away, and its bearer waits",
                    "powers.shoulderLaser.overpoweredTicks to summon it again.");

            // Closes laser and returns to weapons, so the Glove constructor's push also nests
            // under weapons.
            spec.pop();
        }

        /**
         * Ints are read with whole and booleans with on. Doubles are read with num and narrowed to
         * float where the return type is float. reach, blastRadius and combinedWidthLimit stay
         * double.
         */
        public int minimumSpeed() { return whole(minimumSpeed); }
        public float stress() { return (float) num(stress); }
        public int chargeTicks() { return whole(chargeTicks); }
        public float overchargeLimit() { return (float) num(overchargeLimit); }
        public boolean keepFiring() { return on(keepFiring); }
        public int shotTicks() { return whole(shotTicks); }
        public int restTicks() { return whole(restTicks); }
        public double reach() { return num(reach); }
        public float hitDamage() { return (float) num(hitDamage); }
        public int hitTicks() { return whole(hitTicks); }
        public double blastRadius() { return num(blastRadius); }
        public boolean breakBlocks() { return on(breakBlocks); }
        public float meltSpeed() { return (float) num(meltSpeed); }
        public float shotCost() { return (float) num(shotCost); }
        public float chargeWorth() { return (float) num(chargeWorth); }
        public boolean combineBeams() { return on(combineBeams); }
        public double combinedWidthLimit() { return num(combinedWidthLimit); }
        public int overpowerTicks() { return whole(overpowerTicks); }
    }

    /** The Boxing Glove. */
    public final class Glove {

        /**
         * Same layout as Laser, for the Glove Cog: speed and load, punch timing, then damage and
         * push.
         */
        private final ModConfigSpec.IntValue minimumSpeed;
        private final ModConfigSpec.DoubleValue stress;
        private final ModConfigSpec.IntValue punchTicks;
        private final ModConfigSpec.DoubleValue fastest;
        private final ModConfigSpec.DoubleValue punchDamage;
        private final ModConfigSpec.DoubleValue knockback;

        /**
         * Same pattern as Laser: pushes glove while weapons is open and pops before returning.
         */
        private Glove(Spec spec) {
            spec.push("glove", "The Boxing Glove. It burns nothing. Each punch hurts what stands in front of the glove and pushes it away.");

            // Defaults to 16 RPM, half the laser's 32, within the same 1 to 256 range.
            minimumSpeed = spec.whole("minimumSpeed", 16, 1, 256,
                    "How fast the Glove Cog has to turn for the glove to punch, in RPM.",
                    "Turning faster punches faster.");
            stress = spec.number("stress", 4.0D, 0.0D, 1024.0D,
                    "The load a glove puts on its Glove Cog, in su for each RPM. The load is there whenever the",
                    "glove is locked together, punching or not.");

            // The floor is 10 ticks, so at minimumSpeed a punch can't be configured to take under
            // half a second.
            punchTicks = spec.whole("punchTicks", 55, 10, 1200,
                    "How long one punch takes at minimumSpeed, in ticks (20 is a second). That is the wind up,",
                    "the punch, the spring back and the rest before the next punch.");
            // Worked from the rule in the entry's comment, at the defaults: 55 ticks at 16 RPM
            // becomes 27.5 at 32 RPM. At 64 RPM or more the cap of 4 holds it at 13.75, still
            // above the 10-tick half-second floor.
            fastest = spec.number("fastest", 4.0D, 1.0D, 8.0D,
                    "How many times as fast the glove can punch. At twice minimumSpeed it punches twice as fast,",
                    "up to this. A punch never comes sooner than half a second after the last, so each one hurts.");

            punchDamage = spec.number("punchDamage", 6.0D, 0.0D, 1000.0D,
                    "The harm of each punch (2 is a heart). It is the same at any speed.");
            // Ranges from 0 to 4 blocks a tick. 0 is allowed.
            knockback = spec.number("knockback", 1.0D, 0.0D, 4.0D,
                    "How hard a punch pushes what it hits away from the glove, in blocks a tick. A punch",
                    "from a level glove also lifts it a little. Knockback resistance takes from the push. Players that knockback.scope covers",
                    "are moved by that rule instead.");

            spec.pop();
        }

        /**
         * stress, fastest and punchDamage are narrowed to float. knockback stays double.
         */
        public int minimumSpeed() { return whole(minimumSpeed); }
        public float stress() { return (float) num(stress); }
        public int punchTicks() { return whole(punchTicks); }
        public float fastest() { return (float) num(fastest); }
        public float punchDamage() { return (float) num(punchDamage); }
        public double knockback() { return num(knockback); }
    }
}
