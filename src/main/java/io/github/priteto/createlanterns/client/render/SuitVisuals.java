package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.client.RingVisuals;
import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.flight.FlightAura;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.RingEventType;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.ring.SuitStyle;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The suit as drawn on the client: the forming and dissolving sweep, the
 * glowing band at each moving edge, the hit flashes, and the effects of the
 * suit events.
 */
public final class SuitVisuals {
    private SuitVisuals() {}

    /** The body parts the suit sweeps over. */
    public enum Part { BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }

    /**
     * Which side of a sweep's edge is drawn: {@link #FORMED} the part already
     * made, {@link #AHEAD} the part still ahead of the edge.
     */
    public enum Side { FORMED, AHEAD }

    private static final Part[] PARTS = Part.values();

    /** Each part's lag behind the one ahead of it, as a share of the change. */
    private static final float FORM_STEP = 0.2f;
    /** How long one part takes to finish, as a share of the change. */
    private static final float FORM_SPAN = 0.4f;
    private static final float DISSOLVE_STEP = 0.2f;
    private static final float DISSOLVE_SPAN = 0.4f;
    /** Width of the glowing band behind a moving edge, in 1/16 blocks. */
    private static final float EDGE = 1.6f;
    /** How long a hit's flash of the armour lasts, in ticks. */
    private static final int HIT_TICKS = 10;

    /**
     * Sweep ends along each part, in 1/16 blocks from its pivot: the sleeve's
     * top and end on the arms, and the span of the body and legs.
     */
    private static final float SLEEVE_TOP = -2.32f;
    private static final float SLEEVE_END = 7.2f;
    private static final float TOP = -0.32f;
    private static final float BOTTOM = 12.32f;

    /** The same scale with the sleeves stretched to the hand. */
    static final float SWEEP_SLEEVE_TOP = -2.62f;
    static final float HAND_TIP = 10.62f;
    static final float SWEEP_TOP = -0.62f;
    static final float SWEEP_BOTTOM = 12.62f;

    /** The head sweep's two ends: just below the chin and just above the hat. */
    static final float SWEEP_HEAD_START = 1.12f;
    static final float SWEEP_HEAD_END = -9.12f;

    /** Each part's across, in 1/16-block units, and its half-width along it. */
    private static final float[] ACROSS = {0, -1, 1, 0, 0};
    /**
     * HALF_WIDTH is read in blocks around world positions by the particle effects.
     */
    private static final float[] HALF_WIDTH = {0.27f, 0.15f, 0.15f, 0.15f, 0.15f};

    /** Per-player sweep and hit state. */
    private static final Int2ObjectMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();
    /** Per-player look, reused frame to frame. */
    private static final Int2ObjectMap<Look> LOOKS = new Int2ObjectOpenHashMap<>();

    private static final class Track {
        long changedAt = Long.MIN_VALUE;
        boolean suited;
        /** One bit per part whose effects have begun; -1 when the change was joined late. */
        int begun;
        /** Clock tick the last hit's flash starts at. */
        long hitAt = Long.MIN_VALUE / 4;
        boolean hitPending;
        /** Per-part flash delay, in ticks, from the hit's direction. */
        final float[] hitDelay = new float[PARTS.length];
        /** The last drawn world position of every part's edge. */
        final double[] edges = new double[PARTS.length * 3];
        final boolean[] edgeSeen = new boolean[PARTS.length];
        /** Game time the edges were last drawn. */
        long seenAt = Long.MIN_VALUE / 4;
    }

    /**
     * One frame's answer: how far each part is made, how bright its moving
     * edge glows, and its hit flash.
     */
    public record Look(float[] made, float[] edges, float[] hits) {
        public float made(Part part) { return made[part.ordinal()]; }

        public float edge(Part part) { return edges[part.ordinal()]; }

        public float hit(Part part) { return hits[part.ordinal()]; }

        /** The strongest flash worn anywhere. */
        public float hit() {
            float most = 0;
            for (float hit : hits) most = Math.max(most, hit);
            return most;
        }
    }

    /** The outward direction each part faces, as right, up and forward. */
    private static final float[][] FACING = {
            {0, 0.35f, 0.94f}, {0.94f, 0.35f, 0}, {-0.94f, 0.35f, 0},
            {0.3f, -0.95f, 0.1f}, {-0.3f, -0.95f, 0.1f}
    };

    /** The longest delay a hit's ripple gives a part, in ticks. */
    public static final float RIPPLE_TICKS = 3.0f;

    /**
     * Fill per-part flash delays from the hit's direction in the body's frame:
     * the part facing the blow flashes first.
     */
    public static void ripple(float right, float up, float forward, float[] delays) {
        float length = (float) Math.sqrt(right * right + up * up + forward * forward);
        // A source at the body's own point has no direction, so every part flashes at once.
        if (length < 1e-4f) {
            Arrays.fill(delays, 0);
            return;
        }
        // Starts below -1, the lowest a facing dotted with a unit direction can give, so the first
        // part always replaces it.
        float most = -2;

        for (int i = 0; i < FACING.length; i++) {
            delays[i] = (FACING[i][0] * right + FACING[i][1] * up + FACING[i][2] * forward) / length;
            most = Math.max(most, delays[i]);
        }

        for (int i = 0; i < FACING.length; i++) {
            // The part most facing the blow gets 0. Dots range over about -1..1, so the longest
            // delay is 1.5 * 2 = 3, which is RIPPLE_TICKS. A blow straight from the front (0, 0,
            // 1) gives the body 0, the arms 1.5 * 0.94 = 1.41 and the legs 1.5 * 0.84 = 1.26
            // ticks.
            delays[i] = 1.5f * (most - delays[i]);
        }
    }

    /** What a drawn suit wears: its light, style, ring hand, colour and glow. */
    public record Worn(Spectrum band, SuitStyle style, boolean ringLeft, int rgb, float ringGlow, boolean softGlow) {}

    /** How the suit stands on the player this frame, or null when there is none to draw. */
    public static @Nullable Look look(Player player, RingState state, float partialTick) {
        double time = (double) player.level().getGameTime() + partialTick;
        double since = time - state.suitChangedAt();
        boolean suited = state.suited();

        if (gone(since, suited)) {
            return null;
        }

        // There is one Look per entity id, rewritten in place on each call. A returned Look
        // changes on the next call for that player, so use it within the frame. Entries for
        // players no longer in the level are dropped in tick.
        Look look = LOOKS.computeIfAbsent(player.getId(), id -> new Look(
                new float[PARTS.length], new float[PARTS.length], new float[PARTS.length]));

        fill(look, since, suited, player.getMainArm() == HumanoidArm.LEFT, twoLights(state));

        float[] hits = look.hits();
        Track track = TRACKS.get(player.getId());

        for (Part part : PARTS) {
            hits[part.ordinal()] = hitFlash(track, part, partialTick);
        }

        return look;
    }

    /** The same answer at another moment, without hit flashes, written into {@code into}. */
    public static @Nullable Look lookAt(double sinceTicks, boolean suited, boolean ringLeft, Look into) {
        if (gone(sinceTicks, suited)) {
            return null;
        }

        fill(into, sinceTicks, suited, ringLeft, false);
        Arrays.fill(into.hits(), 0);
        return into;
    }

    /** Before the change, or long since dissolved: nothing to draw. */
    private static boolean gone(double since, boolean suited) {
        // The last part ends at 3 * 0.2 + 0.4 = 1.0 of the change, which is tick 30. A dissolved
        // suit stays drawable one tick past that, and nothing is drawn more than a tick before the
        // change's stamp.
        return since < -1 || !suited && since > 31;
    }

    private static void fill(Look look, double since, boolean suited, boolean ringLeft, boolean two) {
        float[] made = look.made();
        float[] edges = look.edges();

        for (Part part : PARTS) {
            float along = suited ? forming(part, ringLeft, two, since) : going(part, ringLeft, two, since);
            // Dissolving mirrors the eased curve, so made runs from 1 down to 0.
            made[part.ordinal()] = suited ? Ease.inOutCubic(along) : 1 - Ease.inOutCubic(along);
            // The edge only glows mid-sweep. It fades in over the first 12% of the part's progress
            // and out over the last 20%, and is 0 before and after.
            edges[part.ordinal()] = along <= 0 || along >= 1 ? 0
                    : Ease.smoothstep(0, 0.12f, along) * (1 - Ease.smoothstep(0.80f, 1, along));
        }
    }

    /** A part's progress through forming, from 0 to 1. */
    private static float forming(Part part, boolean ringLeft, boolean two, double since) {
        // Dividing by 30 makes the whole change 30 ticks long. A part of order n starts at 6n
        // ticks and is done 12 ticks later, so the legs (order 3) run from tick 18 to 30. The body
        // at tick 15 gives (0.5 - 0.2) / 0.4 = 0.75.
        return Ease.clamp01(((float) since / 30 - formOrder(part, ringLeft, two) * FORM_STEP) / FORM_SPAN);
    }

    private static float going(Part part, boolean ringLeft, boolean two, double since) {
        return Ease.clamp01(((float) since / 30 - dissolveOrder(part, ringLeft, two) * DISSOLVE_STEP) / DISSOLVE_SPAN);
    }

