/*
 * Defines the central battery's config section and reads its values back for the rest of the mod.
 * The constructor opens a "centralBattery" section on the shared Spec, defines each key with its
 * default, range and help text, then closes the section, so every key here nests under it and the
 * next section starts outside it. Each getter reads its held value through the base Settings
 * helpers num, whole or on. The frozen supplier is only handed on to the base class.
 */
package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The central battery: a frame round a Power Core that charges the Lanterns and
 * rings in its reach, keeps Blaze Burners lit and turns a Create drive, all off
 * the charge it holds.
 */
public final class CentralBatterySettings extends Settings {
    /** The most the drive under the core is told to turn. */
    public static final int MAX_RPM = 256;

    /**
     * Base reach in blocks, scaled by battery size: at the default 64 a medium battery reaches 128
     * and the biggest 256. At the 256 cap the biggest reaches 1024.
     */
    private final ModConfigSpec.DoubleValue radius;
    /**
     * At the default regenPerSecond of 25, refilling a full 100000 takes 4000 seconds, about 67
     * minutes. That matches the "just over an hour" in regenPerSecond's text.
     */
    private final ModConfigSpec.DoubleValue capacity;
    private final ModConfigSpec.DoubleValue regenPerSecond;
    private final ModConfigSpec.DoubleValue oaRegenPerSecond;
    /**
     * With a Lantern worth 10000 (a tenth of the default capacity), 100 per second fills an empty
     * one in 100 seconds.
     */
    private final ModConfigSpec.DoubleValue lanternChargePerSecond;
    private final ModConfigSpec.DoubleValue ringChargePerSecond;

    /**
     * Capped at MAX_RPM, so the config can never ask the drive for more than the most it is told
     * to turn.
     */
    private final ModConfigSpec.IntValue rpm;
    private final ModConfigSpec.DoubleValue stressCapacity;
    /**
     * Once the battery runs dry, the drive stays stopped until charge climbs back to capacity /
     * 20. That is 5000 at the default 100000.
     */
    private final ModConfigSpec.DoubleValue driveCostPerSecond;

    private final ModConfigSpec.BooleanValue heatsBurners;
    private final ModConfigSpec.DoubleValue kindleCostPerSecond;
    /**
     * By default superheating costs four times what kindling does: 4 charge per second per burner
     * against 1.
     */
    private final ModConfigSpec.DoubleValue superheatCostPerSecond;

    /**
     * Must run while the Spec is being built. The push, the defines and the pop have to stay in
     * this order, or keys would land outside the centralBattery section.
     */
    CentralBatterySettings(final Spec spec, final BooleanSupplier frozen) {
        super(frozen);
        spec.push("centralBattery",
                "The Central Power Battery. It's a frame of brass casing, glass and one light's key block round a Power Core, and the only thing that refills a",
                "Lantern (where the Lantern worlds exist, only on Oa or its own light's homeworld). It charges the Lanterns and bearers' rings in its reach,",
                "keeps the Blaze Burners there lit, and turns a drive under its core. All of that runs off the charge it holds.");

        this.radius = spec.number("radius", 64.0, 2.0, 256.0,
                "How far (blocks) a small battery reaches from its core. A medium one reaches twice as far and the",
                "biggest (and the Guardians' on Oa) four times as far. That's the Lanterns it charges, the bearers whose rings it charges and",
                "the Blaze Burners it keeps lit.");
        this.capacity = spec.number("capacity", 100000.0, 1000.0, 10_000_000.0,
                "How much charge it holds (100000 is ten Lanterns' worth at the default battery.capacity). A Power Core",
                "comes full, and keeps its charge when you break it and place it again.");
        this.regenPerSecond = spec.number("regenPerSecond", 25.0, 0.0, 1_000_000.0,
                "How much charge it gets back by itself each second (25 is a Lantern's worth in under seven",
                "minutes, and a full refill in just over an hour).");
        this.oaRegenPerSecond = spec.number("oaRegenPerSecond", 250.0, 0.0, 1_000_000.0,
                "How much charge it gets back each second on Oa, the Guardians' world (with Create Cosmonautics).",
                "250 is ten times as fast, since every Lantern gets recharged there.");
        this.lanternChargePerSecond = spec.number("lanternChargePerSecond", 100.0, 0.0, 1_000_000.0,
                "How much charge it gives each Lantern in reach each second while it's",
                "recharging Lanterns (100 fills an empty Lantern in just under two minutes).");
        this.ringChargePerSecond = spec.number("ringChargePerSecond", 20.0, 0.0, 1_000_000.0,
                "How much charge it gives each bearer's ring in reach each second (20 fills an empty",
                "ring in under a minute).");

        this.rpm = spec.whole("rpm", 64, 0, MAX_RPM,
                "How fast (RPM) it turns the drive under its core while it's whole and has charge. 0 means it doesn't turn.");
        this.stressCapacity = spec.number("stressCapacity", 2048.0, 0.0, 1_000_000.0,
                "The stress (su) its drive can take at that speed. That's how much Create's machines on it can use.");
        this.driveCostPerSecond = spec.number("driveCostPerSecond", 8.0, 0.0, 1_000_000.0,
                "How much charge its drive costs each second at full load (less at a lighter load, nothing when",
                "nothing's running on it). If it runs dry, the drive stops until it's back to a twentieth of its capacity.");

        this.heatsBurners = spec.flag("heatsBurners", true,
                "If true, it keeps every Blaze Burner in reach lit. Kindled, or superheated where a Blaze Cake set it",
                "seething, using Create's heat levels (a burner burning its own fuel gets left alone). If false, it doesn't heat any.");
        this.kindleCostPerSecond = spec.number("kindleCostPerSecond", 1.0, 0.0, 1_000_000.0,
                "How much charge each burner it keeps kindled costs it each second.");
        this.superheatCostPerSecond = spec.number("superheatCostPerSecond", 4.0, 0.0, 1_000_000.0,
                "How much charge each burner it keeps superheated costs it each second.");
        spec.pop();
    }

    /**
     * Only radius is returned as a double. Every other number getter here narrows its value to
     * float.
     */
    public double radius() { return num(radius); }

    public float capacity() { return (float) num(capacity); }

    public float regenPerSecond() { return (float) num(regenPerSecond); }

    public float oaRegenPerSecond() { return (float) num(oaRegenPerSecond); }

    public float lanternChargePerSecond() { return (float) num(lanternChargePerSecond); }

    public float ringChargePerSecond() { return (float) num(ringChargePerSecond); }

    /**
     * A value of 0 keeps the drive still however much charge the battery holds.
     */
    public int rpm() { return whole(rpm); }

    public float stressCapacity() { return (float) num(stressCapacity); }

    public float driveCostPerSecond() { return (float) num(driveCostPerSecond); }

    /**
     * When this is false no burner is heated, so the kindle and superheat costs never apply.
     */
    public boolean heatsBurners() { return on(heatsBurners); }

    public float kindleCostPerSecond() { return (float) num(kindleCostPerSecond); }

    public float superheatCostPerSecond() { return (float) num(superheatCostPerSecond); }
}
