package io.github.priteto.createlanterns.construct;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.mixin.BlazeBurnerBlockEntityAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.EmptyFluidHandler;

/**
 * Lets a construct's ring fuel the machines built into it.
 *
 * <p>A **portable engine** gets infinite burn time; an active **steam boiler**
 * is topped up with water; a **blaze burner** is kept burning; a **water
 * wheel** keeps turning; and Cosmonautics engines are fed.
 */
public final class HardLightFuel {
    /** Ring cost per second to run a machine; the live value comes from `GLConfig`. */
    public static final float COST_PER_SECOND = 0.2F;

    /** Water added to an active boiler on each stoke. */
    private static final int BOILER_WATER = 1000;

    /**
     * The Cosmonautics engine positions last seen in each construct body, fed
     * between stokes. A body that moves to another level is handled by
     * {@link #carried}.
     */
    private static final Map<UUID, List<BlockPos>> ENGINES = new ConcurrentHashMap<>();

    private HardLightFuel() {
    }

    /** How much ring power running a machine costs per second. */
    public static float costPerSecond() {
        return GLConfig.SERVER.constructs().machineFuelCost();
    }

    /** Whether constructs' rings fuel their machines at all. */
    private static boolean isRingFuelEnabled() {
        return GLConfig.SERVER.constructs().ringFuelsMachines();
    }

    /**
     * Stokes every body in the construct's family and returns how many machines were lit or
     * counted; returns 0 without touching anything when ring fuel is off.
     */
    public static int stoke(ServerLevel level, UUID construct) {
        if (!isRingFuelEnabled()) return 0;

        int lit = 0;
        // Every body in the construct's family is stoked.
        for (UUID body : SableConstructs.family(level, construct)) {
            lit += stokeBody(level, body);
        }
        return lit;
    }

    /**
     * Feeds only the engine positions recorded by the last stoke, without rescanning block
     * entities; returns at once when nothing is recorded.
     */
    public static void feed(ServerLevel level, UUID construct) {
        if (ENGINES.isEmpty() || !isRingFuelEnabled()) return;
        for (UUID body : SableConstructs.family(level, construct)) {
            List<BlockPos> engines = ENGINES.get(body);
            if (engines == null) continue;
            // A body that no longer exists has its recorded engines dropped rather than fed.
            if (!SableConstructs.exists(level, body)) {
                ENGINES.remove(body);
                continue;
            }
            for (BlockPos pos : engines) {
                // A recorded position may have lost its block entity since the last stoke; it is
                // skipped, not removed.
                BlockEntity engine = level.getBlockEntity(pos);
                if (engine != null) Cosmonautics.feed(engine);
            }
        }
    }

    /**
     * Lights or counts each machine in one body and rebuilds that body's engine list from scratch.
     */
    private static int stokeBody(ServerLevel level, UUID construct) {
        int lit = 0;
        List<BlockPos> engines = new ArrayList<>();
        for (BlockEntity blockEntity : SableConstructs.blockEntities(level, construct)) {
            if (blockEntity instanceof PortableEngineBlockEntity engine) {
                // Writes and syncs only when the fuel is not already infinite, so a lit engine is
                // not resent on every stoke.
                if (!engine.isCurrentFuelInfinite()) {
                    engine.setCurrentBurnTime(PortableEngineBlockEntity.INFINITE_THRESHOLD);
                    engine.sendData();
                }
                lit++;
            } else if (blockEntity instanceof BlazeBurnerBlockEntity burner && !burner.isCreative()) {
                // An unfuelled burner is given normal fuel before its burn time is set.
                BlazeBurnerBlockEntityAccessor fuel = (BlazeBurnerBlockEntityAccessor) burner;
                if (burner.getActiveFuel() == BlazeBurnerBlockEntity.FuelType.NONE) {
                    fuel.createlanterns$setActiveFuel(BlazeBurnerBlockEntity.FuelType.NORMAL);
                }
                // Burn time is reset to 10,000 on every stoke. Creative burners never reach here.
                fuel.createlanterns$setRemainingBurnTime(10_000);
                burner.updateBlockState();
                lit++;
            } else if (blockEntity instanceof FluidTankBlockEntity tank
                    && tank.isController()
                    && tank.boiler.isActive()) {
                // Only the tank controller is filled, so a multi-block boiler gets 1000 water once
                // per stoke, not once per block. It is counted even when it has no fluid handler.
                IFluidHandler boiler = level.getCapability(Capabilities.FluidHandler.BLOCK,
                        tank.getBlockPos(), null);
                if (boiler != null) boiler.fill(new FluidStack(Fluids.WATER, BOILER_WATER),
                        IFluidHandler.FluidAction.EXECUTE);
                lit++;
            } else if (blockEntity instanceof WaterWheelBlockEntity) {
                // Wheels are kept turning by flow and keepTurning.
                lit++;
            } else if (Cosmonautics.engine(blockEntity)) {
                // Stored positions are made immutable so that a mutable position cannot later
                // change the list.
                engines.add(blockEntity.getBlockPos().immutable());
                // An engine is remembered even when this feed fails, but it is counted only when
                // fed.
                if (Cosmonautics.feed(blockEntity)) lit++;
            }
        }
        // Empty lists are removed so that feed's ENGINES.isEmpty() early exit stays accurate.
        if (engines.isEmpty()) {
            ENGINES.remove(construct);
        } else {
            ENGINES.put(construct, engines);
        }
        return lit;
    }

