/*
 * Drives laser rifles in a running game through typed commands such as hold, useon, look, scroll
 * and tick, then checks the world. Each test builds in its own x column (6400, 6600, 6800),
 * charges its rifle with laser cells and powers it with a redstone block. The first test expects
 * glowstone at (6400, 57, 3) to become air and a zombie under it to be hurt. The second expects
 * two zombies that cross the beam on different ticks both to be hurt, and the third expects two
 * motor-turned rifles whose beams cross to report a COMBINED meeting.
 */
package io.github.priteto.createlanterns.weapon.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.weapon.Weapons;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class LaserRifleTest {

    @Test
    void itsBeamReachesStrikesAndMelts() {
        ServerPlayer player = Weapons.builder("Ray", 6400);
        ServerLevel level = player.serverLevel();
        BlockPos redstone = new BlockPos(6401, 62, 3);
        BlockPos block = new BlockPos(6400, 57, 3);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        try {
            Weapons.build(6400, "weapon_mount", "weapon_cog", "laser_rifle");
            Game.type("hold createlanterns:laser_cell 4");
            Game.type("useon 6400 65 3");
            Game.type("hold minecraft:glowstone");
            Game.type("useon 6400 57 3");
            // Centred in the column (.5) at y 54, three blocks below the glowstone at 57.
            zombie.moveTo(6400.5, 54, 3.5, 0, 0);
            level.addFreshEntity(zombie);
            Game.type("hold minecraft:redstone_block");
            Game.type("useon 6401 62 3");
            Game.type("tick 80");
            // The block state is the failure message, showing what stands there instead of air.
            assertTrue(level.getBlockState(block).isAir(), level.getBlockState(block).toString());
            assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        } finally {
            zombie.discard();
            // Runs in finally, so a failed assertion still clears the column for later tests.
            Weapons.clear(6400, redstone);
        }
    }

    @Test
    void bodiesCrossingAStillBeamBetweenStrikesAreBurnedAtTheNext() {
        ServerPlayer player = Weapons.builder("Ray", 6600);
        ServerLevel level = player.serverLevel();
        BlockPos redstone = new BlockPos(6601, 62, 3);
        List<Zombie> zombies = List.of(EntityType.ZOMBIE.create(level), EntityType.ZOMBIE.create(level));
        try {
            Weapons.build(6600, "weapon_mount", "weapon_cog", "laser_rifle");
            Game.type("hold createlanterns:laser_cell 4");
            Game.type("useon 6600 65 3");
            Game.type("hold minecraft:redstone_block");
            Game.type("useon 6601 62 3");
            Game.type("tick 80");
            // Each crosses the beam for one tick of two in a row; a strike (every 10 ticks) lands on one at most.
            for (Zombie zombie : zombies) {
                // Without gravity the zombie stays at y 59 through its tick instead of falling.
                zombie.setNoGravity(true);
                zombie.moveTo(6600.5, 59, 3.5, 0, 0);
                level.addFreshEntity(zombie);
                Game.type("tick 1");
                // Moved five blocks aside to z 8.5, so it stood at z 3.5 only for the one tick
                // just run.
                zombie.moveTo(6600.5, 59, 8.5, 0, 0);
            }
            // Twelve ticks exceed the ten between strikes, so at least one strike falls after both
            // crossings.
            Game.type("tick 12");
            for (Zombie zombie : zombies) assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        } finally {
            zombies.forEach(Zombie::discard);
            Weapons.clear(6600, redstone);
        }
    }

    @Test
    void twoRiflesTurnedSidewaysByMotorsMeetInACombinedBeam() {
        // The mouse wheel is the client's: its player builds here, and goes back where its client had it.
        Vec3 back = Minecraft.getInstance().player.position();
        ServerPlayer player = Weapons.builder("Dev", 6800);
        ServerLevel level = player.serverLevel();
        try {
            // One points east along z 3, the other (turned through a shaft) north along x 6808: their beams cross at (6808, 65, 3).
            rifle(6800, 3, 1, 0, "90", "create:creative_motor");
            rifle(6808, 14, 0, -1, "0", "create:creative_motor", "create:shaft");
            // Each motor is set from 16 to 32 rpm, the rifles' least speed, by the mouse wheel over it.
            speedUp(player, 6800.5, 0.5, "0 30");
            speedUp(player, 6808.5, 16.5, "180 30");
            Game.type("tick 70");
            LaserRifleBlockEntity east = (LaserRifleBlockEntity) level.getBlockEntity(new BlockPos(6804, 65, 3));
            assertEquals(BeamMeetings.Kind.COMBINED, LevelBeams.of(level).status(east).kind());
        } finally {
            // Clears the box from (6800, 65, 3) to (6808, 66, 14), which holds both rifles' parts
            // and their redstone at y 66; flag 3 updates neighbours and sends the change to
            // clients.
            for (BlockPos pos : BlockPos.betweenClosed(6800, 65, 3, 6808, 66, 14)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            Game.type("look 0 0");
            player.teleportTo(back.x, back.y, back.z);
        }
    }

    /**
     * The second call stands at (6808.5, 65, 16.5) facing yaw 180, 2.5 blocks past the motor at z
     * 14.
     */
    private static void speedUp(ServerPlayer player, double x, double z, String look) {
        player.teleportTo(x, 65, z);
        Game.type("look " + look);
        Game.type("tick 1");
        Game.type("scroll 16");
    }

    /** The drive from (x, 65, z), then mount, cog and rifle ahead of it along (dx, dz), placed looking back at yaw; charged and powered. */
    private static void rifle(int x, int z, int dx, int dz, String yaw, String... drive) {
        Game.type("look " + yaw + " 0");
        // A mutable copy, because List.of gives an immutable list and the mount and cog are
        // appended.
        java.util.List<String> parts = new java.util.ArrayList<>(java.util.List.of(drive));
        parts.addAll(java.util.List.of("createlanterns:weapon_mount", "createlanterns:weapon_cog"));
        for (int i = 0; i < parts.size(); i++) {
            Game.type("hold " + parts.get(i));
            Game.type("useon " + (x + i * dx) + " 65 " + (z + i * dz));
        }
        // Index of the mount in parts. For the second rifle, from (6808, 14) along (0, -1) with
        // two drive parts: mount at z 12, cog at 11, rifle used on z 10, redstone at z 9 and y 66.
        int mount = drive.length;
        // Sneaking makes the use place the held rifle rather than trigger the clicked block's own
        // action, as sneak-use does in vanilla.
        Game.type("sneak on");
        Game.type("hold createlanterns:laser_rifle");
        Game.type("useon " + (x + (mount + 2) * dx) + " 65 " + (z + (mount + 2) * dz));
        Game.type("sneak off");
        Game.type("tick 3");
        Game.type("hold createlanterns:laser_cell 4");
        Game.type("useon " + (x + mount * dx) + " 65 " + (z + mount * dz));
        Game.type("hold minecraft:redstone_block");
        Game.type("useon " + (x + (mount + 3) * dx) + " 66 " + (z + (mount + 3) * dz));
        // Empties the hand, so the later scroll over a motor is done with nothing held.
        Game.type("hold minecraft:air");
    }
}
