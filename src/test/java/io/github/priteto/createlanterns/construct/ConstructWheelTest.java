/*
 * Covers what using a construct wheel slot does on the server. An empty slot starts a design or
 * copies what Dev looks at, and a schematic written with Create's quill is imported, then summons
 * and dismisses its build. A physics body is copied, and an import payload neither overwrites a
 * filled slot nor reads an absent file. Each test stands at its own x, and each finally block
 * undoes its placed blocks, bodies and held items before Bearers.tidy.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.utility.CreatePaths;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.ring.RingService;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Using a slot of the construct wheel: Dev's wheel key and mouse; imports as the library's payload arrives. */
class ConstructWheelTest {

    /** An uploaded Create schematic of a two-block gold pillar, in the player's upload folder. */
    static ItemStack uploaded(ServerPlayer player, String file) throws Exception {
        String owner = player.getGameProfile().getName();
        // The schematic NBT is built by hand: a palette with one gold entry, and two blocks at y 0
        // and y 1 whose state 0 points at that entry.
        CompoundTag schematic = new CompoundTag();
        ListTag palette = new ListTag();
        CompoundTag gold = new CompoundTag();
        gold.putString("Name", "minecraft:gold_block");
        palette.add(gold);
        schematic.put("palette", palette);
        ListTag blocks = new ListTag();
        for (int y = 0; y < 2; y++) {
            CompoundTag block = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(IntTag.valueOf(0));
            pos.add(IntTag.valueOf(y));
            pos.add(IntTag.valueOf(0));
            block.put("pos", pos);
            block.putInt("state", 0);
            blocks.add(block);
        }
        schematic.put("blocks", blocks);
        // Stamping the running game's data version marks the NBT as current for the reader.
        schematic.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        // The file goes in a folder named after the player, matching the SCHEMATIC_OWNER set on
        // the returned stack.
        Path path = CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve(owner).resolve(file);
        Files.createDirectories(path.getParent());
        try (OutputStream out = Files.newOutputStream(path)) {
            NbtIo.writeCompressed(schematic, out);
        }
        ItemStack stack = new ItemStack(AllItems.SCHEMATIC.get());
        stack.set(AllDataComponents.SCHEMATIC_FILE, file);
        stack.set(AllDataComponents.SCHEMATIC_OWNER, owner);
        return stack;
    }

    @Test
    void aSlotStartsADesignAndCopiesALookedAtItem() throws Exception {
        ServerPlayer wheel = Bearers.dev(1000);
        LanternProfile profile = RingService.profile(wheel);
        try {
            // An empty slot with nothing in hand or in sight starts a design; the hub's cancel ends it.
            Bearers.wheel(0);
            assertTrue(ConstructService.isDesigning(wheel));
            Bearers.wheel("click right");
            assertFalse(ConstructService.isDesigning(wheel));

            // A dropped item in sight is copied as an item blueprint.
            ItemEntity dropped = new ItemEntity(wheel.level(), wheel.getX(), wheel.getEyeY() - 0.1, wheel.getZ() + 3, new ItemStack(Items.DIAMOND));
            wheel.level().addFreshEntity(dropped);
            // Slot 2 is reached by its number key: Bearers.wheel turns 2 into press 3.
            Bearers.wheel(2);
            // Escape closes any screen the copy opened before the slot is checked.
            Game.type("press escape");
            dropped.discard();
            assertTrue(profile.blueprint(2).orElseThrow().isItem());
            assertTrue(profile.blueprint(2).orElseThrow().item().is(Items.DIAMOND));
        } finally {
            Bearers.tidy(wheel);
        }
    }

