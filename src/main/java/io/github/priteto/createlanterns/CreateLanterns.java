/*
 * Wires the mod into NeoForge when the loader constructs it. Registries and content go on the mod
 * bus, gameplay listeners go on the game bus, and Create's contraption movement checks get two
 * hooks. Some parts depend on the build or on other mods: ship blocks are added only when Edition
 * allows them, and the hard-light listeners only when Cosmonautics reports itself installed. The
 * three config specs are registered last, and id() builds namespaced ids for the rest of the mod.
 */
package io.github.priteto.createlanterns;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.equipment.goggles.GogglesItem;

import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.compat.Curios;
import io.github.priteto.createlanterns.config.SettingsSync;
import io.github.priteto.createlanterns.construct.ConstructSync;
import io.github.priteto.createlanterns.construct.Crossings;
import io.github.priteto.createlanterns.construct.HardLightFuel;
import io.github.priteto.createlanterns.construct.HardLightPatches;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.foundry.FoundryDisplay;
import io.github.priteto.createlanterns.foundry.FoundryHeat;
import io.github.priteto.createlanterns.network.GLNetwork;
import io.github.priteto.createlanterns.recipe.AnyFluidIngredient;
import io.github.priteto.createlanterns.recipe.AnyItemIngredient;
import io.github.priteto.createlanterns.recipe.ConfigCondition;
import io.github.priteto.createlanterns.recipe.ConfigRecipes;
import io.github.priteto.createlanterns.recipe.StaffSwapRecipe;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.registry.GLCreativeTabs;
import io.github.priteto.createlanterns.registry.GLCriteria;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.registry.GLEffects;
import io.github.priteto.createlanterns.registry.GLEntities;
import io.github.priteto.createlanterns.registry.GLFeatures;
import io.github.priteto.createlanterns.registry.GLFluids;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.registry.GLLootModifiers;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLShipBlocks;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.RingSight;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.WeaponMountBlockEntity;
import io.github.priteto.createlanterns.weapon.WeaponParts;
import io.github.priteto.createlanterns.weapon.laser.LaserCharge;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.slf4j.Logger;

/**
 * Mod entry point. Registers the mod's content, listeners and configs on the NeoForge buses.
 */
@Mod(CreateLanterns.MOD_ID)
public final class CreateLanterns {
    public static final String MOD_ID = "createlanterns";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Receives the mod's own event bus from NeoForge, whose listeners fire during loading;
     * NeoForge.EVENT_BUS below carries in-game events instead.
     */
    public CreateLanterns(IEventBus modEventBus, ModContainer modContainer) {
        GLRegistries.register(modEventBus);
        // A lit ring counts as wearing goggles.
        modEventBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() ->
                GogglesItem.addIsWearingPredicate(RingSight::lit)));
        GLDataComponents.register(modEventBus);
        GLAttachments.register(modEventBus);
        GLSounds.register(modEventBus);
        GLFeatures.register(modEventBus);
        GLBlocks.register(modEventBus);
        GLItems.register(modEventBus);
        GLFluids.register(modEventBus);
        GLEffects.register(modEventBus);
        // With the baked values (stage "alpha", ships false), Edition.of picks ALPHA and reads
        // ships as false, so ship blocks are not registered in this build. This call is also what
        // first loads Edition and runs its one-time decode.
        if (Edition.ships()) {
            GLShipBlocks.register(modEventBus);
        }
        GLBlockEntities.register(modEventBus);
        GLEntities.register(modEventBus);
        GLLootModifiers.register(modEventBus);
        GLCriteria.register(modEventBus);
        GLCreativeTabs.register(modEventBus);
        ConfigCondition.register(modEventBus);
        ConfigRecipes.register(modEventBus);
        StaffSwapRecipe.register(modEventBus);
        AnyItemIngredient.register(modEventBus);
        AnyFluidIngredient.register(modEventBus);
        modEventBus.addListener(FoundryHeat::registerDataMaps);
        FoundryDisplay.register(modEventBus);
        modEventBus.addListener(LaserCharge::registerDataMaps);
        modEventBus.addListener(WeaponMountBlockEntity::registerCapabilities);
        // Weapon parts count as attached so contraptions move them together.
        BlockMovementChecks.registerAttachedCheck(WeaponParts::attached);
        // LOWEST priority with receiveCanceled false means placed runs after other handlers of the
        // placement event, and not at all if one of them cancelled it.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST, false, BlockEvent.EntityPlaceEvent.class, WeaponHeadBlock::placed);
        NeoForge.EVENT_BUS.addListener(WeaponHeadBlock::settle);
        // HIGH priority puts hideTanks ahead of normal-priority listeners of the same event.
        if (Cosmonautics.installed()) {
            modEventBus.addListener(EventPriority.HIGH, HardLightFuel::hideTanks);
            modEventBus.addListener((FMLCommonSetupEvent event) -> Crossings.logWarperSupport());
        }
        Curios.register(modEventBus);
        modEventBus.addListener(GLNetwork::register);
        SettingsSync.register(modEventBus);
        SableConstructs.registerSplitListener();
        // Any position where HardLightPatches reports a patch returns FAIL, so contraptions refuse
        // to move that block; every other position gets PASS from this check.
        BlockMovementChecks.registerMovementAllowedCheck((state, level, pos) ->
                HardLightPatches.at(level, pos) ? BlockMovementChecks.CheckResult.FAIL : BlockMovementChecks.CheckResult.PASS);
        SableConstructs.onChange(ConstructSync::broadcast);
        // Each spec gets its own config type: SERVER values load per world on the server, CLIENT
        // values only on clients, and COMMON values on both sides.
        modContainer.registerConfig(ModConfig.Type.SERVER, GLConfig.SERVER_SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, GLConfig.CLIENT_SPEC);
        modContainer.registerConfig(ModConfig.Type.COMMON, GLConfig.COMMON_SPEC);
    }

    /** An id in this mod's namespace. */
    public static ResourceLocation id(String path) {
        // For example, id("lantern") gives createlanterns:lantern.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
