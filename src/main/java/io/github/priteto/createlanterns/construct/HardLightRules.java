/*
 * Event listeners that keep hard light from behaving like ordinary blocks: drops, explosion
 * damage, portals and patch edits are cancelled, while use, placing and breaking by players are
 * handed to ConstructService for its decision and follow-up. A break is checked by one listener
 * and reported by another that runs last, and every server tick ends with ConstructService.settle.
 */
package io.github.priteto.createlanterns.construct;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** World rules for hard-light constructs and patches: use, placing, breaking, drops and explosions. */
@EventBusSubscriber(modid = "createlanterns")
public final class HardLightRules {
    private HardLightRules() {
    }

    @SubscribeEvent
    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player)
            ConstructService.beforeUse(player, event.getHand(), event.getItemStack());
    }

    @SubscribeEvent
    static void onToolUse(BlockEvent.BlockToolModificationEvent event) {
        // Tilling rooted dirt on hard light is refused even in a simulated check; any other real
        // tool change inside a patch is refused, while simulated checks there still pass.
        if (event.getItemAbility() == ItemAbilities.HOE_TILL && event.getState().is(Blocks.ROOTED_DIRT)
                && event.getLevel() instanceof Level level && SableConstructs.isHardLight(level, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (!event.isSimulated() && event.getLevel() instanceof Level level && HardLightPatches.at(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onDrops(BlockDropsEvent event) {
        // Drops are cancelled for every hard-light position, however the block was broken.
        if (SableConstructs.isHardLight(event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    static void onItemDropped(EntityJoinLevelEvent event) {
        // No item entities join the level while a hard-light wrench is at work.
        if (HardLightWrench.wrenching() && event.getEntity() instanceof ItemEntity) event.setCanceled(true);
    }

    @SubscribeEvent
    static void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        if (event.getLevel() instanceof Level level && SableConstructs.isConstructBlock(level, event.getPos()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // A multi-block placement reports every replaced snapshot, so one half of a bed or door
        // landing in a patch cancels the whole placement.
        List<BlockSnapshot> snapshots = event instanceof BlockEvent.EntityMultiPlaceEvent multi
                ? multi.getReplacedBlockSnapshots() : List.of(event.getBlockSnapshot());
        List<BlockPos> positions = snapshots.stream().map(BlockSnapshot::getPos).toList();
        // any() skips the per-position lookups when no patch exists; after a cancel the player's
        // hands are resynced so the held stack matches the server.
        if (HardLightPatches.any() && positions.stream().anyMatch(pos -> HardLightPatches.at(level, pos))) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) ConstructService.resyncHands(player);
            return;
        }
        // Outside patches ConstructService.placing decides for players; placements by other
        // entities go through.
        if (event.getEntity() instanceof ServerPlayer player && !ConstructService.placing(player, level, positions))
            event.setCanceled(true);
    }

    @SubscribeEvent
    static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player
                && !ConstructService.mayChange(player, level, event.getPos())) event.setCanceled(true);
    }

    /**
     * Lowest priority puts this after onBreak and other listeners, and since it does not ask for
     * cancelled events it only sees breaks that went ahead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onBroken(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player)
            ConstructService.broken(player, level, event.getPos());
    }

    @SubscribeEvent
    static void onExplosion(ExplosionEvent.Detonate event) {
        // Removing positions from the affected list spares construct and patch blocks while the
        // rest of the blast proceeds.
        if (event.getLevel() instanceof ServerLevel level) event.getAffectedBlocks().removeIf(pos -> SableConstructs.constructAt(level, pos) != null || HardLightPatches.at(level, pos));
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        ConstructService.settle(event.getServer());
    }
}
