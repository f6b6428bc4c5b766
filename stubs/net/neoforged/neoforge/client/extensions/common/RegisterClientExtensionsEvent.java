// Stand-in for NeoForge's RegisterClientExtensionsEvent: fired on the mod bus; keeps the client extensions per block, item, fluid type and effect.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Map<Block, IClientBlockExtensions> BLOCKS = new HashMap<>();
    private static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    private static final Map<MobEffect, IClientMobEffectExtensions> MOB_EFFECTS = new HashMap<>();
    private static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPES = new HashMap<>();

    public RegisterClientExtensionsEvent() {
    }

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) {
            put(BLOCKS, block, extensions);
        }
    }

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike item : items) {
            put(ITEMS, item.asItem(), extensions);
        }
    }

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... mobEffects) {
        for (MobEffect effect : mobEffects) {
            put(MOB_EFFECTS, effect, extensions);
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) {
            put(FLUID_TYPES, type, extensions);
        }
    }

    public boolean isBlockRegistered(Block block) {
        return BLOCKS.containsKey(block);
    }

    public boolean isItemRegistered(Item item) {
        return ITEMS.containsKey(item);
    }

    private static <K, V> void put(Map<K, V> map, K key, V value) {
        if (map.putIfAbsent(key, value) != null) {
            throw new IllegalStateException("Client extensions for " + key + " are already registered");
        }
    }

    static IClientBlockExtensions block(Block block) {
        return BLOCKS.getOrDefault(block, IClientBlockExtensions.DEFAULT);
    }

    static IClientItemExtensions item(Item item) {
        return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT);
    }

    static IClientMobEffectExtensions mobEffect(MobEffect effect) {
        return MOB_EFFECTS.getOrDefault(effect, IClientMobEffectExtensions.DEFAULT);
    }

    static IClientFluidTypeExtensions fluidType(FluidType type) {
        return FLUID_TYPES.getOrDefault(type, IClientFluidTypeExtensions.DEFAULT);
    }
}
