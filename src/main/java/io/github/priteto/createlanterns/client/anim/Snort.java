package io.github.priteto.createlanterns.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.dust.EmotionDust;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * A first-person hand animation: while the held item is being used for a
 * snort, lift it toward the nose with a small bob.
 */
public final class Snort {

    // Vertical offset toward the nose at full lift.
    static final float NOSE = -0.4f;
    static final float SNIFF = 0.03f;     // bob amplitude

    private Snort() {}

    /**
     * @return whether the snort pose was applied to {@code pose}
     */
    public static boolean held(PoseStack pose, LocalPlayer player,
                               HumanoidArm arm, ItemStack stack,
                               float partialTick, float swingProgress) {
        // A left-handed player's left arm holds the main hand, so compare against the main arm
        // rather than against LEFT or RIGHT.
        InteractionHand hand = arm == player.getMainArm()
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // Returning false leaves pose untouched. The lift applies only while this exact hand is
        // using an item with ticks left.
        if (!EmotionDust.snorted() || !player.isUsingItem()
                || player.getUsedItemHand() != hand || player.getUseItemRemainingTicks() <= 0)
            return false;

        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Fraction of the use duration still remaining.
        float elapsed = player.getUseItemRemainingTicks() - partialTick + 1;
        // Starts near 1 and falls toward 0 as use goes on. For example, 32 remaining of a 32-tick
        // use at partialTick 1 gives 1.
        float snort = elapsed / stack.getUseDuration(player);
        // The bob starts once a fifth of the use has passed. |sin| repeats every 6 ticks and peaks
        // at SNIFF.
        if (snort < 0.8f)
            pose.translate(0, Mth.abs(Mth.sin(elapsed / 6f * Mth.PI)) * SNIFF, 0);
        // Stays near full lift for most of the use, dropping off only at the start.
        float eased = 1f - (float) Math.pow(snort, 27f);
        // For example, snort 0.9 gives eased ≈ 0.94 and snort 0.8 gives ≈ 0.998. side mirrors the
        // x offset, yaw and roll for the left arm.
        pose.translate(eased * 0.6f * side, eased * NOSE, 0);
        pose.mulPose(Axis.YP.rotationDegrees(side * eased * 90f));
        pose.mulPose(Axis.XP.rotationDegrees(eased * 10f));
        pose.mulPose(Axis.ZP.rotationDegrees(side * eased * 30f));

        // Base hand position, lowered by the equip progress.
        pose.translate(side * 0.56f, -0.52f + swingProgress * -0.6f, -0.72f);
        return true;
    }
}
