package io.github.priteto.createlanterns.client.flight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.battery.CarriedLantern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** Draws both first-person arms reaching forward while soaring with empty hands. */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class FlightHands {
    /** Soar progress at which the vanilla hands give way to the drawn reaching arms. */
    private static final float SWAP = 0.5f;
    /** How far the hands sink out of view while the reach fades in or out. */
    private static final float HAND_SINK = 0.75f;
    /** Frame counter and the frame the arms were last drawn in, so they are drawn once per frame. */
    private static long frame, drawn = -1;
    /**
     * How free the hands are, 0-1. Ramps down at {@link #BUSY} per tick while
     * anything occupies them and back up at {@link #FREE_RATE} once they are free.
     */
    private static float free = 1;
    /**
     * Rates are per tick. Fully busy from free takes about 3 ticks (1 / 0.35); fully free again
     * takes 5 (1 / 0.2).
     */
    private static final float BUSY = 0.35f;
    private static final float FREE_RATE = 0.2f;
    /** Below this progress the arms are left wholly to the vanilla animation. */
    private static final float FROM = 0.02f;

    private FlightHands() {}

    /** Once per game frame: advances the frame counter and eases {@link #free}. */
    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Pre event) {
        frame++;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // With no player the value resets, so the next world starts with the hands free.
            free = 1;
            return;
        }
        // Scaling by the frame's tick delta keeps the easing at the same pace at any frame rate.
        float ticks = event.getPartialTick().getGameTimeDeltaTicks();
        free =
                areHandsFree(player)
                        ? Math.min(1, free + FREE_RATE * ticks)
                        : Math.max(0, free - BUSY * ticks);
    }

    /**
     * Sinks the vanilla main hand as soaring begins, then replaces the vanilla
     * hands with both arms reaching forward.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Skipped when viewing through another entity, when invisible, and while scoping.
        if (player == null
                || mc.getCameraEntity() != player
                || player.isInvisible()
                || player.isScoping()) return;

        float soar = soarAmount(player, event.getPartialTick());
        if (soar < FROM) return;

        // Partly soaring: sink the vanilla main hand out of view.
        if (soar < SWAP) {
            if (event.getHand() == InteractionHand.MAIN_HAND)
                event.getPoseStack().translate(0, -HAND_SINK * smooth(soar / SWAP), 0);
            return;
        }

        // Soaring: cancel the vanilla hands and draw both arms once per frame.
        event.setCanceled(true);
        // Each hand fires its own event, and both arms are drawn from the main-hand one. The frame
        // check keeps a repeat event in the same frame from drawing them twice.
        if (event.getHand() != InteractionHand.MAIN_HAND || drawn == frame) return;
        drawn = frame;
        if (!(mc.getEntityRenderDispatcher().getRenderer(player)
                instanceof PlayerRenderer renderer)) return;

        // Rescales soar from SWAP..1 to 0..1 before easing; soar 0.75 gives 0.5.
        float rise = smooth((soar - SWAP) / (1 - SWAP));
        float t = player.tickCount + event.getPartialTick();
        for (boolean left : new boolean[] {false, true}) {
            PoseStack pose = event.getPoseStack();
            // Each arm gets its own push and pop, so one arm's transforms never carry into the
            // other's.
            pose.pushPose();
            reach(pose, left, rise, t);
            if (left) renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
            else renderer.renderRightHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
            pose.popPose();
        }
    }

    /** The client's live soaring-pose strength for {@code player}, 0 when not soaring. */
    public static float soarAmount(LocalPlayer player, float partialTick) {
        FlightPose pose = FlightPose.of(player);
        // Multiplying by the eased free value fades the soaring pose out as soon as the hands
        // become busy.
        return pose == null ? 0 : pose.soar(partialTick) * pose.blend(partialTick) * smooth(free);
    }

    /** True when not carrying anything and not mid-swing or mid-use. */
    private static boolean areHandsFree(LocalPlayer player) {
        return player.getMainHandItem().isEmpty()
                && player.getOffhandItem().isEmpty()
                && !CarriedLantern.carrying(player)
                && !player.swinging
                && !player.isUsingItem();
    }

    /**
     * Smoothstep on input clamped to 0-1, so the result stays in 0-1; 0.25 gives 0.15625.
     */
    private static float smooth(float x) {
        float t = Mth.clamp(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Poses one arm reaching forward with a slight buffet driven by {@code t};
     * {@code rise} fades the pose in from below.
     */
    static void reach(PoseStack pose, boolean left, float rise, float t) {
        // Mirrors the sideways offset and yaw for the left arm.
        float side = left ? -1 : 1;
        // Different rates and a phase offset per arm keep the two from bobbing in step.
        float buffet = 0.012f * Mth.sin(t * (left ? 0.91f : 0.83f) + (left ? 1.7f : 0f));
        pose.translate(
                side * 0.50f,
                -0.62f - (1 - rise) * HAND_SINK + buffet,
                -0.35f);
        pose.mulPose(Axis.YP.rotationDegrees(side * 24f));
        pose.mulPose(Axis.XP.rotationDegrees(-70f - (1 - rise) * 30f));
        pose.translate(side * 5f / 16f, -0.125f, 0f);
    }
}
