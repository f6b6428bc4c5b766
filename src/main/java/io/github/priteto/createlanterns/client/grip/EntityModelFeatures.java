package io.github.priteto.createlanterns.client.grip;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.client.anim.RideHeight;
import io.github.priteto.createlanterns.client.emf.EmfBridge;
import io.github.priteto.createlanterns.client.flight.FlightControls;
import io.github.priteto.createlanterns.client.flight.FlightPose;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Putting the ring's held-mob and bearer poses on top of Entity Model Features' animation pack, and
 * telling Entity Model Features where the ring's first person arm is.
 */
public final class EntityModelFeatures {

    /** The mod ID Entity Model Features is loaded under. */
    public static final String MOD_ID = "entity_model_features";

    /**
     * The mod ID of Entity Model Features' compatibility core.
     */
    public static final String COMPAT_CORE = "emf_compat_core";

    /** The number of {@code [x, y, z, rx, ry, rz, sx, sy, sz]} slots stored per part. */
    static final int VALUES = 9;

    /** The number of humanoid parts stored (head, hat, body, both arms, both legs). */
    static final int HUMANOID_PARTS = 7;

    /** The deepest render nesting before the frames are treated as stranded and cleared. */
    private static final int MOST_FRAMES = 16;

    /** The most entities the tally keeps before it is cleared. */
    private static final int MOST_SEEN = 256;

    /**
     * Read once when the class loads. ModList.get() is checked for null so that loading the class
     * before the mod list exists reads as "not installed" rather than throwing.
     */
    private static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded(MOD_ID);

    /** The renders in flight that this mod posed into, newest first. */
    private static final ArrayDeque<Frame> FRAMES = new ArrayDeque<>();

    /** Per entity id, the number of poses and the largest lift; cleared by {@link #forgetSeen}. */
    private static final Int2ObjectMap<float[]> SEEN = new Int2ObjectOpenHashMap<>();

    /** Reused reading of a model before a pose moves it, for telling how far a pose moved the limbs. */
    private static final float[] BEFORE = new float[VALUES * HUMANOID_PARTS];

    /** The body {@code xRot} a crouch sets. */
    private static final float CROUCH_BEND = 0.5F;

    /** The {@code body.y} a crouch sets. */
    private static final float CROUCH_BODY_Y = 3.2F;

    /** The {@code head.y} a crouch sets. */
    private static final float CROUCH_HEAD_Y = 4.2F;

    /** Whether {@link #register} has run. */
    private static boolean registered;

    /** Whether Entity Model Features accepted the pose hook. */
    private static boolean hooked;

    /** Whether the pose hook failed; it then stays off. */
    private static boolean broken;

    /** Whether Entity Model Features agreed to pause its animations instead after a failure. */
    private static boolean paused;

    /**
     * Each of these three turns its own path off after that path's first failure, apart from the
     * pose hook's broken flag. Once set, that path passes values through unchanged for the rest of
     * the session.
     */
    private static boolean armBroken;
    private static boolean heightBroken;
    private static boolean strideBroken;

    /** Whether the last crouching bearer was found posed as a crouch before the pack ran. */
    private static boolean crouchShown;

    /** How many first person arms Entity Model Features was told about. */
    private static int firstPersonArms;

    /** The current render nesting depth. */
    private static int depth;

    private EntityModelFeatures() {}

    /**
     * One render this mod posed into: the poses to take out before the pack animates and to put back
     * after it.
     */
    private static final class Frame {

        final int depth;
        final LivingEntity entity;
        final EntityModel<?> model;

        /** The model's root part as Entity Model Features knows it, by which the pack hooks find the frame. */
        final Object root;

        /** The partial tick the held pose was made at. */
        float partialTick;

        /**
         * Null when this render kept no bearer pose.
         */
        @Nullable
        HumanoidModel<?> bearer;

        /**
         * The bearer's parts as read by keepBearer, laid out as keep writes them. It is put back
         * before the pack runs.
         */
        final float[] kept = new float[VALUES * HUMANOID_PARTS];

        /**
         * Null when no held mob was posed in this render.
         */
        @Nullable
        HeldLimbs.Undo held;

