/*
 * Exercises designing with the construct wheel. Gold blocks placed into a design become parts of
 * its build and are given back to the hand, and the hub opens a naming screen that saves the name
 * and a summon key. An attack removes a part, two blocks in one tick both count, a keyed slot
 * summons and dismisses, and another bearer's block is refused. pillar builds the two-block
 * blueprint loaded into slot 0; each test runs at its own x through Bearers.dev and ends in
 * Bearers.tidy.
 */
package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.client.gui.ConstructSaveScreen;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.ring.RingService;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Designing, from Dev's wheel and keys, the blocks placed and attacked and the naming screen. */
class DesignTest {

    @Test
    void placedPartsAreRefundedThenTheHubsNamingScreenNamesAndKeysTheBuild() {
        ServerPlayer maker = Bearers.dev(2000);
        LanternProfile profile = RingService.profile(maker);
        // The summon keys' modifiers and keys are saved first, because choosing a key on the
        // naming screen rebinds one and the finally block puts them all back.
        var chords = java.util.Arrays.stream(GLKeys.SUMMON).map(key -> java.util.Map.entry(key.getKeyModifier(), key.getKey())).toList();
        try {
            // Slot 0 is empty here, so using it starts a design.
            Bearers.wheel(0);
            Game.type("hold minecraft:gold_block 5");
            Game.type("useon 2000 65 3");
            Game.type("tick 1");
            UUID design = ConstructService.design(maker).orElseThrow();
            BlockPos first = Bearers.designBlock(maker);
            // The second block goes on top of a part of the design, so it adds to the build, not
            // to the world.
            Game.type("useon " + first.getX() + " " + (first.getY() + 1) + " " + first.getZ());
            Game.type("tick 1");
            // Two parts, yet the hand still holds all 5 blocks: placed parts are refunded.
            assertEquals(2, SableConstructs.partCount(maker.serverLevel(), design));
            assertEquals(5, maker.getMainHandItem().getCount());

            // The wheel's hub finishes the design; its naming screen takes the name and a summon key.
            Bearers.wheel("click left");
            ConstructSaveScreen screen = assertInstanceOf(ConstructSaveScreen.class, Minecraft.getInstance().screen);
            // It suggests a name from the blocks its client copy holds; Dev types its own instead.
            assertEquals("Construct", screen.typed());
            // Nine backspaces, one for each letter of Construct, empty the field before Post is
            // typed.
            for (int i = 0; i < "Construct".length(); i++) Game.type("press backspace");
            Game.type("type Post");
            // The key widget is clicked at its centre before j is pressed as the chosen key.
            double[] key = screen.findWidgetCentre("key");
            Game.type("click left " + key[0] + " " + key[1]);
            Game.type("press j");
            Game.type("press enter");
            Game.type("tick 1");
            assertFalse(ConstructService.isDesigning(maker));
            assertEquals("Post", profile.blueprint(0).orElseThrow().name());
            // The key chosen on the screen is bound to slot 0 in the profile.
            assertEquals(0, profile.slotOf(screen.chosenKey()));
            // Saving leaves the designed build out, under the same id, as slot 0's active
            // construct.
            assertEquals(design, ConstructService.activeConstruct(maker, 0).orElseThrow());
        } finally {
            Minecraft.getInstance().setScreen(null);
            for (int i = 0; i < chords.size(); i++) GLKeys.SUMMON[i].setKeyModifierAndCode(chords.get(i).getKey(), chords.get(i).getValue());
            GLKeys.saveSummonKeys();
            Bearers.tidy(maker);
        }
    }

    @Test
    void anAttackOnAPartOfTheDesignInSightRemovesIt() {
        ServerPlayer dev = Bearers.dev(2600);
        try {
            Bearers.wheel(0);
            Game.type("hold minecraft:gold_block 5");
            Game.type("useon 2600 65 3");
            Game.type("tick 1");
            UUID design = ConstructService.design(dev).orElseThrow();
            BlockPos part = Bearers.designBlock(dev);
            // The first part stands where the gold block was used, three blocks south and a little below the eyes.
            Game.type("look 0 20");
            Game.type("tick 1");
            // The attack shows up as the remove payload for that position, then as a part count of
            // 0 on the server.
            assertTrue(Game.clientSends(() -> Game.type("key attack")).contains(ConstructPayload.remove(part)));
            assertEquals(0, SableConstructs.partCount(dev.serverLevel(), design));
        } finally {
            Bearers.tidy(dev);
        }
    }

