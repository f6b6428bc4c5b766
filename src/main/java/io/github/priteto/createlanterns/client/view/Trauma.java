package io.github.priteto.createlanterns.client.view;

import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.ViewMotion;

/***
 * Short shocks added on top of a steady shake floor.
 * 
 * Each shock ramps up and decays on its own clock; shocks alive at the same
 * time add, and the total is capped at MAX_STRENGTH.
 * The noise phase runs at a rate that grows with the current strength.
 */
public final class Trauma
{
    /***
     * The most shocks kept alive at once; past it the one with the least
     * left is replaced.
     */
    static final int MOST = 8;
    /***
     * The highest total strength.
     */
    public static final float MAX_STRENGTH = 1.5F;
    /***
     * How long a shock takes to reach its full strength.
     */
    public static final float RAMP_UP_TICKS = 2.0F;
    /***
     * Shake cycles per second, at no strength and at full strength.
     */
    static final float CALM_RATE = 5.0F;
    /**
     * Both rates are divided by 20 in tick() to give phase per tick.
     */
    static final float HARD_RATE = 11.0F;
    /***
     * Offset per direction at full strength: degrees for the turns, blocks
     * for the eye.
     */
    public static final float YAW = 3.5F;
    public static final float PITCH = 2.8F;
    public static final float ROLL = 2.5F;
    public static final float EYE = 0.04F;

    public static final int TURN_YAW = 0;
    public static final int TURN_PITCH = 1;
    public static final int TURN_ROLL = 2;
    public static final int EYE_X = 3;
    public static final int EYE_Y = 4;

    /**
     * A separate seed for each direction, so the directions do not shake in step.
     */
    private static final int[] SEEDS = { 11, 23, 37, 41, 53 };
    private static final float[] SCALE = { YAW, PITCH, ROLL, EYE, EYE };

    private final float[] strength = new float[MOST];
    private final float[] life = new float[MOST];
    private final double[] start = new double[MOST];
    private int count;

    /***
     * The noise phase, advanced each tick at the current rate so the shake
     * never jumps.
     */
    private double phase;
    /**
     * NaN until the first tick. Until then the phase does not advance and the floor is taken at
     * full.
     */
    private double phaseAt = Double.NaN;
    /***
     * Phase advanced per tick, set at the last tick.
     */
    private double rate;

    /***
     * The steady floor and its value one tick earlier, blended between ticks.
     */
    private float floor;
    private float previousFloor;

    /***
     * Adds a shock. Non-positive strengths or lengths and non-finite times
     * are ignored.
     */
    public void add(float strength, float ticks, double at)
    {
        // The negated comparisons also reject NaN strengths and lengths.
        if (!(strength > 0.0F) || !(ticks > 0.0F) || !Double.isFinite(at)) return;

        int slot;
        if (this.count < MOST)
        {
            slot = this.count++;
        }
        else
        {
            // When full, the shock with the least left is replaced. A shock that has not started
            // yet counts at its full strength.
            slot = 0;
            for (int i = 1; i < MOST; i++)
            {
                if (this.left(i, at) < this.left(slot, at)) slot = i;
            }
        }

        this.strength[slot] = strength;
        // Life is at least 3 ticks, leaving at least one tick of decay after the 2-tick ramp.
        this.life[slot] = Math.max(ticks, RAMP_UP_TICKS + 1.0F);
        this.start[slot] = at;
    }

    /***
     * Advances the phase, replaces the steady floor and drops spent shocks.
     */
    public void tick(double now, float steady)
    {
        // The phase only moves forward. Any time step that is not forward just resets the
        // reference time.
        if (!Double.isNaN(this.phaseAt) && now > this.phaseAt)
        {
            this.phase += this.rate * (now - this.phaseAt);
        }
        this.phaseAt = now;
        this.previousFloor = this.floor;
        this.floor = Math.max(0.0F, steady);

        // Iterated down: removal moves the last slot into the freed one.
        for (int i = this.count - 1; i >= 0; i--)
        {
            if (now - this.start[i] >= this.life[i])
            {
                this.remove(i);
            }
        }

        float hard = (float) Math.sqrt(Math.min(1.0F, this.strength(now)));
        // Strength 0.25 gives hard = 0.5 and a rate of (5 + 3) / 20 = 0.4 per tick. Strengths
        // above 1 are treated as 1.
        this.rate = (CALM_RATE + (HARD_RATE - CALM_RATE) * hard) / 20.0D;
    }

    /***
     * The total strength at a time: every shock plus the steady floor, capped.
     */
    public float strength(double now)
    {
        float total = 0.0F;
        for (int i = 0; i < this.count; i++)
        {
            total += this.strength[i] * envelope((float) (now - this.start[i]), this.life[i]);
        }
        // Blend the floor from its previous value over the tick since the last update.
        float fraction = Double.isNaN(this.phaseAt) ? 1.0F : Ease.clamp01((float) (now - this.phaseAt));
        total += Ease.lerp(this.previousFloor, this.floor, fraction);
        return Math.min(total, MAX_STRENGTH);
    }

    /***
     * The offset in direction <code>way</code> at a time.
     */
    public float offset(int way, double now)
    {
        float strength = this.strength(now);
        if (strength <= 0.0F) return 0.0F;

        return strength * SCALE[way] * ViewMotion.noise(SEEDS[way], this.phase(now));
    }

    /***
     * The noise phase at a time, extrapolated from the last tick.
     */
    double phase(double now)
    {
        return Double.isNaN(this.phaseAt) ? this.phase : this.phase + this.rate * Math.max(0.0D, now - this.phaseAt);
    }

    public void clear()
    {
        // The phase is kept, so a later shake continues from where the noise stood.
        this.count = 0;
        this.previousFloor = this.floor = 0.0F;
    }

    /***
     * A short ramp up followed by a quadratic decay to zero at the end of life.
     */
    static float envelope(float since, float life)
    {
        if (since <= 0.0F || since >= life) return 0.0F;

        // With since 1 and life 10: smoothstep gives 0.5 and left is 0.9, so 0.5 × 0.81 = 0.405.
        float left = 1.0F - since / life;
        return Ease.smoothstep(0.0F, RAMP_UP_TICKS, since) * left * left;
    }

    private float left(int i, double now)
    {
        return this.strength[i] * envelope((float) (now - this.start[i]), this.life[i])
                + (now < this.start[i] ? this.strength[i] : 0.0F);
    }

    /**
     * Moves the last slot into slot i, so slot order is not kept.
     */
    private void remove(int i)
    {
        this.count--;
        this.strength[i] = this.strength[this.count];
        this.life[i] = this.life[this.count];
        this.start[i] = this.start[this.count];
    }
}
