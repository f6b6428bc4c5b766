package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.battery.CarriedLantern;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A creative-mode slot set into the off hand is refused while a lantern is carried.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerImplMixin {

    /**
     * Runs where the handler first asks for creative mode, so on the server thread.
     */
    @Inject(method = "handleSetCreativeModeSlot", cancellable = true, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerPlayerGameMode;isCreative()Z"))
    private void createlanterns$keepOffhand(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
        if (CarriedLantern.shouldBlockCreativeSlot(((ServerGamePacketListenerImpl) (Object) this).player,
            packet.slotNum(), packet.itemStack())) ci.cancel();
    }
}
