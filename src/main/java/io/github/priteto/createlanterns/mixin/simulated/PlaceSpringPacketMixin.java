package io.github.priteto.createlanterns.mixin.simulated;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.simulated_team.simulated.index.SimBlocks;
import dev.simulated_team.simulated.network.packets.PlaceSpringPacket;

import io.github.priteto.createlanterns.construct.ConstructService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Springs are only placed where the player may place, and placed
 * springs are checked against constructs afterwards.
 */
@Mixin(PlaceSpringPacket.class)
abstract class PlaceSpringPacketMixin {

    /**
     * Placed at the first getItemInHand call, so a refused spot ends handling before the item is
     * used.
     */
    @Inject(method = "handle", require = 0, cancellable = true,
        at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/server/level/ServerPlayer;getItemInHand(Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/item/ItemStack;"))
    private void createlanterns$placesOnlyWhereItMay(CallbackInfo ci,
                                                     @Local ServerPlayer player,
                                                     @Local Level world,
                                                     @Share("before") LocalRef<ItemStack> before) {
        PlaceSpringPacket packet = (PlaceSpringPacket)(Object)this;

        if (world instanceof ServerLevel level) {
            // Only the faced positions, where springs are placed, are checked.
            if (!ConstructService.mayPlace(player, level, createlanterns$ends(packet))) {
                ci.cancel();
                return;
            }

            ItemStack held = player.getItemInHand(packet.hand());
            // When handling is cancelled or the level is not a server level, before stays null and
            // the RETURN hook does nothing.
            before.set(held.copy());
            // Paired with afterUse in the RETURN hook.
            ConstructService.beforeUse(player, packet.hand(), held);
        }
    }

    /**
     * RETURN covers every return of handle, so an earlier return there also reaches this
     * hook.
     */
    @Inject(method = "handle", require = 0, at = @At("RETURN"))
    private void createlanterns$countsWhatItPlaced(CallbackInfo ci,
                                                   @Local ServerPlayer player,
                                                   @Local Level world,
                                                   @Share("before") LocalRef<ItemStack> before) {
        PlaceSpringPacket packet = (PlaceSpringPacket)(Object)this;

        // Springs the construct refuses are removed again and the held
        // stack is restored.
        if (before.get() != null && world instanceof ServerLevel level) {
            // Only ends that now hold a spring count, so a spring that was never placed is not
            // checked or removed.
            List<BlockPos> placed = createlanterns$ends(packet).stream()
                .filter(pos -> level.getBlockState(pos).is((Block) SimBlocks.SPRING.get()))
                .toList();

            if (!placed.isEmpty()
                && !ConstructService.placing(player, level, placed)) {
                    // Every placed spring is removed, not only some, when the construct refuses
                    // them.
                    for (BlockPos pos : placed) level.removeBlock(pos, false);
                    // Players with infinite materials are not charged, so their hand is left as it
                    // is.
                    if (!player.hasInfiniteMaterials())
                        player.setItemInHand(packet.hand(), before.get());
            }

            // Runs whether or not anything was placed, closing what beforeUse opened.
            ConstructService.afterUse(player);
        }
    }

    /**
     * These are the blocks each end faces, not the clicked blocks themselves.
     */
    private static List<BlockPos> createlanterns$ends(PlaceSpringPacket packet) {
        return List.of(packet.parentPos().relative(packet.parentFacing()),
            packet.childPos().relative(packet.childFacing()));
    }
}
