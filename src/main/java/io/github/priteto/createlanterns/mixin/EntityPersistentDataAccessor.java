/*
 * Mixin accessor that lets other code read the persistent-data compound tag kept on any Entity.
 */
package io.github.priteto.createlanterns.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the persistent-data tag on any entity.
 */
@Mixin(Entity.class)
public interface EntityPersistentDataAccessor {

    /**
     * remap = false keeps the field name exactly as written instead of translating it through
     * Minecraft's name mappings; the result is nullable, so callers must check it.
     */
    @Accessor(value = "persistentData", remap = false)
    @Nullable
    CompoundTag createlanterns$persistentData();
}
