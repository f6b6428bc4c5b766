package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.ShipRepairs;
import io.github.priteto.createlanterns.network.GripPayload;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ship link by grip: gripping the ship underfoot links it for repairs; a broken block of it is mended. */
class ShipLinkTest {

    private ServerPlayer dev;
    private ServerLevel level;
    private ServerSubLevel ship;

    @BeforeEach
    void stage() {
        dev = Stage.set();
        level = dev.serverLevel();
    }

    @AfterEach
    void clear() {
        ShipLink.release(dev, false);
        Game.type("tick " + ShipLink.RELINK_TICKS);
        if (ship != null) SubLevelContainer.getContainer(level).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        Stage.strike();
    }

    /** Typing at a linked typewriter on a ship links the bearer to that ship. */
    @Test
    void aTypewriterOnTheShipLinksIt() {
        Stage.wear("green");
        BlockPos under = dev.blockPosition().below();
        List<BlockPos> deck = List.of(under, under.east());
        level.setBlock(under, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(under.east(), Blocks.LECTERN.defaultBlockState(), 3);
        ship = SubLevelAssemblyHelper.assembleBlocks(level, under, deck, BoundingBox3i.from(deck));
        // The desk the typewriter stands on, a block that keeps a block entity.
        BlockPos desk = ship.getBlocks().entrySet().stream().filter(e -> e.getValue().is(Blocks.LECTERN)).findFirst().orElseThrow().getKey();
        LinkedTypewriterBlockEntity typewriter = new LinkedTypewriterBlockEntity(level.getBlockEntity(desk).getType(), desk, level.getBlockState(desk));
        level.setBlockEntity(typewriter);
        typewriter.setUser(dev.getUUID());
        dev.simulated$setCurrentTypewriter(desk);
        try {
            Game.type("tick 2");
            assertEquals(ship.getUniqueId(), ShipLink.linked(dev));
            assertEquals(ShipLink.Source.TYPEWRITER, ShipLink.source(dev));
        } finally {
            dev.simulated$setCurrentTypewriter(null);
        }
    }

    /** Gripping the ship underfoot links it; a broken block of it is mended; gripping again unlinks. */
    @Test
    void gripTheShipUnderfootToLinkItAndItsBrokenBlockIsMended() {
        Stage.wear("green");
        BlockPos under = dev.blockPosition().below();
        List<BlockPos> deck = List.of(under, under.east(), under.west());
        for (BlockPos pos : deck) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        ship = SubLevelAssemblyHelper.assembleBlocks(level, under, deck, BoundingBox3i.from(deck));
        BlockPos plank = ship.getBlocks().keySet().iterator().next();

        PacketDistributor.sendToServer(GripPayload.take(ship.getUniqueId(), Vec3.atCenterOf(plank)));
        Game.type("tick 1");
        assertEquals(ship.getUniqueId(), ShipLink.linked(dev));
        assertTrue(ShipRepairs.wards(ship.getUniqueId()));

        level.setBlock(plank, Blocks.AIR.defaultBlockState(), 3);
        assertEquals(1, ShipRepairs.waiting(ship.getUniqueId()));
        Game.type("tick 100");
        assertFalse(level.getBlockState(plank).isAir(), "mended");

        PacketDistributor.sendToServer(GripPayload.take(ship.getUniqueId(), Vec3.atCenterOf(plank)));
        assertNull(ShipLink.linked(dev));
    }
}
