/*
 * Declares the mod's sound events as static holders and hands them to NeoForge's deferred
 * registration. Loading the class runs each field initializer in source order. Each one calls
 * sound(), which queues a variable-range event on the single DeferredRegister under its dotted
 * path. register(bus) then attaches that queue to the bus, and the holders become usable only
 * after the game has filled its sound event registry.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every sound event the mod registers.
 */
public final class GLSounds {

    /**
     * This has to stay above every holder. Static fields initialize in source order, and each
     * holder's initializer calls sound(). If this line came later, sound() would find SOUNDS still
     * null and class loading would fail. The literal namespace given here, not CreateLanterns.id,
     * decides the registry name each holder gets.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "createlanterns");

    /**
     * Holds only static state, so no instances are made.
     */
    private GLSounds() {}

    // --- Ring ---------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_ACTIVATE = sound("ring.activate");
    /**
     * Like every holder here, this one is unbound until register(bus) has run and the sound event
     * registry has been filled. Resolving it earlier throws rather than returning a sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_DEACTIVATE = sound("ring.deactivate");
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_BIND = sound("ring.bind");
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_WEAR = sound("ring.wear");
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_REMOVE = sound("ring.remove");
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_REJECT = sound("ring.reject");
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_FIZZLE = sound("ring.fizzle");
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_DEPLETED = sound("ring.depleted");
    /**
     * Dots are legal in a registry path and add no nesting, so ring.voice.low_power is one flat
     * name beside ring.activate.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_VOICE_LOW_POWER = sound("ring.voice.low_power");
    public static final DeferredHolder<SoundEvent, SoundEvent> RING_ASK_AGAIN = sound("ring.ask_again");

    // --- Shared -------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> POWER_GATHER = sound("power.gather");
    /**
     * power.beam and power.beam.fade are two unrelated names, and registering one does not
     * register or imply the other.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> POWER_BEAM = sound("power.beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> POWER_BEAM_FADE = sound("power.beam.fade");
    public static final DeferredHolder<SoundEvent, SoundEvent> POWER_WHITE_SHAFT = sound("power.white.shaft");

    // --- Battery ------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTERY_HUM = sound("battery.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTERY_LINK = sound("battery.link");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTERY_CHARGE = sound("battery.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTERY_COMPLETE = sound("battery.complete");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTERY_BREAK = sound("battery.break");
    public static final DeferredHolder<SoundEvent, SoundEvent> BATTERY_FULL = sound("battery.full");

    // --- Constructs ---------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCT_PLACE = sound("construct.place");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCT_REMOVE = sound("construct.remove");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCT_REFUSE = sound("construct.refuse");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCT_FORM = sound("construct.form");
    public static final DeferredHolder<SoundEvent, SoundEvent> CONSTRUCT_DISSOLVE = sound("construct.dissolve");

    // --- Flight -------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_TAKEOFF = sound("flight.takeoff");
    /**
     * The flight sounds are split across this section, the landing cue and the extra group. The
     * headings are only layout: all six paths share the flight. prefix, and only the path string
     * sets the name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_WIND = sound("flight.wind");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_LAND = sound("flight.land");

    // --- Voice dialects -----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> XBOX_RING_ON = sound("xbox.ring_on");
    /**
     * Five prefixes each register the same three suffixes, ring_on, power_on and suit_up. These
     * fifteen paths therefore stay distinct only through their prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> XBOX_POWER_ON = sound("xbox.power_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> XBOX_SUIT_UP = sound("xbox.suit_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> PLAYSTATION_RING_ON = sound("playstation.ring_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> PLAYSTATION_POWER_ON = sound("playstation.power_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> PLAYSTATION_SUIT_UP = sound("playstation.suit_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEAM_RING_ON = sound("steam.ring_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEAM_POWER_ON = sound("steam.power_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEAM_SUIT_UP = sound("steam.suit_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHATSAPP_RING_ON = sound("whatsapp.ring_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHATSAPP_POWER_ON = sound("whatsapp.power_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> WHATSAPP_SUIT_UP = sound("whatsapp.suit_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIKU_RING_ON = sound("miku.ring_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIKU_POWER_ON = sound("miku.power_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> MIKU_SUIT_UP = sound("miku.suit_up");

    // --- Landing cues -------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_HERO_LAND = sound("flight.hero_land");

    // --- Flight (extra) -----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_GEAR = sound("flight.gear");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_SONIC_BOOM = sound("flight.sonic_boom");

    // --- Grip ---------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_TAKE = sound("grip.take");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_HOLD = sound("grip.hold");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_RELEASE = sound("grip.release");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_HURL = sound("grip.hurl");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_PIN = sound("grip.pin");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_IMPACT = sound("grip.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_SNAP = sound("grip.snap");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_STRAIN = sound("grip.strain");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRIP_CHARGE = sound("grip.charge");

    // --- Wreck --------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_DESCENT = sound("ship.descent");
    /**
     * This sits under the wreck heading but registers under the ship. prefix. The heading has no
     * effect on the registered name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_IMPACT = sound("ship.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> WRECK_BURNING = sound("wreck.burning");
    public static final DeferredHolder<SoundEvent, SoundEvent> WRECK_SPARK = sound("wreck.spark");

    // --- Ship ---------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_THRUSTER_START = sound("ship.thruster_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_THRUSTER = sound("ship.thruster");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIP_SWITCH = sound("ship.switch");

    // --- Foundry ------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> FOUNDRY_OVERHEAT = sound("foundry.overheat");
    public static final DeferredHolder<SoundEvent, SoundEvent> FOUNDRY_WHISTLE = sound("foundry.whistle");
    /**
     * Likewise, this sits in the foundry section but its path starts with dust.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DUST_SNORT = sound("dust.snort");

    // --- Weapons ------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> WEAPON_LOCK = sound("weapon.lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> WEAPON_UNLOCK = sound("weapon.unlock");
    public static final DeferredHolder<SoundEvent, SoundEvent> WEAPON_EMPTY = sound("weapon.empty");
    public static final DeferredHolder<SoundEvent, SoundEvent> WEAPON_LOAD = sound("weapon.load");
    public static final DeferredHolder<SoundEvent, SoundEvent> WEAPON_POWER_DOWN = sound("weapon.power_down");

    // --- Weapons (laser) ----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_CHARGE = sound("weapon.laser.charge");
    /**
     * The path keeps the weapon. prefix that the field name drops. A lookup by name or a sound
     * definition for this event has to use weapon.laser.charge, not laser.charge.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_FIRE = sound("weapon.laser.fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_BEAM = sound("weapon.laser.beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_OVERCHARGE = sound("weapon.laser.overcharge");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_IMPACT = sound("weapon.laser.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_WIND_DOWN = sound("weapon.laser.wind_down");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_COMBINE = sound("weapon.laser.combine");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_CLASH = sound("weapon.laser.clash");
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_BEATEN = sound("weapon.laser.beaten");

    // --- Weapons (glove) ----------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> GLOVE_WIND = sound("weapon.glove.wind");
    /**
     * As with the laser group, the path carries weapon.glove. while the field name starts with
     * GLOVE.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GLOVE_PUNCH = sound("weapon.glove.punch");
    public static final DeferredHolder<SoundEvent, SoundEvent> GLOVE_HIT = sound("weapon.glove.hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> GLOVE_RETURN = sound("weapon.glove.return");

    // --- UI ------------------------------------------------------------------
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_WHEEL_OPEN = sound("ui.wheel_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_HOVER = sound("ui.hover");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_SELECT = sound("ui.select");

    /** Registers a variable-range sound event under the mod's namespace. */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // Each call only queues a supplier, and the SoundEvent itself is built when the registry
        // event runs. A variable-range event has no fixed hearing distance, so how far it carries
        // follows the volume it is played at. Paths must be unique within this class, because
        // DeferredRegister rejects a second entry with the same name and the class would then fail
        // to load.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(CreateLanterns.id(path)));
    }

    /**
     * Takes the bus on which the registration event is posted, which for DeferredRegister is the
     * mod event bus. Calling this static method first initializes the class, which runs every
     * field initializer, so all entries are queued before the register is attached. Adding an
     * entry after the registry event has fired throws.
     */
    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }
}
