package io.github.priteto.createlanterns.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.priteto.createlanterns.battery.CarriedLantern;
import io.github.priteto.createlanterns.ring.RingFlight;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A creative-mode slot set into the off hand is refused while a lantern is carried; a flying
 * bearer's move too quick for a walk is let through as far as his ring allows.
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

    /**
     * Asked only of a move already found too quick; a trusted bearer's move within his allowance passes.
     */
    @ModifyExpressionValue(method = "handleMovePlayer", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;isSingleplayerOwner()Z"))
    private boolean createlanterns$ringFlight(boolean owner, @Local(argsOnly = true) ServerboundMovePlayerPacket packet) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).player;
        return owner || RingFlight.allowsMove(player,
            Math.sqrt(player.distanceToSqr(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()))));
    }
}
