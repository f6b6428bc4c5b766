package io.github.priteto.createlanterns.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.ring.LightMarks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * An armour stand hurt by a construct's fire is {@linkplain LightMarks#kindle kindled}
 * instead of being set alight; any other fire ignites it as usual.
 */
@Mixin(ArmorStand.class)
abstract class ArmorStandMixin {

    @WrapWithCondition(method = "hurt", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/decoration/ArmorStand;igniteForSeconds(F)V"))
    private boolean createlanterns$ringsFire(ArmorStand self, float seconds) {
        // With no construct fire found, the ignite call runs as usual.
        if (SableConstructs.findFire((Entity) (Object) self) == null)
            return true;
        // Kindling takes the place of ignition: returning false skips igniteForSeconds, so the
        // stand never starts burning from this fire.
        LightMarks.kindle((LivingEntity) (Object) self);
        return false;
    }
}
