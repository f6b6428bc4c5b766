package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.equipment.armor.DivingHelmetItem;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.flight.FlightAura;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.ring.DiveHelmet;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The diving helmet: a glass block drawn around the player's head in the ring's colour,
 * filling in from one end to the other as it forms and draining as it goes. The timing of
 * the rise lives in {@link io.github.priteto.createlanterns.ring.DiveHelmet}.
 */
@EventBusSubscriber(
    value = Dist.CLIENT,
    modid = "createlanterns"
)
public class DiveHelmetLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** The glass cube's size around the head. */
    private static final float SIZE = 21f / 32f;
    /** The cube's centre, model-space Y, relative to the head's pivot. */
    private static final float MIDDLE = -9f / 32f;

    /**
     * Brightness of the dim fill, as a fraction of the ring's colour.
     */
    private static final float FILL = 0.12f;
    /**
     * Peak brightness of the rim, scaled by the edge strength.
     */
    private static final float EDGE_LIGHT = 0.95f;
    /**
     * Alpha, 0..255, of the tinted glass under a shader pack.
     */
    private static final int PACK_ALPHA = 200;

    /**
     * UP is left out, so the cube's top face is never drawn.
     */
    private static final Direction[] SIDES = {
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    /** One player's fade bookkeeping: the state it is easing towards and where it started from. */
    private static final class Track {
        boolean on;
        float from;
        long changedAt;
    }

    private static final Int2ObjectMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();
    private static final ClippedConsumer CLIPPED = new ClippedConsumer();
    private static final RandomSource RANDOM = RandomSource.create();
    /** Scratch vectors for the clip span; render thread only. */
    private static final Vector3f NECK = new Vector3f();
    private static final Vector3f CROWN = new Vector3f();
    /** The level the tracking map is valid for: a new level must not inherit the last one's fades. */
    @Nullable
    private static ClientLevel trackedLevel;

    public DiveHelmetLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Updates every player's helmet state once per client tick and plays a sound when it
     * changes: a bubble column as the helmet forms, a pop as it goes.
     */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Runs before the null check, so leaving a level also drops every track.
        if (level != trackedLevel) {
            TRACKS.clear();
            trackedLevel = level;
        }
        // Game time stands still while paused, so no state changes or sounds are taken then.
        if (level == null || mc.isPaused()) return;
        long now = level.getGameTime();
        boolean wanted = GLConfig.CLIENT.settings().diveHelmet();
        // Ids seen this tick; tracks of players no longer in the level are dropped below.
        Set<Integer> seen = new HashSet<>();
        for (Player player : level.players()) {
            seen.add(player.getId());
            boolean on = wanted && DiveHelmet.shows(player);
            Track track = TRACKS.get(player.getId());
            if (track == null) {
                if (!on) continue; // Never (been) wearing: nothing to ease in from
                track = new Track();
                track.changedAt = now;
                TRACKS.put(player.getId(), track);
            } else if (track.on == on) {
                continue;
            }
            // Freezes how far the helmet had formed at the moment of change, so a reversal
            // mid-fade eases from there instead of jumping. A new track has on false, from 0 and
            // no elapsed time.
            track.from = DiveHelmet.made(track.on, track.from, now - track.changedAt);
            track.on = on;
            track.changedAt = now;
            sound(player, on);
        }
        TRACKS.keySet().removeIf(id -> !seen.contains(id));
    }

    private static void sound(Player player, boolean on) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (on) {
            // A bubble column, pitched high and soft
            mc.level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.PLAYERS,
                    0.3f, 1.5f, false);
        } else {
            // A single bubble popping
            mc.level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS,
                    0.35f, 1.3f, false);
        }
    }

    /** How far this player's helmet has formed, from the tick-stepped schedule. */
    public static float made(Player player, float partialTick) {
        Track track = TRACKS.get(player.getId());
        // A player never tracked has never worn the helmet, so nothing is formed.
        if (track == null) return 0;
        // The partial tick makes the fade move smoothly between ticks.
        return DiveHelmet.made(track.on, track.from,
                (double) player.level().getGameTime() + partialTick - track.changedAt);
    }

    /**
     * Whether the player wears a Create diving helmet that is currently shown, in which case
     * the glass helmet is not drawn.
     */
    public static boolean divingHelmetShown(Player player) {
        if (!(player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof DivingHelmetItem)) return false;
        SuitVisuals.Look look = SuitVisuals.visibleLook(player,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // With no suit look, the diving helmet counts as shown and the glass is skipped.
        return look == null || SuitCover.armourShown(EquipmentSlot.HEAD, look.made());
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.isInvisible() || FlightAura.drawingMask()) return;
        if (!getParentModel().head.visible) return;
        float made = made(player, partialTick);
        // Below this the helmet is too faint to see.
        if (made <= 0.003f) return;
        if (divingHelmetShown(player)) return;
        Spectrum band = RingEffects.spectrum(player);
        int rgb = band.palette().primary();
        BlockState glass = Blocks.GLASS.defaultBlockState();
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(glass);

        poseStack.pushPose();
        getParentModel().head.translateAndRotate(poseStack);
        poseStack.translate(0f, MIDDLE, 0f);
        poseStack.scale(SIZE, SIZE, SIZE);
        // Recentring the mesh last makes the scale above work about the cube's middle.
        poseStack.translate(-0.5f, -0.5f, -0.5f); // The block mesh runs 0..1 on every axis
        PoseStack.Pose pose = poseStack.last();
        // The clip span in posed space: NECK is one end, CROWN becomes the vector to the other
        pose.pose().transformPosition(0.5f, 1f, 0.5f, NECK);
        pose.pose().transformPosition(0.5f, 0f, 0.5f, CROWN);
        CROWN.sub(NECK);

        // The light passes go through PackLight's own source when it keeps them
        MultiBufferSource own = PackLight.keeps() ? PackLight::after : buffers;

        // 1) A dim fill in the ring's colour
        VertexConsumer over = own.getBuffer(GLRenderTypes.suitLight(SuitModel.white()));
        // Only the span from NECK up to made is drawn, so the fill rises with the helmet.
        draw(pose, model, glass, CLIPPED.clip(over, NECK, CROWN, 0f, made), scaled(rgb, FILL));

        // 2) The glass itself: tinted entity quads under a shader pack, the hologram otherwise
        VertexConsumer frame = IrisCompat.shaderPackInUse()
                ? new TintingConsumer(buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)),
                                      rgb, PACK_ALPHA, DefaultVertexFormat.NEW_ENTITY)
                : buffers.getBuffer(GLRenderTypes.hologram(InventoryMenu.BLOCK_ATLAS, band, rgb, false));
        draw(pose, model, glass, CLIPPED.clip(frame, NECK, CROWN, 0f, made), 0xFFFFFFFF);

        // 3) A bright band just behind the rising surface, fading in with the edge strength
        float edge = DiveHelmet.edge(made);
        if (edge > 0.003f) {
            VertexConsumer rim = own.getBuffer(GLRenderTypes.suitLight(SuitModel.white()));
            // The rim spans the last 0.16 behind the surface, clamped at 0. For example, made 0.5
            // lights 0.34 to 0.5.
            draw(pose, model, glass,
                 CLIPPED.clip(rim, NECK, CROWN, Math.max(0f, made - 0.16f), made),
                 scaled(Spectrum.Palette.mix(rgb, 0xFFFFFF, 0.2f), EDGE_LIGHT * edge));
        }
        poseStack.popPose();
    }

    private static void draw(PoseStack.Pose pose, BakedModel model, BlockState glass, VertexConsumer consumer, int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // An unsigned shift keeps alpha in 0..255. A signed shift would give -1 for 0xFFFFFFFF.
        float a = (argb >>> 24) / 255f;
        for (Direction side : SIDES) {
            // Reseeding per side makes the model return the same quads every frame.
            RANDOM.setSeed(42);
            for (BakedQuad quad : model.getQuads(glass, side, RANDOM, ModelData.EMPTY, null)) {
                consumer.putBulkData(pose, quad, r, g, b, a, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }
    }

    /** Fill colours are opaque integers: darken by scaling, not by faking an alpha. */
    private static int scaled(int rgb, float amount) {
        // The clamp keeps every channel within 0..255. For example, 0x80FF40 at 0.12 gives
        // 0xFF0F1F08.
        float k = Math.clamp(amount, 0f, 1f);
        int r = Math.round(((rgb >> 16) & 0xFF) * k);
        int g = Math.round(((rgb >> 8) & 0xFF) * k);
        int b = Math.round((rgb & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
