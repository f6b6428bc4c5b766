/*
 * Records deeds through typed game actions and measures each one as the change in a single band's
 * ledger score. The gain helper reads the score, types the given lines and returns the difference,
 * so each assertion is only about what those lines added to that band. Deeds covered are killing a
 * wither twice, a fall, healing back to full, a totem, crushing turtle eggs, bone meal on Oa grass
 * and opening loot chests. Score fading is checked by settling the ledger a day ahead.
 */
package io.github.priteto.createlanterns.calling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.registry.GLBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DeedsTest {

    @Test
    void eachFamilyOfDeedsIsRecordedAndRepeatsTireAndScoresFade() {
        ServerPlayer hunter = Game.player("Hunter");
        hunter.moveTo(1400, 65, 0);
        Ledger ledger = Calling.ledger(hunter);
        Game.type("as Hunter");
        try {
            // a death: a slain wither is a terror (will), recorded once, and worth less the second time
            float first = gain(ledger, "green", "summon wither", "attack wither 1000");
            float second = gain(ledger, "green", "summon wither", "attack wither 1000");
            float worth = GLConfig.SERVER.calling().worth(Deed.SLAY_A_TERROR);
            // The first kill must add exactly 4 × worth × ln 1.25; with a worth of 10 that is 4 ×
            // 10 × 0.2231 ≈ 8.93.
            assertEquals(4 * worth * (float) Math.log(1.25), first, 0.001f, "recorded once, at full worth");
            // A repeat kill must still add something, but less than the first.
            assertTrue(second > 0 && second < first, first + " then " + second);
            // damage taken: a brush with death (death); the watch: healed back to full, a rally (hope)
            assertTrue(gain(ledger, "black", "fall 22") > 0);
            // Health is set back to full before the tick so the watch can see the player healed
            // back from the fall.
            hunter.setHealth(hunter.getMaxHealth());
            assertTrue(gain(ledger, "blue", "tick 20") > 0);
            // a totem used cheats death (life)
            assertTrue(gain(ledger, "white", "hold minecraft:totem_of_undying", "attack Hunter 100") > 0);
            // a block broken: crushed eggs (fear)
            hunter.level().setBlockAndUpdate(new BlockPos(1403, 64, 3), Blocks.TURTLE_EGG.defaultBlockState());
            assertTrue(gain(ledger, "yellow", "break 1403 64 3") > 0);
            // bone meal on Oa grass grows it (life)
            hunter.level().setBlockAndUpdate(new BlockPos(1404, 64, 3), GLBlocks.OA_GRASS_BLOCK.get().defaultBlockState());
            assertTrue(gain(ledger, "white", "hold minecraft:bone_meal", "useon 1404 64 3") > 0);

            float green = ledger.score("green");
            // Settling 24000 ticks (one game day) ahead must leave 97% of green, e.g. a score of
            // 10 fades to 9.7.
            ledger.settle(hunter.level().getGameTime() + 24_000L);
            assertEquals(green * 0.97f, ledger.score("green"), 0.01f);
        } finally {
            // The fall and the totem attack leave health low, so it is refilled for whatever runs
            // next.
            hunter.setHealth(hunter.getMaxHealth());
            Game.type("as Dev");
        }
    }

    @Test
    void aLootChestOpenedIsTreasureOnceAndArchaeologyIsSkipped() {
        ServerPlayer looter = Game.player("Looter");
        looter.moveTo(1500, 65, 0);
        Ledger ledger = Calling.ledger(looter);
        Game.type("as Looter");
        try {
            // The chest helper's useon line is passed into gain, so the opening happens inside the
            // measurement.
            assertTrue(gain(ledger, "orange", chest(looter, new BlockPos(1501, 64, 1), "chests/buried_treasure")) > 0);
            // the table is unpacked now: opening it again rolls nothing
            assertEquals(0f, gain(ledger, "orange", "useon 1501 64 1"));
            // A chest given an archaeology table must give no orange at all.
            assertEquals(0f, gain(ledger, "orange", chest(looter, new BlockPos(1502, 64, 1), "archaeology/desert_pyramid")));
        } finally {
            Game.type("as Dev");
        }
    }

    /**
     * Places a chest, gives it a loot table in the default namespace, and returns the useon line
     * that opens it without typing it. The cast holds because a chest block was placed at pos on
     * the line before.
     */
    private static String chest(ServerPlayer player, BlockPos pos, String table) {
        player.level().setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        ((net.minecraft.world.level.block.entity.ChestBlockEntity) player.level().getBlockEntity(pos)).setLootTable(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                        net.minecraft.resources.ResourceLocation.withDefaultNamespace(table)));
        return "useon " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * Only the named band is read, so deeds landing in other bands are not counted, and passing no
     * lines returns 0.
     */
    private static float gain(Ledger ledger, String band, String... lines) {
        float before = ledger.score(band);
        for (String line : lines) Game.type(line);
        return ledger.score(band) - before;
    }
}
