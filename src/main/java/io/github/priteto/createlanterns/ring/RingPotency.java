package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.PotencySettings;
import io.github.priteto.createlanterns.network.PotencyPayload;
import io.github.priteto.createlanterns.spectrum.Interplay;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/// Tracks how strongly each player's lit lights are worn, based on the other lights worn together and
/// the lights carried by nearby players, and tells clients when that changes.
@EventBusSubscriber(modid = "createlanterns")
public final class RingPotency {
   /// Gather and tell cadence, in ticks.
   public static final int EVERY = 20;
   /// How recently another bearer must have ticked to count as nearby.
   static final int LIVE = EVERY;
   /// Age in ticks past which a gathered list of nearby carriers is no longer used.
   static final int STALE_TICKS = 2 * LIVE;
   /// How far any one value must move before it is worth a packet.
   static final float SEND_THRESHOLD = 0.01F;
   /// How close to 1 a potency must be to be left out of the told map.
   static final float WHOLE = 0.005F;
   /// Per-player tick, gather and tell state.
   private static final Map<UUID, Bearer> BEARERS = new ConcurrentHashMap<>();

   /// What the last ticks learned about one player.
   private static final class Bearer {
      /// Game time of the last tick. Half of `Long.MIN_VALUE` so that subtracting it cannot overflow.
      volatile long tickedAt = Long.MIN_VALUE / 2;
      /// Game time of the last gather.
      volatile long gatheredAt = Long.MIN_VALUE / 2;
      /// The carriers in reach at the last gather, with their distances.
      volatile List<Interplay.Near> near = List.of();
      /// What was last told; `null` after a reset, so the next tell always sends.
      @Nullable Map<String, Float> told = Map.of();
   }

   private RingPotency() {
   }

   /// How strong this player's `light` is being worn; 1 if that light is not lit.
   public static float of(final ServerPlayer player, final Spectrum light) {
      return of(player, light.name());
   }

   /// The same, by light name.
   public static float of(final ServerPlayer player, final String light) {
      final List<String> lit = lit(player);
      // A light that is not lit always reports 1, whatever is nearby.
      return lit.contains(light) ? potency(player, light, lit) : 1;
   }

   /// The mean potency over all lit lights, or 1 when none is lit.
   public static float ring(final ServerPlayer player) {
      final List<String> lit = lit(player);
      if (lit.isEmpty()) {
         return 1;
      }
      float sum = 0;
      for (final String light : lit) {
         sum += potency(player, light, lit);
      }
      return sum / lit.size();
   }

   /// The drain multiplier: the inverse of the ring's potency.
   public static float drain(final ServerPlayer player) {
      // Example: a mean potency of 0.8 drains at 1.25 times the base rate. No lit light gives 1.
      return 1 / ring(player);
   }

   /// The names of the wearer's lit lights; empty while no ring is worn or the ring is off.
   private static List<String> lit(final ServerPlayer player) {
      final RingState ring = RingService.worn(player);
      return ring != null && ring.power().isOn()
            ? LightPowers.names(LightPowers.bands(ring))
            : List.of();
   }

   /// One light's potency against the lights worn with it and the carriers nearby, using the
   /// configured settings.
   private static float potency(final ServerPlayer player, final String light, final List<String> worn) {
      final PotencySettings potency = GLConfig.SERVER.potency();
      return Interplay.potency(light, worn, near(player),
            potency.wornTogether(), potency.nearby(), potency.radius());
   }

   /// The carriers found by the last gather, or empty if there is none recent enough.
   private static List<Interplay.Near> near(final ServerPlayer player) {
      final Bearer bearer = BEARERS.get(player.getUUID());
      // Gathers older than STALE_TICKS (40 ticks) count as no carriers nearby, so a player who
      // stops ticking stops skewing potency.
      return bearer != null && player.level().getGameTime() - bearer.gatheredAt <= STALE_TICKS
            ? bearer.near
            : List.of();
   }

   /// Forgets every bearer.
   @SubscribeEvent
   static void onServerStopped(final ServerStoppedEvent event) {
      BEARERS.clear();
   }

   /// Records the tick and, at most once every [#EVERY] ticks, gathers nearby carriers and tells any
   /// change in potency.
   static void tick(final ServerPlayer player, final RingState ring, final long now) {
      // A removed player gets no bearer entry, so none is recreated after logout removed it.
      if (player.isRemoved()) {
         return;
      }
      final Bearer bearer = BEARERS.computeIfAbsent(player.getUUID(), id -> new Bearer());
      bearer.tickedAt = now;
      // A new or reset bearer starts at Long.MIN_VALUE / 2, so its first tick always gathers.
      if (now - bearer.gatheredAt < EVERY) {
         return;
      }
      // With the ring off, nothing is gathered and no light is lit. The potency map is then empty,
      // which still tells a clear if something was told before.
      final List<Interplay.Near> near = ring.power().isOn() ? gather(player, now) : List.of();
      bearer.near = near;
      bearer.gatheredAt = now;
      final Map<String, Float> potency = potencies(player);
      tell(player, bearer, potency);
   }

