/*
 * Checks four positions just before the glue packet handler first reads the held item, and cancels
 * handling when any of them lies in a construct sub-level.
 */
package io.github.priteto.createlanterns.mixin.simulated;

import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Merging glue is refused when either end, or the block it faces,
 * lies in a construct.
 */
@Mixin(PlaceMergingGluePacket.class)
abstract class PlaceMergingGluePacketMixin {
    /**
     * With ordinal = 0 the check lands before the first getItemInHand call, so a refused packet
     * stops before the held item is read.
     */
    @Inject(method = "handle", require = 0, cancellable = true,
        at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/server/level/ServerPlayer;"
                + "getItemInHand(Lnet/minecraft/world/InteractionHand;)"
                + "Lnet/minecraft/world/item/ItemStack;"))
    private void createlanterns$noGlueOnHardLight(CallbackInfo ci,
                                                  @Local ServerPlayer player, @Local Level level) {
        PlaceMergingGluePacket packet = (PlaceMergingGluePacket)(Object)this;
        // The four positions are the two glued blocks plus the block each one faces. A parent at
        // (0,64,0) facing east adds (1,64,0).
        List<BlockPos> ends = List.of(packet.parentPos(), packet.childPos(),
            packet.parentPos().relative(packet.parentFacing()),
            packet.childPos().relative(packet.childFacing()));

        for (BlockPos end : ends) {
            // Positions are checked in list order, and the first one found in a construct cancels
            // handling and skips the rest.
            if (SableConstructs.isConstruct(Sable.HELPER.getContaining(level, end))) {
                ci.cancel();
                return;
            }
        }
    }
}
