package io.github.priteto.createlanterns.client.flight;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.view.ViewRig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.SpringSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

public final class FlightCamera {
	/** Share of the bank that shows as camera roll, blended by [soar] from hovering to full soar. */
	private static final float HOVER_BANK_SHARE = 0.22f;
	private static final float SOAR_BANK_SHARE = 0.40f;
	/** Roll strength below which the turn-over view falls back to tip. */
	static final float FULL_STRENGTH = 0.99f;
	/** Peak roll of the tip view, in degrees. */
	private static final float TIP_ROLL_ANGLE = 40.0f;
	// FOV widening curve.
	static final float SPEED_FOV = 0.20f;
	static final float HYPER_FOV = 0.20f;
	/** Cap on the FOV widening the speed and freefall effects add. */
	public static final float MAX_FOV_WIDENING = 0.4f;
	private static final double FALL_WIDEN_SPEED = 3.5;
	/** Per-tick approach fraction while widening, and release time constants in ticks (normal, after a crash, after a catch). */
	static final float WIDEN_RISE = 0.5f;
	static final float WIDEN_RELEASE = 4.0f;
	static final float CRASH_RELEASE = 3.0f;
	static final float CATCH_RELEASE = 6.0f;
	/** How long a crash/catch release holds before reverting. */
	private static final double RELEASE_DURATION = 30.0;
	/** Fine bob amplitude while hovering — a gentle breathing weightlessness. */
	private static final float HOVER_BOB = 0.035f;
	/** Slow side-to-side sway while hovering, in degrees. */
	private static final float HOVER_SWAY = 0.6f;
	/** Slowdown thresholds that map back-key braking onto the brake cue, in speed lost since last tick. */
	private static final float BRAKE_MIN_SLOWDOWN = 0.1f;
	private static final float BRAKE_FULL_SLOWDOWN = 0.5f;
	/** Base nose-up nod at full brake, in degrees. */
	private static final float BRAKE_NOD = 2.0f;
	/** Extra nod, in degrees, added as the slowdown approaches a hard stop. */
	private static final float BRAKE_NOD_EXTRA = 3.0f;
	/** Eye surge at a hard stop, in blocks. */
	private static final float BRAKE_SURGE = 0.04f;
	/** Time after a crash during which braking gives no cue. */
	private static final double CRASH_BRAKE_COOLDOWN = 3.0;
	// The steady shudder's rates and thresholds (see [tick]).
	/** High-speed wind rumble. */
	private static final float WIND = 0.025f;
	/** Flat-out trim vibration near the speed limit. */
	private static final float FLAT_OUT = 0.12f;
	/** Airframe buffet approaching the sound barrier. */
	private static final float BARRIER = 0.20f;
	/** Steady shake while supersonic. */
	private static final float SUPERSONIC_SHAKE = 0.03f;
	/** Freefall rumble, scaled by fall speed toward terminal speed. */
	private static final float FALLING = 0.08f;
	/** Speed where the barrier buffet starts, in blocks per tick. */
	private static final float TRANSONIC_SPEED = 13.0f;
	/** Speed below which a supersonic flight drops back out of supersonic (hysteresis). */
	private static final float SUBSONIC_SPEED = 15.0f;
	/** Index into [BRAKE]/[BRAKE_TARGET] for the brake's nose-up nod. */
	private static final int NOD = 0;

	/** Index into [BRAKE]/[BRAKE_TARGET] for the brake's eye surge. */
	private static final int SURGE = 1;
	private static final SpringSet BRAKE = new SpringSet(2);
	private static final float[] BRAKE_TARGET = new float[2];

	// Widening state, advanced once per tick by [tick] and interpolated per frame.
	private static float widening;
	private static float previousWidening;
	/** Release time constant in ticks; back to WIDEN_RELEASE once [releaseUntil] passes. */
	private static float release = WIDEN_RELEASE;
	private static double releaseUntil = Double.NEGATIVE_INFINITY;
	/** When the last crash happened — [tick] gives no brake cue for a while after it. */
	private static double crashedAt = Double.NEGATIVE_INFINITY;
	/** Last tick's speed, the braking input's other half. */
	private static float lastSpeed;
	/** Speed eased per tick for the shudder cues. */
	private static float smoothed;
	/** Steady shudder, eased toward its per-tick target. */
	private static float shudder;
	/** Supersonic state, with hysteresis between [SUBSONIC_SPEED] and the onset speed. */
	private static boolean supersonic;

