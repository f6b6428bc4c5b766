/*
 * Mixin accessor that lets other code read an arrow's inGround field through a prefixed getter.
 */
package io.github.priteto.createlanterns.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the arrow's {@code inGround} flag.
 */
@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {

    /**
     * Mixin generates the body; the string must match the field name exactly.
     */
    @Accessor("inGround")
    boolean createlanterns$inGround();
}
