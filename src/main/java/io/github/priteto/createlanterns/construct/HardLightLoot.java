/*
 * Global loot modifier that empties the drop list of a block broken at a construct position or
 * inside a hard-light patch and leaves every other roll untouched; its codec carries only the
 * standard loot conditions.
 */
package io.github.priteto.createlanterns.construct;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Clears the loot of a block broken inside a construct or a hard-light patch.
 */
public final class HardLightLoot extends LootModifier {
    public static final MapCodec<HardLightLoot> CODEC = RecordCodecBuilder.mapCodec(i -> codecStart(i).apply(i, HardLightLoot::new));

    public HardLightLoot(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        // The block-state parameter confines this to block loot, so tables rolled without one,
        // such as entity drops, keep their items; the origin is rounded down to a block with
        // containing, so x 3.7 is block 3.
        if (origin != null && context.hasParam(LootContextParams.BLOCK_STATE)
                && (SableConstructs.constructAt(context.getLevel(), BlockPos.containing(origin)) != null
                || HardLightPatches.at(context.getLevel(), BlockPos.containing(origin)))) {
            // The list is emptied in place and the same list is returned.
            loot.clear();
        }
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
