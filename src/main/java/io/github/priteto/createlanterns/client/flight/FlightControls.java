package io.github.priteto.createlanterns.client.flight;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.ClientRing;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.client.anim.RideStance;
import io.github.priteto.createlanterns.client.grip.ClientGrips;
import io.github.priteto.createlanterns.client.grip.RideControls;
import io.github.priteto.createlanterns.client.view.BodyView;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.network.FlightGearPayload;
import io.github.priteto.createlanterns.network.FlightImpactPayload;
import io.github.priteto.createlanterns.network.RingActionPayload;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.FlightLimits;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.ring.SpaceFlight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side ring flight controls.
 *
 * <ul>
 *   <li>Double-tap JUMP asks the server to toggle flight. Takeoff gives an upward kick or a leap off a
 *       ride; touching down for a few ticks lands.</li>
 *   <li>While flying, movement velocity is client-owned: WASD/Space/Shift input is mapped by
 *       {@link FlightModel}. Double-tapping forward shifts a gear up, tapping back shifts one down, and
 *       holding back brakes. The speed limit is {@link FlightLimits#gear} times the ring's tow.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class FlightControls {

    private static final int DOUBLE_TAP_TICKS = 7;
    private static final int LANDING_TICKS = 6;
    private static final int TAKEOFF_GRACE = 12;
    /**
     * Step length, in blocks, of the loaded-chunk check ahead of a flight move; the reach is at most
     * this many ticks of the move.
     */
    private static final double LOOK_AHEAD = 4.0;
    /** Most distance the reach may add on top of the move's own length. */
    private static final double LOOK_MARGIN = 48.0;

    private static final double TAKEOFF_LIFT = 0.42;
    private static final double LEAP_UP = 0.55;
    private static final double LEAP_FORWARD = 0.25;
    /** Downward speed at which a fall with the ring worn becomes freefall. */
    private static final double FREEFALL_START_SPEED = 0.9;

    private static int ticks;
    /**
     * Half of Integer.MIN_VALUE marks "never pressed". "ticks - lastJumpPress" then stays a large
     * positive number and fails the double-tap check. With MIN_VALUE itself, 0 - MIN_VALUE would
     * overflow back to a negative value and count as a double tap.
     */
    private static int lastJumpPress = Integer.MIN_VALUE / 2;
    private static boolean jumpWasDown;
    private static boolean wasFlying;
    private static int groundTicks;
    private static int airborneTicks;
    /** Tick of the last ring action request, to rate-limit them. */
    private static int requestedAt = Integer.MIN_VALUE / 2;

    /** Jump is held while flying. */
    private static boolean rising;
    /** Falling with the ring worn, under this class's fall model. */
    private static boolean freefall;

    /** A grip held us at the last player tick. */
    private static boolean wasHeld;

    // Barrel roll: a fixed, short dash in flight.
    /** Ticks elapsed in the current roll, or -1 when not rolling. */
    private static int rollTick = -1;
    /** Earliest tick a new roll may begin. */
    private static int rollReadyAt;
    private static Vec3 rollSide = Vec3.ZERO;
    private static double rollDistance = 6.0;
    /** Sideways speed added by this tick's roll dash, so the next tick strips it back out. */
    private static double dashSpeed;
    /** The velocity asked of the last movement step, compared after the tick to spot a crash. */
    private static Vec3 intendedVelocity = Vec3.ZERO;
    /** The velocity that came back from the last flight tick. */
    private static Vec3 flown = Vec3.ZERO;
    /** The velocity set by the last fall step, or null. */
    @Nullable
    private static Vec3 fell;

    /** Tick of the last reported crash, for the cooldown. */
    private static int crashedAt = Integer.MIN_VALUE / 2;
    private static final int CRASH_COOLDOWN = 10;
    /** Tick a flight move was last cut short before unloaded chunks ({@link #loadedDistanceAhead}). */
    private static int heldBackAt = Integer.MIN_VALUE / 2;
    /** How long {@link #heldBack()} stays true after a hold-back. */
    private static final int HELD_BACK_TICKS = 40;

    /** Active thrust gear 0..{@link FlightLimits#topGear}. */
    private static int gear;
    private static boolean forwardWasDown;
    private static int lastForwardPress = Integer.MIN_VALUE / 2;
    /** Ticks the back key has been held. */
    private static int backHeldTicks;
    private static final int TAP_TICKS = 5;
    /** Yaw change for the current tick, spread over the render frames by {@link #onFrame}. */
    private static float turnRate;
    /** Share of {@link #turnRate} already applied, 0..1. */
    private static float turned;

    /** A back-key halt has brought us near a stop; cleared when the key is released. */
    private static boolean halted;

    private FlightControls() {
    }

    public static boolean flying(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn() && state.flying();
    }

    /** Whether the player wears a ring. */
    public static boolean isRingWorn(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn();
    }

    /** Ballistic momentum is carrying us (a ring flight we dropped out of, or a fast fall). */
    public static boolean isFreefalling() {
        return freefall;
    }

    /** A grip holds us. */
    public static boolean held(Player player) {
        return ClientGrips.on(player) != null;
    }

    /**
     * Off the ground and not in water or lava, riding, gliding, in vanilla flight or spectating.
     */
    public static boolean airborne(Player player) {
        return !player.onGround()
                && !player.isInWater()
                && !player.isInLava()
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.getAbilities().flying
                && !player.isSpectator();
    }

    /** Pitch at which a dive starts to count. */
    private static final float DIVE_PITCH = 15f;
    /** Pitch at which a dive counts fully. */
    private static final float DIVE_FULL = 75f;

    /**
     * How much of a dive shows: 0 in level flight, 1 with the nose near straight down.
     */
    public static float diveFactor(float pitch) {
        // At pitch 45 this gives (45 - 15) / 60 = 0.5. Pitch 15 or less gives 0, and 75 or more
        // gives 1.
        return Mth.clamp((pitch - DIVE_PITCH) / (DIVE_FULL - DIVE_PITCH), 0.0F, 1.0F);
    }

    /** Ask the server to flip the ring's flight state. */
    private static void requestToggle() {
        request(RingActionPayload.Action.TOGGLE_FLIGHT);
    }

    /** Sends a ring action, at most one per 20 ticks. */
    private static void request(RingActionPayload.Action action) {
        // At most one request goes out per 20 ticks. Presses inside that window are dropped, not
        // queued.
        if (ticks - requestedAt < 20) {
            return;
        }
        requestedAt = ticks;
        PacketDistributor.sendToServer(new RingActionPayload(action));
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            // Without a player, the per-session flags are cleared so nothing carries into the next
            // world.
            wasFlying = false;
            wasHeld = false;
            jumpWasDown = false;
            freefall = false;
            return;
        }

        // No input counts while a screen is open.
        boolean jump = mc.screen == null && mc.options.keyJump.isDown();
        if (jump && !jumpWasDown) {
            if (ticks - lastJumpPress <= DOUBLE_TAP_TICKS) {
                // Clearing the press stops a third quick tap from counting as a second double tap.
                lastJumpPress = Integer.MIN_VALUE / 2;
                doubleJump(player);
            } else {
                lastJumpPress = ticks;
            }
        }
        jumpWasDown = jump;

        // Barrel roll: tap the roll keys to roll left / right while flying.
        boolean rollLeft = GLKeys.tapped(GLKeys.ROLL_LEFT);
        boolean rollRight = GLKeys.tapped(GLKeys.ROLL_RIGHT);
        // Tapping both roll keys in the same tick cancels out.
        if (mc.screen == null && rollLeft != rollRight) {
            roll(player, rollLeft);
        }

        // Gear shift: double-tap forward to shift up, tap back to shift down.
        boolean forward = mc.screen == null && mc.options.keyUp.isDown();
        boolean back = mc.screen == null && mc.options.keyDown.isDown();
        if (forward && !forwardWasDown) {
            if (ticks - lastForwardPress <= DOUBLE_TAP_TICKS) {
                if (shiftGearBy(player, 1)) {
                    lastForwardPress = Integer.MIN_VALUE / 2;
                } else {
                    // No shift happened: count this press as the first of a new double-tap.
                    lastForwardPress = ticks;
                }
            } else {
                lastForwardPress = ticks;
            }
        }
        forwardWasDown = forward;

        if (back) {
            backHeldTicks++;
        } else {
            // A release within 5 ticks is a tap and shifts down. Holding longer brakes instead,
            // through isHalting.
            if (backHeldTicks > 0 && backHeldTicks <= TAP_TICKS) {
                shiftGearBy(player, -1);
            }
            backHeldTicks = 0;
            // Releasing back re-arms the halt.
            halted = false;
        }
    }

    /**
     * Shifts the gear a step, through the ride controls when steering a ride, else the ring's own gears.
     */
    private static boolean shiftGearBy(LocalPlayer player, int by) {
        if (RideControls.steering()) {
            return RideControls.shift(RideControls.gear() + by);
        }
        return shift(player, gear + by);
    }

    /** Back held past a tap: braking, until the halt is done. */
    public static boolean isHalting() {
        // Braking stays on until a near stop sets halted. Only releasing the back key clears it.
        return backHeldTicks > TAP_TICKS && !halted;
    }

    /** Sets the gear if flying and within 0..{@link FlightLimits#topGear()}, telling the server. */
    public static boolean shift(LocalPlayer player, int to) {
        // No change is made and nothing is sent when not flying, when the target is out of range,
        // or when it equals the current gear.
        if (!flying(player) || to < 0 || to > FlightLimits.topGear() || to == gear) {
            return false;
        }
        boolean up = to > gear;
        gear = to;
        PacketDistributor.sendToServer(new FlightGearPayload(gear));
        FlightEffects.shift(player, gear, up);
        FlightCamera.onGearShift(up);
        return true;
    }

    public static int gear() {
        return gear;
    }

    /**
     * Whether a flight move was cut short before unloaded chunks within the last
     * {@link #HELD_BACK_TICKS} ticks.
     */
    public static boolean heldBack() {
        return ticks - heldBackAt <= HELD_BACK_TICKS;
    }

    /** Target speed for the active gear, times the ring's tow. */
    public static double limit(LocalPlayer player) {
        RingState state = ClientRing.worn();
        // With no ring worn, the gear limit is used as is.
        return FlightLimits.gear(gear) * (state != null ? state.tow() : 1.0);
    }

    /** Start a barrel roll left or right; returns whether one was started. */
    public static boolean roll(LocalPlayer player, boolean left) {
        RingState state = ClientRing.worn();
        if (state == null || !state.flying() || !flying(player)
                || !canFlyHere(player) || player.isInWater() || player.onGround() || ticks < rollReadyAt
                || rollTick >= 0 || state.energy() < 0.5F * Willpower.efficiency(
                player.getData(GLAttachments.PROFILE).willpower()
        ) || !GLConfig.SERVER.flight().barrelRolls()) {
            return false;
        }
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        // This is horizontal and at right angles to the facing direction. Left and right differ
        // only in sign.
        rollSide = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw)).scale(left ? 1.0 : -1.0);
        // The roll length scales with the larger of the player's speed and the cruise speed.
        rollDistance = FlightModel.rollDistance(Math.max(player.getDeltaMovement().length(),
                                                         SpaceCruise.flight().length()));
        rollTick = 0;
        // Roll length plus a short recovery.
        rollReadyAt = ticks + 10 + 6;
        PacketDistributor.sendToServer(new RingActionPayload(left ? RingActionPayload.Action.ROLL_LEFT :
                                                                     RingActionPayload.Action.ROLL_RIGHT));
        FlightPose.roll(player, left);
        FlightEffects.roll(player, left);
        return true;
    }

    public static boolean isBarrelRolling() {
        return rollTick >= 0;
    }

    /** Double-jump: leap off a ridden carrier, or toggle flight. */
    private static void doubleJump(LocalPlayer player) {
        RingState state = ClientRing.worn();
        if (state == null || held(player)) {
            return;
        }
        if (ClientGrips.riding()) {
            if (player.isPassenger()) {
                return;
            }
            if (state.energy() < 2.0F) {
                return;
            }
            request(RingActionPayload.Action.LEAP_OFF);
            return;
        }
        if (state.flying()) {
            requestToggle();
            return;
        }
        // Take off: not in creative, spectator, riding or gliding.
        if (player.isCreative() || player.isSpectator() || player.isPassenger() || player.isFallFlying()) {
            return;
        }
        if (state.energy() < 2.0F) {
            return; // not enough energy to take off
        }
        requestToggle();
    }

    /** Local takeoff: leave vanilla flight and give an upward kick, or a leap off a ride. */
    private static void onTakeOff(LocalPlayer player) {
        if (player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        Vec3 v = player.getDeltaMovement();
        // Leaping off a ride starts from the ride's velocity.
        Vec3 deck = RideStance.getLeapVelocity(player);
        if (deck != null) {
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            // Starts from the ride's velocity, plus a fixed lift and a push along the facing
            // direction.
            player.setDeltaMovement(
                    deck.x - Mth.sin(yaw) * LEAP_FORWARD,
                    deck.y + LEAP_UP,
                    deck.z + Mth.cos(yaw) * LEAP_FORWARD);
        } else if (freefall && v.y < -0.3) {
            // Decelerate a fall instead of an instant full-stop.
            player.setDeltaMovement(v.scale(0.45));
        } else if (v.y < TAKEOFF_LIFT) {
            player.setDeltaMovement(v.x, TAKEOFF_LIFT, v.z);
        }
        freefall = false;
        groundTicks = 0;
        airborneTicks = 0;
        // Clears the rate limit, so a landing or toggle request right after takeoff is not
        // swallowed by the takeoff request's window.
        requestedAt = Integer.MIN_VALUE / 2;
    }

    /**
     * Distance along {@code direction}, up to {@code reach}, that stays in loaded chunks, checked in
     * {@link #LOOK_AHEAD} steps.
     */
    static double loadedDistanceAhead(Level level, Vec3 from, Vec3 direction,
                                      double reach) {
        var cursor = new BlockPos.MutableBlockPos();
        double top = level.getMaxBuildHeight() - 1;
        double bottom = level.getMinBuildHeight();
        // Samples at 0, 4, 8 … and finally exactly at reach. For reach 10 it checks 0, 4, 8 and
        // 10. If 8 is unloaded it returns 4, the last sampled point known loaded. If 0 is unloaded
        // it returns 0, never a negative distance.
        for (double d = 0;; d = Math.min(reach, d + LOOK_AHEAD)) {
            Vec3 at = from.add(direction.scale(d));
            // The height is clamped into the build range, so a point above or below the world
            // still checks its chunk column instead of counting as unloaded.
            cursor.set(Mth.floor(at.x), Mth.floor(Mth.clamp(at.y, bottom, top)), Mth.floor(at.z));
            if (!level.isLoaded(cursor)) {
                return Math.max(0, d - LOOK_AHEAD);
            }
            if (d >= reach) {
                return reach;
            }
        }
    }

    private static void stopRolling(LocalPlayer player) {
        // Roll physics and the client-only pose end together.
        if (rollTick >= 0) {
            FlightPose.stopRolling(player);
        }
        rollTick = -1;
        dashSpeed = 0.0;
    }

    /** Applies the pending turn a share at a time, each render frame. */
    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // No turn is applied while paused or while no turn is pending.
        if (mc.player == null || turnRate == 0.0F || mc.isPaused()) {
            return;
        }
        turnBy(mc.player, event.getPartialTick().getGameTimeDeltaPartialTick(true));
    }

    /** Rotates by the part of the turn not yet applied up to {@code through}. */
    private static void turnBy(LocalPlayer player, float through) {
        // Clamping to at least "turned" means a frame never un-turns. With turnRate 10 and frames
        // at 0.3 and 0.7, the frames turn 3 then 4 degrees. The next movement tick applies the
        // last 3.
        float to = Mth.clamp(through, turned, 1.0F);
        float delta = turnRate * (to - turned);
        turned = to;
        if (delta == 0.0F) {
            return;
        }
        player.setYRot(player.getYRot() + delta);
        // The previous-tick yaw moves by the same amount, so render interpolation does not swing
        // back across the turn.
        player.yRotO += delta;
        player.setYHeadRot(player.getYHeadRot() + delta);
    }

    @SubscribeEvent
    static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) {
            return;
        }
        // Finish the last tick's turn before computing a new one.
        turnBy(player, 1.0F);
        turnRate = 0.0F;
        boolean cruising = SpaceCruise.cruising(player);
        if (!cruising || !flying(player)) {
            SpaceCruise.stopped();
        }
        if (!flying(player) || !canFlyHere(player)) {
            rising = false;
            stopRolling(player);
            return;
        }

        Input input = event.getInput();
        rising = input.jumping;

        // Jump and sneak become vertical thrust instead of their vanilla actions.
        int vertical = (input.jumping ? 1 : 0) - (input.shiftKeyDown ? 1 : 0);
        // Jump and sneak are consumed so vanilla neither jumps nor sneaks while flying.
        input.jumping = false;
        input.shiftKeyDown = false;

        FlightModel.Keys keys = new FlightModel.Keys(
                input.forwardImpulse, input.leftImpulse, vertical, player.isSprinting(), isHalting());

        Vec3 v = player.getDeltaMovement();
        if (player.onGround()) {
            if (vertical > 0) {
                // JUMP lifts us off the ground.
                player.setDeltaMovement(v.x, Math.max(v.y, 0.048), v.z);
            }
            stopRolling(player);
            return;
        }

        if (cruising) {
            // In a cruise, steer from the cruise's own velocity.
            v = SpaceCruise.flight(flown);
        }

        // Keep the roll's dash out of normal steering: strip last tick's dash, steer, then re-apply it
        // if a roll is in progress.
        if (dashSpeed > 0.0) {
            v = FlightModel.unrolled(v, rollSide, dashSpeed);
        }
        dashSpeed = 0.0;

        // Turn for this tick; onFrame spreads it over the render frames.
        turnRate = (float) FlightModel.turn(v, player.getYRot(), player.getXRot(), keys);
        turned = 0.0F;

        // The yaw is passed with this tick's turn added, because the rotation itself reaches the
        // player only over the coming frames.
        v = FlightModel.step(v, player.getYRot() + turnRate, player.getXRot(), keys, limit(player),
                FlightLimits.weightless(player.level(), player.getY()), player.isInWater());

        if (rollTick >= 0) {
            v = FlightModel.rolled(v, rollSide, rollTick, rollDistance);
            dashSpeed = FlightModel.dash(rollTick, rollDistance);
            rollTick++;
            if (rollTick >= 10) {
                rollTick = -1;
            }
        }

        // While cruising, the cruise carries the move and the player's own velocity is zeroed.
        if (cruising) {
            // The cruise carries the move; vanilla moves nothing itself.
            SpaceCruise.flown(v);
            v = Vec3.ZERO;
        } else {
            // Keep the move inside a Cosmonautics frame; pushing past its edge is handed to the cruise.
            AABB frame = Cosmonautics.frame(player.level(), player.position());
            if (frame != null) {
                Vec3 past = SpaceFlight.edgeOvershoot(player.position(), v, frame.getCenter(), SpaceFlight.edge(frame));
                // The tiny threshold on the squared length ignores rounding noise when deciding
                // whether we pushed past the frame edge.
                if (past.lengthSqr() > 1.0e-8) {
                    SpaceCruise.pressing(v);
                }
                v = v.subtract(past);
            }

            // Cut the move short where the chunks ahead are not loaded.
            double reach = Math.min(v.length() * LOOK_AHEAD, v.length() + LOOK_MARGIN);
            if (reach > 1.0e-6) {
                double clear = loadedDistanceAhead(player.level(), player.position(), v.scale(1.0 / v.length()), reach);
                if (clear < reach) {
                    // Shortens the move by the unloaded share. With a clear distance of 34 and a
                    // reach of 68, the velocity is halved.
                    double keep = clear / reach;
                    v = v.scale(keep);
                    // The dash is scaled with the velocity, so next tick strips out exactly what
                    // was applied.
                    dashSpeed *= keep;
                    heldBackAt = ticks;
                }
            }
        }

        // Remember the full move for the crash check, then leave out the air control vanilla adds on top.
        intendedVelocity = v;
        // Vanilla adds its own air-control input on top of this velocity, so it is subtracted here
        // to make the final motion come out as v.
        player.setDeltaMovement(v.subtract(vanillaAirControl(player, input)));
    }

    private static Vec3 vanillaAirControl(LocalPlayer player, Input input) {
        // Nothing is subtracted unless this player is the camera entity.
        if (Minecraft.getInstance().getCameraEntity() != player) {
            return Vec3.ZERO;
        }
        // Input is cut to a fifth while using an item off a mount.
        float slow = player.isUsingItem() && !player.isPassenger() ? 0.2F : 1.0F;
        Vec3 relative = new Vec3(input.leftImpulse * slow * 0.98F, 0.0,
                                 input.forwardImpulse * slow * 0.98F);
        double length = relative.lengthSqr();
        if (length < 1.0E-7) {
            return Vec3.ZERO;
        }
        float speed = player.isSprinting() ? 0.025999999F : 0.02F;
        // Only input longer than 1, such as diagonals, is normalized, so partial input keeps its
        // smaller size.
        Vec3 scaled = (length > 1.0 ? relative.normalize() : relative).scale(speed);
        float sin = Mth.sin(player.getYRot() * Mth.DEG_TO_RAD);
        float cos = Mth.cos(player.getYRot() * Mth.DEG_TO_RAD);
        return new Vec3(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin);
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || player != Minecraft.getInstance().player) {
            return;
        }

        // A grip owns the player: reset all flight state.
        if (held(player)) {
            wasHeld = true;
            wasFlying = false;
            gear = 0;
            halted = false;
            freefall = false;
            fell = null;
            intendedVelocity = flown = Vec3.ZERO;
            stopRolling(player);
            return;
        }
        if (wasHeld) {
            // Let go in the air without flying: fall.
            wasHeld = false;
            if (!flying(player) && airborne(player)) {
                freefall = true;
            }
        }

        // Reset the gear only when flight starts or stops.
        boolean flying = flying(player);
        // Gear and velocity memory reset on every change of flight state.
        if (flying != wasFlying) {
            wasFlying = flying;
            gear = 0;
            intendedVelocity = flown = Vec3.ZERO;
            halted = false;
            if (flying) {
                onTakeOff(player);
            } else if (airborne(player)) {
                // Dropped out of flight in the air: fall.
                freefall = true;
            }
        }
        if (!flying) {
            fall(player);
            return;
        }
        freefall = false;

        airborneTicks++;
        // Some ticks on the ground land us, with a grace after takeoff.
        groundTicks = (player.onGround() && !rising) ? groundTicks + 1 : 0;
        if (airborneTicks > TAKEOFF_GRACE && groundTicks >= LANDING_TICKS) {
            requestToggle();
        }

        Vec3 v = player.getDeltaMovement();
        if (!canFlyHere(player)) {
            intendedVelocity = flown = Vec3.ZERO;
            return;
        }
        // The drag and gravity vanilla applied after our last move are taken back out, comparing
        // against the velocity we asked for.
        Vec3 moved = undoDrag(player, v, intendedVelocity);
        crashed(player, moved);
        // The halt is done once we have nearly stopped.
        if (isHalting() && Math.max(moved.length(), SpaceCruise.flight().length()) < 0.05) {
            halted = true;
        }
        // Landing: let the ground handle it.
        if (player.onGround() && !rising) {
            return;
        }
        player.setDeltaMovement(moved);
    }

    /**
     * Reports a crash when a fast flight hit a block and was stopped or turned from its direction.
     */
    private static void crashed(LocalPlayer player, Vec3 moved) {
        // Both the asked and the returned speed must be at least 1 for a crash. A slow start or a
        // slow previous tick does not count.
        double speed = Math.min(intendedVelocity.length(), flown.length());
        Vec3 was = intendedVelocity;
        // The intended velocity is cleared every tick, so a tick without a flight move never
        // compares against a stale one.
        intendedVelocity = Vec3.ZERO;
        flown = moved;

        if (speed < 1.0 || (!player.horizontalCollision && !player.verticalCollision)
                || ticks - crashedAt < CRASH_COOLDOWN) {
            return;
        }
        Vec3 dir = was.normalize();
        // Still moving on at over half the speed: not a crash.
        if (moved.dot(dir) > speed * 0.5) {
            return;
        }
        crashedAt = ticks;
        PacketDistributor.sendToServer(new FlightImpactPayload((float) speed, dir));

        BodyView.crashed(player, speed, dir);
    }

    /**
     * Freefall: once falling fast with a ring worn, the fall follows {@link FlightModel#fall} instead of
     * vanilla's.
     */
    private static void fall(LocalPlayer player) {
        // The last fall step's velocity is used only once. It stays null after any tick that did
        // not set it.
        Vec3 set = fell;
        fell = null;
        if (!freefall) {
            // Freefall starts only with the ring worn, airborne, and falling faster than 0.9
            // blocks per tick.
            if (!isRingWorn(player) || !airborne(player) || player.getDeltaMovement().y > -FREEFALL_START_SPEED) {
                return; // a slow drop still belongs to vanilla
            }
            freefall = true;
        }
        // Landing, levitation, an unloaded chunk or weightlessness hands the fall back to vanilla
        // and ends freefall.
        if (!airborne(player) || player.hasEffect(MobEffects.LEVITATION)
                || !player.level().hasChunkAt(player.blockPosition())
                || FlightLimits.weightless(player.level(), player.getY())) {
            freefall = false; // landed / levitating / unloaded / weightless: hand back to vanilla physics
            return;
        }
        Vec3 v = player.getDeltaMovement();

        double gravity = gravity(player, v);
        Vec3 moved = undoDrag(player, v, set);
        fell = FlightModel.fall(moved, gravity,
                Cosmonautics.airDensity(player.level(), player.getY()), diveFactor(player.getXRot()));

        player.setDeltaMovement(fell);
    }

    private static Vec3 undoDrag(LocalPlayer player, Vec3 after, @Nullable Vec3 expected) {
        return FlightModel.undoDrag(after, gravity(player, after),
                Cosmonautics.airDensity(player.level(), player.getY()), Cosmonautics.speedLimit(),
                player.onGround(), expected);
    }

    private static double gravity(LocalPlayer player, Vec3 v) {
        double gravity = player.getGravity();
        // Slow falling caps gravity at 0.01, but only while not rising.
        return v.y <= 0 && player.hasEffect(MobEffects.SLOW_FALLING) ? Math.min(gravity, 0.01) : gravity;
    }

    /** Whether the ring may fly here at all. */
    private static boolean canFlyHere(Player player) {
        return !player.isInLava()
               && !player.isFallFlying()
               && !player.hasEffect(MobEffects.LEVITATION)
               && !player.isPassenger()
               && player.level().hasChunkAt(player.blockPosition());
    }
}