    /*
     * Parts form in order: the ring arm first, then the body, the other arm,
     * and the legs last; with two lights both arms start together.
     * Dissolving runs the same order backwards.
     */

    private static int formOrder(Part part, boolean ringLeft, boolean two) {
        return switch (part) {
            case RIGHT_ARM -> two ? 0 : ringLeft ? 2 : 0;
            case LEFT_ARM -> two ? 0 : ringLeft ? 0 : 2;
            case RIGHT_LEG, LEFT_LEG -> 3;
            case BODY -> 1;
        };
    }

    private static int dissolveOrder(Part part, boolean ringLeft, boolean two) {
        // Reverses the order, so dissolving takes the legs first and the ring arm last, and still
        // ends by tick 30.
        return 3 - formOrder(part, ringLeft, two);
    }

    static boolean twoLights(RingState state) {
        // Two rings of the same light draw as one suit.
        return state.wearsTwo() && RingItem.spectrum(state.ring()) != RingItem.spectrum(state.other());
    }

    /** A part's hit flash, fading out over {@link #HIT_TICKS} after its delay. */
    private static float hitFlash(@Nullable Track track, Part part, float partialTick) {
        // No flash shows until tick has worked out the hit's direction and cleared hitPending,
        // because the per-part delays are not filled yet.
        if (track == null || track.hitPending) {
            return 0;
        }

        // hitAt is a BearerPose.clock tick set one tick after the event. Each part then waits its
        // ripple delay on top of that.
        float since = BearerPose.clock() - track.hitAt + partialTick - track.hitDelay[part.ordinal()];

        if (since < 0 || since >= HIT_TICKS) {
            return 0;
        }

        float t = since / HIT_TICKS;
        // Quadratic fade: halfway through, 5 ticks in, the flash is at 0.25.
        return (1 - t) * (1 - t);
    }

    private static float start(Part part, boolean ringLeft, boolean two) {
        return switch (part) {
            // On the ring arm the sweep runs from the sleeve's end up to its top, and on the other
            // arm from the top down. With two lights both arms run upward from the end.
            case RIGHT_ARM -> two || !ringLeft ? SLEEVE_END : SLEEVE_TOP;
            case LEFT_ARM -> two || ringLeft ? SLEEVE_END : SLEEVE_TOP;
            default -> TOP;
        };
    }

    private static float end(Part part, boolean ringLeft, boolean two) {
        return switch (part) {
            case RIGHT_ARM -> two || !ringLeft ? SLEEVE_TOP : SLEEVE_END;
            case LEFT_ARM -> two || ringLeft ? SLEEVE_TOP : SLEEVE_END;
            default -> BOTTOM;
        };
    }

    /**
     * Baked models are shared by every player. Their parts are overwritten by copyFrom on each
     * draw, so every draw must copy the pose in before rendering.
     */
    private static final Map<ModelLayerLocation, HumanoidModel<AbstractClientPlayer>> BAKED = new HashMap<>();

