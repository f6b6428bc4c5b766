package io.github.priteto.createlanterns.mixin.curios;

import io.github.priteto.createlanterns.compat.CuriosRings;

import java.util.function.Function;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.common.inventory.DynamicStackHandler;

/** Tells the ring bridge when the contents of a non-cosmetic Curios ring slot change,
 *  whoever writes them. */
@Mixin(DynamicStackHandler.class)
abstract class DynamicStackHandlerMixin extends ItemStackHandler {
    @Shadow
    protected Function<Integer, SlotContext> ctxBuilder;

    @Unique
    private boolean createlanterns$remembering;

    /** While Curios stores a slot's previous stack, changes are not reported. */
    @Inject(method = "setPreviousStackInSlot", at = @At("HEAD"))
    private void createlanterns$startRemembering(int slot, ItemStack stack, CallbackInfo ci) {
        createlanterns$remembering = true;
    }

    @Inject(method = "setPreviousStackInSlot", at = @At("RETURN"))
    private void createlanterns$stopRemembering(int slot, ItemStack stack, CallbackInfo ci) {
        createlanterns$remembering = false;
    }

    /** Any change to a ring slot's contents is reported to the bridge for the slot's
     *  entity. */
    @Override
    protected void onContentsChanged(int slot) {
        // The base handler is notified before the bridge, so its own bookkeeping is done first.
        super.onContentsChanged(slot);
        // Without a ctxBuilder there is no slot context to read, so the change goes unreported.
        if (createlanterns$remembering || ctxBuilder == null) {
            return;
        }
        SlotContext context = ctxBuilder.apply(slot);
        // Cosmetic slots are skipped. Calling equals on the literal makes a null identifier simply
        // not match.
        if (!context.cosmetic() && "ring".equals(context.identifier())) {
            CuriosRings.touched(context.entity());
        }
    }
}