	static {
		// Only the nod channel is tuned here.
		BRAKE.tune(NOD, 2, 81f, 0.8f);
	}

	private FlightCamera() {
	}

	/** Advances the per-tick camera state: FOV widening, brake cue and steady shudder. */
	public static void tick(LocalPlayer player, double now) {
		boolean flying = FlightControls.flying(player);
		boolean falling = FlightControls.isFreefalling();
		double speed = player.getDeltaMovement().length();
		float targetWidening = (flying || falling) ? widening(speed, falling && !flying) : 0f;
		if (now > releaseUntil) {
			release = WIDEN_RELEASE;
		}
		// Must be saved before easing, because frame() interpolates from previousWidening to
		// widening.
		previousWidening = widening;
		widening = easeWidening(widening, targetWidening, release);

		// Holding back while flying and losing speed nods the camera up as a brake cue.
		Minecraft mc = Minecraft.getInstance();
		// The back key counts only when no screen is open.
		boolean back = mc.screen == null && mc.options.keyDown.isDown();
		// Reads lastSpeed before it is overwritten below, so slowdown is the speed lost since the
		// previous tick.
		float slowdown = Math.max(0f, lastSpeed - (float) speed);
		boolean brake = flying && back && !player.onGround() && now - crashedAt > CRASH_BRAKE_COOLDOWN;
		float decel = brake ? Ease.smoothstep(BRAKE_MIN_SLOWDOWN, BRAKE_FULL_SLOWDOWN, slowdown) : 0f;
		// The harder the stop, the bigger the nod and the surge.
		float stop = Math.min(1f, slowdown / BRAKE_FULL_SLOWDOWN);
		BRAKE_TARGET[NOD] = decel * (BRAKE_NOD + BRAKE_NOD_EXTRA * stop);
		BRAKE_TARGET[SURGE] = decel * BRAKE_SURGE * stop;
		BRAKE.tick(BRAKE_TARGET);
		lastSpeed = (float) speed;
		// smoothed closes 40% of the gap to the raw speed each tick, so brief spikes don't trip
		// the shudder thresholds.
		smoothed = Mth.lerp(0.4f, smoothed, (float) speed);
		// Steady shudder target: wind, flat-out trim, the sound barrier and freefall; 0 when none applies.
		float target = 0f;
		if (flying && !player.onGround()) {
			target += WIND * Ease.smoothstep(1.0f, 2.5f, smoothed);
			// Flat-out trim vibration near this player's speed limit.
			float hyperSpeedFactor = (float) FlightEffects.hyperSpeedFactor(smoothed);
			double limit = FlightControls.limit(player);
			// The 0.001 floor keeps a zero speed limit from dividing by zero.
			target += FLAT_OUT * hyperSpeedFactor * hyperSpeedFactor * Ease.smoothstep(0.85f, 0.95f, (float) (smoothed / Math.max(limit, 0.001)));
			// Barrier buffet builds toward the supersonic onset; once supersonic, a steady shake holds
			// until the speed drops below SUBSONIC_SPEED.
			supersonic = supersonic
					? smoothed >= SUBSONIC_SPEED : smoothed >= 17.5;
			// The buffet's smoothstep ends at the same 17.5 as the onset, so it is at full 0.20
			// when supersonic swaps it for the 0.03 shake. After that, the state only drops once
			// smoothed falls below 15.
			target += supersonic ? SUPERSONIC_SHAKE : BARRIER * Ease.smoothstep(TRANSONIC_SPEED, 17.5f, smoothed);
		} else {
			// Leaving flight clears supersonic, so the next flight has to reach 17.5 again before
			// the shake returns.
			supersonic = false;
			if (falling) {
				// Freefall rumble grows toward terminal speed, which rises with the dive angle.
				float maxFreefallSpeed = Mth.lerp(
						FlightControls.diveFactor(player.getXRot()), 2.3f, 4.6f);
				// Terminal speed runs from 2.3 to 4.6 with dive. The fraction is capped at 1, so
				// the rumble never passes FALLING.
				float freefallFraction = Math.min(1f, (float) speed / maxFreefallSpeed);
				target += FALLING * freefallFraction * freefallFraction;
			}
		}
		// No air, no shudder; the brake cue above is unaffected.
		if (Cosmonautics.isThinAir(player)) {
			// This overrides the summed target, but the shudder still eases down rather than
			// cutting off.
			target = 0f;
		}
		// The shudder closes 30% of the gap to its target each tick.
		shudder += (target - shudder) * 0.3f;
	}