    /** The look, unless the player has no ring state or is invisible. */
    public static @Nullable Look visibleLook(Player player, float partialTick) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state == null || player.isInvisible() ? null : look(player, state, partialTick);
    }

    /** Armour slots hidden under the suit, per player. */
    private static final Int2ObjectMap<EnumSet<EquipmentSlot>> ARMOUR_LEFT_OUT = new Int2ObjectOpenHashMap<>();

    /** Whether an armour piece draws, noting the worn pieces the suit hides. */
    public static boolean armourShown(LivingEntity entity, EquipmentSlot slot) {
        if (!(entity instanceof Player player)) {
            return true;
        }

        // This call gets no partial tick, so it takes the current frame's.
        Look look = visibleLook(player, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        boolean shown = look == null || SuitCover.armourShown(slot, look.made());
        EnumSet<EquipmentSlot> leftOut = ARMOUR_LEFT_OUT.get(player.getId());

        // A slot is noted as hidden only when something is worn in it. It drops out as soon as the
        // slot draws again or empties.
        if (!shown && !player.getItemBySlot(slot).isEmpty()) {
            ARMOUR_LEFT_OUT.computeIfAbsent(player.getId(), id -> EnumSet.noneOf(EquipmentSlot.class)).add(slot);
        } else if (leftOut != null) {
            leftOut.remove(slot);
        }

        return shown;
    }

    public static Set<EquipmentSlot> armourLeftOut(Player player) {
        EnumSet<EquipmentSlot> slots = ARMOUR_LEFT_OUT.get(player.getId());
        // Returns a copy, so callers can hold it while the live set changes.
        return slots == null ? Set.of() : Set.copyOf(slots);
    }

    /** The model part for a suit part. */
    public static ModelPart of(HumanoidModel<?> model, Part part) {
        return switch (part) {
            case BODY -> model.body;
            case RIGHT_ARM -> model.rightArm;
            case LEFT_ARM -> model.leftArm;
            case RIGHT_LEG -> model.rightLeg;
            case LEFT_LEG -> model.leftLeg;
        };
    }

    /** The inner suit model for this skin shape. */
    static HumanoidModel<AbstractClientPlayer> model(boolean slim) {
        return baked(SuitModel.inner(slim, tight()));
    }

    private static HumanoidModel<AbstractClientPlayer> baked(ModelLayerLocation layer) {
        // Each layer is baked once and kept. clear() does not drop these.
        return BAKED.computeIfAbsent(layer, at -> new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(at)));
    }

    /** Does the outer shell follow the skin, or sit a finger off it? */
    static boolean tight() {
        return GLConfig.CLIENT.settings().skinTightSuits();
    }

    /** A depth moved forward by how far a skin-tight suit sits in front of the skin, in 1/16 blocks. */
    private static float front(float z) {
        // A skin-tight suit sits 0.57 - 0.25 = 0.32 pixels further forward.
        return tight() ? z + 0.57f - 0.25f : z;
    }

    /** The suit's main colour. */
    static int colour(Player player, RingState state) {
        return state.isWorn()
                ? RingItem.palette(state.ring()).primary()
                : RingEffects.palette(player).primary();
    }

    /** Whether this light and style wear a mask. */
    public static boolean masked(Spectrum band, SuitStyle style, boolean slim) {
        return wearsMask(band, SuitModel.design(band, style, slim));
    }

    /** Hides the skin layers a skin-tight suit covers. */
    public static void coverSkin(AbstractClientPlayer player, PlayerModel<?> model, float partialTick) {
        if (!tight()) {
            return;
        }

        Look look = visibleLook(player, partialTick);
        if (look == null) {
            return;
        }

        coverSkin(model, look, masks(player) != SuitMasks.Worn.NONE);
    }

    /** The same, for callers that already hold the look. */
    public static void coverSkin(PlayerModel<?> model, Look look, boolean masked) {
        if (!tight()) {
            return;
        }

        float[] made = look.made();

        // These checks only ever turn layers off; nothing in this method turns them back on.
        if (SuitCover.skinLayerHidden(Part.BODY, made, true)) {
            model.jacket.visible = false;
        }

        if (SuitCover.skinLayerHidden(Part.RIGHT_ARM, made, true)) {
            model.rightSleeve.visible = false;
        }

        if (SuitCover.skinLayerHidden(Part.LEFT_ARM, made, true)) {
            model.leftSleeve.visible = false;
        }

        if (SuitCover.skinLayerHidden(Part.RIGHT_LEG, made, true)) {
            model.rightPants.visible = false;
        }

        if (SuitCover.skinLayerHidden(Part.LEFT_LEG, made, true)) {
            model.leftPants.visible = false;
        }

        if (SuitCover.hatHidden(headProgress(look), masked, true)) {
            model.hat.visible = false;
        }
    }

    /** Whether the suit hides this part's skin layer. */
    public static boolean coversSleeve(@Nullable Look look, Part part) {
        return look != null && SuitCover.skinLayerHidden(part, look.made(), tight());
    }

    /** One part's clipped draw this frame. */
    private static final class Piece {
        Part part;
        ModelPart model;
        final Vector3f origin = new Vector3f();
        /** One pixel along the part's length. */
        final Vector3f pixel = new Vector3f();
        /** One pixel across the part. */
        final Vector3f across = new Vector3f();
        /** The direction the edge travels along for this part. */
        Vector3f axis = pixel;
        float lo;
        float hi;
        float edge;
        float glow;
        boolean whole;
    }

    /**
     * Shared scratch arrays. A draw fills DRAWN from PIECES and DRAWN_SECOND from PIECES_SECOND.
     * Only one suit can be drawn at a time, and a Piece holds only until the next draw.
     */
    private static final Piece[] DRAWN = new Piece[PARTS.length];
    private static final Piece[] PIECES = new Piece[PARTS.length];
    private static final Piece[] DRAWN_SECOND = new Piece[PARTS.length];
    private static final Piece[] PIECES_SECOND = new Piece[PARTS.length];

    static {
        for (Part part : PARTS) {
            PIECES[part.ordinal()] = new Piece();
            PIECES_SECOND[part.ordinal()] = new Piece();
        }
    }

    /**
     * CLIPPED, AT and ACROSS_BY are reused on every call too. The vector edgeAt returns is
     * overwritten by the next call.
     */
    private static final ClippedConsumer CLIPPED = new ClippedConsumer();
    private static final Vector3f AT = new Vector3f();
    private static final Vector3f ACROSS_BY = new Vector3f();
    /** The last worn style per player, so a dissolve keeps its look after the ring is gone. */
    private static final Map<UUID, SuitStyle> LAST_STYLE = new ConcurrentHashMap<>();

    /** A one-part array, for drawing a single part. */
    public static Part[] alone(Part part) {
        return SINGLE_PARTS[part.ordinal()];
    }

    private static final Part[][] SINGLE_PARTS = new Part[PARTS.length][];

    static {
        for (Part part : PARTS) SINGLE_PARTS[part.ordinal()] = new Part[] {part};
    }

    /**
     * Draws the suit on a player. Two different lights split the suit into
     * halves, one per ring.
     */
    static void render(PoseStack poseStack, MultiBufferSource buffers, Player player, RingState state,
                       Look look, HumanoidModel<?> model, Part[] parts, boolean slim,
                       int light, boolean note) {
        boolean ringLeft = player.getMainArm() == HumanoidArm.LEFT;

        if (twoLights(state)) {
            Spectrum first = RingItem.spectrum(state.ring());
            Spectrum second = RingItem.spectrum(state.other());
            SuitStyle firstStyle = style(player, state);
            SuitStyle secondStyle = SuitStyle.of(state.other());
            SuitModel.Halves halves = SuitModel.halves(first, firstStyle, second, secondStyle, slim, !ringLeft);
            if (halves != null) {
                renderTwoLights(poseStack, buffers, player, state, look, model, parts, slim, light, note,
                        halves, first, firstStyle, second, secondStyle, ringLeft);
                return;
            }
            // Without halves to draw, fall back to the single suit
        }

        Spectrum band = state.isWorn() ? RingItem.spectrum(state.ring()) : RingEffects.spectrum(player);
        Worn worn = new Worn(band, style(player, state), ringLeft,
                colour(player, state), ringGlow(player, state), true);
        // Only a noted draw records edges for the forming effects; with note false the track is
        // left alone.
        drawOne(poseStack, buffers, worn, look, model, parts, slim, light, note ? player : null, null, null, 0);
    }

    /** Draws one side of a sweep over a player model. */
    public static void drawSweep(PoseStack poseStack, MultiBufferSource buffers, Worn worn, Look look,
                                 PlayerModel<AbstractClientPlayer> body, boolean slim,
                                 int light, Side side, float head, @Nullable float[] edges) {
        HumanoidModel<AbstractClientPlayer> suit = model(slim);
        // The baked suit model takes the body's pose before its parts are read.
        body.copyPropertiesTo(suit);
        drawOne(poseStack, buffers, worn, look, suit, PARTS, slim, light, null, edges, side, head);
    }

    /**
     * Which side of the hat to sweep when the mask comes or goes, or null when
     * nothing changes. Skin-tight suits only.
     */
    public static @Nullable Side hatSide(boolean wasMasked, boolean nowMasked) {
        if (!tight() || wasMasked == nowMasked) {
            return null;
        }

        return nowMasked ? Side.AHEAD : Side.FORMED;
    }

    /** Draws the hat clipped to one side of the head sweep. */
    public static void drawSweptHat(PoseStack poseStack, VertexConsumer consumer, ModelPart hat,
                                    float head, Side side, int light) {
        boolean ahead = side == Side.AHEAD;

        // An AHEAD sweep that has reached the end, or a FORMED one that has not begun, has nothing
        // to show.
        if (ahead ? head >= 0.998f : head <= 0.002f) {
            return;
        }

        // At the opposite extreme the whole hat draws unclipped.
        boolean whole = ahead ? head <= 0.002f
                : head >= 0.998f;
        float edge = Mth.lerp(head, SuitVisuals.SWEEP_HEAD_START, SuitVisuals.SWEEP_HEAD_END);
        float from = ahead ? SuitVisuals.SWEEP_HEAD_END : SuitVisuals.SWEEP_HEAD_START;
        poseStack.pushPose();
        hat.translateAndRotate(poseStack);
        Matrix4f pose = poseStack.last().pose();
        // The origin and one pixel down are worked out under the hat's own transform, in the space
        // its vertices are written in. The pose is popped before rendering because render applies
        // the transform itself.
        pose.transformPosition(HAT_ORIGIN.zero());
        pose.transformDirection(HAT_PIXEL.set(0, 1 / 16f, 0));
        poseStack.popPose();

        boolean shown = hat.visible;
        // The hat draws even when the skin model has hidden it. Its visibility is put back
        // afterwards.
        hat.visible = true;
        hat.render(poseStack, whole ? consumer
                        : CLIPPED.clip(consumer, HAT_ORIGIN, HAT_PIXEL, Math.min(from, edge), Math.max(from, edge)),
                light, OverlayTexture.NO_OVERLAY);
        hat.visible = shown;
    }

    private static final Piece HEAD = new Piece();
    private static final Vector3f HAT_ORIGIN = new Vector3f();
    private static final Vector3f HAT_PIXEL = new Vector3f();

    /** Whether the ring arm's sweep has passed the ring. */
    public static boolean ringCovered(Look look, boolean ringLeft) {
        Part arm = ringLeft ? Part.LEFT_ARM : Part.RIGHT_ARM;
        // The ring arm sweeps from HAND_TIP 10.62 toward SWEEP_SLEEVE_TOP -2.62, a span of 13.24.
        // The edge passes 7.65 once made reaches about (10.62 - 7.65) / 13.24 = 0.22.
        return Mth.lerp(look.made(arm), sweepStart(arm, ringLeft), sweepEnd(arm, ringLeft)) <= 7.6499996f;
    }

    /** Draws a suit of one design: solid layers, mask, plate, light and edge bands. */
    private static void drawOne(PoseStack poseStack, MultiBufferSource buffers, Worn worn, Look look,
                                HumanoidModel<?> model, Part[] parts, boolean slim,
                                int light, @Nullable Player noted, @Nullable float[] edges,
                                @Nullable Side side, float sweptHead) {
        Piece[] pieces = DRAWN;
        int count = 0;

        for (Part part : parts) {
            Piece piece = side == null ? piece(poseStack, look, part, of(model, part), worn.ringLeft(), slim)
                    : sweepPiece(poseStack, look, part, of(model, part), worn.ringLeft(), side);
            if (piece != null) pieces[count++] = piece;
        }

        if (edges != null) {
            // This runs before the empty check, so the caller's edges array is reset to NaN even
            // when no part is drawn.
            edges(pieces, count, slim, edges);
        }

        if (count == 0) {
            return;
        }

        if (noted != null) {
            note(noted, pieces, count, slim);
        }

        Spectrum band = worn.band();
        SuitModel.Design design = SuitModel.design(band, worn.style(), slim);

        if (design == null) {
            return;
        }

        Piece body = null;
        for (int i = 0; i < count; i++) {
            if (pieces[i].part == Part.BODY) body = pieces[i];
        }

        // A mask needs the body drawn this frame. On a sweep the head follows the given head
        // progress, not the look's.
        Piece head = wearsMask(band, design) && body != null
                ? side == null ? headPiece(poseStack, look, model, slim)
                : sweepHead(poseStack, sweptHead, model, slim, side) : null;
        // Order: the solid layer first, then the translucent outer shell, the head and the plate
        // over them.
        VertexConsumer solid = buffers.getBuffer(RenderType.armorCutoutNoCull(design.texture()));
        draw(poseStack, solid, pieces, count, light, -1);
        VertexConsumer meshed = buffers.getBuffer(RenderType.entityTranslucent(design.texture()));
        drawOuter(poseStack, meshed, pieces, count, slim, light, -1);

        if (head != null) {
            drawHead(poseStack, buffers, RenderType.armorCutoutNoCull(design.texture()),
                    RenderType.entityTranslucent(design.texture()), head, slim, light, -1);
            drawHair(poseStack, buffers, band, head, slim, light);
        }

        drawPlate(poseStack, buffers, design, body, light);

        // The flight aura's mask pass needs only the solid shape
        if (FlightAura.drawingMask()) {
            return;
        }

        drawLight(poseStack, buffers, worn.ringGlow(),
                worn.softGlow(), look, design, design, band, pieces, count, body, head, slim);

        // Edge bands and hit flashes are drawn once, with the formed side.
        if (side != Side.AHEAD) {
            drawEdgeBands(poseStack, buffers, look, pieces, count,
                    Spectrum.Palette.mix(worn.rgb(), 0xFFFFFF, 0.20f), true);
        }
    }

    /** The ring's current glow, or a dim one without a worn ring. */
    private static float ringGlow(Player player, RingState state) {
        if (!state.isWorn()) {
            // Without a worn ring the light layers still get a faint fixed glow.
            return 0.14f;
        }
        float partialTick = Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
        return RingVisuals.of(player).glow(player, state, partialTick);
    }

    /** Writes each glowing edge's position, NaN where a part has none. */
    private static void edges(Piece[] pieces, int count, boolean slim, float[] edges) {
        // NaN marks a part with no moving edge this frame. Part i's x, y and z sit at 3i, 3i + 1
        // and 3i + 2.
        Arrays.fill(edges, Float.NaN);

        for (int i = 0; i < count; i++) {
            Piece piece = pieces[i];

            if (piece.glow <= 0) {
                continue;
            }

            // Relative to the camera, as drawn.
            Vector3f at = edgeAt(piece, slim);
            int k = piece.part.ordinal() * 3;
            edges[k] = at.x();
            edges[k + 1] = at.y();
            edges[k + 2] = at.z();
        }
    }

    /** The worn ring's style, or the last one seen on the player. */
    private static SuitStyle style(Player player, RingState state) {
        if (state.isWorn()) {
            SuitStyle style = SuitStyle.of(state.ring());
            // Keyed by UUID, so the style outlives the entity id. tick does not prune it; only
            // clear drops it.
            LAST_STYLE.put(player.getUUID(), style);
            return style;
        }

        SuitStyle last = LAST_STYLE.get(player.getUUID());
        // A player never seen wearing a ring dissolves in the fallback style.
        return last != null ? last : SuitStyle.fallback();
    }

    /** Whether the design's head counts as a mask under the mask setting. */
    private static boolean wearsMask(Spectrum band, @Nullable SuitModel.Design design) {
        return design != null && SuitMasks.wearsMask(design.head(), GLConfig.CLIENT.settings().masks());
    }

    /** Which masks the player's suit wears. */
    public static SuitMasks.Worn masks(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);

        if (state == null) {
            return SuitMasks.Worn.NONE;
        }

        // Only client players have a skin model; anything else counts as wide.
        boolean slim = player instanceof AbstractClientPlayer client
                && client.getSkin().model() == PlayerSkin.Model.SLIM;

        if (twoLights(state)) {
            Spectrum first = RingItem.spectrum(state.ring());
            Spectrum second = RingItem.spectrum(state.other());
            return SuitMasks.worn(
                    wearsMask(first, SuitModel.design(first, style(player, state), slim)),
                    wearsMask(second, SuitModel.design(second, SuitStyle.of(state.other()), slim)),
                    GLConfig.CLIENT.settings().wholeMask());
        }

        Spectrum band = state.isWorn() ? RingItem.spectrum(state.ring()) : RingEffects.spectrum(player);
        return wearsMask(band, SuitModel.design(band, style(player, state), slim))
                ? SuitMasks.Worn.FIRST : SuitMasks.Worn.NONE;
    }

    /** The glowing band behind each moving edge, and each part's hit flash. */
    private static void drawEdgeBands(PoseStack poseStack, MultiBufferSource buffers, Look look,
                                      Piece[] pieces, int count, int glow, boolean hits) {
        VertexConsumer over = packAwareBuffers(buffers).getBuffer(GLRenderTypes.suitLight(SuitModel.white()));
        for (int i = 0; i < count; i++) {
            Piece piece = pieces[i];

            if (piece.glow > 0.003f) {
                // The band lies on the made side of the edge
                float behind = piece.edge + (piece.lo < piece.edge ? -EDGE : EDGE);
                piece.model.render(poseStack,
                        CLIPPED.clip(over, piece.origin, piece.axis,
                                Math.min(piece.edge, behind), Math.max(piece.edge, behind)),
                        15728880, OverlayTexture.NO_OVERLAY,
                        scaled(glow, piece.glow));
            }

            float hit = hits ? look.hit(piece.part) : 0;
            if (hit > 0.003f) {
                piece.model.render(poseStack, piece.whole ? over
                                : CLIPPED.clip(over, piece.origin, piece.axis, piece.lo, piece.hi),
                        15728880, OverlayTexture.NO_OVERLAY, scaled(glow, 0.32f * hit));
            }
        }
    }

    /** A suit split between two lights, with a seam where the halves meet. */
    private static void renderTwoLights(PoseStack poseStack, MultiBufferSource buffers, Player player,
                                        RingState state, Look look, HumanoidModel<?> model, Part[] parts,
                                        boolean slim, int light, boolean note, SuitModel.Halves halves,
                                        Spectrum first, SuitStyle firstStyle, Spectrum second, SuitStyle secondStyle,
                                        boolean ringLeft) {
        boolean firstRight = !ringLeft;
        int count = 0;
        int others = 0;
        Piece body = null;
        Piece otherBody = null;

        for (Part part : parts) {
            ModelPart modelPart = of(model, part);
            // Every part gets a piece for both halves. The first half is on the ring's side.
            Piece mine = piece(poseStack, look, part, modelPart, ringLeft, slim, PIECES, firstRight);
            Piece theirs = piece(poseStack, look, part, modelPart, ringLeft, slim, PIECES_SECOND, !firstRight);
            if (mine != null) {
                DRAWN[count++] = mine;
                if (part == Part.BODY) body = mine;
            }
            if (theirs != null) {
                DRAWN_SECOND[others++] = theirs;
                if (part == Part.BODY) otherBody = theirs;
            }
        }

        if (count == 0 && others == 0) {
            return;
        }

        if (note && count > 0) {
            note(player, DRAWN, count, slim);
        }

        SuitModel.Design firstAlone = SuitModel.design(first, firstStyle, slim);
        SuitModel.Design secondAlone = SuitModel.design(second, secondStyle, slim);
        boolean firstMasked = wearsMask(first, firstAlone);
        boolean secondMasked = wearsMask(second, secondAlone);
        SuitMasks.Worn masks = SuitMasks.worn(firstMasked, secondMasked,
                GLConfig.CLIENT.settings().wholeMask());
        // A head needs some mask and at least one half's body drawn this frame.
        Piece head = masks == SuitMasks.Worn.NONE || body == null && otherBody == null
                ? null : headPiece(poseStack, look, model, slim);
        /* A split mask is drawn by each half; a whole mask takes one light's design. */
        boolean split = masks == SuitMasks.Worn.SPLIT;
        Piece firstHead = split && firstMasked ? head : null;
        Piece secondHead = split && secondMasked ? head : null;
        // A whole mask uses the design of whichever light wears it. SPLIT leaves whole null, and
        // each half draws its own.
        SuitModel.Design whole = head == null ? null : masks == SuitMasks.Worn.FIRST ? firstAlone
                : masks == SuitMasks.Worn.SECOND ? secondAlone : null;

        drawHalf(poseStack, buffers, halves.first(), DRAWN, count, body, firstHead, slim, light);
        drawHalf(poseStack, buffers, halves.second(), DRAWN_SECOND, others, otherBody, secondHead, slim, light);

        if (whole != null) {
            drawHead(poseStack, buffers, RenderType.armorCutoutNoCull(whole.texture()),
                    RenderType.entityTranslucent(whole.texture()), head, slim,
                    light, -1);
        }

        if (FlightAura.drawingMask()) {
            return;
        }

        float ring = ringGlow(player, state);
        drawLight(poseStack, buffers, ring, true,
                look, halves.first(), halves.whole(), first, DRAWN, count, body, firstHead, slim);
        drawLight(poseStack, buffers, ring, true,
                look, halves.second(), null, second, DRAWN_SECOND, others, otherBody, secondHead, slim);
        if (whole != null) {
            drawHeadLight(poseStack, buffers, whole, head, slim);
        }
        drawEdgeBands(poseStack, buffers, look, DRAWN, count,
                Spectrum.Palette.mix(first.palette().primary(), 0xFFFFFF, 0.20f), true);
        // The second half passes hits false, so hit flashes are drawn once, with the first half.
        drawEdgeBands(poseStack, buffers, look, DRAWN_SECOND, others,
                Spectrum.Palette.mix(second.palette().primary(), 0xFFFFFF, 0.20f), false);

        Piece chest = body != null ? body : otherBody;
        if (halves.seam() != null && chest != null) {
            float made = look.made(Part.BODY);
            // The seam appears once the body is 82% made and is full at 97%.
            float met = Ease.smoothstep(MEET_FROM, 0.97f, made);
            if (met <= 0.003f) {
                return;
            }

            float time = player.level().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            /* The seam flares while the halves meet, then settles to a slow breath. */
            float flare = made < 0.999f ? met : 0;
            // sin(time * 0.12) repeats about every 52 ticks. It swings the seam between 0.48 and
            // 0.72 of met.
            float steady = met * (SEAM_GLOW + SEAM_BREATH * Mth.sin(time * 0.12f));
            int opaque = 15728880;

            /* The seam runs over the head only when both halves are masked. */
            Piece seamHead = firstHead != null && secondHead != null ? head : null;
            MultiBufferSource own = packAwareBuffers(buffers);
            drawSeam(poseStack, own, GLRenderTypes.suitGlow(halves.seam()),
                    chest, seamHead, slim, opaque, greyColour(steady));
            drawSeam(poseStack, own, GLRenderTypes.suitLight(halves.seam()),
                    chest, seamHead, slim, opaque, greyColour(SEAM_LIGHT * met + SEAM_FLARE * flare));
        }
    }

    /** One half's solid suit, outer shell, mask and plate. */
    private static void drawHalf(PoseStack poseStack, MultiBufferSource buffers, SuitModel.Design design,
                                 Piece[] pieces, int count, @Nullable Piece body, @Nullable Piece head,
                                 boolean slim, int light) {
        if (count > 0) {
            draw(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(design.texture())),
                    pieces, count, light, -1);
            drawOuter(poseStack, buffers.getBuffer(RenderType.entityTranslucent(design.texture())),
                    pieces, count, slim, light, -1);
        }

        if (head != null) {
            drawHead(poseStack, buffers, RenderType.armorCutoutNoCull(design.texture()),
                    RenderType.entityTranslucent(design.texture()), head, slim, light, -1);
        }

        drawPlate(poseStack, buffers, design, body, light);
    }

    /** The design's emblem plate on the body, if it has one. */
    private static void drawPlate(PoseStack poseStack, MultiBufferSource buffers,
                                  SuitModel.Design design, @Nullable Piece body, int light) {
        if (design.emblem() == null || body == null) {
            return;
        }

        drawPlate(poseStack, buffers.getBuffer(RenderType.armorCutoutNoCull(design.emblem().texture())),
                body, light, -1);
    }

    /** The plate model on the body, clipped like the body piece. */
    private static void drawPlate(PoseStack poseStack, VertexConsumer consumer, Piece body,
                                  int light, int color) {
        ModelPart plate = SuitModel.plate(tight());
        // The plate takes the body's pose and clip, so it forms with the chest.
        plate.copyFrom(body.model);
        plate.visible = true;
        plate.render(poseStack, body.whole ? consumer
                        : CLIPPED.clip(consumer, body.origin, body.axis, body.lo, body.hi),
                light, OverlayTexture.NO_OVERLAY, color);
    }

    /** The seam over the chest and its outer shell, and over the head when that is whole. */
    private static void drawSeam(PoseStack poseStack, MultiBufferSource buffers, RenderType type,
                                 Piece body, @Nullable Piece head, boolean slim, int light, int color) {
        VertexConsumer consumer = buffers.getBuffer(type);
        body.model.render(poseStack, consumer, light, OverlayTexture.NO_OVERLAY, color);

        ModelPart shell = of(SuitVisuals.outer(slim), Part.BODY);
        shell.copyFrom(body.model);
        shell.visible = true;
        shell.render(poseStack, consumer, light, OverlayTexture.NO_OVERLAY, color);

        // The seam crosses the head only when the head is fully made.
        if (head != null && head.whole) {
            drawHead(poseStack, buffers, type, type, head, slim, light, color);
        }
    }

    /** The outer shell over each piece, clipped like the piece. */
    private static void drawOuter(PoseStack poseStack, VertexConsumer consumer, Piece[] pieces, int count,
                                  boolean slim, int light, int color) {
        HumanoidModel<AbstractClientPlayer> outer = outer(slim);

        for (int i = 0; i < count; i++) {
            Piece piece = pieces[i];
            ModelPart part = of(outer, piece.part);
            // The outer part copies the piece's pose each time, because the shell model is shared.
            part.copyFrom(piece.model);
            part.visible = true;
            part.render(poseStack, piece.whole ? consumer
                            : CLIPPED.clip(consumer, piece.origin, piece.axis, piece.lo, piece.hi),
                    light, OverlayTexture.NO_OVERLAY, color);
        }
    }

    /** The mask arrives after the vest: the head waits for the chest, then climbs the rest of the way. */
    private static float headProgress(Look look) {
        // The head waits until the body is 55% made and finishes with it. A body at 0.775 gives
        // (0.775 - 0.55) / 0.45 = 0.5.
        return Ease.clamp01((look.made(Part.BODY) - HEAD_FROM) / 0.45f);
    }

    /** The head's piece, or null before it has started. */
    private static @Nullable Piece headPiece(PoseStack poseStack, Look look, HumanoidModel<?> model, boolean slim) {
        float made = headProgress(look);
        if (made <= 0.002f) {
            return null;
        }

        HumanoidModel<AbstractClientPlayer> outer = outer(slim);
        outer.head.copyFrom(model.head);
        outer.hat.copyFrom(model.head);
        ModelPart head = outer.head;
        outer.hat.visible = true;
        head.visible = true;

        // HEAD is shared by headPiece and sweepHead, so the piece holds only until the next call.
        Piece piece = HEAD;
        poseStack.pushPose();
        outer.head.translateAndRotate(poseStack);
        Matrix4f pose = poseStack.last().pose();
        pose.transformPosition(piece.origin.zero());
        pose.transformDirection(piece.pixel.set(0, 1 / 16f, 0));
        pose.transformDirection(piece.across.set(1 / 16f, 0, 0));
        poseStack.popPose();

        // Model y grows downward, so the edge climbs from the neck at 0.6 to -8.6, past the top of
        // the head.
        float edge = Mth.lerp(made, HEAD_START, HEAD_END);
        piece.part = Part.BODY;
        piece.model = outer.head;
        piece.lo = Math.min(HEAD_START, edge);
        piece.hi = Math.max(HEAD_START, edge);
        piece.edge = edge;
        piece.glow = 0;
        // Past 99.8% the head draws unclipped.
        piece.whole = made >= 0.998f;
        return piece;
    }

    /** The head's piece on one side of a sweep, or null when that side is empty. */
    private static @Nullable Piece sweepHead(PoseStack poseStack, float made, HumanoidModel<?> model, boolean slim, Side side) {
        boolean ahead = side == Side.AHEAD;

        if (ahead ? made >= 0.998f : made <= 0.002f) {
            return null;
        }

        HumanoidModel<AbstractClientPlayer> outer = outer(slim);
        outer.head.copyFrom(model.head);
        outer.hat.copyFrom(model.head);
        ModelPart head = outer.head;
        outer.hat.visible = true;
        head.visible = true;

        Piece piece = HEAD;
        poseStack.pushPose();
        outer.head.translateAndRotate(poseStack);
        Matrix4f pose = poseStack.last().pose();
        pose.transformPosition(piece.origin.zero());
        pose.transformDirection(piece.pixel.set(0, 1 / 16f, 0));
        pose.transformDirection(piece.across.set(1 / 16f, 0, 0));
        poseStack.popPose();

        float edge = Mth.lerp(made, SWEEP_HEAD_START, SWEEP_HEAD_END);
        float from = ahead ? SWEEP_HEAD_END : SWEEP_HEAD_START;
        piece.part = Part.BODY;
        piece.model = outer.head;
        piece.lo = Math.min(from, edge);
        piece.hi = Math.max(from, edge);
        piece.edge = edge;
        piece.glow = 0;
        piece.whole = ahead ? made <= 0.002f : made >= 0.998f;
        return piece;
    }

    /** The head and hat of the outer shell, clipped like the head piece. */
    private static void drawHead(PoseStack poseStack, MultiBufferSource buffers, RenderType headType,
                                 RenderType hatType, Piece head, boolean slim, int light, int color) {
        HumanoidModel<AbstractClientPlayer> outer = outer(slim);
        VertexConsumer headLayer = buffers.getBuffer(headType);
        outer.head.render(poseStack, head.whole ? headLayer : CLIPPED.clip(headLayer, head.origin, head.pixel, head.lo, head.hi),
                light, OverlayTexture.NO_OVERLAY, color);
        VertexConsumer hatLayer = buffers.getBuffer(hatType);
        outer.hat.render(poseStack, head.whole ? hatLayer : CLIPPED.clip(hatLayer, head.origin, head.pixel, head.lo, head.hi),
                light, OverlayTexture.NO_OVERLAY, color);
    }

    /** The light's hair over the mask, if it has any, clipped like the head. */
    private static void drawHair(PoseStack poseStack, MultiBufferSource buffers, Spectrum band,
                                 Piece head, boolean slim, int light) {
        ModelPart hair = SuitHair.model(band.name());

        if (hair == null) {
            return;
        }

        hair.copyFrom(outer(slim).head);
        hair.visible = true;

        VertexConsumer layer = buffers.getBuffer(RenderType.armorCutoutNoCull(SuitHair.texture(band.name())));
        hair.render(poseStack, head.whole ? layer
                        : CLIPPED.clip(layer, head.origin, head.pixel, head.lo, head.hi),
                light, OverlayTexture.NO_OVERLAY);
    }

    /** The suit's light layers, its mark and emblem glow, the backlight and the chest halo. */
    private static void drawLight(PoseStack poseStack, MultiBufferSource buffers, float ring,
                                         boolean soft, Look look, SuitModel.Design design, @Nullable SuitModel.Design halo,
                                         Spectrum band, Piece[] pieces, int count,
                                         @Nullable Piece body, @Nullable Piece head, boolean slim) {
        int opaque = 15728880;
        MultiBufferSource own = packAwareBuffers(buffers);

        if (design.light() != null) {
            int shine = greyColour(OWN_GLOW);
            int added = greyColour(OWN_LIGHT);

            VertexConsumer glowing = own.getBuffer(GLRenderTypes.suitGlow(design.light()));
            draw(poseStack, glowing, pieces, count, opaque, shine);
            drawOuter(poseStack, glowing, pieces, count, slim, opaque, shine);

            if (head != null) {
                drawHead(poseStack, own, GLRenderTypes.suitGlow(design.light()),
                        GLRenderTypes.suitGlow(design.light()), head, slim, opaque, shine);
            }

            VertexConsumer adding = own.getBuffer(GLRenderTypes.suitLight(design.light()));
            draw(poseStack, adding, pieces, count, opaque, added);
            drawOuter(poseStack, adding, pieces, count, slim, opaque, added);

            if (head != null) {
                drawHead(poseStack, own, GLRenderTypes.suitLight(design.light()),
                        GLRenderTypes.suitLight(design.light()), head, slim, opaque, added);
            }
        }

        if (design.marked() && body != null) {
            float liking = GLConfig.CLIENT.settings().suitGlow();
            float old = RingHalo.halo(liking);
            /* The halo only once the body has been made past the mark. */
            boolean about = soft && halo != null && halo.marked()
                    && (body.whole
                    || body.axis == body.pixel && body.hi >= halo.markDown() + 1);

            // The halo needs either a whole body or a lengthwise sweep whose made span reaches one
            // pixel past the mark. A split body sweeps across, so it waits until whole.
            boolean lit = about && behind(poseStack, buffers, body, halo, design.emblem() != null,
                    band, BEHIND_LIGHT * RingHalo.backlight(liking) * Math.clamp(ring, 0, 1.5f));

            // Light over the mark grows with the ring's glow, capped at 1, and with the body's hit
            // flash, all scaled by the halo value.
            int added = greyColour(old * (MARK_LIGHT + MARK_LIGHT_BY_RING * Math.min(ring, 1.0f) + 0.55f * look.hit(Part.BODY)));

            if (design.mark() != null) {
                mark(poseStack, buffers.getBuffer(GLRenderTypes.suitGlow(design.mark())), body, slim, -1);
                if (PackPasses.shouldMarkAgain(lit, design.emblem() != null, PackLight.keeps())) {
                    mark(poseStack, PackLight.after(GLRenderTypes.suitGlow(design.mark())), body, slim, -1);
                }

                if (old > 0) {
                    mark(poseStack, own.getBuffer(GLRenderTypes.suitLight(design.mark())), body, slim, added);
                }
            }

            if (design.emblem() != null) {
                drawPlate(poseStack, buffers.getBuffer(GLRenderTypes.suitGlow(design.emblem().glow())),
                        body, opaque, -1);
                // Dark lights get no added light over the emblem.
                if (!band.dark() && old > 0) {
                    drawPlate(poseStack, own.getBuffer(GLRenderTypes.suitLight(design.emblem().glow())),
                            body, opaque, added);
                }
            }

            if (about && !(old <= 0)) {
                poseStack.pushPose();
                body.model.translateAndRotate(poseStack);
                Vector3f at = poseStack.last().pose().transformPosition(MARK.set(
                        halo.markAcross() / 16f, halo.markDown() / 16f, front(MARK_FRONT) / 16f));
                poseStack.popPose();

                // In the world pass the halo is queued; elsewhere it is drawn at once, facing the
                // screen.
                if (RingRenderer.inWorldPass()) {
                    RingRenderer.queueHalo(at, ring, MARK_HALO * old, old, band);
                } else {
                    RingRenderer.haloImmediate(buffers, at, ring, MARK_HALO * old, old, band,
                            RingRenderer.SCREEN_LEFT, RingRenderer.SCREEN_UP);
                }
            }
        }
    }

    /** Depth of the backlight behind the plate or the mark, in 1/16 blocks. */
    private static final float BEHIND_PLATE = -2.64f;
    private static final float BEHIND_MARK = -2.62f;
    /** The backlight's strength before the halo setting and the ring's glow. */
    private static final float BEHIND_LIGHT = 0.3f;

    private static final float OWN_GLOW = 0.55f;
    private static final float OWN_LIGHT = 0.12f;
    private static final float MARK_LIGHT = 0.30f;
    private static final float MARK_LIGHT_BY_RING = 0.4f;

    /** The halo's depth in front of the mark, in 1/16 blocks. */
    private static final float MARK_FRONT = -2.9f;
    /** The halo's brightness against the halo setting. */
    private static final float MARK_HALO = 0.6f;

    private static final Vector3f MARK = new Vector3f();

    /** How far the body must be made before the two halves' seam shows. */
    private static final float MEET_FROM = 0.82f;
    private static final float SEAM_GLOW = 0.6f;

    /** The joined seam's breathing, its flare as the halves meet, and its added light. */
    private static final float SEAM_BREATH = 0.12f;
    private static final float SEAM_FLARE = 0.9f;
    private static final float SEAM_LIGHT = 0.18f;

    private static final float HEAD_FROM = 0.55f;

    /** The head sweep's two ends, from the neck to past the top of the head. */
    private static final float HEAD_START = 0.6f;
    private static final float HEAD_END = -8.6f;

    /** Where the chest's split edge sits for the forming effects, in 1/16 blocks. */
    private static final float CHEST_MIDDLE_DOWN = 6.0f;
    /** The emblem's place in front of and above the feet, in blocks. */
    private static final double EMBLEM_AHEAD = 0.16;
    private static final double EMBLEM_UP = 1.12;

    /** The mark layer on the body and its outer shell. */
    private static void mark(PoseStack poseStack, VertexConsumer consumer, Piece body, boolean slim, int color) {
        draw(poseStack, consumer, body, 15728880, color);
        drawOuter(poseStack, consumer, new Piece[] {body}, 1, slim, 15728880, color);
    }

    /** A glow quad behind the mark, facing backwards; false when too faint to draw. */
    private static boolean behind(PoseStack poseStack, MultiBufferSource buffers, Piece body,
                                  SuitModel.Design design, boolean plate, Spectrum band, float alpha) {
        // Below 0.003 nothing is drawn, and the caller treats the backlight as unlit.
        if (alpha <= 0.003f) {
            return false;
        }

        poseStack.pushPose();
        body.model.translateAndRotate(poseStack);

        Matrix4f pose = poseStack.last().pose();
        Vector3f at = pose.transformPosition(new Vector3f(design.markAcross(), design.markDown(),
                front(plate ? BEHIND_PLATE : BEHIND_MARK)).div(16));
        // The quad faces back along the body's -z.
        Vector3f facing = pose.transformDirection(new Vector3f(0, 0, -1));
        // The quad's half-extent in blocks
        float reach = pose.transformDirection(new Vector3f(0.325f, 0, 0)).length();
        poseStack.popPose();

        Fx.planar(PackLight.buffer(buffers, GLRenderTypes.fx(band.dark())), at.x(), at.y(), at.z(), facing,
                reach, Fx.Sprite.GLOW, band.light().primary(), alpha);
        return true;
    }

    /** The light layers of a mask drawn with one design over a split suit. */
    private static void drawHeadLight(PoseStack poseStack, MultiBufferSource buffers, SuitModel.Design design,
                                      Piece head, boolean slim) {
        if (design.light() == null) {
            return;
        }

        int opaque = 15728880;
        MultiBufferSource own = packAwareBuffers(buffers);
        drawHead(poseStack, own, GLRenderTypes.suitGlow(design.light()), GLRenderTypes.suitGlow(design.light()),
                head, slim, opaque, greyColour(OWN_GLOW));
        drawHead(poseStack, own, GLRenderTypes.suitLight(design.light()), GLRenderTypes.suitLight(design.light()),
                head, slim, opaque, greyColour(OWN_LIGHT));
    }

    /** The buffers the light layers draw into: the shader pack's own when it keeps them. */
    private static MultiBufferSource packAwareBuffers(MultiBufferSource buffers) {
        return PackLight.keeps() ? PackLight::after : buffers;
    }

    /** The grey colour for the given amount: all four channels equal. */
    private static int greyColour(float amount) {
        // 0.55 gives round(140.25) = 140, so 0x8C8C8C8C. Alpha equals the other channels.
        int v = channel(Math.clamp(amount, 0, 1) * 255);
        return v << 24 | v << 16 | v << 8 | v;
    }

    /** The outer shell for the shape in hand. */
    private static HumanoidModel<AbstractClientPlayer> outer(boolean slim) {
        return baked(SuitModel.outer(slim, tight()));
    }

    private static void draw(PoseStack poseStack, VertexConsumer consumer, Piece[] pieces, int count, int light, int color) {
        for (int i = 0; i < count; i++) {
            draw(poseStack, consumer, pieces[i], light, color);
        }
    }

    private static void draw(PoseStack poseStack, VertexConsumer consumer, Piece piece, int light, int color) {
        piece.model.render(poseStack, piece.whole ? consumer
                        : CLIPPED.clip(consumer, piece.origin, piece.axis, piece.lo, piece.hi),
                light, OverlayTexture.NO_OVERLAY, color);
    }

    /** One part's piece this frame, or nothing if it is not made or not visible. */
    private static @Nullable Piece piece(PoseStack poseStack, Look look, Part part, ModelPart model, boolean ringLeft, boolean slim) {
        return piece(poseStack, look, part, model, ringLeft, slim, PIECES, null);
    }

    /** As {@link #piece}, optionally split: {@code rightHalf} draws only that side of a two-light body. */
    private static @Nullable Piece piece(PoseStack poseStack, Look look, Part part, ModelPart model, boolean ringLeft,
                                         boolean slim, Piece[] store, @Nullable Boolean rightHalf) {
        float made = look.made(part);
        // Below 0.2% the part counts as not yet made. Above 99.8% it is drawn whole, without
        // clipping.
        if (made <= 0.002f || !model.visible) {
            return null;
        }

        boolean two = rightHalf != null;
        /* The split body sweeps across the chest, each half from its own side past the middle. */
        boolean across = two && part == Part.BODY;
        // Model x is negative on the right. The right half sweeps from -5 on its own side to 3
        // past the middle, and the left from 5 to -3. At made 0.5 the right edge is at -1, and the
        // halves overlap over the middle six pixels.
        float start = across ? rightHalf ? -5 : 5
                : start(part, ringLeft, two);
        float end = across ? rightHalf ? 3 : -3 : end(part, ringLeft, two);
        float edge = Mth.lerp(made, start, end);

        Piece piece = store[part.ordinal()];
        // axis is the vector the clip and edgeAt use. The split body clips across; every other
        // part clips along its length.
        piece.axis = across ? piece.across : piece.pixel;

        poseStack.pushPose();
        model.translateAndRotate(poseStack);
        Matrix4f pose = poseStack.last().pose();
        pose.transformPosition(piece.origin.zero());
        pose.transformDirection(piece.pixel.set(0, 1 / 16f, 0));
        pose.transformDirection(piece.across.set(1 / 16f, 0, 0));
        poseStack.popPose();

        piece.part = part;
        piece.model = model;
        piece.lo = Math.min(start, edge);
        piece.hi = Math.max(start, edge);
        piece.edge = edge;
        piece.glow = look.edge(part);
        piece.whole = made >= 0.998f;
        return piece;
    }

    /** The swept piece this frame on the given side, or nothing if that side is empty. */
    private static @Nullable Piece sweepPiece(PoseStack poseStack, Look look, Part part, ModelPart model, boolean ringLeft, Side side) {
        float made = look.made(part);
        boolean ahead = side == Side.AHEAD;

        if (!model.visible || (ahead ? made >= 0.998f : made <= 0.002f)) {
            return null;
        }

        float start = sweepStart(part, ringLeft);
        float end = sweepEnd(part, ringLeft);
        float edge = Mth.lerp(made, start, end);
        // AHEAD keeps the span from the edge to the end, FORMED from the start to the edge.
        float from = ahead ? end : start;

        Piece piece = PIECES[part.ordinal()];
        piece.axis = piece.pixel;

        poseStack.pushPose();
        model.translateAndRotate(poseStack);
        Matrix4f pose = poseStack.last().pose();
        pose.transformPosition(piece.origin.zero());
        pose.transformDirection(piece.pixel.set(0, 1 / 16f, 0));
        pose.transformDirection(piece.across.set(1 / 16f, 0, 0));
        poseStack.popPose();

        piece.part = part;
        piece.model = model;
        piece.lo = Math.min(from, edge);
        piece.hi = Math.max(from, edge);
        piece.edge = edge;
        // The ahead side gets no edge glow.
        piece.glow = ahead ? 0 : look.edge(part);
        piece.whole = ahead ? made <= 0.002f : made >= 0.998f;
        return piece;
    }

    /** Where a sweep starts along the part: the hand's tip on the ring arm. */
    static float sweepStart(Part part, boolean ringLeft) {
        return switch (part) {
            // Unlike start(), the ring arm starts at the hand's tip, so this sweep covers the hand
            // too.
            case RIGHT_ARM -> ringLeft ? SWEEP_SLEEVE_TOP : HAND_TIP;
            case LEFT_ARM -> ringLeft ? HAND_TIP : SWEEP_SLEEVE_TOP;
            default -> SWEEP_TOP;
        };
    }

    /** Where a sweep ends along the part. */
    static float sweepEnd(Part part, boolean ringLeft) {
        return switch (part) {
            case RIGHT_ARM -> ringLeft ? HAND_TIP : SWEEP_SLEEVE_TOP;
            case LEFT_ARM -> ringLeft ? SWEEP_SLEEVE_TOP : HAND_TIP;
            default -> SWEEP_BOTTOM;
        };
    }

    /** The position of this piece's edge, relative to the camera, at the part's outer side. */
    private static Vector3f edgeAt(Piece piece, boolean slim) {
        Part part = piece.part;
        // An arm's edge point sits one pixel outward, or half a pixel on slim arms.
        float across = ACROSS[part.ordinal()] * (slim && (part == Part.RIGHT_ARM || part == Part.LEFT_ARM) ? 0.5f : 1);
        /* A split body's edge runs across the chest, so it is placed partway down instead. */
        return piece.axis == piece.across
                ? AT.set(piece.across).mul(piece.edge).add(piece.origin).add(ACROSS_BY.set(piece.pixel).mul(6))
                : AT.set(piece.pixel).mul(piece.edge).add(piece.origin).add(ACROSS_BY.set(piece.across).mul(across));
    }

    /** Stores the drawn edges in world space, for the forming effects to follow. */
    private static void note(Player player, Piece[] pieces, int count, boolean slim) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The track is created on the first noted draw if tick has not made one yet.
        Track track = TRACKS.computeIfAbsent(player.getId(), id -> new Track());

        for (int i = 0; i < count; i++) {
            Piece piece = pieces[i];
            Part part = piece.part;
            Vector3f at = edgeAt(piece, slim);
            int k = part.ordinal() * 3;
            // Adding the camera to the camera-relative point gives the world positions the
            // tick-side effects use.
            track.edges[k] = camera.x + (double) at.x();
            track.edges[k + 1] = camera.y + (double) at.y();
            track.edges[k + 2] = camera.z + (double) at.z();
            track.edgeSeen[part.ordinal()] = true;
        }

        // edge() trusts these positions for only 3 ticks after this.
        track.seenAt = player.level().getGameTime();
    }

    /** The colour scaled by the amount, fully opaque. */
    private static int scaled(int rgb, float amount) {
        float k = Math.clamp(amount, 0, 1);
        // Always opaque. 0xFF8040 at 0.5 gives 0xFF804020.
        return 0xFF000000
                | channel((rgb >> 16 & 0xFF) * k) << 16
                | channel((rgb >> 8 & 0xFF) * k) << 8
                | channel((rgb & 0xFF) * k);
    }

    private static int channel(float value) {
        // Rounds and clamps to 0..255, so a channel can never spill into its neighbour.
        return Math.clamp(Math.round(value), 0, 0xFF);
    }

    /** Sounds and flashes for a suit event. */
    public static void onEvent(Player player, RingEventType type) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        Fx.light(state != null && state.isWorn()
                ? RingItem.spectrum(state.ring())
                : RingEffects.spectrum(player));
        int rgb = state != null ? colour(player, state)
                : RingEffects.palette(player).primary();

        switch (type) {
            case SUIT_UP -> {
                RingEffects.play(player, GLSounds.CONSTRUCT_FORM.get(), 0.9f, 1.15f);
                Fx.flash(() -> ring(player), 0.25f, 6, rgb, 0.6f);
            }
            case SUIT_DOWN -> RingEffects.play(player, GLSounds.CONSTRUCT_DISSOLVE.get(), 0.8f, 1.10f);
            case SUIT_HIT -> {
                /* The flash waits for the next tick, when the hit's direction is worked out. */
                Track track = TRACKS.computeIfAbsent(player.getId(), id -> new Track());
                // The flash starts next tick. hitPending holds it back until tick has filled the
                // delays.
                track.hitAt = BearerPose.clock() + 1;
                track.hitPending = true;
                RingEffects.play(player, GLSounds.CONSTRUCT_REMOVE.get(), 0.6f, 1.4f);
            }
            default -> {
            }
        }
    }

    /** Where the last damage came from, or null when it has no position. */
    public static @Nullable Vec3 findHitSource(Player player) {
        DamageSource source = player.getLastDamageSource();
        if (source == null) {
            return null;
        }

        Vec3 at = source.getSourcePosition();
        // A source with no position of its own falls back to its entity's; with neither, the
        // result is null.
        if (at == null && source.getEntity() != null) {
            at = source.getEntity().position();
        }
        return at;
    }

    /** A flash at the emblem and a ring flare when struck. */
    public static void struck(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state == null) {
            return;
        }
        Fx.light(state.isWorn()
                ? RingItem.spectrum(state.ring())
                : RingEffects.spectrum(player));
        Fx.flash(() -> emblem(player), 0.30f, 8, colour(player, state), 0.55f);
        RingVisuals.of(player).addFlare(0.6f);
    }

    /** A flash at the ring and a ring flare when the ring returns. */
    public static void returned(Player player) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        if (state == null) {
            return;
        }
        Fx.light(state.isWorn()
                ? RingItem.spectrum(state.ring())
                : RingEffects.spectrum(player));
        Fx.flash(() -> ring(player), 0.35f, 8, colour(player, state), 0.85f);
        RingVisuals.of(player).addFlare(0.4f);
    }

    /** Where the ring stands this frame. */
    static Vec3 ring(Player player) {
        return RingAnchors.position(player,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }

    /** The emblem's place on the chest, lowered while crouching. */
    static Vec3 emblem(Player player) {
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float yaw = Mth.lerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        // 1.12 blocks up, or 0.84 while crouching, both times the player's scale.
        double up = (EMBLEM_UP - (player.isCrouching() ? 0.28 : 0)) * player.getScale();

        // (-sin, cos) of the body yaw is forward, so the point sits 0.16 blocks in front.
        return player.getPosition(partialTick).add(-Mth.sin(yaw) * EMBLEM_AHEAD, up, Mth.cos(yaw) * EMBLEM_AHEAD);
    }

    /** The tick at which a part starts forming. */
    public static float beginTick(Part part, boolean ringLeft) {
        // The ring arm starts at 0, the body at 6, the other arm at 12 and the legs at 18 ticks.
        return formOrder(part, ringLeft, false) * FORM_STEP * 30;
    }

    /**
     * Works out pending hit ripples, runs the forming and dissolving effects
     * and now and then drops state of players no longer in the level.
     */
    public static void tick(ClientLevel level) {
        long now = level.getGameTime();

        for (Int2ObjectMap.Entry<Track> entry : TRACKS.int2ObjectEntrySet()) {
            Track track = entry.getValue();
            if (!track.hitPending) {
                continue;
            }
            // Cleared even when the player is gone, so a hit never stays pending; the old delays
            // are kept then.
            track.hitPending = false;

            if (level.getEntity(entry.getIntKey()) instanceof Player player) {
                Vec3 from = findHitSource(player);
                if (from == null) {
                    Arrays.fill(track.hitDelay, 0);
                    continue;
                }

                // The source's direction in the body's frame: right, up from the chest, forward
                float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
                double dx = from.x - player.getX();
                double dz = from.z - player.getZ();
                // Up is measured from one block above the feet. Right and forward use the same
                // forward (-sin, cos) as emblem.
                ripple((float) -(dx * Mth.cos(yaw) + dz * Mth.sin(yaw)), (float) (from.y - player.getY() - 1),
                        (float) (-dx * Mth.sin(yaw) + dz * Mth.cos(yaw)), track.hitDelay);
            }
        }

        for (AbstractClientPlayer player : level.players()) {
            RingState state = player.getExistingDataOrNull(GLAttachments.RING);
            if (state == null) {
                continue;
            }

            long since = now - state.suitChangedAt();
            // Both branches give since <= 30, the 30-tick change.
            boolean changing = state.suited() ? since <= 30 : since <= 30;
            // Tracks are made only while a change runs, but players already tracked keep being
            // checked.
            if (!changing && !TRACKS.containsKey(player.getId())) {
                continue;
            }

            Track track = TRACKS.computeIfAbsent(player.getId(), id -> new Track());
            // A new stamp or a flipped suited state counts as a new change.
            if (track.changedAt != state.suitChangedAt() || track.suited != state.suited()) {
                track.changedAt = state.suitChangedAt();
                track.suited = state.suited();
                // A change already past halfway when first seen gets no effects
                track.begun = since > Math.max(30, 30) / 2 ? -1 : 0;
                // Gestures fire only for changes first seen in their first half.
                if (track.begun == 0) {
                    RingGestures.onSuitChanged(player, state);
                }
            }

            // After a late join, the whole change runs without effects.
            if (changing && track.begun != -1) {
                effects(player, state, track, since);
            }
        }

        // Every 128 ticks, state for entity ids no longer in the level is dropped. LAST_STYLE is
        // kept.
        if ((now & 0x7F) == 0) {
            TRACKS.keySet().removeIf(id -> level.getEntity(id) == null);
            LOOKS.keySet().removeIf(id -> level.getEntity(id) == null);
            ARMOUR_LEFT_OUT.keySet().removeIf(id -> level.getEntity(id) == null);
        }
    }

    /** Particles at each moving edge: motes while forming, flakes while dissolving. */
    private static void effects(AbstractClientPlayer player, RingState state, Track track, long since) {
        Fx.light(state.isWorn() ? RingItem.spectrum(state.ring()) : RingEffects.spectrum(player));
        int main = colour(player, state);
        boolean ringLeft = player.getMainArm() == HumanoidArm.LEFT;
        boolean two = twoLights(state);
        int second = two ? RingItem.palette(state.other()).primary() : main;
        RandomSource random = Fx.random();

        for (Part part : PARTS) {
            float along = state.suited() ? forming(part, ringLeft, two, since) : going(part, ringLeft, two, since);
            if (along <= 0 || along >= 1) {
                continue;
            }

            boolean right = part == Part.RIGHT_ARM || part == Part.RIGHT_LEG;
            boolean left = part == Part.LEFT_ARM || part == Part.LEFT_LEG;
            // With two lights, limbs on the side away from the ring take the second ring's colour.
            int rgb = two && (right && ringLeft || left && !ringLeft) ? second : main;
            Vec3 edge = edge(player, track, part, ringLeft, two,
                    state.suited() ? Ease.inOutCubic(along) : 1 - Ease.inOutCubic(along));

            int bit = 1 << part.ordinal();
            // Each part's stream starts once, on the first tick its edge moves.
            if ((track.begun & bit) == 0) {
                track.begun |= bit;
                if (state.suited() && state.isWorn() && formOrder(part, ringLeft, two) != 0) {
                    HologramPieces.stream(player, () -> edge, rgb);
                }
            }

            float half = HALF_WIDTH[part.ordinal()];
            if (state.suited()) {
                for (int i = Fx.count(2, 1); i > 0; i--) {
                    Vec3 from = edge.add((random.nextDouble() * 2 - 1) * half,
                            (random.nextDouble() - 0.5) * 0.06, (random.nextDouble() * 2 - 1) * half);
                    Vec3 out = from.subtract(edge).normalize().scale(0.03 + random.nextDouble() * 0.04)
                            .add(0, 0.02, 0);
                    Fx.mote(from, out, 6 + random.nextInt(6), 0.02f + random.nextFloat() * 0.02f,
                            Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.4f), 0.95f).gravity(0.006f).drag(0.88f);
                }

                // Sparks of both colours where the two halves meet on the chest
                if (two && part == Part.BODY && along > MEET_FROM) {
                    for (int i = Fx.count(5, 2); i > 0; i--) {
                        Vec3 from = edge.add(0, (random.nextDouble() - 0.5) * 0.7, 0);
                        Vec3 out = new Vec3(random.nextDouble() - 0.5, random.nextDouble() * 0.6,
                                random.nextDouble() - 0.5).normalize().scale(0.03 + random.nextDouble() * 0.05);
                        int colour = Spectrum.Palette.mix(random.nextBoolean() ? main : second, 0xFFFFFF, 0.35f);
                        Fx.mote(from, out, 8 + random.nextInt(8), 0.025f + random.nextFloat() * 0.025f, colour,
                                0.95f).gravity(0.004f).drag(0.86f);
                    }
                }
            } else {
                for (int i = Fx.count(4, 1); i > 0; i--) {
                    Vec3 from = edge.add((random.nextDouble() * 2 - 1) * half,
                            (random.nextDouble() - 0.5) * 0.08, (random.nextDouble() * 2 - 1) * half);
                    HologramPieces.flake(from,
                            from.subtract(edge).normalize().scale(0.004 + random.nextDouble() * 0.008), Vec3.ZERO,
                            rgb, random);
                }
            }
        }
    }

    /**
     * A part's edge in the world: where it was last drawn, if that was recent,
     * or else an estimate from the body's yaw and the part's pivot.
     */
    private static Vec3 edge(Player player, Track track, Part part, boolean ringLeft, boolean two, float made) {
        // A drawn edge no more than 3 ticks old is used in place of the estimate.
        if (track.edgeSeen[part.ordinal()] && player.level().getGameTime() - track.seenAt <= 3) {
            int k = part.ordinal() * 3;
            return new Vec3(track.edges[k], track.edges[k + 1], track.edges[k + 2]);
        }

        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float yaw = Mth.lerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        // Right of the body is (-cos, -sin) of the yaw.
        double rightX = -Mth.cos(yaw);
        double rightZ = -Mth.sin(yaw);
        double side = switch (part) {
            case BODY -> 0;
            case RIGHT_ARM -> 0.375;
            case LEFT_ARM -> -0.375;
            case RIGHT_LEG -> 0.12;
            case LEFT_LEG -> -0.12;
        };
        float pivot = switch (part) {
            case BODY -> 0;
            case RIGHT_ARM, LEFT_ARM -> 2;
            case RIGHT_LEG, LEFT_LEG -> 12;
        };
        // The split body's edge runs across, so its height is fixed at the chest's middle.
        float along = two && part == Part.BODY ? CHEST_MIDDLE_DOWN
                : Mth.lerp(made, start(part, ringLeft, two), end(part, ringLeft, two));
        // Model y 0 sits 24 pixels above the feet and grows downward. A body at made 0.5 has along
        // lerp(0.5, -0.32, 12.32) = 6.0, so up = (24 - 0 - 6) / 16 = 1.125 blocks.
        double up = (24 - pivot - along) / 16f;
        return player.getPosition(partialTick).add(rightX * side, up, rightZ * side);
    }

    /** Drops all per-player state. */
    public static void clear() {
        TRACKS.clear();
        LOOKS.clear();
        LAST_STYLE.clear();
        ARMOUR_LEFT_OUT.clear();
    }
}
