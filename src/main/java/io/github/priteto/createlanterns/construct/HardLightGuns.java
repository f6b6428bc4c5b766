package io.github.priteto.createlanterns.construct;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Tacz;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * TacZ gun reserves filled straight from the wearer's light ring.
 *
 * The reserve is held at the number of rounds the ring's energy can pay for;
 * rounds taken from it are charged to the ring.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class HardLightGuns {
    /** Most rounds a gun's reserve holds from the ring. */
    public static final int RESERVE = 999;
    /**
     * Guns are fed on every tenth tick of each player's own tick count.
     */
    private static final int EVERY_TICKS = 10;

    private HardLightGuns() {
    }

    /**
     * Sets the gun's reserve from the wearer's current charge and tints its
     * laser with the light's colour.
     */
    public static void arm(ItemStack gun, HardLightItem light, ServerPlayer player, RingState ring) {
        if (!Tacz.reloadsFromTheRing(gun)) return;
        hold(gun, affordable(ring, cost(player)));
        // The mask keeps only RGB, e.g. 0xFF33CC66 becomes 0x33CC66.
        Tacz.setLaserColour(gun, light.color() & 0xFFFFFF);
    }

    /** The ring energy one round costs; free for players with infinite materials. */
    public static float cost(ServerPlayer player) {
        return player.hasInfiniteMaterials() ? 0F : GLConfig.SERVER.tacz().roundCost();
    }

    /** Rounds the ring can pay for, capped at {@link #RESERVE}. */
    public static int affordable(RingState ring, float cost) {
        // A zero or negative cost, such as from infinite materials, gives the full reserve.
        if (cost <= 0F) return RESERVE;
        // Negative energy counts as 0. For example, 5.0 energy at 0.2 a round gives 25 rounds.
        return (int) Math.min(RESERVE, Math.max(0F, ring.energy()) / cost);
    }

    private static void hold(ItemStack gun, int rounds) {
        Tacz.setMostReserve(gun, rounds);
        Tacz.setReserve(gun, rounds);
    }

    /**
     * Charges the ring for the rounds each of the player's hard-light guns has
     * used and tops their reserves back up to what the ring can afford; syncs
     * the ring if anything was charged.
     */
    public static void feed(ServerPlayer player) {
        RingState ring = io.github.priteto.createlanterns.ring.RingService.worn(player);
        if (ring == null) return;

        boolean paid = false;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            // Bitwise or so that every slot is fed; a short-circuit would skip slots after the
            // first payment.
            paid |= feed(player, ring, inventory.getItem(i));
        }
        // The stack on the cursor counts too.
        paid |= feed(player, ring, player.containerMenu.getCarried());

        if (paid) RingService.sync(player, ring);
    }

    /**
     * Only guns bound to this player and set to reload from the ring are fed.
     */
    private static boolean feed(ServerPlayer player, RingState ring, ItemStack gun) {
        HardLightItem light = HardLightItems.light(gun);
        if (light == null || !light.owner().equals(player.getUUID()) || !Tacz.reloadsFromTheRing(gun)) {
            return false;
        }

        boolean armed = Tacz.usesReserve(gun);
        // Payment comes first so that the reserve below reflects the energy left after charging.
        boolean paid = pay(player, ring, gun);
        int rounds = affordable(ring, cost(player));
        // Re-hold whenever the reserve differs from what the ring affords.
        if (!armed || Tacz.reserve(gun) != rounds || Tacz.mostReserve(gun) != rounds) {
            hold(gun, rounds);
        }
        // The laser is tinted only when the gun is first armed.
        if (!armed) Tacz.setLaserColour(gun, light.color() & 0xFFFFFF);
        return paid;
    }

    /** Charges the ring for the rounds a gun has used before it loses its light. */
    public static void settle(ServerPlayer player, ItemStack gun) {
        HardLightItem light = HardLightItems.light(gun);
        if (light == null || !light.owner().equals(player.getUUID()) || !Tacz.reloadsFromTheRing(gun)) {
            return;
        }
        RingState ring = io.github.priteto.createlanterns.ring.RingService.worn(player);
        if (ring != null && pay(player, ring, gun)) RingService.sync(player, ring);
    }

    private static boolean pay(ServerPlayer player, RingState ring, ItemStack gun) {
        if (!Tacz.usesReserve(gun)) return false;
        // Rounds used are the most minus the reserve. E.g. 25 - 20 = 5 rounds at 0.2 charges 1.0.
        // The charge is capped at the ring's energy, so any shortfall is forgiven.
        int taken = Tacz.mostReserve(gun) - Tacz.reserve(gun);
        float owed = Math.min(Math.max(0, taken) * cost(player), Math.max(0F, ring.energy()));
        if (owed <= 0F) return false;
        ring.addEnergy(-owed);
        // The most is reset to the current reserve so the same rounds are not charged twice.
        hold(gun, Tacz.reserve(gun));
        return true;
    }

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!Tacz.installed() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.tickCount % EVERY_TICKS != 0) return;
        feed(player);
    }
}
