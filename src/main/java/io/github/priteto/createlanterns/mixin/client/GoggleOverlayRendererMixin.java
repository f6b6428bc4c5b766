package io.github.priteto.createlanterns.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer;

import io.github.priteto.createlanterns.client.CentralBatteryGoggles;
import io.github.priteto.createlanterns.client.construct.HardLightGoggles;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the construct and Central Battery readouts to Create's goggle tooltip, and the worn ring as a construct's icon. */
@Mixin(GoggleOverlayRenderer.class)
abstract class GoggleOverlayRendererMixin {

    /**
     * Before the check that drops an empty tooltip (the second isEmpty in the method), so Create's own
     * lines are in and a block with only our lines still shows them.
     */
    @Inject(method = "renderOverlay", at = @At(value = "INVOKE", target = "Ljava/util/List;isEmpty()Z", ordinal = 1))
    private static void createlanterns$readouts(GuiGraphics graphics, DeltaTracker deltaTracker, CallbackInfo ci,
            @Local List<Component> tooltip, @Local BlockPos pos, @Local BlockEntity blockEntity) {
        HardLightGoggles.read(tooltip, pos, blockEntity);
        CentralBatteryGoggles.read(tooltip, pos);
    }

    @WrapOperation(method = "renderOverlay", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;renderItem(Lnet/minecraft/world/item/ItemStack;II)V"))
    private static void createlanterns$ringIcon(GuiGraphics graphics, ItemStack icon, int x, int y, Operation<Void> original,
            @Local BlockPos pos) {
        original.call(graphics, HardLightGoggles.icon(icon, pos), x, y);
    }
}
