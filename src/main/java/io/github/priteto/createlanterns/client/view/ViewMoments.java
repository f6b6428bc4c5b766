package io.github.priteto.createlanterns.client.view;

import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.ViewMotion;

import net.minecraft.util.Mth;

/***
 * The shape of the first-person view through one moment: how far the view
 * dips and nods on a landing, how it braces, launches, is caught and crashes.
 * Pure functions of weights and time.
 * 
 * The landing dip comes down and holds; only the rise gives it back.
 */
public final class ViewMoments
{
    /**
     * Ticks for the dip to come down, by landing kind.
     */
    static final float HERO_DIP_TICKS = 5.0F;
    static final float SOFT_DIP_TICKS = 4.0F;

    /***
     * Where within the rise each part of a landing is given back.
     */
    static final float HERO_EYE_FROM = 3.0F;
    /**
     * Measured in paced rise ticks, (since − riseAt) × pace, so a pace of 1.6 gives the rise back
     * 1.6 times faster.
     */
    static final float HERO_EYE_UNTIL = 14.0F;
    static final float HERO_NOD_UNTIL = 6.0F;
    static final float HERO_ROLL_FROM = 1.0F;
    static final float HERO_ROLL_UNTIL = 10.0F;
    static final float SOFT_EYE_UNTIL = 9.0F;
    static final float SOFT_NOD_UNTIL = 6.0F;

    /***
     * Ticks between the landing and the squash beginning.
     */
    static final float CONTACT = 1.0F;
    static final float SQUASH_END_TICKS = 10.0F;
    static final float GATHER_TICKS = 2.0F;
    public static final float LAUNCH_DURATION = 24.0F;
    public static final float CATCH_DURATION = 20.0F;

    private ViewMoments() {}

    /***
     * How heavy a landing feels: its strength for a hero landing, otherwise
     * its speed between the soft and hero speeds.
     */
    public static float landingWeight(boolean isHero, float strength, float speed, float soft, float hero)
    {
        // Speeds at or below soft give 0 and speeds at or above hero give 1.
        return isHero ? Mth.clamp(strength, 0.0F, 1.0F)
                : Mth.clamp((speed - soft) / (hero - soft), 0.0F, 1.0F);
    }

    /***
     * How far down the view goes on a landing.
     */
    public static float landingDepth(boolean hero, float weight)
    {
        // A hero landing dips 0.42 to 0.55 blocks, other landings 0.09 to 0.17.
        return hero ? 0.42F + 0.13F * weight : 0.09F + 0.08F * weight;
    }

    /***
     * The eye drop: down and held, given back by the rise.
     */
    public static float landingDip(boolean hero, float weight, float since, float riseAt, float pace)
    {
        float down = Ease.outCubic(since / (hero ? HERO_DIP_TICKS : SOFT_DIP_TICKS));
        float up = risen(since, riseAt, pace, hero ? HERO_EYE_FROM : 0.0F,
                hero ? HERO_EYE_UNTIL : SOFT_EYE_UNTIL);
        return landingDepth(hero, weight) * down * (1.0F - up);
    }

    /***
     * The downward nod of a landing, given back by the rise.
     */
    public static float landingNod(boolean hero, float weight, float since, float riseAt, float pace)
    {
        float nod = hero ? 6.0F + 6.0F * weight : 1.5F + 2.5F * weight;
        // Both kinds of landing nod over the soft dip time.
        float down = Ease.outCubic(since / SOFT_DIP_TICKS);
        float up = risen(since, riseAt, pace, 0.0F, hero ? HERO_NOD_UNTIL : SOFT_NOD_UNTIL);
        return nod * down * (1.0F - up);
    }

    /***
     * The roll of a hero landing; other landings have none.
     */
    public static float landingRoll(boolean hero, float weight, float since, float riseAt, float pace)
    {
        if (!hero) return 0.0F;

        float down = Ease.outCubic(since / HERO_DIP_TICKS);
        return (2.0F + 2.0F * weight) * down * (1.0F - risen(since, riseAt, pace, HERO_ROLL_FROM, HERO_ROLL_UNTIL));
    }

    /***
     * The short squash of the view at contact.
     */
    public static float landingSquash(boolean hero, float weight, float since)
    {
        float most = hero ? 0.02F + 0.01F * weight : 0.006F + 0.006F * weight;
        return most * ViewMotion.jolt(since - CONTACT, 1.5F, 9.0F);
    }

    /***
     * When a landing is over: once the rise has given everything back, and
     * never before the squash ends.
     */
    public static float landingDuration(boolean hero, float riseAt, float pace)
    {
        // A hero landing rising at tick 4 with pace 1.6 ends at 4 + 14 / 1.6 = 12.75. It never
        // ends before tick 10.
        return Math.max(SQUASH_END_TICKS, riseAt + (hero ? HERO_EYE_UNTIL : SOFT_EYE_UNTIL) / pace);
    }

    private static float risen(float since, float riseAt, float pace, float from, float until)
    {
        // A NaN riseAt keeps the part fully held.
        if (Float.isNaN(riseAt) || since <= riseAt) return 0.0F;
        return Ease.smoothstep(from, until, (since - riseAt) * pace);
    }

    public static float landingShake(boolean hero, float weight)
    {
        return hero ? 0.12F + 0.25F * weight : 0.03F + 0.05F * weight;
    }