        /** The undos of holds posed again after the pack, run when the render ends. */
        final List<HeldLimbs.Undo> again = new ArrayList<>(1);

        /**
         * Set by beforePack and cleared by afterPack. A pose is only put back after it was taken
         * out for the same frame, and only once.
         */
        boolean restored;

        Frame(int depth, LivingEntity entity, EntityModel<?> model, Object root) {
            this.depth = depth;
            this.entity = entity;
            this.model = model;
            this.root = root;
        }
    }

    /** Whether Entity Model Features is installed. */
    public static boolean installed() {
        return LOADED;
    }

    /** Whether the pose hook is registered and has not failed. */
    public static boolean hooked() {
        return hooked && !broken;
    }

    /** Register the pose hook once, if Entity Model Features is loaded. */
    public static void register() {
        // Runs at most once, and never when Entity Model Features is absent. A failed attempt is
        // not retried.
        if (registered || !LOADED) {
            return;
        }
        registered = true;
        try {
            // False means the hook was not accepted. hooked then stays false, so startRender,
            // endRender and frame never track anything.
            hooked = EmfBridge.register(EntityModelFeatures::ringPoses);
            if (hooked) CreateLanterns.LOGGER.info(
                "Entity Model Features is installed. The ring's poses go on top of its animations, and every other part keeps animating");
            else CreateLanterns.LOGGER.info(
                "Entity Model Features is installed but too old for animation hooks. Its animations rest while the ring poses a mob or a bearer");
        } catch (Throwable error) {
            // Throwable is caught, not just Exception, so linkage errors from a mismatched API are
            // logged too and leave hooked false.
            CreateLanterns.LOGGER.warn(
                "Entity Model Features is installed but its animation API could not be reached. Its animations may hide the ring's poses", error);
        }
    }

    /**
     * Whether the ring poses an entity: a mob it holds, or a player flying, showing a flight aura or
     * posing as a bearer.
     */
    static boolean ringPoses(Object entity) {
        if (!(entity instanceof Entity subject)) return false;
        // A partial tick of 1.0 asks about the end of the current tick.
        if (HeldLimbs.weight(subject, 1.0F) > 0.0F) return true;
        if (subject instanceof Player player) {
            FlightPose pose = FlightPose.of(player);
            return FlightControls.flying(player)
                || (pose != null && pose.aura(1.0F) > 0.01F)
                || BearerPose.posing(player, 1.0F);
        }
        return false;
    }

    /**
     * Note a render started. The depth is bounded: once it reaches {@link #MOST_FRAMES}, the frames are
     * taken as stranded and cleared.
     */
    public static void startRender() {
        if (!hooked) return;
        // If render ends were missed, the depth only climbs. At 16 both the depth and the frames
        // start over, and the dropped frames' queued undos are not run.
        if (depth >= MOST_FRAMES) {
            depth = 0;
            FRAMES.clear();
        }
        depth += 1;
    }

    /** Note a render ended, putting back, last one first, every hold posed again on the way. */
    public static void endRender() {
        if (!hooked) return;
        Frame frame = FRAMES.peek();
        // A frame is only popped at the depth that pushed it. A nested render that posed nothing
        // leaves the outer frame in place.
        if (frame != null && frame.depth == depth) {
            FRAMES.pop();
            // Undone newest first, so each undo returns the model to the state its own pose
            // started from.
            for (int again = frame.again.size() - 1; again >= 0; again--) {
                frame.again.get(again).undo();
            }
        }
        // Kept from going below zero, so an unmatched end cannot push later renders to depth zero,
        // where nothing is tracked.
        if (depth > 0) depth -= 1;
    }

    /** Keep the pose of a bearer model the ring poses, to be put back before the pack animates. */
    public static void keepBearer(HumanoidModel<?> model, LivingEntity entity) {
        if (!BearerPose.poses(entity)) return;
        Frame frame = frame(entity, model);
        if (frame == null) return;
        frame.bearer = model;
        keep(model, frame.kept);
    }

    /** Note that a held mob was posed, and the hold to undo before the pack animates. */
    public static void heldPosed(LivingEntity entity, EntityModel<?> model, float partialTick,
            @Nullable HeldLimbs.Undo undo) {
        if (undo == null) return;
        Frame frame = frame(entity, model);
        if (frame == null) return;
        frame.partialTick = partialTick;
        frame.held = undo;
    }

