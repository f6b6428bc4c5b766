package io.github.priteto.createlanterns.construct;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.gui.ConstructWheelScreen;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Ring bearers of the construct tests, each standing alone in the empty world, and what their clients send. */
final class Bearers {
    private Bearers() {
    }

    /** The player of that name wearing a green ring with a strong will, standing at x; joined first if absent. */
    static ServerPlayer ringed(String name, double x) {
        ServerPlayer player = Game.player(name);
        player.moveTo(x + 0.5, 65, 0.5, 0, 0);
        if (RingService.worn(player) == null) {
            Game.type("/createlanterns spectrum " + name + " green 1000");
            Game.type("as " + name);
            Game.type("hold createlanterns:power_ring");
            Game.type("use");
            Game.type("as Dev");
        }
        return player;
    }

    /** Where Dev stands: one stone block, taken away by {@link #tidy}. */
    private static BlockPos pedestal;

    /** Where Dev stood before {@link #dev} put it on the pedestal, where {@link #tidy} puts it back. */
    private static Vec3 home;

    /** Dev, the client's player, on a stone block at x with empty hands, wearing a ring given to it (no trial, its scores untouched), full of energy. */
    static ServerPlayer dev(double x) {
        ServerPlayer dev = Game.player("Dev");
        Game.type("as Dev");
        if (home == null) home = dev.position();
        pedestal = BlockPos.containing(x, 64, 0);
        dev.serverLevel().setBlock(pedestal, Blocks.STONE.defaultBlockState(), 3);
        dev.teleportTo(dev.serverLevel(), x + 0.5, 65, 0.5, 0, 0);
        dev.getInventory().clearContent();
        if (RingService.worn(dev) == null) RingService.bestow(dev, new ItemStack(GLItems.POWER_RING.get()));
        RingState ring = RingService.worn(dev);
        ring.setCapacity(Math.max(ring.capacity(), 1000));
        ring.setEnergy(ring.capacity());
        Game.type("tick 1");
        return dev;
    }

    /** Dev uses a slice of the construct wheel as a player does: the wheel key held, the mouse up onto slice 0 (or the slice's number key), the key let go. */
    static String wheel(int slice) {
        return wheel(slice == 0 ? "mouse 0 -40" : "press " + (slice + 1));
    }

    /** Dev holds the construct wheel's key, gives the open wheel those inputs (e.g. {@code click right} on its hub), and lets the key go. */
    static String wheel(String... inputs) {
        Game.type("key construct_wheel down");
        Game.type("tick 1");
        assertInstanceOf(ConstructWheelScreen.class, Minecraft.getInstance().screen);
        for (String input : inputs) Game.type(input);
        return Game.type("key construct_wheel up") + Game.type("tick 1");
    }

    /** Sends a payload from that player's client, as PacketDistributor.sendToServer does for the client's own player. */
    static String send(ServerPlayer player, CustomPacketPayload payload) {
        Supplier<ServerPlayer> before = NetworkRegistry.serverPlayerOfClient;
        NetworkRegistry.serverPlayerOfClient = () -> player;
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            NetworkRegistry.serverPlayerOfClient = before;
        }
        return Game.type("tick 1");
    }

    /** Any one block of the player's design build, where a click adds to it. */
    static BlockPos designBlock(ServerPlayer player) {
        return SableConstructs.blocks(player.serverLevel(), ConstructService.design(player).orElseThrow()).keySet().iterator().next();
    }

    /** Takes down all the player has out, forgets their blueprints, takes the ring away and leaves the launcher typing as Dev. */
    static void tidy(ServerPlayer player) {
        ConstructService.releaseAll(player, false);
        for (int slot = 0; slot < 64; slot++) RingService.profile(player).setBlueprint(slot, java.util.Optional.empty());
        RingService.strip(player);
        player.getInventory().clearContent();
        if (pedestal != null && player.getGameProfile().getName().equals("Dev")) player.serverLevel().setBlock(pedestal, Blocks.AIR.defaultBlockState(), 3);
        if (home != null && player.getGameProfile().getName().equals("Dev")) {
            player.teleportTo(player.serverLevel(), home.x, home.y, home.z, 0, 0);
            player.setDeltaMovement(Vec3.ZERO);
            home = null;
        }
        Game.type("tick 1");
        Game.type("as Dev");
    }
}