   /// Every other living, non-spectating player within the configured radius who ticked recently,
   /// one entry per lit light, labelled with its distance.
   private static List<Interplay.Near> gather(final ServerPlayer player, final long now) {
      final double range = GLConfig.SERVER.potency().radius();
      // Written as a negation so a NaN radius, as well as zero or negative, also turns gathering
      // off.
      if (!(range > 0)) {
         return List.of();
      }
      // The list is only allocated once a carrier with a lit light is found.
      List<Interplay.Near> near = null;
      for (final ServerPlayer other : player.serverLevel().players()) {
         if (other == player || !other.isAlive() || other.isSpectator()) {
            continue;
         }
         final double distance = other.position().distanceTo(player.position());
         // Strictly inside the radius. A NaN distance is skipped.
         if (!(distance < range)) {
            continue;
         }

         final Bearer bearer = BEARERS.get(other.getUUID());
         // Players with no bearer, or whose last tick is more than LIVE ticks old, are not counted
         // as carriers.
         if (bearer == null || now - bearer.tickedAt > LIVE) {
            continue;
         }
         for (final String light : lit(other)) {
            if (near == null) {
               near = new ArrayList<>();
            }
            near.add(new Interplay.Near(light, distance));
         }
      }
      // Stored as an immutable list because other calls read it through the volatile field.
      return near == null ? List.of() : List.copyOf(near);
   }

   /// Each lit light whose potency differs from 1 by at least [#WHOLE].
   static Map<String, Float> potencies(final ServerPlayer player) {
      final List<String> worn = lit(player);
      final Map<String, Float> potency = new HashMap<>();
      for (final String light : worn) {
         final float score = potency(player, light, worn);
         // Potencies within WHOLE of 1 are left out. Example: 0.997 is not told, 0.99 is.
         if (Math.abs(score - 1) < WHOLE) {
            continue;
         }
         potency.put(light, score);
      }
      return potency;
   }

   /// Sends the tell to the player and everyone tracking them, only if it differs enough from what
   /// was last sent.
   private static void tell(final ServerPlayer player, final Bearer bearer, final Map<String, Float> potency) {
      // Sent even when empty: clearing is as much a change as raising is.
      if (!changed(bearer.told, potency)) {
         return;
      }
      // Copied so the stored map cannot change through the caller's map.
      bearer.told = Map.copyOf(potency);

      final PotencyPayload payload = new PotencyPayload(player.getId(), potency);
      send(player, payload);
      // Everyone tracking the bearer gets the same payload, so they can show the bearer's potency.
      if (player.level() instanceof final ServerLevel level) {
         for (final ServerPlayer watcher : level.getChunkSource().chunkMap.getPlayersWatching(player)) {
            send(watcher, payload);
         }
      }
   }

   /// Whether nothing was told yet, the lights differ, or any value moved by at least
   /// [#SEND_THRESHOLD].
   static boolean changed(@Nullable final Map<String, Float> told, final Map<String, Float> now) {
      // told.get cannot miss inside this loop because both key sets are equal. A null told or
      // different lights always count as a change.
      if (told != null && told.keySet().equals(now.keySet())) {
         for (final Map.Entry<String, Float> light : now.entrySet()) {
            if (Math.abs(light.getValue() - told.get(light.getKey())) >= SEND_THRESHOLD) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   /// Sends only to players whose connection knows the payload's channel.
   private static void send(final ServerPlayer player, final CustomPacketPayload payload) {
      // Skips players with no connection yet and clients without this channel.
      if (player.connection != null && player.connection.hasChannel(payload)) {
         PacketDistributor.sendToPlayer(player, payload);
      }
   }

   // ------------------------------------------------------------------------------------------
   // Potency tracking
   // ------------------------------------------------------------------------------------------

   /// Sends a newly started tracker the bearer's last told potency.
   @SubscribeEvent
   static void onStartTracking(final PlayerEvent.StartTracking event) {
      if (!(event.getTarget() instanceof final ServerPlayer bearer)
            || !(event.getEntity() instanceof final ServerPlayer watcher)) {
         return;
      }

      final Bearer known = BEARERS.get(bearer.getUUID());
      final Map<String, Float> told = known == null ? null : known.told;
      // After a reset, told is null, so a new tracker gets nothing until the next tell. A
      // never-told bearer has an empty map, which is sent.
      if (told != null) {
         send(watcher, new PotencyPayload(bearer.getId(), told));

      }
   }

   /// Resets the bearer so the next tick gathers and tells afresh.
   @SubscribeEvent
   static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {


      if (event.getEntity() instanceof final ServerPlayer player) {
         resetBearer(player);
      }
   }

   /// Resets the bearer so the next tick gathers and tells afresh.
   @SubscribeEvent
   static void onChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {


      if (event.getEntity() instanceof final ServerPlayer player) {
         resetBearer(player);
      }
   }

   /// Clears what was told and gathered, and forces a gather on the next tick.
   private static void resetBearer(final ServerPlayer player) {
      final Bearer bearer = BEARERS.get(player.getUUID());
      if (bearer == null) {
         return;
      }
      // A null told makes the next tell send even an empty map.
      bearer.told = null;
      bearer.near = List.of();
      // Puts the gather time back to its start value so the next tick gathers at once.
      bearer.gatheredAt = Long.MIN_VALUE / 2;
   }

   /// Forgets the bearer.
   @SubscribeEvent
   static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
      BEARERS.remove(event.getEntity().getUUID());
   }

   /// What this player's potency was last told as; empty if nothing was told.
   public static Map<String, Float> told(final ServerPlayer player) {
      final Bearer bearer = BEARERS.get(player.getUUID());
      final Map<String, Float> told = bearer == null ? null : bearer.told;
      // Never returns null. A missing bearer and a reset bearer both read as empty.
      return told == null ? Map.of() : told;
   }
}
