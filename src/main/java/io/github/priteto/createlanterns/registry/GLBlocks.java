/*
 * Declares every block of the mod as a static DeferredBlock on one DeferredRegister under the
 * "createlanterns" namespace, and register hands that register to the mod event bus. Each static
 * initialiser queues its entry as the class loads, so the fields must keep their textual order:
 * the register first, then each block before any List that names it. Private helpers build shared
 * property sets for batteries, display cases and weapon parts, so members of a family differ only
 * in colour, light, sound or block factory. The grouping lists let other code walk a family
 * without naming each member, and the burning wreckage field is null unless Edition.ships() is
 * true.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.battery.BrandLanternBlock;
import io.github.priteto.createlanterns.battery.LookedPowerBatteryBlock;
import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.battery.TerryTheBatteryBlock;
import io.github.priteto.createlanterns.calling.BurningWreckageBlock;
import io.github.priteto.createlanterns.central.CentralBatteryPartBlock;
import io.github.priteto.createlanterns.central.PowerCoreBlock;
import io.github.priteto.createlanterns.display.DisplayCaseBlock;
import io.github.priteto.createlanterns.planet.OaFlowerBlock;
import io.github.priteto.createlanterns.planet.OaGrassBlock;
import io.github.priteto.createlanterns.planet.OaShortGrassBlock;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.weapon.WeaponCogBlock;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.WeaponMountBlock;
import io.github.priteto.createlanterns.weapon.glove.BoxingGloveBlock;
import io.github.priteto.createlanterns.weapon.glove.GloveCogBlock;
import io.github.priteto.createlanterns.weapon.glove.GloveMountBlock;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlock;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

public final class GLBlocks {
    /**
     * This must stay the first static field because every initialiser below calls registerBlock on
     * it; declared any later, it would still be null when they run.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("createlanterns");

    /**
     * Each battery built by the battery helper is unbreakable (hardness -1) with bedrock-level
     * blast resistance. The third argument is a fixed light level, so red glows at 11 whatever its
     * block state, and the spectrum holder is passed on to the block's constructor.
     */
    public static final DeferredBlock<PowerBatteryBlock> RED_POWER_BATTERY = battery(GLRegistries.RED, MapColor.COLOR_RED, 11);
    public static final DeferredBlock<PowerBatteryBlock> ORANGE_POWER_BATTERY = battery(GLRegistries.ORANGE, MapColor.COLOR_ORANGE, 11);
    public static final DeferredBlock<PowerBatteryBlock> YELLOW_POWER_BATTERY = battery(GLRegistries.YELLOW, MapColor.COLOR_YELLOW, 11);
    /**
     * Among the rainbow spectra, only the green entry lacks a colour prefix in its field name, and
     * it is built by LookedPowerBatteryBlock rather than the plain PowerBatteryBlock, through the
     * four-argument battery overload.
     */
    public static final DeferredBlock<PowerBatteryBlock> POWER_BATTERY = battery(GLRegistries.GREEN, MapColor.EMERALD, 11, LookedPowerBatteryBlock::new);
    public static final DeferredBlock<PowerBatteryBlock> BLUE_POWER_BATTERY = battery(GLRegistries.BLUE, MapColor.COLOR_BLUE, 11);
    public static final DeferredBlock<PowerBatteryBlock> INDIGO_POWER_BATTERY = battery(GLRegistries.INDIGO, MapColor.COLOR_PURPLE, 11);
    public static final DeferredBlock<PowerBatteryBlock> VIOLET_POWER_BATTERY = battery(GLRegistries.VIOLET, MapColor.COLOR_MAGENTA, 11);
    /**
     * Light levels vary by spectrum: ultraviolet is 7, gold 12, black 3 and white 14, against 11
     * for the rainbow colours and 9 for the five BrandLanternBlock entries below.
     */
    public static final DeferredBlock<PowerBatteryBlock> ULTRAVIOLET_POWER_BATTERY = battery(GLRegistries.ULTRAVIOLET, MapColor.TERRACOTTA_PURPLE, 7);
    public static final DeferredBlock<PowerBatteryBlock> GOLD_POWER_BATTERY = battery(GLRegistries.GOLD, MapColor.GOLD, 12);
    public static final DeferredBlock<PowerBatteryBlock> BLACK_POWER_BATTERY = battery(GLRegistries.BLACK, MapColor.COLOR_BLACK, 3);
    public static final DeferredBlock<PowerBatteryBlock> WHITE_POWER_BATTERY = battery(GLRegistries.WHITE, MapColor.SNOW, 14);
    /**
     * From here the factory is BrandLanternBlock::new, which must accept the spectrum holder and
     * the properties in the same way as PowerBatteryBlock's constructor.
     */
    public static final DeferredBlock<PowerBatteryBlock> XBOX_POWER_BATTERY = battery(GLRegistries.XBOX, MapColor.COLOR_LIGHT_GREEN, 9, BrandLanternBlock::new);
    public static final DeferredBlock<PowerBatteryBlock> PLAYSTATION_POWER_BATTERY = battery(GLRegistries.PLAYSTATION, MapColor.SNOW, 9, BrandLanternBlock::new);
    public static final DeferredBlock<PowerBatteryBlock> STEAM_POWER_BATTERY = battery(GLRegistries.STEAM, MapColor.COLOR_BLACK, 9, BrandLanternBlock::new);
    public static final DeferredBlock<PowerBatteryBlock> WHATSAPP_POWER_BATTERY = battery(GLRegistries.WHATSAPP, MapColor.COLOR_GREEN, 9, BrandLanternBlock::new);
    public static final DeferredBlock<PowerBatteryBlock> MIKU_POWER_BATTERY = battery(GLRegistries.MIKU, MapColor.COLOR_CYAN, 9, BrandLanternBlock::new);

    /**
     * This battery is registered by hand rather than through battery, so its id is the literal
     * "terry_the_battery" and its properties set no light level. It reuses the white spectrum with
     * a TerryTheBatteryBlock factory and is still typed as PowerBatteryBlock.
     */
    public static final DeferredBlock<PowerBatteryBlock> TERRY_THE_BATTERY =
        BLOCKS.registerBlock(
            "terry_the_battery",
            properties -> new TerryTheBatteryBlock(GLRegistries.WHITE, properties),
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_ORANGE)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.LANTERN)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
        );

    /**
     * Holds the sixteen battery() entries but not TERRY_THE_BATTERY. List.of rejects null
     * elements, so this list must stay below every field it names, which are initialised by the
     * time it runs.
     */
    public static final List<DeferredBlock<PowerBatteryBlock>> POWER_BATTERIES = List.of(
        RED_POWER_BATTERY,
        ORANGE_POWER_BATTERY,
        YELLOW_POWER_BATTERY,
        POWER_BATTERY,
        BLUE_POWER_BATTERY,
        INDIGO_POWER_BATTERY,
        VIOLET_POWER_BATTERY,
        ULTRAVIOLET_POWER_BATTERY,
        GOLD_POWER_BATTERY,
        BLACK_POWER_BATTERY,
        WHITE_POWER_BATTERY,
        XBOX_POWER_BATTERY,
        PLAYSTATION_POWER_BATTERY,
        STEAM_POWER_BATTERY,
        WHATSAPP_POWER_BATTERY,
        MIKU_POWER_BATTERY
    );

    /**
     * Breakable with the correct tool (hardness 3, resistance 1200). The light lambda reads the
     * FORMED state property, giving 13 when formed and 4 otherwise. The false flag sets it apart
     * from GUARDIAN_POWER_CORE, which uses the same class.
     */
    public static final DeferredBlock<PowerCoreBlock> POWER_CORE =
        BLOCKS.registerBlock(
            "power_core",
            properties -> new PowerCoreBlock(properties, false),
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.GOLD)
                .strength(3.0F, 1200.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.GLASS)
                .lightLevel(state -> state.getValue(PowerCoreBlock.FORMED) ? 13 : 4)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
        );

    /**
     * The light level is the LIGHT property's value itself, so that property must stay within 0 to
     * 15. The part drops nothing and is never a spawn point, redstone conductor or view blocker,
     * while forceSolidOn makes it count as solid despite noOcclusion.
     */
    public static final DeferredBlock<CentralBatteryPartBlock> CENTRAL_BATTERY_PART =
        BLOCKS.registerBlock(
            "central_battery_part",
            CentralBatteryPartBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.GOLD)
                .strength(3.0F, 6.0F)
                .lightLevel(state -> state.getValue(CentralBatteryPartBlock.LIGHT))
                .noOcclusion()
                .forceSolidOn()
                .noLootTable()
                .isValidSpawn((state, level, pos, type) -> false)
                .isRedstoneConductor((state, level, pos) -> false)
                .isViewBlocking((state, level, pos) -> false)
                .pushReaction(PushReaction.BLOCK)
        );

    /**
     * Uses the same PowerCoreBlock class with the flag set to true. Unlike POWER_CORE it is
     * unbreakable, has no loot table and shines at a constant 15 regardless of FORMED.
     */
    public static final DeferredBlock<PowerCoreBlock> GUARDIAN_POWER_CORE =
        BLOCKS.registerBlock(
            "guardian_power_core",
            properties -> new PowerCoreBlock(properties, true),
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.EMERALD)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .sound(SoundType.GLASS)
                .lightLevel(state -> 15)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
        );

    /**
     * A plain Block that copies every gold block property, then overrides hardness to -1
     * (unbreakable), drops nothing and refuses to be pushed by pistons.
     */
    public static final DeferredBlock<Block> GUARDIAN_GILDING =
        BLOCKS.registerBlock(
            "guardian_gilding",
            Block::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.GOLD_BLOCK)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .pushReaction(PushReaction.BLOCK)
        );

    /**
     * Edition.ships() is checked once, at class load. When it is false the field is null and no
     * burning_wreckage block exists, so callers must test for null. Light and emissive rendering
     * both follow the LIT property: 11 and glowing when lit, 0 and normal otherwise.
     */
    public static final @Nullable DeferredBlock<BurningWreckageBlock> BURNING_WRECKAGE = !Edition.ships()
        ? null
        : BLOCKS.registerBlock(
            "burning_wreckage",
            BurningWreckageBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(1.5F, 6.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.NETHERITE_BLOCK)
                .lightLevel(state -> state.getValue(BurningWreckageBlock.LIT) ? 11 : 0)
                .emissiveRendering((state, level, pos) -> state.getValue(BurningWreckageBlock.LIT))
        );

    /**
     * Each call registers "<frame>_display_case", so "gold" yields gold_display_case. Only the map
     * colour differs between the three cases.
     */
    public static final DeferredBlock<DisplayCaseBlock> GOLD_DISPLAY_CASE = displayCase("gold", MapColor.GOLD);
    public static final DeferredBlock<DisplayCaseBlock> SILVER_DISPLAY_CASE = displayCase("silver", MapColor.METAL);
    public static final DeferredBlock<DisplayCaseBlock> BLACK_DISPLAY_CASE = displayCase("black", MapColor.COLOR_BLACK);

    public static final List<DeferredBlock<DisplayCaseBlock>> DISPLAY_CASES = List.of(
        GOLD_DISPLAY_CASE,
        SILVER_DISPLAY_CASE,
        BLACK_DISPLAY_CASE
    );

    /**
     * randomTicks turns on random ticking for this block; without it, no random ticks would reach
     * OaGrassBlock.
     */
    public static final DeferredBlock<OaGrassBlock> OA_GRASS_BLOCK =
        BLOCKS.registerBlock(
            "oa_grass_block",
            OaGrassBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.GLOW_LICHEN)
                .randomTicks()
                .strength(0.6F)
                .sound(SoundType.GRASS)
        );

    public static final DeferredBlock<Block> OA_SOIL =
        BLOCKS.registerBlock(
            "oa_soil",
            Block::new,
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GREEN)
                .strength(0.5F)
                .sound(SoundType.GRAVEL)
        );

    /**
     * Short grass offsets its model on all three axes (XYZ), while tall grass and the flower
     * offset on X and Z only. All three have no collision, break instantly and are destroyed when
     * a piston pushes them.
     */
    public static final DeferredBlock<OaShortGrassBlock> OA_SHORT_GRASS =
        BLOCKS.registerBlock(
            "oa_short_grass",
            OaShortGrassBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.PLANT)
                .replaceable()
                .noCollission()
                .instabreak()
                .sound(SoundType.GRASS)
                .offsetType(BlockBehaviour.OffsetType.XYZ)
                .ignitedByLava()
                .pushReaction(PushReaction.DESTROY)
        );

    /**
     * Uses vanilla DoublePlantBlock directly, so the two-block-tall placement and the upper and
     * lower halves come from that class.
     */
    public static final DeferredBlock<DoublePlantBlock> OA_TALL_GRASS =
        BLOCKS.registerBlock(
            "oa_tall_grass",
            DoublePlantBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.PLANT)
                .replaceable()
                .noCollission()
                .instabreak()
                .sound(SoundType.GRASS)
                .offsetType(BlockBehaviour.OffsetType.XZ)
                .ignitedByLava()
                .pushReaction(PushReaction.DESTROY)
        );

    /**
     * Emits light 6 and renders as emissive in every state, since both lambdas ignore the state.
     */
    public static final DeferredBlock<FlowerBlock> OA_FLOWER =
        BLOCKS.registerBlock(
            "oa_flower",
            OaFlowerBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.PLANT)
                .noCollission()
                .instabreak()
                .sound(SoundType.GRASS)
                .offsetType(BlockBehaviour.OffsetType.XZ)
                .pushReaction(PushReaction.DESTROY)
                .lightLevel(state -> 6)
                .emissiveRendering((state, level, pos) -> true)
        );

    /**
     * The first supplier returns the empty vanilla flower pot. OA_FLOWER is passed as a supplier,
     * so the flower is resolved through it later rather than read while this field is initialised.
     */
    public static final DeferredBlock<FlowerPotBlock> POTTED_OA_FLOWER =
        BLOCKS.registerBlock(
            "potted_oa_flower",
            properties -> new FlowerPotBlock(() -> (FlowerPotBlock) (Object) Blocks.FLOWER_POT, OA_FLOWER, properties),
            BlockBehaviour.Properties.of()
                .instabreak()
                .noOcclusion()
                .pushReaction(PushReaction.DESTROY)
        );

    /**
     * Groups the six Oa blocks, including the potted flower, in declaration order.
     */
    public static final List<DeferredBlock<? extends Block>> OA_GROUND = List.of(
        OA_GRASS_BLOCK,
        OA_SOIL,
        OA_SHORT_GRASS,
        OA_TALL_GRASS,
        OA_FLOWER,
        POTTED_OA_FLOWER
    );

    /**
     * Weapon parts share weaponPart's properties: hardness 3, resistance 6, the correct tool
     * required for drops, no occlusion, and never spawnable, conductive, suffocating or view
     * blocking.
     */
    public static final DeferredBlock<WeaponMountBlock> WEAPON_MOUNT =
        BLOCKS.registerBlock("weapon_mount", WeaponMountBlock::new, weaponPart());
    public static final DeferredBlock<WeaponCogBlock> WEAPON_COG =
        BLOCKS.registerBlock("weapon_cog", WeaponCogBlock::new, weaponPart());
    /**
     * weaponPart returns a new Properties object on each call, so adding a light level here leaves
     * the mount and cog unlit. The lambda reads WeaponHeadBlock.LIT, giving 12 when lit and 0
     * otherwise.
     */
    public static final DeferredBlock<LaserRifleBlock> LASER_RIFLE =
        BLOCKS.registerBlock(
            "laser_rifle",
            LaserRifleBlock::new,
            weaponPart().lightLevel(state -> state.getValue(WeaponHeadBlock.LIT) ? 12 : 0)
        );

    public static final List<DeferredBlock<? extends Block>> WEAPON_PARTS = List.of(WEAPON_MOUNT, WEAPON_COG, LASER_RIFLE);

    /**
     * Glove parts use the two-argument overload for wood or wool colour and sound, and only the
     * boxing glove adds forceSolidOn.
     */
    public static final DeferredBlock<GloveMountBlock> GLOVE_MOUNT =
        BLOCKS.registerBlock("glove_mount", GloveMountBlock::new, weaponPart(MapColor.WOOD, SoundType.WOOD));
    public static final DeferredBlock<GloveCogBlock> GLOVE_COG =
        BLOCKS.registerBlock("glove_cog", GloveCogBlock::new, weaponPart(MapColor.WOOD, SoundType.WOOD));
    public static final DeferredBlock<BoxingGloveBlock> BOXING_GLOVE =
        BLOCKS.registerBlock(
            "boxing_glove", BoxingGloveBlock::new,
            weaponPart(MapColor.COLOR_RED, SoundType.WOOL).forceSolidOn()
        );

    public static final List<DeferredBlock<? extends Block>> GLOVE_PARTS = List.of(GLOVE_MOUNT, GLOVE_COG, BOXING_GLOVE);

    private GLBlocks() {
    }

    /**
     * Defaults to metal colour and sound, which the laser weapon family uses.
     */
    private static BlockBehaviour.Properties weaponPart() {
        return weaponPart(MapColor.METAL, SoundType.METAL);
    }

    /**
     * Both weapon families use this builder, so gloves and laser parts share hardness, tool needs
     * and the spawn, redstone, suffocation and view rules; only colour and sound vary.
     */
    private static BlockBehaviour.Properties weaponPart(MapColor colour, SoundType sound) {
        return BlockBehaviour.Properties.of()
            .mapColor(colour)
            .strength(3.0F, 6.0F)
            .requiresCorrectToolForDrops()
            .sound(sound)
            .noOcclusion()
            .isValidSpawn((state, level, pos, type) -> false)
            .isRedstoneConductor((state, level, pos) -> false)
            .isSuffocating((state, level, pos) -> false)
            .isViewBlocking((state, level, pos) -> false);
    }

    /**
     * Display cases break at hardness 1.5 yet keep bedrock-level blast resistance and cannot be
     * pushed by pistons.
     */
    private static DeferredBlock<DisplayCaseBlock> displayCase(String frame, MapColor colour) {
        return BLOCKS.registerBlock(
            frame + "_display_case",
            DisplayCaseBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(1.5F, 3_600_000.0F)
                .sound(SoundType.GLASS)
                .noOcclusion()
                .isValidSpawn((state, level, pos, type) -> false)
                .isRedstoneConductor((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false)
                .isViewBlocking((state, level, pos) -> false)
                .pushReaction(PushReaction.BLOCK)
        );
    }

    /**
     * The three-argument form supplies PowerBatteryBlock::new, so plain colour batteries need no
     * factory argument.
     */
    private static DeferredBlock<PowerBatteryBlock> battery(
        DeferredHolder<Spectrum, Spectrum> spectrum,
        MapColor colour,
        int light
    ) {
        return battery(spectrum, colour, light, PowerBatteryBlock::new);
    }

    /**
     * The id comes from GLRegistries.idFor, called with the spectrum and the "power_battery"
     * suffix. The factory receives the same spectrum holder along with the properties built here.
     * The light lambda captures the int, so the level is the same in every state.
     */
    private static DeferredBlock<PowerBatteryBlock> battery(
        DeferredHolder<Spectrum, Spectrum> spectrum,
        MapColor colour,
        int light,
        BiFunction<DeferredHolder<Spectrum, Spectrum>, BlockBehaviour.Properties, PowerBatteryBlock> block
    ) {
        return BLOCKS.registerBlock(
            GLRegistries.idFor(spectrum, "power_battery"),
            properties -> block.apply(spectrum, properties),
            BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.LANTERN)
                .lightLevel(state -> light)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
        );
    }

    /**
     * Calling this triggers class initialisation first, so every static field above, including the
     * ships check, has been evaluated before the register is attached to the bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}
