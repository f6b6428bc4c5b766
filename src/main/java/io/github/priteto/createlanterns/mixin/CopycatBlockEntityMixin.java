/*
 * Adds a hard-light flag to every copycat block entity through the HardLightCopycats.Marked
 * interface. markHardLight sets the flag, write appends it to the saved tag, and read restores it
 * at the start of loading. At the end of a full read, a marked copycat's material is read back
 * from the tag once more. The flag starts false, so a copycat becomes hard light only through
 * markHardLight or by loading a tag that carries the mark.
 */
package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import io.github.priteto.createlanterns.construct.HardLightCopycats;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks a copycat as hard light, stores that mark in its NBT, and keeps its stored
 * material when it is read back.
 */
@Mixin(CopycatBlockEntity.class)
abstract class CopycatBlockEntityMixin implements HardLightCopycats.Marked {

    /**
     * Shadows Create's own material field, so the read hook below can overwrite the state the
     * copycat shows.
     */
    @Shadow
    private BlockState material;

    /**
     * A per-instance flag; besides markHardLight, only a read of a tag without the mark changes
     * it, resetting it to false.
     */
    @Unique
    private boolean createlanterns$hardLight;

    @Override
    public void createlanterns$markHardLight() {
        createlanterns$hardLight = true;
    }

    @Override
    public boolean createlanterns$hardLight() {
        return createlanterns$hardLight;
    }

    /**
     * The full descriptor picks the write overload that takes the consumed item and material
     * state. Injecting at TAIL adds the mark after everything Create wrote.
     */
    @Inject(
            method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("TAIL")
    )
    private void createlanterns$markHardLight(
            CompoundTag tag,
            HolderLookup.Provider registries,
            ItemStack consumedItem,
            BlockState materialState,
            CallbackInfo ci
    ) {
        if (createlanterns$hardLight) {
            // The key is written only when true, and getBoolean yields false for a missing key, so
            // unmarked copycats store nothing extra.
            tag.putBoolean("createlanterns:HardLight", true);
        }
    }

    @Inject(
            method = "read",
            at = @At("HEAD")
    )
    private void createlanterns$readMark(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Reading at HEAD sets the flag before the RETURN hook of the same read checks it.
        createlanterns$hardLight = tag.getBoolean("createlanterns:HardLight");
    }

    // On a full (non-client-packet) read, a hard-light copycat takes its look
    // from the stored material tag.
    @Inject(
            method = "read",
            at = @At("RETURN")
    )
    private void createlanterns$keepHardLightLook(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        if (createlanterns$hardLight && !clientPacket && tag.contains("Material")) {
            // The state is resolved against the block registry's own lookup, not the registries
            // passed to read.
            material = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("Material"));
        }
    }
}
