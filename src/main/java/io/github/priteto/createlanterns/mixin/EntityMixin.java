package io.github.priteto.createlanterns.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.priteto.createlanterns.ring.HeldEntities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Every move an entity makes goes through {@link HeldEntities#steer}, which puts a held
 * entity's own move on the path its holder chose.
 */
@Mixin(Entity.class)
abstract class EntityMixin {

    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 createlanterns$steer(Vec3 movement, @Local(argsOnly = true) MoverType type) {
        return HeldEntities.steer((Entity) (Object) this, type, movement);
    }
}