	/** The steady shudder magnitude this tick. */
	public static float steadyShake() {
		return shudder;
	}

	/** Adds the flight camera's per-frame contributions to the view frame. */
	public static void frame(LocalPlayer player, double now, float partialTicks, ViewRig.Frame frame) {
		frame.speedWiden += Mth.lerp(partialTicks, previousWidening, widening);
		// The brake lurch: the nod pitches the view up, and the surge moves the eye along the view vector.
		frame.pitch -= BRAKE.sample(NOD, partialTicks);
		float brakeSurge = BRAKE.sample(SURGE, partialTicks);
		if (brakeSurge != 0f) {
			frame.eye(player.getViewVector(partialTicks), brakeSurge);
		}
		FlightPose pose = FlightPose.of(player);
		// Without a pose, only the widening and the brake lurch apply this frame.
		if (pose == null) {
			return;
		}
		// Banking rolls the camera.
		frame.roll += bankRoll(pose.bank(player, partialTicks), pose.soar(partialTicks), 1f);

		// Barrel-roll view, faded by frame.turns.
		frame.turn += barrelRoll(pose.rollAngle(player, partialTicks), pose.isRollingLeft(), frame.turns, GLConfig.CLIENT.rollView());

		// Hover bob and sway, only with view bobbing on.
		float hover = pose.hovering(partialTicks);
		if (hover > 0f && Minecraft.getInstance().options.bobView().get()) {
			// Adding partialTicks keeps the phase continuous between ticks. At 0.12 and 0.09 rad
			// per tick, the bob period is about 52 ticks and the sway about 70, so the two drift
			// in and out of step.
			float t = player.tickCount + partialTicks;
			frame.eyeY += (double) (Mth.sin(t * 0.12f) * HOVER_BOB * hover);
			frame.roll += HOVER_SWAY * Mth.sin(t * 0.09f + 1.3f) * hover;
		}
	}

	// ---- switch punches -------------------------------------------------------------------
	// Mechanical snap when the drive bites. Downshift is a gentle settle.

	/** Gear-shift punch; an upshift also shakes. */
	public static void onGearShift(boolean engaged) {
		if (engaged) {
			ViewRig.punch(0.03f, -1f, 3f, 14f);
			ViewRig.shake(0.04f, 8f);
		} else {
			ViewRig.punch(-0.02f, 0.8f, 3f, 12f);
		}
	}

	/** Punch and shake on reaching full speed. */
	public static void onFullSpeed() {
		ViewRig.punch(0.04f, 0f, 3f, 16f);
		ViewRig.shake(0.06f, 10f);
	}

	// ---- landmark punches -----------------------------------------------------------------

	/** The sonic-boom punch and shake, scaled by strength. */
	public static void sonicBoom(float strength) {
		ViewRig.punch(0.08f * strength, 0f, 2f, 16f);
		ViewRig.shake(0.3f * strength, 14f);
	}

	// ---- crowding state -------------------------------------------------------------------
	// Widening arrives fast and releases slowly; a crash or catch changes the release for a while.

	/** A crash: a quicker widening release, and a pause in the brake cue. */
	public static void crashed(double now) {
		release = CRASH_RELEASE;
		// RELEASE_DURATION is counted in the same units as now.
		releaseUntil = now + RELEASE_DURATION;
		crashedAt = now;
	}

	/**
	 * A catch slows the widening release for a while. Unlike a crash, it leaves the brake cue
	 * alone.
	 */
	public static void caught(double now) {
		release = CATCH_RELEASE;
		releaseUntil = now + RELEASE_DURATION;
	}

