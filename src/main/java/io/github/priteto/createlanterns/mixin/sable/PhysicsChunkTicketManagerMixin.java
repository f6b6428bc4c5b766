/*
 * Runs SableConstructs.outOfReach at the head of every physics chunk ticket update, passing the
 * same level, sub-level container, pipeline and time step. The hook never cancels, so the ticket
 * update always follows it.
 */
package io.github.priteto.createlanterns.mixin.sable;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Out-of-reach construct ships are handled before the physics chunk
 * tickets are updated.
 */
@Mixin(value = PhysicsChunkTicketManager.class, remap = false)
abstract class PhysicsChunkTicketManagerMixin {

    @Inject(method = "update", at = @At("HEAD"))
    private void createlanterns$hardLightGoesFirst(ServerLevel level,
                                                   ServerSubLevelContainer container,
                                                   SubLevelPhysicsSystem system,
                                                   PhysicsPipeline pipeline, double timeStep,
                                                   CallbackInfo ci) {
        // The physics system argument is not passed on; outOfReach gets only the other four
        // values.
        SableConstructs.outOfReach(level, container, pipeline, timeStep);
    }
}
