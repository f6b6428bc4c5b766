package io.github.priteto.createlanterns.client.grip;

import io.github.priteto.createlanterns.client.flight.FlightEffects;
import io.github.priteto.createlanterns.network.GripPayload;
import io.github.priteto.createlanterns.ring.RideMotion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Client-side ride input, the flight analogue of {@link GripControls}. While a body is
 * ridden, the controller eats the movement keys, reads them into {@code (turn, climb, thrust)}
 * and sends them to the server as a {@link GripPayload}.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class RideControls {
    /**
     * Static input state for the one local rider; clear() puts it back to its initial values.
     */
    private RideControls() {}

    private static double turn;
    private static double vertical;
    private static double forward;
    private static boolean sprint;
    private static double sentTurn;
    private static double sentVertical;
    private static double sentForward;
    private static boolean sentSprint;
    private static boolean told;

    /** Ticks since the last (re)transmit; a coarse heartbeat so a held key keeps saying so. */
    private static int ticksSinceSent;

    /** Re-announce a held steer roughly every half-second. */
    static final int RESEND_TICKS = 10;

    /** Minimum client ticks the keys stay ours after a ride was asked for. */
    private static final int MIN_PENDING_TICKS = 10;

    /**
     * Ticks left on the optimistic window, during which the keys are captured before the
     * server has confirmed the ride. Sized from the latency seen at ask time.
     */
    private static int pending;

    /** A ride was asked for: open the optimistic window, sized from the current latency. */
    public static void asked() {
        Minecraft mc = Minecraft.getInstance();
        int latency = 0;
        if (mc.player != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
            // Latency is in milliseconds and a tick is 50 ms, so 120 ms gives 2 ticks.
            if (info != null) latency = (int) (info.getLatency() / 50);
        }
        // Allows for a round trip plus two spare ticks, but never less than 10. For example, 300
        // ms gives 6 ticks, so the window is max(10, 14) = 14.
        pending = Math.max(MIN_PENDING_TICKS, 2 * latency + 2);
    }

    /** Are we steering a body, as far as we know: the confirmed flag or our own ask? */
    public static boolean steering() {
        return pending > 0 || ClientGrips.riding();
    }

    /** While steering, capture the movement keys and strip them so the player never sees them. */
    @SubscribeEvent
    static void onMovementInput(MovementInputUpdateEvent event) {
        // Other entities, and players who are not steering, keep their input untouched.
        if (!(event.getEntity() instanceof LocalPlayer) || !steering()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Input input = event.getInput();
        // With a screen open, feed neutral input.
        boolean world = mc.screen == null;
        turn = world ? input.leftImpulse : 0;
        forward = world ? input.forwardImpulse : 0;
        // Jump minus sneak, so the value is -1, 0 or 1, and holding both cancels out to 0.
        vertical = world ? ((input.jumping ? 1 : 0) - (input.shiftKeyDown ? 1 : 0)) : 0;
        sprint = world && mc.options.keySprint.isDown();
        // The keys are read before they are stripped. Without stripping, the player would also
        // walk, jump or sneak under the body.
        input.forwardImpulse = 0;
        input.leftImpulse = 0;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /** Called once per client tick. */
    static void tick() {
        if (pending > 0) pending--;
        boolean riding = ClientGrips.riding();
        // Reset the gear whenever riding starts or stops.
        if (riding != wasRiding) {
            wasRiding = riding;
            gear = 0;
        }
        if (!riding) {
            // While the optimistic window is still open, the captured keys are kept so they can be
            // sent once the ride is confirmed.
            if (pending <= 0) {
                forward = 0;
                vertical = 0;
                turn = 0;
                sprint = false;
                // Resetting this forces a first report on the next ride, even if its keys match
                // the last ones sent.
                told = false;
            }
            return;
        }
        boolean pressed = turn != 0 || vertical != 0 || forward != 0;
        boolean delta = !told || turn != sentTurn || vertical != sentVertical
                || forward != sentForward || sprint != sentSprint;
        // Letting go of every key counts as a change, so it is sent once, and after that nothing
        // is sent.
        ticksSinceSent++;
        // Transmit on change (including the first report), else as a heartbeat while
        // pressed, otherwise stay quiet.
        if (!delta && !(pressed && ticksSinceSent >= RESEND_TICKS)) {
            return;
        }
        GripControls.send(GripPayload.steer(turn, vertical, forward, sprint));
        sentTurn = turn;
        sentVertical = vertical;
        sentForward = forward;
        sentSprint = sprint;
        told = true;
        ticksSinceSent = 0;
    }

    // ---- gears ----

    /** The gear last requested. */
    private static int gear;

    /** Last tick's riding state, to notice when riding starts or stops. */
    private static boolean wasRiding;

    /** The current gear. */
    public static int gear() {
        return gear;
    }

    /** Try to change gear; {@code true} if the shift was requested. */
    public static boolean shift(int to) {
        Minecraft mc = Minecraft.getInstance();
        // Gears run from 0 to topGear inclusive. Asking for the current gear sends nothing.
        if (!ClientGrips.riding() || to < 0 || to > RideMotion.topGear() || to == gear) {
            return false;
        }
        boolean up = to > gear;
        gear = to;
        GripControls.send(GripPayload.gear(gear));
        if (mc.player != null) {
            // The gear as a fraction of the top gear: gear 2 of 4 gives 0.5. The max(1, ...) keeps
            // a top gear of 0 from dividing by zero.
            FlightEffects.spawnGearFlash(mc.player, (float) gear / Math.max(1, RideMotion.topGear()), up);
        }
        return true;
    }

    /** The current keys, for the ride overlay: turn, climb and thrust. */
    public static double[] keys() {
        // A fresh array on each call, ordered turn, climb, thrust.
        return new double[]{turn, vertical, forward};
    }

    /** Reset all ride input state. */
    public static void clear() {
        forward = 0;
        vertical = 0;
        turn = 0;
        sprint = false;
        told = false;
        // With the window closed, steering() then depends only on the confirmed riding flag.
        pending = 0;
        gear = 0;
        wasRiding = false;
    }
}
