package io.github.priteto.createlanterns.weapon;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.central.CentralBattery;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Weapons built as typed for the weapon tests: a small central battery turns the mount from above, and the mount, cog
 * and head hang below its core, pointing down.
 */
public final class Weapons {
    private Weapons() {
    }

    /** An operator of the test's own at (x, 65, 0), the one typing from here on. */
    public static ServerPlayer builder(String name, int x) {
        ServerPlayer player = Game.player(name);
        Game.server().getPlayerList().op(player.getGameProfile(), 4);
        player.moveTo(x + 0.5, 65, 0.5, 0, 0);
        Game.type("as " + name);
        return player;
    }

    /** Builds the battery (core at (x, 66, 3)), then mount (x, 65, 3), cog (x, 64, 3) and head clicked at (x, 63, 3). */
    public static void build(int x, String mount, String cog, String head) {
        Game.type("/createlanterns battery spawn green");
        Game.type("tick 20");
        Game.type("look 0 -90");
        Game.type("hold createlanterns:" + mount);
        Game.type("useon " + x + " 65 3");
        Game.type("hold createlanterns:" + cog);
        Game.type("useon " + x + " 64 3");
        Game.type("sneak on");
        Game.type("hold createlanterns:" + head);
        Game.type("useon " + x + " 63 3");
        Game.type("sneak off");
        Game.type("look 0 0");
        Game.type("tick 3");
    }

    /** Takes the redstone and the battery away, so nothing keeps turning or firing there. */
    public static void clear(int x, BlockPos redstone) {
        Game.type("break " + redstone.getX() + " " + redstone.getY() + " " + redstone.getZ());
        clear(x);
    }

    /** Takes the battery and the weapon under it away, lets the builder leave the game and hands the typing back to Dev. */
    public static void clear(int x) {
        Game.type("break " + x + " 66 3");
        for (int y = 63; y <= 65; y++) Game.server().overworld().setBlock(new BlockPos(x, y, 3), Blocks.AIR.defaultBlockState(), 3);
        for (CentralBattery.Part part : CentralBattery.layout(new BlockPos(x, 66, 3), 1)) Game.server().overworld().setBlock(part.at(), Blocks.AIR.defaultBlockState(), 3);
        Game.type("sneak off");
        Game.type("leave");
        Game.type("as Dev");
    }
}
