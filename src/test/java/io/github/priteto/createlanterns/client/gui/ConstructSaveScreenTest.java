/*
 * Drives the construct naming screen through typed client input. The first test starts a design
 * from an empty wheel slice, places a gold block and finishes at the hub. It clears the suggested
 * name, types Bow and catches a summon key (refusing one the game already uses). Pressing Enter
 * must then send one finish payload and write the binding to the summon-keys file. The second test
 * copies a floating diamond from the wheel and checks that the typed text is added to the
 * suggested blueprint name. The finally blocks undo the binding, blueprints, ring, inventory and
 * position.
 */
package io.github.priteto.createlanterns.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** The naming screen of a design finished from the wheel's hub, and of a copy made from the wheel, as the player types and clicks on it. */
class ConstructSaveScreenTest {

    @Test
    void aTypedNameACaughtKeyAndEnterFinishTheDesignAndBindTheSummonKey() throws Exception {
        ServerPlayer dev = Game.player("Dev");
        Minecraft mc = Minecraft.getInstance();
        // The first summon key's binding and modifier are kept, so finally can restore them and
        // rewrite the file.
        var before = GLKeys.SUMMON[0].getKey();
        var beforeModifier = GLKeys.SUMMON[0].getKeyModifier();
        RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        // Capacity is raised to at least 1000 and filled, so building has energy.
        RingService.worn(dev).setCapacity(Math.max(RingService.worn(dev).capacity(), 1000));
        RingService.worn(dev).setEnergy(RingService.worn(dev).capacity());
        Vec3 was = dev.position();
        dev.teleportTo(2400.5, 65, 0.5);
        try {
            // Slice 0 of the wheel, empty, starts a design; a block goes in; the hub finishes it.
            wheel("click left 213 80");
            Game.type("hold minecraft:gold_block 5");
            // Places the held gold block into the open design, three blocks ahead of Dev.
            Game.type("useon 2400 65 3");
            // A click with no coordinates clicks the wheel's hub, which finishes the design.
            wheel("click left");
            ConstructSaveScreen screen = assertInstanceOf(ConstructSaveScreen.class, mc.screen);
            // It suggests a name from the block its client copy holds; Dev types its own instead.
            assertEquals("Block", screen.typed());
            // One backspace per letter of the five-letter suggestion "Block" empties the field.
            for (int i = 0; i < "Block".length(); i++) Game.type("press backspace");
            Game.type("type Bow");
            double[] key = screen.findWidgetCentre("key");
            // Clicking the key widget starts catching the next key press.
            Game.type("click left " + key[0] + " " + key[1]);
            // R is the construct wheel's key, one of the mappings the game knows: refused.
            Game.type("press r");
            // Because chosenKey is still 0 after the refused press, the key widget is clicked
            // again before j.
            assertEquals(0, screen.chosenKey());
            key = screen.findWidgetCentre("key");
            Game.type("click left " + key[0] + " " + key[1]);
            Game.type("press j");

            List<CustomPacketPayload> sent = Game.clientSends(() -> Game.type("press enter"));
            // Enter sends exactly one finish payload carrying the typed name and the caught key,
            // and it closes the screen.
            assertEquals(List.of(ConstructPayload.finish("Bow", screen.chosenKey())), sent);
            assertNull(mc.screen);
            Path file = FMLPaths.CONFIGDIR.get().resolve("createlanterns/summon-keys.properties");
            // The file line for the chosen key reads NONE+key.keyboard.j, meaning j with no
            // modifier.
            assertTrue(Files.readString(file).contains(screen.chosenKey() + "=NONE+key.keyboard.j"), Files.readString(file));
        } finally {
            mc.setScreen(null);
            GLKeys.SUMMON[0].setKeyModifierAndCode(beforeModifier, before);
            // Saving after the restore writes the old binding back to the summon-keys file.
            GLKeys.saveSummonKeys();
            ConstructService.releaseAll(dev, false);
            RingService.profile(dev).setBlueprint(0, Optional.empty());
            RingService.pullOff(dev, true);
            dev.getInventory().clearContent();
            dev.teleportTo(was.x, was.y, was.z);
            dev.setDeltaMovement(Vec3.ZERO);
            Game.type("tick 1");
        }
    }

    /** A copy made from a slice of the wheel asks its name once the wheel has closed; the typed name renames it. */
    @Test
    void aCopyFromTheWheelOpensTheNamingPromptAndTheTypedNameRenamesIt() {
        ServerPlayer dev = Game.player("Dev");
        RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        // Here the ring is only filled, not raised in capacity.
        RingService.worn(dev).setEnergy(RingService.worn(dev).capacity());
        dev.serverLevel().setBlock(new BlockPos(2500, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        Vec3 was = dev.position();
        dev.teleportTo(2500.5, 65, 0.5);
        // The diamond floats just below eye height, three blocks ahead at z 3.5. With no gravity
        // it stays in line with Dev's view.
        ItemEntity dropped = new ItemEntity(dev.level(), 2500.5, dev.getEyeY() - 0.1, 3.5, new ItemStack(Items.DIAMOND));
        dropped.setNoGravity(true);
        dev.level().addFreshEntity(dropped);
        try {
            // Pressing 1 on the wheel makes the copy, which the next lines read from blueprint
            // slot 0.
            wheel("press 1");
            assertInstanceOf(ConstructSaveScreen.class, Minecraft.getInstance().screen);
            // The suggested name is read before typing, so the typed text can be checked against
            // it.
            String suggested = RingService.profile(dev).blueprint(0).orElseThrow().name();
            Game.type("type Gem");
            Game.type("press enter");
            // The field keeps the suggestion, so typed text is appended. The saved name must be
            // the suggestion followed by "Gem".
            assertEquals(suggested + "Gem", RingService.profile(dev).blueprint(0).orElseThrow().name());
        } finally {
            Minecraft.getInstance().setScreen(null);
            dropped.discard();
            dev.serverLevel().setBlock(new BlockPos(2500, 64, 0), Blocks.AIR.defaultBlockState(), 3);
            RingService.profile(dev).setBlueprint(0, Optional.empty());
            RingService.pullOff(dev, true);
            dev.teleportTo(was.x, was.y, was.z);
            dev.setDeltaMovement(Vec3.ZERO);
            Game.type("tick 1");
        }
    }

    /** Holds the wheel key, clicks on the wheel, and lets the key go. */
    private static void wheel(String click) {
        // The key is pressed and held, and a tick lets the client open the wheel before the click.
        Game.type("key construct_wheel down");
        Game.type("tick 1");
        Game.type(click);
        // The key is released after the click, and a tick lets the client act on the release.
        Game.type("key construct_wheel up");
        Game.type("tick 1");
    }
}