    public static float landingShakeTicks(boolean hero, float weight)
    {
        return hero ? 10.0F + 8.0F * weight : 8.0F;
    }

    /***
     * The nod of the crouch before a landing.
     */
    public static float braceNod(boolean hero, float brace)
    {
        return (hero ? 3.0F : 1.5F) * smooth(brace);
    }

    public static float braceSquash(boolean hero, float brace)
    {
        return (hero ? 0.02F : 0.01F) * smooth(brace);
    }

    /***
     * How hard a crash was, from its speed, on a log scale.
     */
    public static float crashHardness(double speed)
    {
        // The negated comparison also makes NaN zero. The scale is log base 50, so a speed of
        // about 7.07 gives 0.5 and a speed of 50 gives 1.
        if (!(speed > 1.0D)) return 0.0F;
        return Mth.clamp((float) (Math.log(speed) / Math.log(50.0D)), 0.0F, 1.0F);
    }

    /***
     * How long a crash is felt.
     */
    public static float crashDuration(float hardness)
    {
        // Runs from 10 ticks up to 26 ticks at full hardness.
        return 10.0F + 16.0F * hardness; 
    }

    /***
     * The push of the eye along the crash direction, faded out toward the end.
     */
    public static float crashPush(float hardness, float since)
    {
        float over = crashDuration(hardness);
        // Fades over the last 40% of the crash.
        float fade = 1.0F - Ease.smoothstep(0.6F * over, over, since);
        return (0.06F + 0.22F * hardness) * ViewMotion.bounce(since, 0.7F, 0.55F) * fade;
    }

    /***
     * The nod of a crash.
     */
    public static float crashNod(float hardness, float since)
    {
        return (3.0F + 9.0F * hardness) * ViewMotion.jolt(since, 1.5F, 8.0F + 8.0F * hardness);
    }

    /***
     * The roll of a crash.
     */
    public static float crashRoll(float hardness, float since)
    {
        return (2.0F + 5.0F * hardness) * ViewMotion.jolt(since, 1.5F, 8.0F + 8.0F * hardness);
    }

    /***
     * The squash of a crash.
     */
    public static float crashSquash(float hardness, float since)
    {
        return (0.03F + 0.04F * hardness) * ViewMotion.jolt(since, 1.5F, 9.0F);
    }

    /***
     * The shake of a crash.
     */
    public static float crashShake(float hardness)
    {
        return 0.25F + 0.5F * hardness;
    }

    public static float crashShakeTicks(float hardness)
    {
        return 10.0F + 15.0F * hardness;
    }

    /***
     * The eye drop of a launch: gathered first, then settled.
     */
    public static float launchEye(float since)
    {
        if (since <= 0.0F) return 0.0F;

        float gathered = since < GATHER_TICKS ? Ease.smoothstep(0.0F, GATHER_TICKS, since)
                : ViewMotion.settle(since - GATHER_TICKS, 0.6F, 0.7F);
        return -0.1F * gathered * gone(since, 14.0F, 20.0F);
    }

    public static float launchNod(float since)
    {
        if (since <= 0.0F) return 0.0F;

        float gathered = since < GATHER_TICKS ? Ease.smoothstep(0.0F, GATHER_TICKS, since)
                : ViewMotion.settle(since - GATHER_TICKS, 0.8F, 0.8F);
        return (2.0F * gathered - 3.0F * ViewMotion.jolt(since - GATHER_TICKS, 3.0F, 16.0F))
                * gone(since, 16.0F, 20.0F);
    }

    /***
     * The view narrows while gathering, then widens after the launch.
     */
    public static float launchWiden(float since)
    {
        if (since <= 0.0F) return 0.0F;

        float gathered = since < GATHER_TICKS ? Ease.smoothstep(0.0F, GATHER_TICKS, since)
                : ViewMotion.settle(since - GATHER_TICKS, 0.9F, 0.9F);
        return (-0.02F * gathered + 0.06F * ViewMotion.jolt(since - GATHER_TICKS, 3.0F, 20.0F))
                * gone(since, 18.0F, LAUNCH_DURATION);
    }

    public static float catchEye(float fall, float since)
    {
        return -(0.1F + 0.15F * falling(fall)) * ViewMotion.bounce(since, 0.5F, 0.55F)
                * gone(since, 14.0F, CATCH_DURATION);
    }

    public static float catchNod(float fall, float since)
    {
        return (3.0F + 5.0F * falling(fall)) * ViewMotion.jolt(since, 2.0F, 12.0F);
    }

    /***
     * The shake of a catch, stronger the faster the fall.
     */
    public static float catchShake(float fall)
    {
        return 0.1F + 0.15F * falling(fall);
    }

    private static float falling(float fall)
    {
        // A fall of 4.6 blocks per tick is the full amount. A fall of 2.3 gives 0.5 and a catch
        // shake of 0.175.
        return Mth.clamp(fall / 4.6F, 0.0F, 1.0F);
    }

    /***
     * Fades from one to zero between two times.
     */
    private static float gone(float since, float from, float until)
    {
        return 1.0F - Ease.smoothstep(from, until, since);
    }

    private static float smooth(float x)
    {
        float t = Ease.clamp01(x);
        // Cubic smoothstep on the clamped input, so 0.25 maps to 0.15625.
        return t * t * (3.0F - 2.0F * t);
    }
}