    /**
     * The frame for a model at the current depth, pushing a new one if none is there; null when the
     * frame at this depth belongs to another model or the model has no root part.
     */
    @Nullable
    private static Frame frame(LivingEntity entity, EntityModel<?> model) {
        // A depth of zero means no render is open, so there is nothing to attach the frame to.
        if (!hooked || broken || depth == 0) return null;
        Frame top = FRAMES.peek();
        // One frame per depth. A second model rendered at the same depth gets null and is left
        // untouched.
        if (top != null && top.depth == depth) return top.model == model ? top : null;
        Object root;
        try {
            // If the root part cannot be read, fail turns the whole hook off.
            root = EmfBridge.root(model);
        } catch (Throwable error) {
            fail(error);
            return null;
        }
        // Without a root part the pack hooks could never find this frame, so none is pushed.
        if (root == null) return null;
        Frame frame = new Frame(depth, entity, model, root);
        FRAMES.push(frame);
        return frame;
    }

    /** The frame belonging to one root part, however deep it is. */
    @Nullable
    private static Frame find(Object root) {
        if (broken) return null;
        // Frames are matched by identity, newest first, because frames are pushed onto the front
        // of the deque.
        for (Frame frame : FRAMES) {
            if (frame.root == root) return frame;
        }
        return null;
    }

    /** Take the ring's poses back out before the pack animates. */
    public static void beforePack(Object root) {
        Frame frame = find(root);
        // When nothing was kept, restored stays false, so the matching afterPack does nothing
        // either.
        if (frame == null || frame.bearer == null && frame.held == null) return;
        if (frame.held != null) frame.held.undo();
        if (frame.bearer != null) {
            // put leaves the outer layers alone, so layers copies the restored parts out to them.
            put(frame.kept, frame.bearer);
            if (frame.bearer instanceof PlayerModel<?> player) layers(player);
            // Checked on the restored pose, before the pack moves anything.
            if (frame.bearer.crouching) crouchShown = crouched(frame.bearer);
        }
        frame.restored = true;
    }

    /**
     * Pose again what the pack left: the bearer, then the hold, noting the largest turn either moved a
     * part by.
     */
    public static void afterPack(Object root) {
        Frame frame = find(root);
        if (frame == null || !frame.restored) return;
        frame.restored = false;

        float lift = 0.0F;
        if (frame.bearer != null) {
            // The shared buffer is read right before the bearer is posed again, so moved measures
            // only that pose.
            keep(frame.bearer, BEFORE);
            BearerPose.poseModel(frame.bearer, frame.entity);
            if (frame.bearer instanceof PlayerModel<?> player) layers(player);
            lift = moved(BEFORE, frame.bearer);
        }
        if (frame.held != null) {
            // The undo for this new hold waits in again and runs at endRender. held still holds
            // the undo for the first pose.
            HeldLimbs.Undo again = HeldLimbs.pose(frame.entity, frame.model, frame.partialTick);
            if (again != null) {
                frame.again.add(again);
                lift = Math.max(lift, again.moved());
            }
        }
        // Counted even when the lift is zero, so reposed counts poses and not only visible
        // movement.
        saw(frame.entity, lift);
    }

    /** Count a pose of an entity and keep its largest lift; a full tally is cleared for a new id. */
    private static void saw(Entity entity, float lift) {
        // The tally is bounded by clearing it whole rather than evicting one id. With 256 ids
        // stored, a 257th id empties the map and is then stored alone.
        if (SEEN.size() >= MOST_SEEN && !SEEN.containsKey(entity.getId())) SEEN.clear();
        // Slot 0 is the count and slot 1 is the largest lift, in radians.
        float[] seen = SEEN.computeIfAbsent(entity.getId(), id -> new float[2]);
        seen[0] += 1.0F;
        seen[1] = Math.max(seen[1], lift);
    }

