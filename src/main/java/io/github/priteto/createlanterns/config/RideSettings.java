/*
 * Declares the five riding settings in a "ride" section of the server config and reads them back.
 * The constructor opens the section on the shared Spec, defines each setting with its default and
 * limits, then closes it. Each getter goes through the inherited Settings readers, which give the
 * file's value once it has loaded and the default before that.
 */
package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.ring.RideMotion;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Settings for riding a construct.
 */
public final class RideSettings extends Settings {

  /** On a server, players already in the world get a change to this straight away. */
  private static final String JOIN =
      "On a server, players already in the world get a change to this straight away.";

  /**
   * Each field keeps the handle the builder returns, and is read only through the inherited
   * readers so that a default comes back before the file loads.
   */
  private final ModConfigSpec.BooleanValue enabled;
  private final ModConfigSpec.DoubleValue speed;
  private final ModConfigSpec.IntValue topSpeed;
  private final ModConfigSpec.ConfigValue<List<? extends Number>> gears;
  private final ModConfigSpec.IntValue gearStep;

  RideSettings(Spec spec, BooleanSupplier loaded) {
    super(loaded);
    spec.push("ride");
    // Spec builds the translation key from the open sections plus the name, so with only "ride"
    // open it is createlanterns.configuration.ride.enabled.
    this.enabled =
        spec.flag(
            "enabled",
            true,
            "If true, a bearer standing on a construct they made can lift it with the grip key"
                + " and fly it. If",
            "false, constructs can't be ridden (and one being ridden now gets set down).");
    // A multiplier between 0.1 and 5.0, with 1.0 leaving the base speeds as they are.
    this.speed =
        spec.number(
            "speed",
            1.0,
            0.1,
            5.0,
            "How fast a ridden construct flies, compared to the default (1 is 10 blocks a second"
                + " cruising, 18",
            "sprinting, 5 up or down). It applies to every gear and to climbing.");
    this.topSpeed =
        spec.whole(
            "topSpeed",
            100,
            10,
            200,
            "The fastest a ridden construct flies, in blocks a second, whatever speed says (200 at"
                + " most. Past that a body",
            "Sable moves goes too far each step to hit the ground properly). No gear goes faster,"
                + " and if gearStep carries the",
            "gears up to it, it's the last gear. " + JOIN);
    // An entry passes only if it is an Integer or Long from 1 to 200, so 30.5 fails the check. 30
    // is the sample a new entry starts from, and an empty list is allowed.
    this.gears =
        spec.intList(
            "gears",
            RideMotion.GEAR_SPEEDS,
            1,
            200,
            30,
            "The speed of a rider's first gears, in blocks a second (each from 1 to 200), slowest"
                + " first. Every",
            "ride starts in first gear. Double tap forward to shift up one, tap back to shift down"
                + " one, and sprinting rides one",
            "gear up (10 and 18, like cruising and sprinting always were). Past the last one"
                + " listed they keep going up by gearStep to",
            "topSpeed. " + JOIN);
    this.gearStep =
        spec.whole(
            "gearStep",
            25,
            0,
            200,
            "How much faster each gear past the listed gears is than the one before, in blocks a"
                + " second, up to topSpeed (by",
            "default: 10, 18, 25, 35, 50, 75 and 100). 0 means no gears past the listed ones. You"
                + " never get more than 64 gears. " + JOIN);
    // Closes "ride" on both the key stack and the builder, so the next section built on this Spec
    // doesn't nest inside it.
    spec.pop();
  }

  /** Whether a construct can be ridden at all. */
  public boolean enabled() {
    return on(enabled);
  }

  /** The speed multiplier a ridden construct flies at. */
  public double speed() {
    return num(speed);
  }

  /** The ceiling on a ridden construct's speed. */
  public double topSpeed() {
    // The setting is whole, so 100 comes back widened to 100.0.
    return whole(topSpeed);
  }

  /** The speed of each listed gear. */
  public List<? extends Number> gears() {
    // Typed as Number because entries may be Integer or Long, so callers read them through
    // Number's methods.
    return intList(gears);
  }

  /** The step between the gears past the listed ones. */
  public int gearStep() {
    return whole(gearStep);
  }
}
