package io.github.priteto.createlanterns.client.grip;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.client.ClientRing;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.network.GripPayload;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.GripAim;
import io.github.priteto.createlanterns.ring.HeldEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The gripper's hands: dragging what's held, turning it, and every action a mouse button can
 * be.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class GripControls {

    private GripControls() {}

    /** Degrees turned per wheel notch. */
    private static final double TURN_STEP = 15.0;
    /** How far a held body turns per unit of mouse movement. */
    private static final double TURN_SENSITIVITY = 1.5;

    /** Ticks the attack key is held before the wind starts, and between its repeats. */
    static final int WIND_DELAY_TICKS = 4;
    static final int WIND_REPEAT_TICKS = 20;

    /** The held body's distance from the eye. */
    private static double distance;

    /**
     * The turn gathered since the last send, in screen terms: about up, about right and about
     * forward.
     */
    private static double turnUp;
    private static double turnRight;
    private static double turnForward;

    /** How long the attack key has been held, in ticks; negative when it isn't. */
    private static int attackHeldTicks = -1;

    /** Whether a wind has been sent and not yet released. */
    private static boolean winding;

    @SubscribeEvent
    static void onScroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.getInstance();
        // Only while holding something and not riding it.
        if (mc.screen != null || mc.player == null || ClientGrips.mine() == null || ClientGrips.riding()
                || event.getScrollDeltaY() == 0) return;
        // Cancelled so the wheel doesn't also reach vanilla handling, such as the hotbar.
        event.setCanceled(true);
        // Turning takes one step per event whatever the delta's size, but reeling uses the raw
        // delta. A delta of 2 turns 15 degrees but reels two steps.
        double notch = Math.signum(event.getScrollDeltaY());
        // With the turn key the wheel rolls, with shift it turns about up, otherwise it reels.
        if (turning()) {
            turn(0, 0, notch * TURN_STEP);
        } else if (mc.player.isShiftKeyDown()) {
            turn(notch * TURN_STEP, 0, 0);
        } else {
            push(event.getScrollDeltaY());
        }
    }

    /** Reads the grip keys once a tick and sends the turn gathered since the last one. */
    public static void handleKeys() {
        if (GLKeys.tapped(GLKeys.GRIP)) toggle();
        RideControls.tick();
        tickHurl();
        if (turnUp != 0 || turnRight != 0 || turnForward != 0) {
            if (ClientGrips.mine() != null) {
                send(GripPayload.spin(turnUp, turnRight, turnForward));
            }
            // Cleared even when nothing is held, so a turn gathered before letting go is never
            // sent with a later hold.
            turnUp = turnRight = turnForward = 0;
        }
    }

    /** The grip key: take what the mouse rests on, or let go of what's held. */
    public static void toggle() {
        if (ClientRing.worn() == null) return;
        if (ClientGrips.mine() != null) {
            send(GripPayload.of(GripPayload.Action.LET_GO));
        } else {
            take();
        }
    }

    /**
     * Take what the aim rests on: an entity or a sub-level, or else the player's own deck or
     * the ship underfoot.
     *
     * @return whether a take was sent
     */
    public static boolean take() {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null) return false;
        double reach = Willpower.gripReach(player.getData(GLAttachments.PROFILE).willpower());
        float partialTicks = mc.getTimer().getGameTimeDeltaPartialTick(true);
        GripAim aim = GripAim.of(player, partialTicks, reach);
        Vec3 eye = aim.eye();
        BlockHitResult block = aim.block();
        ClientSubLevel body = aim.body() instanceof ClientSubLevel body2 ? body2 : null;
        Entity entity = aim.entity();
        ClientSubLevel deck = deck(player);
        // An aimed entity comes before an aimed body, and either comes before what's underfoot.
        // The last two branches leave the hold distance as it was.
        if (entity != null) {
            // Kept between 2 and the reach, so an entity 1.2 away is held at 2.
            distance = Math.clamp(eye.distanceTo(HeldEntities.centre(entity)), 2, reach);
            send(GripPayload.takeEntity(entity.getId()));
        } else if (body != null) {
            // The anchor is sent in the body's own frame.
            Vec3 anchor = block.getLocation();
            // Taken to world space only to measure the distance; the payload keeps the body-local
            // anchor.
            Vec3 worldAnchor = body.logicalPose().transformPosition(anchor);
            distance = Math.clamp(eye.distanceTo(worldAnchor), 2, reach);
            send(GripPayload.take(body.getUniqueId(), anchor));
            // The deck may also be aimed at directly; the ride is asked for either way.
            if (body == deck) RideControls.asked();
        } else if (deck != null) {
            // Grasp this player's own deck just below the feet.
            Vec3 feet = deck.logicalPose().transformPositionInverse(player.position().add(0, -0.05, 0));
            send(GripPayload.take(deck.getUniqueId(), feet));
            RideControls.asked();
        } else if (ship(player) instanceof ClientSubLevel vessel) {
            // The ship underfoot, grasped just below the feet.
            send(GripPayload.take(vessel.getUniqueId(),
                    vessel.logicalPose().transformPositionInverse(player.position().add(0, -0.05, 0))));
        } else {
            return false;
        }
        return true;
    }

    /** The sub-level the player tracks or rides, unless it's removed or a construct. */
    @Nullable
    private static ClientSubLevel ship(LocalPlayer player) {
        // Constructs are left to deck(), so a construct that isn't this player's, or is being
        // designed, is taken by neither.
        return Sable.HELPER.getTrackingOrVehicleSubLevel(player) instanceof ClientSubLevel vessel
                && !vessel.isRemoved() && !ClientConstructs.isConstruct(vessel) ? vessel : null;
    }

    /** The player's own construct underfoot, unless it is still being designed. */
    @Nullable
    private static ClientSubLevel deck(LocalPlayer player) {
        if (!(Sable.HELPER.getTrackingOrVehicleSubLevel(player) instanceof ClientSubLevel vessel)
                || vessel.isRemoved()) return null;
        var entry = ClientConstructs.entry(vessel);
        return entry != null && entry.owner().equals(player.getUUID()) && !entry.designing()
                ? vessel : null;
    }

    /** Scroll with a hold: moves the hold distance by a step that grows with it; sprint triples it. */
    public static void push(double notches) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        double reach = Willpower.gripReach(mc.player.getData(GLAttachments.PROFILE).willpower());
        // At distance 10 a notch moves 1.2, or 3.6 while sprinting. Below about 4.17 the 0.5 floor
        // holds.
        double step = Math.max(0.5, distance * 0.12) * (mc.options.keySprint.isDown() ? 3 : 1);
        distance = Math.clamp(distance + notches * step, 2, reach);
        send(GripPayload.reach(distance));
    }

    /** Sets the hold distance and tells the server. */
    public static void setHoldDistance(double distance) {
        // Not clamped to the reach, unlike push.
        GripControls.distance = distance;
        send(GripPayload.reach(distance));
    }

    /** The distance kept between you and the held body. */
    public static double distance() {
        return distance;
    }

    /** Whether the turn key is down while something is held. */
    public static boolean turning() {
        var mc = Minecraft.getInstance();
        return mc.screen == null && mc.player != null
                && GLKeys.TURN.isDown() && ClientGrips.mine() != null;
    }

    /** Add to the turn sent on the next tick. */
    public static void turn(double up, double right, double forward) {
        turnUp += up;
        turnRight += right;
        turnForward += forward;
    }

    /**
     * Turn the held body by mouse, for as long as the turn key is down.
     *
     * @return whether the turn was taken
     */
    public static boolean turnByMouse(double yaw, double pitch) {
        if (!turning()) return false;
        // While riding, the mouse turns only about up, one to one.
        if (ClientGrips.riding()) {
            // Yaw goes one to one with no sensitivity, and pitch is dropped.
            turn(yaw, 0, 0);
        } else {
            turn(yaw * TURN_SENSITIVITY, pitch * TURN_SENSITIVITY, 0);
        }
        return true;
    }

    /** Whether the wind is being held. */
    public static boolean winding() {
        return winding;
    }

    /** While holding, attack counts toward a wind or hurl and use pins. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // While riding or with nothing held, clicks pass through untouched.
        if (ClientGrips.mine() == null || ClientGrips.riding()) return;
        if (event.isAttack()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            // Left alone while already counting, so repeated attack triggers don't restart the
            // wind delay.
            if (attackHeldTicks < 0) attackHeldTicks = 0;
        } else if (event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            send(GripPayload.of(GripPayload.Action.PIN));
        }
    }

    /**
     * Reads the attack key every tick it's counted: held long enough it winds, and repeats the
     * wind; let go it hurls.
     */
    private static void tickHurl() {
        if (attackHeldTicks < 0) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || ClientGrips.mine() == null
                || ClientGrips.riding()) {
            // The hold is gone: release a wind that was sent.
            if (winding) send(GripPayload.wind(false));
            // Reset whether or not a wind was sent, so the next click starts a fresh count.
            attackHeldTicks = -1;
            winding = false;
            return;
        }
        if (mc.options.keyAttack.isDown()) {
            attackHeldTicks++;
            // Counting starts at 0 on the click and the first held tick makes it 1, so the first
            // wind is sent on the fourth held tick. While winding it repeats at 20, 40 and so on.
            if (attackHeldTicks == WIND_DELAY_TICKS
                    || winding && attackHeldTicks % WIND_REPEAT_TICKS == 0) {
                winding = true;
                send(GripPayload.wind(true));
            }
        } else {
            // Any release hurls, even a tap too short to have wound. No separate wind release is
            // sent first.
            send(GripPayload.of(GripPayload.Action.HURL));
            attackHeldTicks = -1;
            winding = false;
        }
    }

    public static void send(GripPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /**
     * Resets every counter so no wind, turn or distance carries over to a later hold.
     */
    public static void clear() {
        RideControls.clear();
        distance = 0;
        attackHeldTicks = -1;
        winding = false;
        turnForward = turnRight = turnUp = 0;
    }
}
