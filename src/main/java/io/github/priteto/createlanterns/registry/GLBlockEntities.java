/*
 * Registers the mod's block entity types under the "createlanterns" namespace through one deferred
 * register, building each type lazily in a supplier so the block holders it names are resolved
 * only when the registry fires, after the blocks exist. Several types are shared by whole groups
 * of blocks (batteries, display cases, thrusters, controllers), so each block in the group creates
 * the same block entity class. The three ship types are registered only when Edition.ships() is
 * true and are left null otherwise, so callers must check them. Nothing takes effect until
 * register is called with the mod event bus.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.calling.BurningWreckageBlockEntity;
import io.github.priteto.createlanterns.calling.ship.FlightControllerBlock;
import io.github.priteto.createlanterns.calling.ship.FlightControllerBlockEntity;
import io.github.priteto.createlanterns.calling.ship.ThrusterBlock;
import io.github.priteto.createlanterns.calling.ship.ThrusterBlockEntity;
import io.github.priteto.createlanterns.central.CentralBatteryPartBlockEntity;
import io.github.priteto.createlanterns.central.PowerCoreBlockEntity;
import io.github.priteto.createlanterns.display.DisplayCaseBlockEntity;
import io.github.priteto.createlanterns.weapon.WeaponCogBlockEntity;
import io.github.priteto.createlanterns.weapon.WeaponMountBlockEntity;
import io.github.priteto.createlanterns.weapon.glove.BoxingGloveBlockEntity;
import io.github.priteto.createlanterns.weapon.glove.GloveCogBlockEntity;
import io.github.priteto.createlanterns.weapon.glove.GloveMountBlockEntity;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlockEntity;

import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/** block entities. the terry battery block shares the battery block entity. */
public final class GLBlockEntities {

    /**
     * Collects every entry added by the static fields below; the entries only reach the game
     * registry once this register is attached to the mod bus in register.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "createlanterns");

    /** every power battery block, plus terry, resolves to this one block entity type. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PowerBatteryBlockEntity>> POWER_BATTERY =
        BLOCK_ENTITIES.register("power_battery", () -> BlockEntityType.Builder.of(
            PowerBatteryBlockEntity::new,
            Stream.concat(GLBlocks.POWER_BATTERIES.stream(), Stream.of(GLBlocks.TERRY_THE_BATTERY))
                .map(DeferredHolder::get).toArray(Block[]::new)
        ).build(null));

    /**
     * Both the normal and guardian power core blocks are listed as valid blocks, so either one
     * creates a PowerCoreBlockEntity; a block left out of this list would not be accepted by this
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PowerCoreBlockEntity>> POWER_CORE =
        BLOCK_ENTITIES.register("power_core", () -> BlockEntityType.Builder.of(
            PowerCoreBlockEntity::new,
            GLBlocks.POWER_CORE.get(),
            GLBlocks.GUARDIAN_POWER_CORE.get()
        ).build(null));

    /**
     * Bound to the single central battery part block. The null passed to build is the data fixer
     * type, meaning no data fixing is set up for this block entity, and the same holds for every
     * type here.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CentralBatteryPartBlockEntity>> CENTRAL_BATTERY_PART =
        BLOCK_ENTITIES.register("central_battery_part", () -> BlockEntityType.Builder.of(
            CentralBatteryPartBlockEntity::new,
            GLBlocks.CENTRAL_BATTERY_PART.get()
        ).build(null));

    /** ships edition only: the wreckage and the fittings come out null otherwise.
     *  see {@link GLBlocks} and {@link GLShipBlocks}. */
    @Nullable
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BurningWreckageBlockEntity>> BURNING_WRECKAGE = !Edition.ships() ? null :
        BLOCK_ENTITIES.register("burning_wreckage", () -> BlockEntityType.Builder.of(
            BurningWreckageBlockEntity::new,
            GLBlocks.BURNING_WRECKAGE.get()
        ).build(null));

