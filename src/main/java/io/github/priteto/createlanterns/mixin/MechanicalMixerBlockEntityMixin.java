/*
 * Adds two things to the mechanical mixer: a shorter processing time from the foundry, and a
 * stress multiplier. On the server, right after tick first sets processingTicks, the count is
 * scaled by Foundry.mixingTime for the cell two blocks below the mixer. The load multiplier is
 * changed through createlanterns$setLoad from the ForgeKinetics.Loaded interface. It scales
 * calculateStressApplied and pushes the new stress to the kinetic network. Every tenth game tick,
 * the load goes back to 1 if that same cell holds no basin. The load is saved in NBT only when it
 * is not 1, and is cleaned up when read.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.basin.BasinOperatingBlockEntity;

import io.github.priteto.createlanterns.foundry.ForgeKinetics;
import io.github.priteto.createlanterns.foundry.Foundry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every mixer is a Forge bellows.
 *
 * <p>The mixing time set in {@code tick} is scaled by what the foundry below
 * the basin allows, and the stress the mixer applies is scaled by a load
 * multiplier that is saved with the block entity.
 */
@Mixin(MechanicalMixerBlockEntity.class)
abstract class MechanicalMixerBlockEntityMixin extends BasinOperatingBlockEntity implements ForgeKinetics.Loaded {

    /**
     * The mixer's own countdown, rewritten by createlanterns$bellows right after tick assigns it.
     */
    @Shadow
    public int processingTicks;

    /// Multiplier on the stress this mixer applies.
    @Unique
    private float createlanterns$load = 1.0F;

    /**
     * NBT key for the load; when the key is absent, the load is read as 1.
     */
    @Unique
    private static final String createlanterns$LOAD = "createlanterns:ForgeLoad";

    /**
     * Present only to match the BasinOperatingBlockEntity constructor so the class compiles.
     */
    MechanicalMixerBlockEntityMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Shortens the processing time just set in {@code tick}, by the foundry
     * two blocks below the mixer.
     */
    @Inject(
        method = "tick",
        at = @At(
            value = "FIELD",
            target = "Lcom/simibubi/create/content/kinetics/mixer/MechanicalMixerBlockEntity;processingTicks:I",
            opcode = Opcodes.PUTFIELD,
            ordinal = 0,
            shift = At.Shift.AFTER
        )
    )
    private void createlanterns$bellows(CallbackInfo ci) {
        // Only the server shortens the time, so the client keeps the value tick just computed.
        if (getLevel() == null || getLevel().isClientSide) {
            return;
        }
        // This is the same cell that createlanterns$dropTheLoad checks for a basin.
        BlockPos placePos = getBlockPos().below(2);
        float time = Foundry.mixingTime(getLevel(), placePos);
        // The factor can only speed mixing up. For example, 40 ticks at 0.5 becomes 20, while 40
        // at 0.01 rounds to 0 and is clamped to 1 tick.
        if (time < 1.0F) {
            processingTicks = Math.max(1, Math.round(processingTicks * time));
        }
    }

    /**
     * Every ten ticks, a loaded mixer with no basin below it drops its load
     * back to normal.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void createlanterns$dropTheLoad(CallbackInfo ci) {
        // The cheap checks come first, so a mixer at load 1 never looks up the block below. The
        // modulo limits the basin check to one game tick in ten.
        if (createlanterns$load == 1.0F
            || getLevel() == null
            || getLevel().isClientSide
            || getLevel().getGameTime() % 10 != 0) {
            return;
        }
        // Resetting goes through the setter, so the network stress and the clients are updated as
        // well.
        if (!(getLevel().getBlockEntity(getBlockPos().below(2)) instanceof BasinBlockEntity)) {
            createlanterns$setLoad(1.0F);
        }
    }

    @Override
    public float calculateStressApplied() {
        // Create's base stress times the load. For example, a base of 4 with load 2.5 gives 10.
        // lastStressApplied is set so it agrees with the value returned.
        float impact = super.calculateStressApplied() * createlanterns$load;
        this.lastStressApplied = impact;
        return impact;
    }

    @Override
    public float createlanterns$load() {
        return createlanterns$load;
    }

    @Override
    public void createlanterns$setLoad(float load) {
        // !(load > 0) rejects zero, negative values and NaN, since NaN compares false. An
        // unchanged value skips the network update and the sync.
        if (!(load > 0) || load == createlanterns$load) {
            return;
        }
        createlanterns$load = load;
        // On the client, only the field changes; the server's sendData carries the authoritative
        // value.
        if (getLevel() != null && !getLevel().isClientSide) {
            if (hasNetwork()) {
                // Recomputes this block's share of the network stress with the new multiplier.
                getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
            }
            // setChanged marks the block for saving, and sendData sends the tag to clients, where
            // createlanterns$loadLoad applies it.
            setChanged();
            sendData();
        }
    }

    /**
     * Runs for both saves and client packets, because clientPacket is not checked.
     */
    @Inject(method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("TAIL"))
    private void createlanterns$saveLoad(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Skipping the default of 1 keeps the tag unchanged for mixers that are not loaded.
        if (createlanterns$load != 1.0F) {
            tag.putFloat(createlanterns$LOAD, createlanterns$load);
        }
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("TAIL"))
    private void createlanterns$loadLoad(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        float load = tag.contains(createlanterns$LOAD) ? tag.getFloat(createlanterns$LOAD) : 1.0F;
        // A non-finite or non-positive stored value falls back to 1, the same rule the setter
        // enforces.
        createlanterns$load = Float.isFinite(load) && load > 0 ? load : 1.0F;
    }
}
