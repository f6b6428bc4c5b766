package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.construct.ConstructWill;
import io.github.priteto.createlanterns.construct.Crossings;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLDataComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// Server events that tie a player's ring state to their lifecycle: ticking, damage absorption and
/// shake, death, login, respawn, dimension changes, logout and server stop.
@EventBusSubscriber(modid = "createlanterns")
public final class RingLifecycle {
   /// Shake per unit of damage relative to the player's maximum health.
   private static final float SHAKE_PER_HEALTH = 1.6F;

   private RingLifecycle() {
   }

   /// Ticks the ring for each server player.
   @SubscribeEvent
   static void onPlayerTick(final PlayerTickEvent.Post event) {
      if (event.getEntity() instanceof final ServerPlayer player) {
         RingTicker.tick(player);
      }
   }

   /// Lets the ring suit absorb part of each positive hit before it is applied.
   @SubscribeEvent
   static void onHurt(final LivingDamageEvent.Pre event) {
      // Only positive hits reach the suit. Running in the Pre phase means the absorbed part is
      // never taken from health.
      if (event.getEntity() instanceof final ServerPlayer player && event.getNewDamage() > 0) {
         event.setNewDamage(RingSuit.absorb(player, event.getSource(), event.getNewDamage()));
      }
   }

   /// Shakes the ring in proportion to the damage taken relative to maximum health (at least 1).
   @SubscribeEvent
   static void onDamaged(final LivingDamageEvent.Post event) {
      if (event.getEntity() instanceof final ServerPlayer player && event.getNewDamage() > 0) {
         // Example: 10 damage at 20 max health shakes by 10 / 20 * 1.6 = 0.8. The floor of 1 on
         // max health keeps the divisor from reaching zero.
         RingService.shake(player,
               event.getNewDamage() / Math.max(1, player.getMaxHealth()) * SHAKE_PER_HEALTH);
      }
   }

   /// Releases constructs, lands flight, dismisses the suit and forgets per-player power state. A worn
   /// ring is switched off, loses the configured share of its energy, stops charging and has its
   /// resolve restored.
   @SubscribeEvent
   static void onDeath(final LivingDeathEvent event) {
      if (event.getEntity() instanceof final ServerPlayer player) {
         // Constructs, flight, suit and per-player power records are cleared even when no ring is
         // worn; only the ring's own state depends on wearing one.
         ConstructService.releaseAll(player);
         RingFlight.land(player);
         RingSuit.dismiss(player);
         LightPowers.forget(player);
         Knockback.forget(player);
         final RingState ring = RingService.worn(player);
         if (ring == null) {
            return;
         }
         // Goes straight to INACTIVE at the current game time, with no DEACTIVATING step.
         ring.setPower(RingPower.INACTIVE, player.level().getGameTime(), 0);
         // Keeps the share not lost. Example: a loss setting of 0.25 leaves 100 energy at 75.
         ring.setEnergy(ring.energy() * (1 - GLConfig.SERVER.deathChargeLoss()));
         ring.setCharging(false);
         ring.setResolve(1);
      }
   }

   /// Validates the worn ring and sends the owner their profile.
   @SubscribeEvent
   static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof final ServerPlayer player) {
         validateWornRing(player);
         RingService.sendProfile(player, true);
      }
   }

   /// Sends the owner their profile after respawning.
   @SubscribeEvent
   static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
      if (event.getEntity() instanceof final ServerPlayer player) {
         RingService.sendProfile(player, true);
      }
   }

   /// A space crossing or a construct move keeps the player's constructs; any other dimension change
   /// releases them. The profile is resent either way.
   @SubscribeEvent
   static void onChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getEntity() instanceof final ServerPlayer player) {
         // Constructs are kept when the trip is a space crossing or happens during a construct
         // move.
         if (Crossings.isSpaceCrossing(event.getFrom(), event.getTo()) || Crossings.moving()) {
            ConstructService.crossed(player);
         } else {
            // The ship link is released before the constructs on this path, the same order logout
            // uses.
            ShipLink.release(player, true);
            ConstructService.releaseAll(player, false, false);
         }
         RingService.sendProfile(player, true);
      }
   }

   /// Returns a non-ring item found in the ring slot to the player's inventory, dropping it if the
   /// inventory is full.
   private static void validateWornRing(final ServerPlayer player) {
      final RingState ring = player.getExistingDataOrNull(GLAttachments.RING);
      // Proceeds only for a worn ring slot holding something that is not a RingItem. A missing
      // attachment or empty slot is left alone.
      if (ring == null || !ring.isWorn() || ring.ring().getItem() instanceof RingItem) {
         return;
      }
      CreateLanterns.LOGGER.warn(
            "Player {} had a non-ring item in the ring slot ({}). Returning it to their inventory",
            player.getGameProfile().getName(), ring.ring());
      final ItemStack stack = ring.takeOff();
      // The charge component is stripped before the item goes back, so a non-ring item carries no
      // ring charge.
      stack.remove(GLDataComponents.CHARGE);
      // When the inventory cannot take the whole stack, whatever is left in it is dropped at the
      // player.
      if (!player.getInventory().add(stack)) {
         player.drop(stack, false);
      }
      // Syncs after taking off, so clients see the slot emptied.
      RingService.sync(player, ring);
   }

   /// Releases and forgets all per-player ring state.
   @SubscribeEvent
   static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof final ServerPlayer player) {
         ShipLink.release(player, true);
         ConstructService.forget(player);
         ConstructWill.forget(player.getUUID());
         // Flight is landed before its record is forgotten.
         RingFlight.land(player);
         RingFlight.forget(player);
         FlightImpact.forget(player);
         HeroLandings.forget(player);
         Knockback.forget(player);
         LightPowers.forget(player);
         RingService.forget(player);
      }
   }

   /// Forgets every online player's constructs and clears the server's construct records.
   @SubscribeEvent
   static void onServerStopping(final ServerStoppingEvent event) {
      for (final ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
         ConstructService.forget(player);
      }
      // Runs after the per-player loop, so server-wide construct records are cleared last.
      ConstructService.clear(event.getServer());
   }
}