    /** How often the entity was posed again after the pack; zero when this mod never touched it. */
    public static int reposed(@Nullable Entity entity) {
        float[] seen = entity == null ? null : SEEN.get(entity.getId());
        // The count is kept as a float. It stays exact up to 16,777,216 poses; past that, adding 1
        // no longer changes it.
        return seen == null ? 0 : (int) seen[0];
    }

    /** The largest turn any one pose moved a part, in radians; zero when no pose moved anything. */
    public static float mostLifted(@Nullable Entity entity) {
        float[] seen = entity == null ? null : SEEN.get(entity.getId());
        return seen == null ? 0.0F : seen[1];
    }

    /** Clear the tally of what was seen and the crouch flag. */
    public static void forgetSeen() {
        SEEN.clear();
        crouchShown = false;
    }

    /** Whether a model is posed crouched, by the exact postures a crouch sets. */
    static boolean crouched(HumanoidModel<?> model) {
        // All three values must sit within 0.0001 of the crouch values. Any other posture, even a
        // close one, reads as not crouched.
        return Math.abs(model.body.xRot - CROUCH_BEND) < 0.0001F
            && Math.abs(model.body.y - CROUCH_BODY_Y) < 0.0001F
            && Math.abs(model.head.y - CROUCH_HEAD_Y) < 0.0001F;
    }

    /** Whether the last crouching bearer was found posed as a crouch. */
    public static boolean crouchShown() {
        return crouchShown;
    }

    /** How many first person arms Entity Model Features was told about. */
    public static int firstPersonArms() {
        return firstPersonArms;
    }

    /** Read a humanoid's parts into a stored array. */
    static void keep(HumanoidModel<?> model, float[] into) {
        // The array must hold at least 63 floats (7 parts × 9). Part n starts at n × 9, so for the
        // left arm (part 4) the xRot is at index 39.
        ModelPart[] parts = parts(model);
        for (int part = 0; part < parts.length; part++) {
            ModelPart have = parts[part];
            int at = part * VALUES;
            into[at] = have.x;
            into[at + 1] = have.y;
            into[at + 2] = have.z;
            into[at + 3] = have.xRot;
            into[at + 4] = have.yRot;
            into[at + 5] = have.zRot;
            into[at + 6] = have.xScale;
            into[at + 7] = have.yScale;
            into[at + 8] = have.zScale;
        }
    }

    /** Write a stored array back into a humanoid's parts, leaving its outer layers alone. */
    static void put(float[] from, HumanoidModel<?> model) {
        ModelPart[] parts = parts(model);
        for (int part = 0; part < parts.length; part++) {
            ModelPart into = parts[part];
            int at = part * VALUES;
            into.x = from[at];
            into.y = from[at + 1];
            into.z = from[at + 2];
            into.xRot = from[at + 3];
            into.yRot = from[at + 4];
            into.zRot = from[at + 5];
            into.xScale = from[at + 6];
            into.yScale = from[at + 7];
            into.zScale = from[at + 8];
        }
    }

    /** How far a model's rotations differ from a reading of them, in radians. */
    static float moved(float[] before, HumanoidModel<?> model) {
        ModelPart[] parts = parts(model);
        float most = 0.0F;
        for (int part = 0; part < parts.length; part++) {
            ModelPart have = parts[part];
            int at = part * VALUES;
            // Only rotation slots 3 to 5 are compared. Moves in position or scale do not count as
            // lift.
            most = Math.max(most, Math.abs(have.xRot - before[at + 3]));
            most = Math.max(most, Math.abs(have.yRot - before[at + 4]));
            most = Math.max(most, Math.abs(have.zRot - before[at + 5]));
        }
        return most;
    }

