package io.github.priteto.createlanterns.weapon;

/**
 * The firing cycle of one head, as a state machine: idle, charging, firing and cooling.
 *
 * <p>It knows nothing of heads, ammunition or side effects. It is ticked, asked {@link #due} and
 * {@link #charged}, and its owner acts on the {@link Change} each tick returns.
 */
public final class WeaponCycle {

  /** The slowest charging rate: one charging tick per real tick. */
  public static final float SLOWEST = 1f;

  public enum Phase {
    IDLE, CHARGING, FIRING, COOLING;

    /** Whether the cycle is charging or firing. */
    public boolean active() {
      return this == CHARGING || this == FIRING;
    }

    public static Phase byIndex(int index) {
      Phase[] all = values();
      // Any out-of-range index, such as -1 or 4, falls back to IDLE instead of throwing.
      return index >= 0 && index < all.length ? all[index] : IDLE;
    }
  }

  /** What a tick changed, so the owner knows what to do. */
  public enum Change {
    NONE,
    /** Charging has started. */
    CHARGING,
    /** The gathered charge has passed a full charge before the charging time is over. */
    OVERCHARGED,
    /** The charge is complete and this shot fires now. */
    FIRING,
    /** Another shot is due while firing continues. */
    NEXT_SHOT,
    /** The cycle stopped before it was spent. */
    STOPPED,
    /** The firing time has run out; cooling down. */
    SPENT,
    /** What was cooling down has cooled down; ready to fire again. */
    RESTED;

    public boolean startsShot() {
      return this == FIRING || this == NEXT_SHOT;
    }
  }

  private Phase phase = Phase.IDLE;

  /** Charge gathered so far, in charging ticks at the slowest rate. */
  private float progress;

  /** Charge multiplier of the current shot: 1 at the slowest rate, more if charged faster. */
  private float power = SLOWEST;

  /** Real ticks spent charging. */
  private int charging;

  /** Ticks spent firing. */
  private int fired;

  /** Cooldown remaining. */
  private int cooling;

  /**
   * The charging rate for a speed, as a multiple of the minimum speed, clamped between
   * {@link #SLOWEST} and {@code most}. Without a positive minimum, any positive speed gives
   * {@code most}.
   */
  public static float rate(float used, float minimum, float most) {
    // A non-finite cap falls back to the slowest rate.
    float ceiling = Math.max(SLOWEST, Float.isFinite(most) ? most : SLOWEST);
    // Without a positive minimum there is no ratio: a positive speed gets the cap, and zero or
    // negative gets SLOWEST.
    if (minimum <= 0f) return used > 0f ? ceiling : SLOWEST;
    float r = used / minimum;
    // For example, used 96, minimum 32 and most 2 give 3, clamped to 2. Used 16 gives 0.5, raised
    // to 1. A NaN ratio gives SLOWEST.
    return Float.isFinite(r) ? Math.clamp(r, SLOWEST, ceiling) : SLOWEST;
  }

  public Phase phase() {
    return phase;
  }

  public float progress() {
    return progress;
  }

  public int charging() {
    return charging;
  }

  public int fired() {
    return fired;
  }

  public int cooling() {
    return cooling;
  }

  public float power() {
    return power;
  }

  /**
   * The charge as a multiple of a full one: {@link #power} while firing, the charge gathered so
   * far while charging, and 0 otherwise.
   */
  public float charged(int chargeTime) {
    if (phase == Phase.FIRING) return power;
    if (phase != Phase.CHARGING) return 0f;
    // Dividing by the larger of chargeTime and charging keeps a restored count past chargeTime
    // from inflating the result. With chargeTime 40 and rate 2, progress 60 gives 1.5, which the
    // goggles show as overcharging.
    return chargeTime <= 0 ? power : Math.max(0f, progress / Math.max(chargeTime, charging));
  }

  /** Whether the next tick fires another shot while firing continues. */
  public boolean due(int keep, boolean firing) {
    // Uses fired + 1 because tick increments fired before testing it. With keep 20, this is true
    // at fired 19, the tick that returns NEXT_SHOT.
    return firing && phase == Phase.FIRING && keep > 0
        && (fired + 1) % keep == 0;
  }

