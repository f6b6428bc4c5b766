/*
 * Listens at the head of the loot-table advancement trigger without cancelling, so Deeds sees the
 * player and the table key before vanilla tests any criteria.
 */
package io.github.priteto.createlanterns.mixin;

import io.github.priteto.createlanterns.calling.Deeds;

import net.minecraft.advancements.critereon.LootTableTrigger;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every loot table rolled for a player to the deeds (plunder, treasure, pilfering). */
@Mixin(LootTableTrigger.class)
abstract class LootTableTriggerMixin {

    @Inject(method = "trigger", at = @At("HEAD"))
    private void createlanterns$lootRolled(ServerPlayer player, ResourceKey<LootTable> lootTable, CallbackInfo ci) {
        // Nothing is returned or cancelled here, so vanilla criteria matching still runs after
        // this call, whatever Deeds does.
        Deeds.lootRolled(player, lootTable);
    }
}
