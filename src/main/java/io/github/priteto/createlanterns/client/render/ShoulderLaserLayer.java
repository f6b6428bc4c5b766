package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.client.ShoulderAnchors;
import io.github.priteto.createlanterns.client.flight.FlightAura;
import io.github.priteto.createlanterns.client.fx.ShoulderBeamsClient;
import io.github.priteto.createlanterns.construct.HardLightItem;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.ring.ShoulderAim;
import io.github.priteto.createlanterns.weapon.WeaponCogBlock;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.WeaponMountBlock;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the shoulder laser rifles of their bearers: a quarter size doll on the body in the
 * player layer, and full rigs placed in world space by {@link #renderWorld}.
 */
public class ShoulderLaserLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** The rifle's front end, in blocks along the doll's Z axis. */
    public static final float FRONT = -1f;
    /** The doll's scale on the body. */
    private static final float DOLL_SCALE = 0.25f;
    /** The doll's sideways offset from the body's centre. */
    private static final float DOLL_SIDE = 0.5f;
    /** The doll's upward offset on the body. */
    private static final float DOLL_UP = 0.3f;
    /** The doll's offset behind the body. */
    private static final float DOLL_BACK = 0.55f;
    /** The centre of a block face. */
    private static final float CENTRE = 0.5f;
    /** The point along the rifle the doll is centred on. */
    private static final float MIDDLE = 1.5f;
    /** The rifle's back face, in blocks from its origin. */
    private static final float BACK = 4f;
    /** The cog piece's offset along the rifle. */
    private static final float COG = 2f;
    /** The mount piece's offset along the rifle. */
    private static final float MOUNT = 3f;

    /** Degrees per tick the cog gear turns. */
    private static final float SPIN = 9f;

    /** The half-angle, in degrees, of the clear cone about the first-person view. */
    private static final float CLEAR_VIEW = 28f;
    /** The radius of the spheres down the rifle tested against the clear view, in rifle units. */
    private static final float BODY_RADIUS = 0.6f;

    /** The summon id used for the rifle's look when no summon applies. */
    private static final UUID NO_SUMMON = new UUID(0L, 0L);

    /** The batch the world-space rigs are drawn into. */
    private static final MultiBufferSource.BufferSource OWN =
            MultiBufferSource.immediate(new ByteBufferBuilder(64 << 10));
    /** The colours drawn by rifles, kept until a frame draws no rifle. */
    private static final Set<Integer> COLOURS = new HashSet<>();
    /** World-space rigs drawn this frame for other players or third person. */
    private static int drawn;
    /** World-space rigs drawn this frame in first person. */
    private static int firstPersonDrawn;
    /**
     * First-person rigs skipped this frame because they would block the view.
     */
    private static int hidden;
    /**
     * Quarter-size dolls drawn on bodies this frame.
     */
    private static int dolls;
    /** The previous frame's counts: {@link #nextFrame} clears the live ones. */
    private static int framesDrawn;
    private static int framesFirstPerson;
    private static int framesHidden;
    private static int framesDolls;

    public ShoulderLaserLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /** Moves the live counts into the previous frame's and resets them. */
    public static void nextFrame() {
        framesDrawn = drawn;
        framesFirstPerson = firstPersonDrawn;
        framesHidden = hidden;
        framesDolls = dolls;
        drawn = 0;
        firstPersonDrawn = 0;
        hidden = 0;
        dolls = 0;
        // No rifle drawn in the last frame: forget the colours.
        if (framesDrawn == 0 && framesFirstPerson == 0) {
            COLOURS.clear();
        }
    }

    public static int drawn() {
        // The larger of the live and previous counts, so a read taken partway through a frame
        // still sees a full frame's total.
        return Math.max(drawn, framesDrawn);
    }

    public static int firstPersonDrawn() {
        return Math.max(firstPersonDrawn, framesFirstPerson);
    }

    public static int hidden() {
        return Math.max(hidden, framesHidden);
    }

    public static int dolls() {
        return Math.max(dolls, framesDolls);
    }

    /** A copy of the colours the rifles drew. */
    public static Set<Integer> colours() {
        return Set.copyOf(COLOURS);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // The layer stays out of the ring renderer's world pass and the flight aura's mask pass,
        // so neither catches a doll. Invisible bearers show no rifle.
        if (RingRenderer.inWorldPass() || player.isInvisible() || FlightAura.drawingMask()) return;
        ShoulderBeamsClient.Bearer bearer = ShoulderBeamsClient.bearer(player);
        ModelPart body = getParentModel().body;
        if (bearer == null || !body.visible) return;
        for (var rifle : shown(bearer)) {
            float made = rifle.made(player.level(), partialTick);
            // A rifle made to 0.003 or less draws nothing. The same cutoff applies in renderWorld.
            if (made <= 0.003f) continue;
            pose.pushPose();
            // Ride the body part.
            body.translateAndRotate(pose);
            pose.translate(-ShoulderAnchors.sign(player, rifle.side()) * DOLL_SIDE, -DOLL_UP, DOLL_BACK);
            // Turns the block models over to sit in the body part's frame. The sideways and upward
            // offsets above are applied before this turn.
            pose.mulPose(Axis.ZP.rotationDegrees(180f));
            pose.scale(DOLL_SCALE, DOLL_SCALE, DOLL_SCALE);
            // Scaled by a quarter, this puts the point (0.5, 0.5, 1.5) on the rifle at the offset
            // spot.
            pose.translate(-CENTRE, -CENTRE, -MIDDLE);
            draw(pose, rifle, buffers, made, player.level(), player.getUUID(), partialTick);
            pose.popPose();
            dolls++;
        }
    }

    /**
     * Draws every bearer's rifles in world space relative to the camera. In first person, a
     * rifle that would block the view is skipped and counted as hidden.
     */
    public static void renderWorld(Camera camera, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 eye = camera.getPosition();
        Vector3f view = camera.getLookVector();
        Vec3 look = new Vec3(view.x(), view.y(), view.z());
        for (ShoulderBeamsClient.Bearer bearer : ShoulderBeamsClient.bearers(level)) {
            Player player = ShoulderBeamsClient.player(level, bearer);
            if (player == null || player.isInvisible()) continue;
            boolean own = ShoulderAnchors.firstPerson(player);
            ShoulderAim.Body body = ShoulderAnchors.body(player, partialTick);
            float scale = (float) body.scale();
            for (var rifle : shown(bearer)) {
                float made = rifle.made(level, partialTick);
                if (made <= 0.003f) continue;
                Vec3 mount = ShoulderAnchors.mount(player, rifle.side(), partialTick);
                // A going rifle keeps its own aim; a resting one follows the bearer's.
                Vec3 aim = rifle.going() ? rifle.aim()
                        : ShoulderBeamsClient.aim(player, rifle.side(), mount, partialTick);
                Vec3 muzzle = ShoulderAim.muzzle(mount, aim, scale);
                // Only the viewer's own rigs in first person are tested and can be hidden. Other
                // players' rigs are always drawn.
                if (own && blocksView(eye, look, muzzle, aim, scale)) { hidden++; continue; }
                // Each rig gets a fresh stack, because frame already holds the whole
                // camera-relative transform.
                PoseStack pose = new PoseStack();
                pose.mulPose(frame(muzzle, aim, ShoulderAim.roll(body, rifle.side()), scale, FRONT, eye));
                draw(pose, rifle, OWN, made, level, player.getUUID(), partialTick);
                if (own) firstPersonDrawn++;
                else drawn++;
            }
        }
        // One flush after every rig, so all of this frame's world-space rigs go out in a single
        // batch.
        OWN.endBatch();
    }

    /**
     * The camera-relative matrix a rifle is drawn under: moved to {@code at}, turned onto
     * the aim, rolled, scaled, and shifted so the point {@code along} the rifle sits at the
     * origin.
     */
    public static Matrix4f frame(Vec3 at, Vec3 aim, float roll,
                                 float scale, float along, Vec3 eye) {
        // Vertices take these steps from last to first. With along = FRONT = -1 the last translate
        // is (-0.5, -0.5, 1), which puts the front end's face centre on {@code at}. Subtracting
        // the eye keeps the coordinates small near the camera.
        return new Matrix4f()
                .translate(
                        (float) (at.x - eye.x),
                        (float) (at.y - eye.y),
                        (float) (at.z - eye.z))
                .rotate(ShoulderShots.turn(aim))
                .rotateZ(roll * Mth.DEG_TO_RAD)
                .scale(scale)
                .translate(-CENTRE, -CENTRE, -along);
    }

    /**
     * Whether spheres placed down the rifle from its muzzle reach into the clear cone about
     * the view direction, or contain the eye.
     */
    static boolean blocksView(Vec3 eye, Vec3 look, Vec3 muzzle, Vec3 forward, double scale) {
        double clear = Math.toRadians(CLEAR_VIEW);
        double radius = BODY_RADIUS * scale;
        // Eleven spheres, from 0 to 5 rifle units behind the muzzle in steps of 0.5. The small
        // slack keeps the last one at 5.
        for (double back = 0; back <= 5 + 1e-6; back += CENTRE) {
            Vec3 at = muzzle.subtract(forward.scale(back * scale)).subtract(eye);
            double out = at.length();
            if (out <= radius) return true; // inside it: no angle will miss
            // The clamp keeps rounding from pushing the cosine past ±1, where acos would return
            // NaN. Since out is greater than radius here, asin gets a value below 1.
            double off = Math.acos(Math.clamp(at.dot(look) / out, -1, 1))
                    - Math.asin(radius / out);
            if (off < clear) return true;
        }
        return false;
    }

    /** The rifles to draw: the going ones first, then the resting pair by side. */
    private static List<ShoulderBeamsClient.Rifle> shown(ShoulderBeamsClient.Bearer bearer) {
        // Going rifles come first, then side 0, then side 1. A side with no resting rifle is
        // skipped.
        List<ShoulderBeamsClient.Rifle> rifles = new ArrayList<>(bearer.going());
        for (int side = 0; side < 2; side++) {
            ShoulderBeamsClient.Rifle rifle = bearer.rifle(side);
            if (rifle != null) rifles.add(rifle);
        }
        return rifles;
    }

    /** One rifle under the given pose, clipped along its length while it is still being made. */
    private static void draw(PoseStack pose, ShoulderBeamsClient.Rifle rifle, MultiBufferSource buffers,
                             float made, Level level, UUID owner, float partialTick) {
        int colour = rifle.light().hardLight();
        VertexConsumer consumer = HardLightItemLooks.buffers(
                new HardLightItem(owner, rifle.side(), NO_SUMMON, colour), buffers).getBuffer(RenderType.cutout());
        // At made 1 or more the model is drawn whole with no clipping.
        if (made < 1f) {
            // Clip from the back face toward the front by the made fraction.
            var point = pose.last().pose();
            Vector3f back = point.transformPosition(new Vector3f(CENTRE, CENTRE, BACK));
            // The rifle runs from z = 4 back to z = -1, 5 blocks. With made = 0.4, the range
            // covers the back 2 blocks, up to z = 2.
            Vector3f along = point.transformPosition(new Vector3f(CENTRE, CENTRE, FRONT)).sub(back);
            consumer = new ClippedConsumer(consumer, back, along, 0f, made);
        }
        // The tick count is taken in double before the modulo, so the angle stays in [0, 360) and
        // keeps float precision. For example, 50 ticks × 9 = 450°, which wraps to 90°.
        float spin = (float) ((level.getGameTime() - rifle.since() + partialTick) * SPIN % 360.0);
        parts(pose, consumer, spin);
        // Only the RGB part is kept, so colours differing only in alpha count as one.
        COLOURS.add(colour & 0xFFFFFF);
    }

    /** The rifle, cog and mount pieces, drawn from the registry's own models. */
    private static void parts(PoseStack pose, VertexConsumer consumer, float spin) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        ModelBlockRenderer models = blocks.getModelRenderer();
        // All pieces face north, so their models lie along the same axis as FRONT and BACK.
        BlockState rifle = GLBlocks.LASER_RIFLE.get().defaultBlockState()
                .setValue(WeaponHeadBlock.FACING, Direction.NORTH);
        BlockState cog = GLBlocks.WEAPON_COG.get().defaultBlockState()
                .setValue(WeaponCogBlock.FACING, Direction.NORTH);
        BlockState mount = GLBlocks.WEAPON_MOUNT.get().defaultBlockState()
                .setValue(WeaponMountBlock.FACING, Direction.NORTH);

        model(models, pose, consumer, rifle, blocks.getBlockModel(rifle));

        pose.pushPose();
        pose.translate(0, 0, COG);
        model(models, pose, consumer, cog, blocks.getBlockModel(cog));
        // The gear turns about the block face's centre.
        pose.translate(0.5f, 0.5f, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(spin));
        pose.translate(-0.5f, -0.5f, 0);
        model(models, pose, consumer, cog, WeaponModels.COG_GEAR.get());
        pose.popPose();

        pose.pushPose();
        pose.translate(0, 0, MOUNT);
        model(models, pose, consumer, mount, blocks.getBlockModel(mount));
        pose.popPose();
    }

    private static void model(ModelBlockRenderer models, PoseStack pose, VertexConsumer consumer,
                              BlockState state, BakedModel model) {
        // Every piece is drawn full bright with no overlay, whatever the light at the bearer.
        models.renderModel(pose.last(), consumer, state, model, 1f, 1f, 1f, LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, ModelData.EMPTY, RenderType.cutout());
    }
}