  /**
   * Advances the cycle by one tick.
   *
   * @param running whether the head is running
   * @param rate how much charge is gained per tick; never less than {@link #SLOWEST}
   * @param chargeTime ticks to charge a shot
   * @param keep firing ticks per shot; 0 fires until stopped
   * @param advance whether firing repeats every {@code keep} ticks rather than ending after them
   * @param cooling cooldown ticks after stopping
   */
  public Change tick(boolean running, float rate, int chargeTime, int keep, boolean advance, int cooling) {
    float speed = Float.isFinite(rate) ? Math.max(SLOWEST, rate) : SLOWEST;
    return switch (phase) {
      case IDLE -> {
        if (!running) yield Change.NONE;
        // Counters are cleared here so every charge starts from zero, whatever was restored or
        // left behind.
        progress = 0f;
        charging = 0;
        fired = 0;
        power = SLOWEST;
        // No charging time: fire at once, at the current rate.
        if (chargeTime <= 0) {
          // Goes from IDLE straight to FIRING on this tick, and no CHARGING change is reported.
          power = speed;
          yield fire();
        }
        phase = Phase.CHARGING;
        yield Change.CHARGING;
      }
      case CHARGING -> {
        if (!running) yield stop(cooling, Change.STOPPED);
        float before = progress;
        progress += speed;
        charging++;
        if (charging >= chargeTime) {
          // Average power over the charge, not its peak.
          power = Math.max(SLOWEST, progress / charging);
          yield fire();
        }
        // Reported once, on the tick the gathered charge crosses a full one.
        yield before < chargeTime && progress >= chargeTime ? Change.OVERCHARGED : Change.NONE;
      }
      case FIRING -> {
        if (!running) yield stop(cooling, Change.STOPPED);
        fired++;
        // No firing time: keeps firing until stopped.
        if (keep <= 0) yield Change.NONE;
        // With advance the cycle never spends; keep 20 gives NEXT_SHOT at fired 20, 40, 60 and so
        // on.
        if (advance) yield fired % keep == 0 ? Change.NEXT_SHOT : Change.NONE;
        yield fired >= keep ? stop(cooling, Change.SPENT) : Change.NONE;
      }
      default -> {
        // Only COOLING reaches here. Decrementing first means cooling 3 rests on the third tick,
        // and a restored 0 rests on the first.
        if (--this.cooling > 0) yield Change.NONE;
        yield rest();
      }
    };
  }

  /** Stops the cycle at once, without cooling down. */
  public Change halt() {
    if (phase == Phase.IDLE) return Change.NONE;
    boolean stopping = phase.active();
    rest();
    // An active cycle reports STOPPED; one that was cooling reports RESTED, and either way it
    // skips the cooldown.
    return stopping ? Change.STOPPED : Change.RESTED;
  }

  /** Restores saved state, clamping the values to valid ranges. */
  public void restore(Phase phase, float progress, int charging, int fired, int cooling, float power) {
    // Phase is taken as given; only the numbers are clamped.
    this.phase = phase;
    this.progress = Float.isFinite(progress) ? Math.max(0f, progress) : 0f;
    this.charging = Math.max(0, charging);
    this.fired = Math.max(0, fired);
    this.cooling = Math.max(0, cooling);
    this.power = Float.isFinite(power) ? Math.max(SLOWEST, power) : SLOWEST;
  }

  private Change fire() {
    phase = Phase.FIRING;
    fired = 0;
    return Change.FIRING;
  }

  /**
   * With no cooldown, the cycle goes straight to IDLE but still returns the given report rather
   * than RESTED.
   */
  private Change stop(int cooling, Change report) {
    progress = 0f;
    charging = 0;
    fired = 0;
    if (cooling <= 0) {
      rest();
      return report;
    }
    phase = Phase.COOLING;
    this.cooling = cooling;
    return report;
  }

  /**
   * Power is left at the last shot's value; it is reset only when the next charge starts from
   * IDLE.
   */
  private Change rest() {
    phase = Phase.IDLE;
    progress = 0f;
    charging = 0;
    fired = 0;
    cooling = 0;
    return Change.RESTED;
  }
}