    /**
     * A new array on each call. The order here fixes the stored layout for keep, put and moved.
     */
    private static ModelPart[] parts(HumanoidModel<?> model) {
        return new ModelPart[] {model.head, model.hat, model.body,
            model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
    }

    /** Carry a posed player's base parts out to its sleeve, trouser and jacket layers. */
    static void layers(PlayerModel<?> model) {
        // The hat is not copied here because it is one of the seven stored parts.
        model.leftPants.copyFrom(model.leftLeg);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightSleeve.copyFrom(model.rightArm);
        model.jacket.copyFrom(model.body);
    }

    /**
     * Tell Entity Model Features that the ring's first person arm is rendering. The return is what
     * {@link #endFirstPersonArm} is to be given.
     */
    public static boolean beginFirstPersonArm() {
        // After one failure the arm is never marked again.
        if (!LOADED || armBroken) return false;
        try {
            boolean marked = EmfBridge.beginFirstPersonArm();
            // Only marks that were accepted are counted.
            if (marked) firstPersonArms += 1;
            return marked;
        } catch (Throwable error) {
            armBroken = true;
            CreateLanterns.LOGGER.warn(
                "Entity Model Features could not be told the ring's first person arm is a hand. Its pack may pose that arm as if seen from outside",
                error);
            return false;
        }
    }

    /** Tell Entity Model Features the arm is done, when {@link #beginFirstPersonArm} said it was told. */
    public static void endFirstPersonArm(boolean marked) {
        // An end is sent only for a begin that was accepted. armBroken is not checked here, so
        // that pair always closes.
        if (!marked) return;
        try {
            EmfBridge.endFirstPersonArm();
        } catch (Throwable error) {
            armBroken = true;
            CreateLanterns.LOGGER.warn(
                "Entity Model Features could not be told the ring's first person arm is done", error);
        }
    }

    /** The height Entity Model Features gives a pack, steadied for the entity being posed. */
    public static float steadyHeight(float y) {
        if (heightBroken) return y;
        try {
            Entity entity = EmfBridge.currentEntity();
            // Outside a pack's posing there is no entity, and the height passes through unchanged.
            if (entity == null) return y;
            return RideHeight.steady(entity, y, partialTick());
        } catch (Throwable error) {
            heightBroken = true;
            CreateLanterns.LOGGER.warn(
                "The height Entity Model Features gives a pack could not be steadied on a moving construct. Its landings may replay there", error);
            return y;
        }
    }

    /** The stride Entity Model Features gives a pack, faded by how firmly the entity is held. */
    public static float stride(float stride) {
        if (strideBroken) return stride;
        try {
            Entity entity = EmfBridge.currentEntity();
            if (entity == null) return stride;
            float partialTick = partialTick();
            float weight = HeldLimbs.weight(entity, partialTick);
            if (entity instanceof LivingEntity living) {
                weight = Math.max(weight, BearerPose.getLegHoldWeight(living, partialTick));
            }
            // The larger of the hold weight and the bearer's leg-hold weight wins, capped at 1. A
            // weight of 0.25 leaves 75% of the stride, and 1 or more leaves none.
            return weight > 0.0F ? stride * (1.0F - Math.min(1.0F, weight)) : stride;
        } catch (Throwable error) {
            strideBroken = true;
            CreateLanterns.LOGGER.warn(
                "The stride Entity Model Features gives a pack could not be faded on a held mob. Its pack may walk a held mob's legs", error);
            return stride;
        }
    }

    /** The current frame's partial tick. */
    private static float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
    }

    /** Stop posing on top of Entity Model Features, once, and ask it to pause instead. */
    public static void fail(Throwable error) {
        // Runs only once. With broken set and the frames cleared, frame and find return null, so
        // nothing is posed on top again.
        if (broken) return;
        broken = true;
        FRAMES.clear();
        // The pause uses the same test as the pose hook, so the pack rests exactly where the ring
        // would have posed.
        paused = pauseInstead();
        if (paused) CreateLanterns.LOGGER.warn(
            "The ring's poses could not be put on top of Entity Model Features' animations. Its pack now rests while the ring poses a mob or a bearer",
            error);
        else CreateLanterns.LOGGER.warn(
            "The ring's poses could not be put on top of Entity Model Features' animations. Its pack animations now win",
            error);
    }

    /** Ask Entity Model Features to pause its animations while the ring poses. */
    private static boolean pauseInstead() {
        try {
            return EmfBridge.pause(EntityModelFeatures::ringPoses);
        } catch (Throwable error) {
            CreateLanterns.LOGGER.warn(
                "Entity Model Features could not be asked to rest while the ring poses a mob or a bearer", error);
            return false;
        }
    }

    /** Whether Entity Model Features agreed to pause instead. */
    public static boolean pausedInstead() {
        return paused;
    }
}
