/*
 * Covers the ring's link to a ship, a sub-level that the physics library builds from world blocks.
 * One test builds the ship with the assembler item and links it from a typewriter. The other
 * builds it with SubLevelAssemblyHelper and links it by gripping the ship underfoot. Both then
 * break a block of the ship and tick until ShipRepairs puts it back. Teardown releases the link,
 * lets ShipLink.RELINK_TICKS pass, and removes any ship built, before the staging is struck.
 */
package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.construct.ShipRepairs;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ship link by grip: gripping the ship underfoot links it for repairs; a broken block of it is mended. */
class ShipLinkTest {

    private ServerPlayer dev;
    private ServerLevel level;
    /**
     * This stays null unless a test builds a ship, and teardown only removes the ship when one was
     * built.
     */
    private ServerSubLevel ship;

    @BeforeEach
    void stage() {
        dev = Stage.set();
        level = dev.serverLevel();
    }

    @AfterEach
    void clear() {
        ShipLink.release(dev, false);
        // This clears the player's current typewriter, so a typewriter link does not carry into
        // the next test.
        dev.simulated$setCurrentTypewriter(null);
        // The relink wait runs out after the release, before anything else is cleared.
        Game.type("tick " + ShipLink.RELINK_TICKS);
        if (ship != null) SubLevelContainer.getContainer(level).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        Stage.strike();
    }

    /** A ship made with the physics assembler, linked from its typewriter: a block broken off it is mended. */
    @Test
    void aShipMadeWithTheAssemblerIsLinkedFromItsTypewriterAndMended() {
        Stage.wear("green");
        // The deck is two stone blocks side by side, near the player.
        BlockPos deck = dev.blockPosition().offset(2, 1, 0);
        level.setBlock(deck, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(deck.east(), Blocks.STONE.defaultBlockState(), 3);
        Game.type("hold simulated:physics_assembler");
        Game.type("useon " + deck.getX() + " " + deck.getY() + " " + deck.getZ());
        Game.type("hold simulated:linked_typewriter");
        Game.type("useon " + deck.east().getX() + " " + deck.getY() + " " + deck.getZ());
        Game.type("hold minecraft:air");
        // An empty-handed use on top of the deck finishes the assembly, and the deck's world
        // blocks become air as they move into the sub-level.
        Game.type("useon " + deck.getX() + " " + deck.above().getY() + " " + deck.getZ());
        // The ship is found as the sub-level whose bounding box holds the centre of the old deck
        // block.
        ship = (ServerSubLevel) SubLevelContainer.getContainer(level).getAllSubLevels().stream()
                .filter(s -> s.boundingBox().contains(deck.getX() + 0.5, deck.getY() + 0.5, deck.getZ() + 0.5)).findFirst().orElseThrow();
        assertTrue(level.getBlockState(deck).isAir());

        // An empty-handed use on the spot where the typewriter stood links its ship a tick later.
        Game.type("useon " + deck.east().getX() + " " + deck.above().getY() + " " + deck.getZ());
        Game.type("tick 2");
        assertEquals(ship.getUniqueId(), ShipLink.linked(dev));
        assertEquals(ShipLink.Source.TYPEWRITER, ShipLink.source(dev));

        // Another player breaks a block off it; the ring puts it back.
        Game.player("Wrecker");
        Game.type("as Wrecker");
        // The break is made as a second player, so it is not the ring's own bearer who breaks the
        // block.
        assertTrue(Game.type("break " + deck.getX() + " " + deck.getY() + " " + deck.getZ()).contains("break: true"));
        Game.type("as Dev");
        Game.type("tick 100");
        // After 100 ticks the ship holds four blocks again, as it did before the break.
        assertEquals(4, ship.getBlocks().size(), "mended");
    }

    /** Gripping the ship underfoot links it; a broken block of it is mended; gripping again unlinks. */
    @Test
    void gripTheShipUnderfootToLinkItAndItsBrokenBlockIsMended() {
        Stage.wear("green");
        BlockPos under = dev.blockPosition().below();
        List<BlockPos> deck = List.of(under, under.east(), under.west());
        for (BlockPos pos : deck) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        ship = SubLevelAssemblyHelper.assembleBlocks(level, under, deck, BoundingBox3i.from(deck));
        // Any one block of the ship will do as the block to break.
        BlockPos plank = ship.getBlocks().keySet().iterator().next();
        // The stand-in's moves do not meet sub-level blocks: a floor block under Dev keeps it standing on the deck.
        level.setBlock(under, Blocks.STONE.defaultBlockState(), 3);

        // Looking straight down puts the ship underfoot in front of the grip.
        Game.type("look 0 90");
        Game.type("key grip");
        Game.type("tick 1");
        assertEquals(ship.getUniqueId(), ShipLink.linked(dev));
        // Once linked, the ship is watched for repairs.
        assertTrue(ShipRepairs.wards(ship.getUniqueId()));

        level.setBlock(plank, Blocks.AIR.defaultBlockState(), 3);
        // Breaking the block queues exactly one repair for the ship.
        assertEquals(1, ShipRepairs.waiting(ship.getUniqueId()));
        Game.type("tick 100");
        assertFalse(level.getBlockState(plank).isAir(), "mended");

        // Gripping a second time drops the link, with no ticks needed.
        Game.type("key grip");
        assertNull(ShipLink.linked(dev));
    }
}