	/** Resets all flight camera state. */
	public static void clear() {
		previousWidening = 0f;
		widening = 0f;
		release = WIDEN_RELEASE;
		crashedAt = Double.NEGATIVE_INFINITY;
		releaseUntil = Double.NEGATIVE_INFINITY;
		shudder = 0f;
		smoothed = 0f;
		lastSpeed = 0f;
		supersonic = false;
		BRAKE.snapAll(new float[2]);
	}

	// ---- implementation -------------------------------------------------------------------

	/**
	 * Target FOV widening for the current speed: linear up to the reference speed (2.5, or
	 * FALL_WIDEN_SPEED when falling), then, when not falling, logarithmic up to speed 50.
	 */
	static float widening(double speed, boolean freefall) {
		double screen = freefall ? FALL_WIDEN_SPEED : 2.5;
		float widening = SPEED_FOV * (float) Mth.clamp(speed / screen, 0.0, 1.0);
		if (!freefall && speed > screen) {
			// Log progress reaches 1 at speed 50. At speed 25 it is log 10 / log 20 ≈ 0.77, for a
			// total widening of 0.2 + 0.154 ≈ 0.35. The top, 0.4, equals MAX_FOV_WIDENING.
			// Freefall never passes SPEED_FOV.
			double progress = Math.log(speed / screen) / Math.log(50.0 / screen);
			widening += HYPER_FOV * (float) Mth.clamp(progress, 0.0, 1.0);
		}
		return widening;
	}

	/**
	 * Eases the widening toward its target: a fixed fraction per tick while rising, exponential
	 * decay with the release time constant while settling back.
	 */
	static float easeWidening(float current, float target, float release) {
		if (target >= current) {
			return current + (target - current) * WIDEN_RISE;
		}
		// The fraction of the gap kept per tick is exp(-1 / release). With release 4 that is ≈
		// 0.78, and with 6 (catch) it is ≈ 0.85. The 0.1 floor keeps a zero or negative release
		// from dividing by zero.
		return target + (current - target) * (float) Math.exp(-1.0 / Math.max(release, 0.1f));
	}

	/** Bank roll in degrees: the bank's share blends from hovering to full soar by [soar], times rollStrength. */
	static float bankRoll(float bank, float soar, float rollStrength) {
		// bank is in radians. For example, bank 0.5 at full soar gives 0.5 × 57.3 × 0.40 ≈ 11.5
		// degrees.
		return bank * Mth.RAD_TO_DEG * Mth.lerp(Ease.clamp01(soar), HOVER_BANK_SHARE, SOAR_BANK_SHARE) * rollStrength;
	}

	// ---- barrel-roll view (turn-over / tip / level) -------------------------------------------

	/**
	 * The barrel roll's view contribution in degrees, from the configured [RollView preset][GLConfig.RollView],
	 * faded by rollStrength (0 or less gives nothing).
	 *
	 * - **Turn-over** follows the roll angle; below [FULL_STRENGTH] it falls back to tip.
	 * - **Tip** tilts toward the roll side, up to [TIP_ROLL_ANGLE] degrees, and back over the roll.
	 * - **Level** adds nothing.
	 */
	static float barrelRoll(float barrel, boolean leftRoller, float rollStrength, GLConfig.RollView preset) {
		// The negated test also turns a NaN strength into no roll, which a plain "rollStrength <=
		// 0f" would let through.
		if (!(rollStrength > 0f)) {
			return 0f;
		}
		if (preset == GLConfig.RollView.TURN_OVER && rollStrength < FULL_STRENGTH) {
			// A partial roll can't turn the world over; tip instead.
			preset = GLConfig.RollView.TIP;
		}
		return switch (preset) {
			case TURN_OVER -> barrel * Mth.RAD_TO_DEG;
			// |sin(barrel / 2)| is 0 at barrel 0 and 2π and peaks at π, so the tip leans out and
			// comes back over one full roll. At barrel = π/2 it gives 0.707 × 40 ≈ 28.3 degrees.
			case TIP -> (leftRoller ? -1f : 1f) * Math.abs(Mth.sin(barrel / 2f)) * TIP_ROLL_ANGLE * Math.min(rollStrength, 1f);
			case LEVEL -> 0f;
		};
	}

}
