package io.github.priteto.createlanterns.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.gui.AbilityWheelScreen;
import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The ring tests' stage: Dev (the client's player) on a stone floor, wearing the ring of a light. */
final class Stage {
    /** Where Dev joined, and the stage: away from it, so the players standing at the spawn are out of the way. */
    private static Vec3 spawn;
    private static Vec3 origin;

    private Stage() {}

    static ServerPlayer dev() {
        Game.type("as Dev");
        ServerPlayer dev = Game.player("Dev");
        if (origin == null) {
            spawn = dev.position();
            origin = spawn.add(48, 0, 48);
        }
        return dev;
    }

    /** Dev back where it began, looking ahead (+z), no mob about, a stone floor under it. */
    static ServerPlayer set() {
        ServerPlayer dev = dev();
        dev.teleportTo(dev.serverLevel(), origin.x, origin.y, origin.z, 0, 0);
        dev.setDeltaMovement(Vec3.ZERO);
        for (Entity left : dev.serverLevel().getEntitiesOfClass(Entity.class, dev.getBoundingBox().inflate(40), e -> !(e instanceof Player)))
            left.discard();
        floor(dev, Blocks.STONE.defaultBlockState());
        return dev;
    }

    /** Takes the rings off, empties the inventory, heals, takes the floor away. */
    static void strike() {
        ServerPlayer dev = set();
        RingService.stripOther(dev);
        RingService.strip(dev);
        dev.getInventory().clearContent();
        dev.removeAllEffects();
        dev.setHealth(dev.getMaxHealth());
        floor(dev, Blocks.AIR.defaultBlockState());
        dev.teleportTo(spawn.x, spawn.y, spawn.z);
        Game.type("tick 1");
    }

    static ItemStack ring(String light) {
        return new ItemStack(GLItems.POWER_RINGS.stream()
                .filter(r -> RingItem.spectrum(new ItemStack(r.get())).name().equals(light)).findFirst().orElseThrow().get());
    }

    /** Puts the light's ring on Dev as a bestowal does (no trial), lit and full, its powers cooled (cooldowns stay with the wearer). */
    static RingState wear(String light) {
        ServerPlayer dev = dev();
        RingService.strip(dev);
        dev.getInventory().clearContent();
        assertEquals(RingService.Outcome.WORN, RingService.bestow(dev, ring(light)).outcome());
        RingState state = RingService.worn(dev);
        assertNotNull(state);
        RingService.wake(dev);
        state.setCapacity(Math.max(state.capacity(), 1000));
        state.setEnergy(state.capacity());
        for (Ability ability : Abilities.of(light)) state.setReadyAt(ability.readyKey(), 0, dev.level().getGameTime());
        Game.type("tick 1");
        return state;
    }

    /** Chooses the ability as the wheel does, presses the power key and waits out the wind-up. */
    static String cast(String light, String id) {
        ServerPlayer dev = dev();
        RingState state = RingService.worn(dev);
        Ability ability = Abilities.find(light, id);
        state.setEnergy(state.capacity());
        state.setResolve(1);
        state.setReadyAt(ability.readyKey(), 0, dev.level().getGameTime());
        choose(light, id);
        return Game.type("key power") + Game.type("tick " + (ability.base().windUp() + 1));
    }

    /** Chooses the ability as a player does: the power key's wheel opened with the modifier held, a click at its slot. */
    static void choose(String light, String id) {
        Game.type("key modifier+power down");
        Game.type("tick 1");
        AbilityWheelScreen wheel = assertInstanceOf(AbilityWheelScreen.class, Minecraft.getInstance().screen);
        double[] at = wheel.spotOf(wheel.abilities().indexOf(Abilities.find(light, id)));
        Game.type("click left " + at[0] + " " + at[1]);
        Game.type("key modifier+power up");
    }

    static <T extends LivingEntity> T mob(EntityType<T> type, double x, double z) {
        ServerPlayer dev = dev();
        T mob = type.create(dev.serverLevel());
        mob.moveTo(dev.getX() + x, dev.getY(), dev.getZ() + z, 0, 0);
        dev.serverLevel().addFreshEntity(mob);
        return mob;
    }

    private static void floor(ServerPlayer dev, BlockState block) {
        BlockPos under = BlockPos.containing(origin).below();
        for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) dev.serverLevel().setBlock(under.offset(x, 0, z), block, 3);
    }
}