    /**
     * A hard-light wheel with no water flow still gets a flow of one, in the
     * direction of its flow score.
     */
    public static int flow(WaterWheelBlockEntity wheel, int water) {
        // Any non-zero flow passes unchanged. Only a zero flow is replaced, e.g. flowScore -3
        // gives -1 and flowScore 0 gives 1.
        if (water != 0 || !isRingFuelEnabled() || !hardLight(wheel)) return water;
        return wheel.flowScore < 0 ? -1 : 1;
    }

    /**
     * Server-side, re-applies the generated rotation of a hard-light wheel
     * without a rotation source whenever its speed has drifted.
     */
    public static void keepTurning(WaterWheelBlockEntity wheel) {
        // Only server-side wheels with no rotation source are managed; driven wheels follow their
        // source.
        if (wheel.getLevel() == null || wheel.getLevel().isClientSide || wheel.hasSource()) return;
        if (!hardLight(wheel)) return;
        // The rotation is re-applied only on drift, not on every call.
        if (wheel.getTheoreticalSpeed() != wheel.getGeneratedSpeed()) {
            wheel.updateGeneratedRotation();
        }
    }

    /** Whether the block entity stands in hard light outside any patch. */
    private static boolean hardLight(BlockEntity blockEntity) {
        return blockEntity.getLevel() != null
                && SableConstructs.isHardLight(blockEntity.getLevel(), blockEntity.getBlockPos())
                && !HardLightPatches.at(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    /** Gives Cosmonautics tanks in hard light an empty fluid handler. */
    public static void hideTanks(RegisterCapabilitiesEvent event) {
        for (BlockEntityType<?> type : Cosmonautics.tanks()) {
            event.registerBlockEntity(
                    Capabilities.FluidHandler.BLOCK,
                    type,
                    (blockEntity, side) -> blockEntity.getLevel() != null
                            && SableConstructs.isHardLight(blockEntity.getLevel(), blockEntity.getBlockPos())
                            ? EmptyFluidHandler.INSTANCE : null);
        }
    }

    public static void clear() {
        ENGINES.clear();
    }

    /**
     * For each body moved into level to, its recorded engines are dropped because they belong to
     * the old level. If ring fuel is on, the body is restoked under the moved sub-level's id,
     * which records its engines again. Only bodies that had recorded engines are restoked.
     */
    static void carried(ServerLevel to, Map<UUID, ServerSubLevel> moved) {
        for (Map.Entry<UUID, ServerSubLevel> entry : moved.entrySet()) {
            if (ENGINES.remove(entry.getKey()) != null && isRingFuelEnabled()) {
                stokeBody(to, entry.getValue().getUniqueId());
            }
        }
    }
}