    /** one thruster block entity shared by the thruster of every band that isn't creative-only. */
    @Nullable
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ThrusterBlockEntity>> THRUSTER = !Edition.ships() ? null :
        BLOCK_ENTITIES.register("thruster", () -> BlockEntityType.Builder.of(
            ThrusterBlockEntity::new,
            GLRegistries.BANDS.stream()
                .filter(b -> !GLRegistries.creativeOnly(b.getId().getPath()))
                .map(b -> (ThrusterBlock) GLShipBlocks.fittings(b.getId().getPath()).thruster().get())
                .toArray(Block[]::new)
        ).build(null));

    /** one flight controller block entity shared by the controller of every band that isn't creative-only. */
    @Nullable
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlightControllerBlockEntity>> FLIGHT_CONTROLLER = !Edition.ships() ? null :
        BLOCK_ENTITIES.register("flight_controller", () -> BlockEntityType.Builder.of(
            FlightControllerBlockEntity::new,
            GLRegistries.BANDS.stream()
                .filter(b -> !GLRegistries.creativeOnly(b.getId().getPath()))
                .map(b -> (FlightControllerBlock) GLShipBlocks.fittings(b.getId().getPath()).controller().get())
                .toArray(Block[]::new)
        ).build(null));

    /** shared by every display case block. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DisplayCaseBlockEntity>> DISPLAY_CASE =
        BLOCK_ENTITIES.register("display_case", () -> BlockEntityType.Builder.of(
            DisplayCaseBlockEntity::new,
            GLBlocks.DISPLAY_CASES.stream().map(DeferredHolder::get).toArray(Block[]::new)
        ).build(null));

    // ---- the weapon blocks. see the same-named blocks in GLBlocks. ----
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WeaponMountBlockEntity>> WEAPON_MOUNT =
        BLOCK_ENTITIES.register("weapon_mount", () -> BlockEntityType.Builder.of(
            WeaponMountBlockEntity::new, GLBlocks.WEAPON_MOUNT.get()
        ).build(null));

    /**
     * The weapon cog gets its own type, separate from the weapon mount, each tied to exactly one
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WeaponCogBlockEntity>> WEAPON_COG =
        BLOCK_ENTITIES.register("weapon_cog", () -> BlockEntityType.Builder.of(
            WeaponCogBlockEntity::new, GLBlocks.WEAPON_COG.get()
        ).build(null));

    /**
     * Tied only to the laser rifle block, so that block's entity is always a
     * LaserRifleBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaserRifleBlockEntity>> LASER_RIFLE =
        BLOCK_ENTITIES.register("laser_rifle", () -> BlockEntityType.Builder.of(
            LaserRifleBlockEntity::new, GLBlocks.LASER_RIFLE.get()
        ).build(null));

    /**
     * The glove mount has a type of its own rather than reusing WEAPON_MOUNT, because its entity
     * class is GloveMountBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GloveMountBlockEntity>> GLOVE_MOUNT =
        BLOCK_ENTITIES.register("glove_mount", () -> BlockEntityType.Builder.of(
            GloveMountBlockEntity::new, GLBlocks.GLOVE_MOUNT.get()
        ).build(null));

    /**
     * Likewise kept apart from WEAPON_COG, with GloveCogBlockEntity as its entity class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GloveCogBlockEntity>> GLOVE_COG =
        BLOCK_ENTITIES.register("glove_cog", () -> BlockEntityType.Builder.of(
            GloveCogBlockEntity::new, GLBlocks.GLOVE_COG.get()
        ).build(null));

    /**
     * Tied only to the boxing glove block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoxingGloveBlockEntity>> BOXING_GLOVE =
        BLOCK_ENTITIES.register("boxing_glove", () -> BlockEntityType.Builder.of(
            BoxingGloveBlockEntity::new, GLBlocks.BOXING_GLOVE.get()
        ).build(null));

    /**
     * Holds static registry entries only, so it is never instantiated.
     */
    private GLBlockEntities() {}

    /**
     * Call this once during mod construction. Touching the class runs its static initializer
     * first, so every entry above, including the edition check for the ship types, is already
     * added before the register is attached.
     */
    public static void register(IEventBus modBus) {
        // Hands the deferred register to the mod bus, which creates each type from its supplier
        // when the block entity registry is built.
        BLOCK_ENTITIES.register(modBus);
    }
}