    @Test
    void twoBlocksPlacedInOneTickBothStartTheDesign() {
        ServerPlayer dev = Bearers.dev(2700);
        try {
            Bearers.wheel(0);
            Game.type("hold minecraft:gold_block 5");
            // Both uses come before the single tick, so the design must take both blocks, two
            // apart, as its first parts.
            Game.type("useon 2700 65 3");
            Game.type("useon 2702 65 3");
            Game.type("tick 1");
            assertEquals(2, SableConstructs.partCount(dev.serverLevel(), ConstructService.design(dev).orElseThrow()));
        } finally {
            Bearers.tidy(dev);
        }
    }

    /** A saved slot keyed to summon key 3 (Ctrl+K, the player's own chord): the key, the wheel's redesign, cancel and forget. */
    @Test
    void theKeyRedesignAndForgetActOnASavedSlot() {
        ServerPlayer keeper = Bearers.dev(2100);
        LanternProfile profile = RingService.profile(keeper);
        try {
            profile.setBlueprint(0, java.util.Optional.of(pillar()));
            // setKey(0, 3) ties slot 0 to summon key 3, and sendProfile tells the client before
            // the key is pressed.
            profile.setKey(0, 3);
            RingService.sendProfile(keeper);

            // The first press summons the build and the second dismisses it.
            Game.type("key summon_3");
            assertTrue(ConstructService.activeConstruct(keeper, 0).isPresent());
            Game.type("key summon_3");
            assertTrue(ConstructService.activeConstruct(keeper, 0).isEmpty());

            // A redesign (a right click on the slice) of a build that was not out is cancelled (on the hub) without bringing it out.
            Bearers.wheel("click right 213 80");
            assertTrue(ConstructService.design(keeper).isPresent());
            Bearers.wheel("click right");
            assertFalse(ConstructService.isDesigning(keeper));
            assertTrue(ConstructService.activeConstruct(keeper, 0).isEmpty());

            // Slot 0 is summoned first; then the two deletes while hovering it forget the slot and
            // leave nothing out.
            Bearers.wheel(0);
            Bearers.wheel("mouse 0 -40", "press delete", "press delete");
            assertTrue(profile.blueprint(0).isEmpty());
            assertTrue(ConstructService.activeConstruct(keeper, 0).isEmpty());
        } finally {
            profile.setBlueprint(0, java.util.Optional.empty());
            Bearers.tidy(keeper);
        }
    }

    @Test
    void aBlockPlacedIntoAnotherBearersBuildIsRefusedAndKept() {
        ServerPlayer owner = Bearers.dev(2200);
        // Other is ringed at the same x as Dev, beside Dev's build.
        ServerPlayer other = Bearers.ringed("Other", 2200);
        try {
            RingService.profile(owner).setBlueprint(0, java.util.Optional.of(pillar()));
            Bearers.wheel(0);
            UUID built = ConstructService.activeConstruct(owner, 0).orElseThrow();
            BlockPos part = SableConstructs.blocks(owner.serverLevel(), built).keySet().iterator().next();
            // Other's own slot 0 is empty, so this use starts Other designing before its block is
            // tried two above a part of Dev's build.
            Bearers.send(other, ConstructPayload.useSlot(0));
            Game.type("as Other");
            Game.type("hold minecraft:gold_block 3");
            Game.type("useon " + part.getX() + " " + (part.getY() + 2) + " " + part.getZ());
            Game.type("tick 1");
            // Dev's build keeps its 2 parts and Other's hand still holds all 3 blocks, so the
            // placement was refused and nothing used up.
            assertEquals(2, SableConstructs.partCount(owner.serverLevel(), built));
            assertTrue(other.getMainHandItem().getCount() == 3);
        } finally {
            other.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            RingService.profile(owner).setBlueprint(0, java.util.Optional.empty());
            Bearers.tidy(other);
            Bearers.tidy(owner);
        }
    }

    /** A two-block gold pillar, as a schematic import gives it. */
    static Blueprint pillar() {
        // Part offsets are relative: BlockPos.ZERO and the block above it.
        return new Blueprint("Pillar", java.util.List.of(
                new Blueprint.Part(BlockPos.ZERO, net.minecraft.world.level.block.Blocks.GOLD_BLOCK.defaultBlockState(), null),
                new Blueprint.Part(BlockPos.ZERO.above(), net.minecraft.world.level.block.Blocks.GOLD_BLOCK.defaultBlockState(), null)), 0f);
    }
}
