package io.github.priteto.createlanterns.config;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Settings for the ring itself.
 */
public final class RingSettings extends Settings {

  /** The most rings a bearer can wear at once. */
  public static final int MAX_RINGS = 2;

  private final ModConfigSpec.BooleanValue twoRings;
  private final ModConfigSpec.IntValue maxRings;
  private final ModConfigSpec.BooleanValue waterBreathing;
  private final ModConfigSpec.DoubleValue waterBreathingPerSecond;
  private final ModConfigSpec.BooleanValue returnsToBearer;
  private final ModConfigSpec.BooleanValue seeksNewBearer;

  RingSettings(Spec spec, BooleanSupplier loaded) {
    super(loaded);
    spec.push("ring");
    this.twoRings =
        spec.flag(
            "twoRings",
            true,
            "If true, a bearer can wear a second ring on the next finger of the same hand (the"
                + " ring slot above the",
            "first). The two rings share their charge, both lights work while lit, and the power"
                + " key uses the power of whichever",
            "one's selected. If false, the second ring slot can't take a ring, and one worn there"
                + " comes off.");
    this.maxRings =
        spec.whole(
            "mostRings",
            2,
            1,
            2,
            "The most rings a bearer can wear at once, side by side on one hand (two's the",
            "limit for now. 1 is the same as twoRings off).");
    this.waterBreathing =
        spec.flag(
            "waterBreathing",
            true,
            "If true, a lit ring keeps its bearer breathing underwater, whether they're flying,"
                + " riding or walking the",
            "bottom (their air never runs out while it's lit, suit or no suit). If false, they hold"
                + " their breath like anyone else.");
    this.waterBreathingPerSecond =
        spec.number(
            "waterBreathingPerSecond",
            0.2,
            0.0,
            1000.0,
            "Energy the ring burns each second keeping its bearer breathing underwater. A stronger"
                + " bearer pays",
            "less.");
    this.returnsToBearer =
        spec.flag(
            "returnsToBearer",
            true,
            "If true, a bound ring left lying in the world (tossed, dropped on death, spilled from"
                + " a broken chest,",
            "thrown out by a dispenser) lifts off and flies back to its bearer. If they're away it"
                + " waits for them. Nobody",
            "else can pick it up. If false, it lies there like any other item.");
    this.seeksNewBearer =
        spec.flag(
            "seeksNewBearer",
            true,
            "If true, an unbound ring left lying in the world lifts off and goes looking for the"
                + " most worthy player",
            "for its light, and offers itself to them. If nobody's worthy it waits where it is and"
                + " looks again every",
            "minute. If false, it lies there like any other item.");
    spec.pop();
  }

  /**
   * Whether a bearer can wear a second ring.
   *
   * @return true if it can
   */
  public boolean allowsSecondRing() {
    return on(twoRings) && whole(maxRings) >= 2;
  }

  /**
   * Whether a lit ring keeps its bearer breathing underwater.
   *
   * @return true if it does
   */
  public boolean waterBreathing() {
    return on(waterBreathing);
  }

  /**
   * Whether a bound ring left in the world lifts off and flies back to its bearer.
   *
   * @return true if it does
   */
  public boolean returnsToBearer() {
    return on(returnsToBearer);
  }

  /**
   * Whether an unbound ring left in the world lifts off and seeks a bearer.
   *
   * @return true if it does
   */
  public boolean seeksNewBearer() {
    return on(seeksNewBearer);
  }

  /**
   * How much energy each second of keeping a bearer breathing underwater costs.
   *
   * @return the energy it costs
   */
  public float waterBreathingPerSecond() {
    return (float) num(waterBreathingPerSecond);
  }
}