    @Test
    void aSchematicWrittenWithTheQuillIsImportedIntoASlotSummonedAndDismissed() {
        // The client's player writes with the quill; the green rings it had before raised the will a next one asks,
        // and a creative player is not judged.
        Game.type("as Dev");
        ServerPlayer dev = Game.player("Dev");
        // Dev stands at x 1300, in line with the gold blocks placed at z 3.
        dev.moveTo(1300.5, 65, 0.5, 0, 0);
        Game.type("gamemode creative");
        Game.type("hold createlanterns:power_ring");
        Game.type("use");
        Game.type("gamemode survival");
        try {
            Game.type("hold minecraft:gold_block 2");
            // The two uses at 1300 66 3 leave gold at y 66 and 67, the two blocks the finally
            // block clears.
            Game.type("useon 1300 66 3");
            Game.type("useon 1300 66 3");
            Game.type("hold create:schematic_and_quill");
            // The quill marks one corner on each gold block, so the selection covers both.
            Game.type("useon 1300 66 3");
            Game.type("useon 1300 67 3");
            // The next use, the typed text and enter give the file the name pillar that the
            // imported blueprint carries.
            Game.type("use");
            Game.type("type pillar");
            Game.type("press enter");
            // The written schematic is handed over into the next hotbar slot; the wheel takes it from the hand.
            Game.type("scroll -1");
            // Slot 0 is reached by the mouse, and with the schematic in hand its use imports
            // instead of starting a design.
            Bearers.wheel(0);
            assertEquals("pillar", RingService.profile(dev).blueprint(0).orElseThrow().name());
            // Two parts, one for each gold block in the selection.
            assertEquals(2, RingService.profile(dev).blueprint(0).orElseThrow().parts().size());
            // The client asks for a name; the file's stays.
            Game.type("press escape");
            // The filled slot summons its build; used again, it dismisses it.
            Bearers.wheel(0);
            assertTrue(ConstructService.activeConstruct(dev, 0).isPresent());
            Bearers.wheel(0);
            assertTrue(ConstructService.activeConstruct(dev, 0).isEmpty());
        } finally {
            // Escape and a scroll back undo the naming screen and the hotbar move, whichever step
            // the test stopped at.
            Game.type("press escape");
            Game.type("scroll 1");
            for (int y = 66; y <= 67; y++) dev.serverLevel().setBlock(new BlockPos(1300, y, 3), Blocks.AIR.defaultBlockState(), 3);
            Bearers.tidy(dev);
        }
    }

    @Test
    void aBodyLookedAtFromOutsideItsPlotIsCopied() {
        ServerPlayer copier = Bearers.dev(1200);
        copier.serverLevel().setBlock(new BlockPos(1200, 65, 3), Blocks.STONE.defaultBlockState(), 3);
        // The assembler goes on at the stone, and the empty-handed use at y 66 turns the blocks
        // there into a separate body.
        Game.type("hold simulated:physics_assembler");
        Game.type("useon 1200 65 3");
        Game.type("hold minecraft:air");
        Game.type("useon 1200 66 3");
        // The body is found as the sub-level whose bounds hold the centre of 1200 66 3.
        SubLevel body = SubLevelContainer.getContainer(copier.serverLevel()).getAllSubLevels().stream()
                .filter(s -> s.boundingBox().contains(1200.5, 66.5, 3.5)).findFirst().orElseThrow();
        try {
            // Air in the world there shows the blocks now live in the body, so the copy has to
            // read them from it.
            assertTrue(copier.serverLevel().getBlockState(new BlockPos(1200, 66, 3)).isAir());
            Bearers.wheel(0);
            Game.type("press escape");
            assertEquals(2, RingService.profile(copier).blueprint(0).orElseThrow().parts().size());
        } finally {
            SubLevelContainer.getContainer(copier.serverLevel()).removeSubLevel(body, SubLevelRemovalReason.REMOVED);
            Bearers.tidy(copier);
        }
    }

    @Test
    void anImportNeverOverwritesABlueprintNorReadsAMissingUpload() throws Exception {
        // Reader is not the client's player, so its payloads go through Bearers.send, which points
        // the client's server player at Reader for that one send.
        ServerPlayer reader = Bearers.ringed("Reader", 1100);
        LanternProfile profile = RingService.profile(reader);
        try {
            ItemStack schematic = uploaded(reader, "first.nbt");
            reader.setItemInHand(InteractionHand.MAIN_HAND, schematic);
            // The import reads the uploaded file in hand into slot 0, named after the file without
            // its extension: first.nbt gives first.
            Bearers.send(reader, ConstructPayload.importSchematic(0));
            assertEquals("first", profile.blueprint(0).orElseThrow().name());

            reader.setItemInHand(InteractionHand.MAIN_HAND, uploaded(reader, "second.nbt"));
            // Slot 0 already holds first, so importing second.nbt into it must leave the name
            // first.
            Bearers.send(reader, ConstructPayload.importSchematic(0));
            assertEquals("first", profile.blueprint(0).orElseThrow().name());

            // The copy keeps the owner but points at a file never written, so the import into slot
            // 1 finds nothing and the slot stays empty.
            ItemStack missing = schematic.copy();
            missing.set(AllDataComponents.SCHEMATIC_FILE, "gone.nbt");
            reader.setItemInHand(InteractionHand.MAIN_HAND, missing);
            Bearers.send(reader, ConstructPayload.importSchematic(1));
            assertTrue(profile.blueprint(1).isEmpty());
        } finally {
            reader.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            profile.setBlueprint(0, java.util.Optional.empty());
            Bearers.tidy(reader);
        }
    }
}
