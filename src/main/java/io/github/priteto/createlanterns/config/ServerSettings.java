package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.compat.Tacz;
import io.github.priteto.createlanterns.registry.GLRegistries;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The settings the server decides, in sections. Every getter is the value in force (the one in
 * the file, once the file has loaded, the default before that).
 */
public final class ServerSettings {

    final RingSettings ring;
    final CallingSettings calling;
    final FlightSettings flight;
    final RideSettings ride;
    final FoundrySettings foundry;
    final CentralBatterySettings centralBattery;
    final ConstructSettings constructs;
    final RepairSettings repairs;
    final GripSettings grip;
    final SuitSettings suit;
    final KnockbackSettings knockback;
    final PowerSettings powers;
    final PotencySettings potency;
    final WorldSettings world;
    final LandAheadSettings landAhead;
    final DustSettings dust;
    final WeaponSettings weapons;
    final CosmonauticsSettings cosmonautics;
    final TaczSettings tacz;

    /**
     * Registers the settings and reads which optional mods are installed.
     *
     * @param builder the builder the server's config file is written from
     * @param loaded whether it has loaded yet
     */
    public ServerSettings(ModConfigSpec.Builder builder, BooleanSupplier loaded) {
        this(builder, loaded, Edition::offers, Cosmonautics.installed(), Edition.space(), Tacz.installed());
    }

    /**
     * Registers the settings against the abilities an edition offers.
     *
     * @param builder the builder
     * @param loaded whether the file has loaded
     * @param offered which powers the edition makes
     */
    ServerSettings(ModConfigSpec.Builder builder, BooleanSupplier loaded, Predicate<String> offered) {
        this(builder, loaded, offered, false, true);
    }

    /**
     * Registers the settings against an edition's shape and whether the shuttles are installed.
     *
     * @param builder the builder
     * @param loaded whether the file has loaded
     * @param offered which powers the edition makes
     * @param cosmonautics whether the Shuttle size settings are installed
     * @param space whether the edition reaches other worlds
     */
    ServerSettings(
            ModConfigSpec.Builder builder,
            BooleanSupplier loaded,
            Predicate<String> offered,
            boolean cosmonautics,
            boolean space) {
        this(builder, loaded, offered, cosmonautics, space, false);
    }

    /**
     * Registers the settings against an edition's abilities and which mods are installed.
     *
     * @param builder the builder
     * @param loaded whether the file has loaded
     * @param offered which powers the edition makes
     * @param cosmonautics whether the Shuttle size settings are installed
     * @param space whether the edition reaches other worlds
     * @param tacz whether the TaCZ weapons pack is installed
     */
    ServerSettings(
            ModConfigSpec.Builder builder,
            BooleanSupplier loaded,
            Predicate<String> offered,
            boolean cosmonautics,
            boolean space,
            boolean tacz) {
        Spec spec = new Spec(builder);
        ring = new RingSettings(spec, loaded);
        calling = new CallingSettings(spec, loaded, offered);
        flight = new FlightSettings(spec, loaded);
        ride = new RideSettings(spec, loaded);
        foundry = new FoundrySettings(spec, loaded);
        centralBattery = new CentralBatterySettings(spec, loaded);
        constructs = new ConstructSettings(spec, loaded);
        repairs = new RepairSettings(spec, loaded);
        grip = new GripSettings(spec, loaded);
        suit = new SuitSettings(spec, loaded);
        knockback = new KnockbackSettings(spec, loaded);
        powers = new PowerSettings(spec, loaded, bands(), offered);
        potency = new PotencySettings(spec, loaded);
        world = new WorldSettings(spec, loaded);
        landAhead = new LandAheadSettings(spec, loaded);
        dust = new DustSettings(spec, loaded);
        weapons = new WeaponSettings(spec, loaded);
        this.cosmonautics = new CosmonauticsSettings(spec, loaded, cosmonautics, space);
        this.tacz = new TaczSettings(spec, loaded, tacz);
    }

    /**
     * The id path of every registered band.
     */
    static List<String> bands() {
        return GLRegistries.BANDS.stream().map(band -> band.getId().getPath()).toList();
    }

    public RingSettings ring() {
        return ring;
    }

    public CallingSettings calling() {
        return calling;
    }

    public FlightSettings flight() {
        return flight;
    }

    public RideSettings ride() {
        return ride;
    }

    public FoundrySettings foundry() {
        return foundry;
    }

    public CentralBatterySettings centralBattery() {
        return centralBattery;
    }

    public ConstructSettings constructs() {
        return constructs;
    }

    public RepairSettings repairs() {
        return repairs;
    }

    public GripSettings grip() {
        return grip;
    }

    public SuitSettings suit() {
        return suit;
    }

    public KnockbackSettings knockback() {
        return knockback;
    }

    public PowerSettings powers() {
        return powers;
    }

    public PotencySettings potency() {
        return potency;
    }

    public WorldSettings world() {
        return world;
    }

    public LandAheadSettings landAhead() {
        return landAhead;
    }

    public DustSettings dust() {
        return dust;
    }

    public CosmonauticsSettings cosmonautics() {
        return cosmonautics;
    }

    public TaczSettings tacz() {
        return tacz;
    }

    public WeaponSettings weapons() {
        return weapons;
    }
}
