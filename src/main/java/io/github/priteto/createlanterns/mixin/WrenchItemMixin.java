/*
 * Wraps the whole of Create's WrenchItem.useOn so that HardLightWrench decides the result. It is
 * handed the original as a supplier, which it may call to let the normal wrench behaviour run.
 */
package io.github.priteto.createlanterns.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.equipment.wrench.WrenchItem;

import io.github.priteto.createlanterns.construct.HardLightWrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Create's wrench on hard light goes through the mod's guard.
 */
@Mixin(WrenchItem.class)
abstract class WrenchItemMixin {

    @WrapMethod(method = "useOn")
    private InteractionResult createlanterns$guardHardLight(UseOnContext context, Operation<InteractionResult> original) {
        // The lambda defers the original call, so the wrench's own action happens only if
        // HardLightWrench invokes the supplier.
        return HardLightWrench.wrench(context, () -> original.call(context));
    }
}
