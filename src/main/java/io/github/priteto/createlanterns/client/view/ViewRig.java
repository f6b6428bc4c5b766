package io.github.priteto.createlanterns.client.view;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.flight.FlightCamera;
import io.github.priteto.createlanterns.util.ViewMotion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.jetbrains.annotations.Nullable;

/// Collects every motion that turns or moves the point of view, and decides in one place how much of it
/// is applied. The arithmetic lives in [#comfort] and [#fovMultiplier].
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class ViewRig {

    /// The widest the field of view may be widened to, as a multiple of the configured one.
    public static final float WIDEST = 1.5F;
    /// How far the moved eye keeps clear of the blocks it would otherwise reach.
    private static final double CLEARANCE = 0.12;
    /// How much of the sideways and upward shake the hands follow.
    private static final float HAND_SHAKE = 0.25F;

    /// One motion that wants to move the view; asked every frame, in the order of [#SOURCES].
    @FunctionalInterface
    public interface Source {
        /// Fill [out] for this player at this frame, [partialTick] of the way through the tick.
        void frame(LocalPlayer player, double time, float partialTick, Frame out);
    }

    /// What the sources would like of the view this frame.
    ///
    /// `pitch`, `yaw` and `roll` are in degrees and scaled by `turns`; `turn` is added to the roll unscaled
    /// whenever turning is allowed at all. The eye offset is in blocks and scaled by `moves`. `widen` and
    /// `speedWiden` widen the field of view. The hand values are passed to the hands as they are.
    public static final class Frame {
        public float pitch, yaw, roll, widen, speedWiden, turn;
        public double eyeX, eyeY, eyeZ;
        public float handX, handY, handZ;
        public float handPitch, handYaw, handRoll;
        /// Scale on pitch, yaw and roll (0..1).
        public float turns;
        /// Scale on the eye offset (0..1).
        public float moves;
        /// Scale on the field-of-view widening (0..1).
        public float widens;

        /// Add a step of [blocks] along [direction] to the eye offset.
        public void eye(Vec3 direction, double blocks) {
            eyeX += direction.x * blocks;
            eyeY += direction.y * blocks;
            eyeZ += direction.z * blocks;
        }

        public float allowedPitch()          { return pitch * turns; }
        public float allowedYaw()            { return yaw * turns; }
        /**
         * `turn` is added whole once any turning is allowed. Example: turns 0.5, roll 10 and turn
         * 4 give 9.
         */
        public float allowedRoll()           { return roll * turns + (turns > 0 ? turn : 0); }
        public Vec3 allowedEye() { return new Vec3(eyeX * moves, eyeY * moves, eyeZ * moves); }

        /// Zero every request and take the scales from [comfort].
        public void reset(Comfort comfort) {
            pitch = yaw = roll = turn = widen = speedWiden = handX = handY = handZ = 0;
            handPitch = handYaw = handRoll = 0;
            eyeX = eyeY = eyeZ = 0;
            turns = comfort.turns();
            moves = comfort.moves();
            widens = comfort.widens();
        }
    }

    /// The motions that move the view, asked in this order every frame.
    private static final List<Source> SOURCES = new ArrayList<>(List.<Source>of(FlightCamera::frame, BodyView::frame));

    /// Screen shake, stacked from every [#shake].
    private static final Trauma TRAUMA = new Trauma();

    private static final Frame FRAME = new Frame();
    /// Punches in flight at once, kept as parallel arrays.
    private static final int MAX_PUNCHES = 8;
    private static final float[] PUNCH_WIDEN = new float[MAX_PUNCHES];
    private static final float[] PUNCH_NOD = new float[MAX_PUNCHES];
    private static final float[] PUNCH_RISE = new float[MAX_PUNCHES];
    private static final float[] PUNCH_SETTLE = new float[MAX_PUNCHES];
    private static final double[] PUNCH_AT = new double[MAX_PUNCHES];
    private static int punches;

    /// What is applied to the view this frame, after the comfort scaling.
    private static float pitch, yaw, roll, widen, speedWiden;
    /// Comfort scale for the field-of-view widening this frame.
    private static float widens;
    private static double eyeX, eyeY, eyeZ;
    private static float handX, handY, handZ;
    private static float handPitch, handYaw, handRoll;
    private static boolean firstPerson;
    /// Time of the last rendered frame for [#bearer]; NaN until there is one.
    private static double lastFrame = Double.NaN;
    @Nullable
    private static LocalPlayer bearer;

    private ViewRig() {}

    /// Add a motion that moves the view, once.
    public static void addSource(Source source) {
        // Duplicates are found with equals. Two method references created separately are not
        // guaranteed equal, so pass the same instance to add a source only once.
        if (!SOURCES.contains(source)) SOURCES.add(source);
    }

    /// Add a screen shake of [strength] lasting [ticks], starting now.
    public static void shake(float strength, float ticks) {
        TRAUMA.add(strength, ticks, now());
    }

    /// As [#shake(float, float)], but timed from [at].
    public static void shake(float strength, float ticks, double at) {
        TRAUMA.add(strength, ticks, at);
    }

    /// Add a punch: the view widens by [widen] and nods by [nod], rising over [rise] ticks and settled
    /// after [settle]. [ViewMotion#jolt] gives the shape.
    public static void punch(float widen, float nod, float rise, float settle) {
        punch(widen, nod, rise, settle, now());
    }

    /// As [#punch(float, float, float, float)], but timed from [at].
    public static void punch(float widen, float nod, float rise, float settle, double at) {
        int slot = punches;
        if (punches == MAX_PUNCHES) {
            // Full: the one that settles soonest is replaced.
            slot = 0;
            for (int i = 1; i < MAX_PUNCHES; i++) {
                // Compares absolute end times (start plus settle). On a tie, the lower index is
                // kept.
                if (PUNCH_AT[i] + PUNCH_SETTLE[i] < PUNCH_AT[slot] + PUNCH_SETTLE[slot]) {
                    slot = i;
                }
            }
        } else {
            punches++;
        }
        PUNCH_WIDEN[slot] = widen;
        PUNCH_NOD[slot] = nod;
        // At least half a tick of rising, and a settle at least a tick past the rise.
        PUNCH_RISE[slot] = Math.max(0.5F, rise);
        // Example: rise 0.2 and settle 0 become rise 0.5 and settle 1.5.
        PUNCH_SETTLE[slot] = Math.max(PUNCH_RISE[slot] + 1.0F, settle);
        PUNCH_AT[slot] = at;
    }

    /// The player's tick count, advanced to the last rendered frame's time while the player is unchanged.
    public static double now() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, time counts from 0.
        double tick = player != null ? player.tickCount : 0.0;
        // A frame rendered for another player doesn't count.
        return !Double.isNaN(lastFrame) && player == bearer ? Math.max(lastFrame, tick) : tick;
    }

    /// The current strength of the screen shake.
    public static float shaken() {
        return TRAUMA.strength(now());
    }

    // --- Reading the view --------------------------------------------------

    /// The eye offset applied this frame, in blocks; zero outside first person.
    public static Vec3 eye() {
        return new Vec3(eyeX, eyeY, eyeZ);
    }

    /// The turn added to the camera this frame: pitch, yaw, roll, in degrees.
    public static float[] turned() {
        return new float[] { pitch, yaw, roll };
    }

    /// The hand offset (x, y, z) and rotation (pitch, yaw, roll) applied in first person.
    public static float[] handOffsets() {
        return new float[] { handX, handY, handZ, handPitch, handYaw, handRoll };
    }

    // --- Events ------------------------------------------------------------

    /// Advances the motions, the shake and the punches once per client tick.
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Without a player or a level, let go of whatever was held.
        if (player == null || mc.level == null) {
            // Clears only once; after that, bearer stays null until a player returns.
            if (bearer != null) {
                clear();
            }
            return;
        }
        // A new player starts from nothing.
        if (player != bearer) {
            clear();
            bearer = player;
        }
        // Pausing stops the tick advance, but only after a new player has been adopted. Punches
        // are not dropped while paused.
        if (mc.isPaused()) {
            return;
        }
        double now = player.tickCount;
        FlightCamera.tick(player, now);
        BodyView.tick(player, now);
        TRAUMA.tick(now, FlightCamera.steadyShake());
        // Drop the punches that have settled.
        for (int i = punches - 1; i >= 0; i--) {
            if (now - PUNCH_AT[i] >= PUNCH_SETTLE[i]) {
                removePunch(i);
            }
        }
    }

    /// Gathers the sources, the punches and the shake into what is applied to the view this frame.
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            still();
            return;
        }
        if (player != bearer) {
            clear();
            bearer = player;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        double time = player.tickCount + partialTick;
        // Recorded before the sources run, so anything calling now() during this frame gets the
        // rendered time.
        lastFrame = time;
        Options options = mc.options;
        float motion = GLConfig.CLIENT.cameraMotion();
        Comfort comfort = comfort(
                motion,
                options.screenEffectScale().get().floatValue(),
                options.fovEffectScale().get().floatValue(),
                options.bobView().get()
        );
        float turns = comfort.turns();
        float moves = comfort.moves();
        widens = comfort.widens();
        FRAME.reset(comfort);
        boolean own = mc.getCameraEntity() == player;
        firstPerson = own && options.getCameraType().isFirstPerson();
        // Only a view the player is looking through is turned by the sources.
        if (own) {
            for (Source source : SOURCES) {
                source.frame(player, time, partialTick, FRAME);
            }
        }
        // The punches, on top.
        if (own) {
            for (int i = 0; i < punches; i++) {
                float kick = ViewMotion.jolt((float) (time - PUNCH_AT[i]), PUNCH_RISE[i], PUNCH_SETTLE[i]);
                FRAME.widen += PUNCH_WIDEN[i] * kick;
                FRAME.pitch += PUNCH_NOD[i] * kick;
            }
        }
        // Shake turns the view whenever the main camera is computed, even in third person or
        // through another entity. Only the source and punch requests below are limited to the own
        // view.
        pitch = TRAUMA.offset(1, time) * turns;
        yaw = TRAUMA.offset(0, time) * turns;
        roll = TRAUMA.offset(2, time) * turns;
        // Widening applies whenever the player is the camera entity, in third person too. Eye,
        // hands and source turns need first person.
        widen = own ? FRAME.widen : 0;
        speedWiden = own ? FRAME.speedWiden : 0;
        eyeX = 0;
        eyeY = 0;
        eyeZ = 0;
        handX = handY = handZ = 0;
        handPitch = handYaw = handRoll = 0;
        if (firstPerson) {
            pitch += FRAME.allowedPitch();
            yaw += FRAME.allowedYaw();
            roll += FRAME.allowedRoll();
            // Sideways and upward shake moves the eye, and the hands by a share of it.
            float across = TRAUMA.offset(3, time);
            float up = TRAUMA.offset(4, time);
            float yawRad = player.getViewYRot(partialTick) * Mth.DEG_TO_RAD;
            Vec3 eye = FRAME.allowedEye();
            // The sideways shake runs along (cos yaw, sin yaw), which is horizontal and at right
            // angles to the look direction. So the eye shifts across the view rather than forward.
            eyeX = eye.x - Mth.cos(yawRad) * across * moves;
            eyeY = eye.y + up * moves;
            eyeZ = eye.z - Mth.sin(yawRad) * across * moves;
            // The hands take the raw camera-motion setting, not `moves`. So turning off view
            // bobbing does not halve their share of the shake.
            handX = FRAME.handX + across * HAND_SHAKE * motion;
            handY = FRAME.handY + up * HAND_SHAKE * motion;
            handZ = FRAME.handZ;
            handPitch = FRAME.handPitch;
            handYaw = FRAME.handYaw;
            handRoll = FRAME.handRoll;
        }
    }

    /// Adds this frame's turn to the main camera.
    @SubscribeEvent
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Other cameras, such as those rendered elsewhere, keep their angles.
        if (event.getCamera() != Minecraft.getInstance().gameRenderer.getMainCamera()) {
            return;
        }
        // Leaves the event untouched when there is nothing to add.
        if (pitch == 0 && yaw == 0 && roll == 0) {
            return;
        }
        event.setPitch(event.getPitch() + pitch);
        event.setYaw(event.getYaw() + yaw);
        event.setRoll(event.getRoll() + roll);
    }

    /// Widens the configured field of view by this frame's widening, bounded by [#fovMultiplier].
    @SubscribeEvent
    static void onFov(ViewportEvent.ComputeFov event) {
        // Only a field of view based on the configured setting is widened, and nothing is done
        // when neither widening is set.
        if (!event.usedConfiguredFov() || (widen == 0 && speedWiden == 0)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.getCameraEntity() == mc.player) {
            double setting = mc.options.fov().get().intValue();
            // How far vanilla has already changed the field of view from the setting.
            float vanilla = setting > 0 ? (float) (event.getFOV() / setting) : 1F;
            event.setFOV(event.getFOV() * fovMultiplier(speedWiden, widen, vanilla, widens));
        }
    }

    /// A respawn starts the view over.
    @SubscribeEvent
    static void onRespawn(
            ClientPlayerNetworkEvent.Clone event) {
        // The clone replaces the player object, so the next tick or frame adopts it as the new
        // bearer.
        clear();
    }

    // --- Applying it --------------------------------------------------------

    /// Where the first-person main camera goes with this frame's eye offset added to [headPos], kept
    /// [#CLEARANCE] clear of blocks; null when the eye isn't moved.
    @Nullable
    public static Vec3 placeEye(Camera camera, BlockGetter level, Entity reference, Vec3 headPos) {
        Minecraft mc = Minecraft.getInstance();
        if (!firstPerson || reference != mc.player || camera != mc.gameRenderer.getMainCamera()) {
            return null;
        }
        if (eyeX == 0 && eyeY == 0 && eyeZ == 0) {
            return null;
        }
        // A sleeping player's view stays where it is.
        if (reference instanceof LivingEntity living && living.isSleeping()) {
            return null;
        }
        Vec3 offset = new Vec3(eyeX, eyeY, eyeZ);
        double length = offset.length();
        // Guards the divisions by length below.
        if (length < 1.0e-6) {
            return null;
        }
        Vec3 head = headPos;
        // Look for blocks a little past the offset, so the eye keeps clear of them.
        Vec3 eye = head.add(offset.scale((length + CLEARANCE) / length));
        BlockHitResult hit = level.clip(
                new ClipContext(head, eye, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, reference)
        );
        if (hit.getType() != HitResult.Type.MISS) {
            // Shorten the offset to stop short of the block that was hit.
            double room = Math.max(0.0, head.distanceTo(hit.getLocation()) - CLEARANCE);
            if (room < length) {
                offset = offset.scale(room / length);
            }
        }
        return head.add(offset);
    }

    // --- Applying it: the hand gear ------------------------------------------

    /// Moves and turns the first-person hands by this frame's hand offsets.
    public static void moveHands(PoseStack pose) {
        if (!firstPerson) {
            return;
        }
        if (handX != 0 || handY != 0 || handZ != 0) {
            pose.translate(handX, handY, handZ);
        }
        // Rotations are applied after the translation, in the order pitch, yaw, roll, each
        // negated. Reordering changes the result, because pose multiplication does not commute.
        if (handPitch != 0) {
            pose.mulPose(Axis.XP.rotationDegrees(-handPitch));
        }
        if (handYaw != 0) {
            pose.mulPose(Axis.YP.rotationDegrees(-handYaw));
        }
        if (handRoll != 0) {
            pose.mulPose(Axis.ZP.rotationDegrees(-handRoll));
        }
    }

    /// The factor to multiply the field of view by. [speedness] is limited by how much room is left below
    /// [#WIDEST] given the [vanilla] factor already applied; [blocks] is added as it is; both are scaled by
    /// [scale]. The result stays between 0.5 and the widest allowed, and is 1 when [scale] isn't positive.
    public static float fovMultiplier(float speedness, float blocks, float vanilla, float scale) {
        // Written as a negation so that a NaN scale also returns 1.
        if (!(scale > 0)) {
            return 1F;
        }
        // The widening allowed on top of what vanilla already applied, so the two together stay at
        // or under WIDEST. Example: vanilla 1.2 gives most 1.25. Vanilla at 1.5 or more gives most
        // ≤ 1, which leaves no room for speed widening. The floor of 0.1 keeps the division finite
        // for zero or negative input.
        float most = WIDEST / Math.max(vanilla, 0.1F);
        float room = Math.max(0, most - 1);
        // Speed widening is only fully allowed with at least 0.4 of room. Example: room 0.25 and
        // speedness 0.3 give 0.3 × 0.625 = 0.1875.
        float wide = Math.max(0, speedness) * Math.min(1, room / 0.4F);
        // Continuing the example with blocks 0.1 and scale 1 gives 1.2875, which the clamp below
        // cuts to 1.25.
        float multiplier = 1 + (wide + blocks) * Math.min(scale, 1);
        return Mth.clamp(multiplier, 0.5F, Math.max(1, most));
    }

    // --- Clearing -------------------------------------------------------------

    /// Drops every shake, punch and motion, and forgets the player.
    public static void clear() {
        TRAUMA.clear();
        punches = 0;
        FlightCamera.clear();
        BodyView.clear();
        still();
        // With no frame recorded, now() falls back to the tick count.
        lastFrame = Double.NaN;
        bearer = null;
    }

    /// Zeroes what is applied to the view.
    private static void still() {
        pitch = yaw = roll = widen = speedWiden = 0;
        eyeX = eyeY = eyeZ = 0;
        handX = handY = handZ = 0;
        handPitch = handYaw = handRoll = 0;
        // With this false, placeEye and moveHands do nothing.
        firstPerson = false;
    }

    private static void removePunch(int i) {
        // Swap-remove. The order of punches is not kept, and only the first `punches` entries of
        // each array are live.
        punches--;
        PUNCH_WIDEN[i] = PUNCH_WIDEN[punches];
        PUNCH_NOD[i] = PUNCH_NOD[punches];
        PUNCH_RISE[i] = PUNCH_RISE[punches];
        PUNCH_SETTLE[i] = PUNCH_SETTLE[punches];
        PUNCH_AT[i] = PUNCH_AT[punches];
    }

    /// How much turning, moving and widening of the view is allowed, each a multiplier (0..1).
    public record Comfort(float turns, float moves, float widens) {}

    /// Turning follows the screen-distortion setting, moving is halved without view bobbing, and widening
    /// follows the FOV-effects setting; all three are scaled by [motion].
    public static Comfort comfort(float motion, float sway, float widening, boolean bob) {
        // Example: motion 0.8, sway 0.5, widening 1 and no bobbing give turns 0.4, moves 0.4,
        // widens 0.8.
        float m = Mth.clamp(motion, 0F, 1F);
        return new Comfort(
                m * Mth.clamp(sway, 0F, 1F),
                m * (bob ? 1F : 0.5F),
                m * Mth.clamp(widening, 0F, 1F)
        );
    }

}
