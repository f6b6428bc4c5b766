package io.github.priteto.createlanterns.construct;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Wrench use on hard light: only the construct's permitted players may wrench
 * it, and their inventory is restored afterwards.
 */
public final class HardLightWrench {

    /** Set while a wrench use on hard light is running. */
    private static boolean wrenching;

    private HardLightWrench() {}

    /** Whether a wrench use on hard light is running. */
    public static boolean wrenching() {
        return wrenching;
    }

    /** Whether the block at {@code pos} is part of a construct or a hard-light patch. */
    public static boolean isHardLight(ServerLevel level, BlockPos pos) {
        return SableConstructs.constructAt(level, pos) != null
            || HardLightPatches.at(level, pos);
    }

    /**
     * Runs {@code wrench}. On hard light it fails for players who may not change
     * the block; for those who may, every inventory slot is restored as it
     * stood before the use.
     */
    public static InteractionResult wrench(UseOnContext context, Supplier<InteractionResult> wrench) {
        if (!(context.getLevel() instanceof ServerLevel level)
            || !isHardLight(level, context.getClickedPos())) {
            // Off hard light, or on the client, the wrench runs with no checks and no restore.
            return wrench.get();
        }
        // A missing player or one who is not a server player fails too.
        if (!(context.getPlayer() instanceof ServerPlayer player)
            || !ConstructService.mayChange(player, level, context.getClickedPos())) {
            // Hard light the player may not change is not wrenched at all.
            return InteractionResult.FAIL;
        }

        Inventory inventory = player.getInventory();
        List<ItemStack> kept = new ArrayList<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Copies are needed because stacks are mutable; bare references would change along
            // with the wrench use.
            kept.add(inventory.getItem(slot).copy());
        }
        wrenching = true;
        try {
            return wrench.get();
        } finally {
            // Cleared in finally, so a throwing wrench use still resets the flag and restores the
            // inventory.
            wrenching = false;
            // Put back every slot the wrench use changed.
            for (int slot = 0; slot < kept.size(); slot++) {
                // ItemStack.matches compares item, count and components; only slots that differ
                // are written back.
                if (!ItemStack.matches(inventory.getItem(slot), kept.get(slot))) {
                    inventory.setItem(slot, kept.get(slot));
                }
            }
        }
    }
}
