/*
 * Injects at the head of every container menu click and passes the click's slot id, button, click
 * type and player to CarriedLantern. When it answers true, the vanilla click is cancelled before
 * any slot or carried stack changes.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.battery.CarriedLantern;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Menu clicks that would touch the off hand are refused while a lantern is carried.
 */
@Mixin(AbstractContainerMenu.class)
abstract class AbstractContainerMenuMixin {

    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void createlanterns$keepOffhand(int slotId, int button, ClickType type, Player player,
                                            CallbackInfo ci) {
        // Casting through Object gives the menu instance this mixin is merged into, so the check
        // sees the actual menu being clicked.
        if (CarriedLantern.shouldBlockClick((AbstractContainerMenu) (Object) this, slotId, button, type, player)) {
            // Cancelling at HEAD skips the whole vanilla click, so none of it is applied.
            ci.cancel();
        }
    }
}
