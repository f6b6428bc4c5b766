/*
 * Tries each way a construct's blocks could be removed and checks that the block count or block
 * state stays as built. The first test summons DesignTest.pillar and tries breaking by another
 * player and by the owner, a TNT-strength explosion, and a sneaking use of Create's wrench. The
 * second test summons a sniffer egg and sets an ordinary egg in the world beside it. Both eggs go
 * through a drill's canBreak check and a direct block tick. The loose egg shows each action works
 * normally, so only the hard-light part is exempt.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import com.simibubi.create.content.kinetics.base.BlockBreakingMovementBehaviour;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnifferEggBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Hard light cannot be broken, blown up or taken apart, by players or blasts. */
class ProtectionTest {

    @Test
    void aConstructStandsThroughBreakingAndBlasts() {
        ServerPlayer owner = Bearers.dev(6000);
        // A second player, Vandal, stands for someone who is not the owner.
        ServerPlayer other = Game.player("Vandal");
        try {
            RingService.profile(owner).setBlueprint(0, Optional.of(DesignTest.pillar()));
            Bearers.wheel(0);
            UUID built = ConstructService.activeConstruct(owner, 0).orElseThrow();
            BlockPos part = SableConstructs.blocks(owner.serverLevel(), built).keySet().iterator().next();
            // Vandal is placed just above the part, looking straight down, before breaking it.
            other.moveTo(part.getX() + 0.5, part.getY() + 2, part.getZ() + 0.5, 0, 90);
            Game.type("as Vandal");
            // The break command reports false when refused, for the stranger and for the owner
            // alike.
            assertTrue(Game.type("break " + part.getX() + " " + part.getY() + " " + part.getZ()).contains("break: false"));
            Game.type("as Dev");
            assertTrue(Game.type("break " + part.getX() + " " + part.getY() + " " + part.getZ()).contains("break: false"));
            // A power-4 explosion with TNT interaction at the part's centre must leave the
            // pillar's two blocks in place.
            owner.level().explode(null, part.getX() + 0.5, part.getY() + 0.5, part.getZ() + 0.5, 4, Level.ExplosionInteraction.TNT);
            assertEquals(2, SableConstructs.blockCount(owner.serverLevel(), built));

            // Create's wrench, sneak-used to pick a part up, takes nothing.
            Game.type("hold create:wrench");
            // Sneak is held and a tick passes so the sneaking state is in effect before the wrench
            // is used.
            Game.type("key sneak down");
            Game.type("tick 1");
            Game.type("useon " + part.getX() + " " + part.getY() + " " + part.getZ());
            assertEquals(2, SableConstructs.blockCount(owner.serverLevel(), built));
            // Only one non-empty stack, the held wrench, may be in the inventory, so no block was
            // taken into it.
            assertEquals(1, owner.getInventory().items.stream().filter(stack -> !stack.isEmpty()).count());
        } finally {
            // Sneak is released so later tests do not start crouched.
            Game.type("key sneak up");
            RingService.profile(owner).setBlueprint(0, Optional.empty());
            Bearers.tidy(owner);
        }
    }

    @Test
    void machinesAndHatchingLeaveHardLightAlone() {
        ServerPlayer owner = Bearers.dev(6100);
        ServerLevel level = owner.serverLevel();
        // The same egg state is used for the construct's part and for a loose egg, so any
        // difference comes from hard light alone.
        BlockState egg = Blocks.SNIFFER_EGG.defaultBlockState();
        try {
            RingService.profile(owner).setBlueprint(0, Optional.of(new Blueprint("Nest", List.of(
                    new Blueprint.Part(BlockPos.ZERO, egg, null)), 0f)));
            Bearers.wheel(0);
            BlockPos part = SableConstructs.blocks(level, ConstructService.activeConstruct(owner, 0).orElseThrow()).keySet().iterator().next();
            BlockPos loose = new BlockPos(6100, 70, 20);
            // Flag 3 both sends the block update and notifies clients.
            level.setBlock(loose, egg, 3);

            // A drill on a moving contraption asks its behaviour before it breaks.
            BlockBreakingMovementBehaviour drill = new BlockBreakingMovementBehaviour();
            // canBreak must refuse the construct's egg yet accept the identical loose egg.
            assertFalse(drill.canBreak(level, part, level.getBlockState(part)));
            assertTrue(drill.canBreak(level, loose, egg));

            // The scheduled tick that hatches an egg.
            level.getBlockState(part).tick(level, part, level.random);
            // Calling tick directly runs the hatching step at once: HATCH must rise from 0 to 1 on
            // the loose egg and stay 0 on the part.
            level.getBlockState(loose).tick(level, loose, level.random);
            assertEquals(0, level.getBlockState(part).getValue(SnifferEggBlock.HATCH));
            assertEquals(1, level.getBlockState(loose).getValue(SnifferEggBlock.HATCH));
        } finally {
            // The loose egg is removed by its fixed position even if an assertion failed.
            level.removeBlock(new BlockPos(6100, 70, 20), false);
            RingService.profile(owner).setBlueprint(0, Optional.empty());
            Bearers.tidy(owner);
        }
    }
}
