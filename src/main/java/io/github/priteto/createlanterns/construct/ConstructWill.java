package io.github.priteto.createlanterns.construct;

import io.github.priteto.createlanterns.network.ConstructWillPayload;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.util.Steadiness;
import io.github.priteto.createlanterns.util.Waver;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/// The steadiness of every construct out, as the server last sent it.
///
/// Besides the steadiness, the record holds the shudder: a jolt that fades out over time (see
/// [Waver]). Recording when it started, how hard and what kind it is, is enough to rebuild its
/// whole form at any later instant.
///
/// Every change is sent to every player in the owner's level who holds the channel. [#forget]
/// clears the record.
@EventBusSubscriber(modid = "createlanterns")
public final class ConstructWill {
    /// The kind of a recorded jolt.
    public enum Shudder { NONE, BLOW, FEAR }

    /**
     * One record per owner. `at` is when it was sent; `shudderAt`, `shudder` and `kind` are the
     * jolt's start tick, strength and kind, and they carry over unchanged on sends that only move
     * the steadiness.
     */
    public record Sent(float steadiness, Steadiness.Band band, long at,
                       long shudderAt, float shudder, Shudder kind) {}

    /// The server's own record of what it last sent, indexed by the construct's owner.
    private static final Map<UUID, Sent> SENT = new ConcurrentHashMap<>();
    /// How many sends each owner's record has had.
    private static final Map<UUID, Integer> SEND_COUNTS = new ConcurrentHashMap<>();
    /// The tick each owner's last jolt landed, which a fear's shifted start does not show.
    private static final Map<UUID, Long> JOLTED = new ConcurrentHashMap<>();

    /// The smallest change in steadiness worth a send.
    private static final float SHOW_THRESHOLD = 0.08F;
    /// Even a real change waits out this many ticks since the last send.
    private static final int MIN_SEND_TICKS = 10;
    /// A change of band, or reaching full steadiness, only waits this many ticks.
    private static final int EDGE_TICKS = 2;

    private ConstructWill() {}

    /// Sends the construct's steadiness when it has moved enough, carrying the last shudder over.
    public static void tick(ServerPlayer player, RingState state, long now) {
        // No construct out means no send, and the old record stays as it was.
        if (!ConstructService.hasConstructOut(player)) return;
        float steadiness = Steadiness.of(state.resolve(), state.energyFraction(), state.strain());
        var last = SENT.get(player.getUUID());
        var band = Steadiness.band(steadiness, last != null ? last.band() : null);
        // The first record always goes out. After that, the tick rations in shouldSend decide.
        if (!shouldSend(last, steadiness, band, now)) return;
        // With no shudder yet, it starts long ago, but far enough from the bottom not to overflow.
        record(player, new Sent(steadiness, band, now,
            last != null ? last.shudderAt() : Long.MIN_VALUE / 2,
            last != null ? last.shudder() : 0.0F,
            last != null ? last.kind() : Shudder.NONE));
    }

    /// Records a jolt to the player's construct. Wearers of the yellow band feel no fear.
    ///
    /// A jolt no stronger than what is left of the last one is folded into it and only refreshes
    /// the steadiness when that has moved. Two different kinds in the same tick merge into a fear
    /// at the stronger of the two. A fear landing on a fading fear starts back at the point of its
    /// rise where the old one stands, so the wave runs on unbroken.
    public static void shudder(ServerPlayer player, Shudder kind, float intensity) {
        if (!ConstructService.hasConstructOut(player)) return;
        // Jolts weaker than 0.1 are dropped before anything is read or recorded.
        if (intensity < 0.1F) return;
        var ring = RingService.worn(player);
        if (kind == Shudder.FEAR && ring != null && ring.isWorn() && LightPowers.bands(ring).contains(GLRegistries.YELLOW.get())) return;
        long at = player.level().getGameTime();
        var last = SENT.get(player.getUUID());
        // The worn ring gives the live steadiness. Without a ring, the last sent value is kept, or
        // 1 (full) when nothing was ever sent.
        float steadiness = ring != null
            ? Steadiness.of(ring.resolve(), ring.energyFraction(), ring.strain())
            : last != null ? last.steadiness() : 1.0F;
        var band = Steadiness.band(steadiness, last != null ? last.band() : null);
        // Two different real kinds landing on the same game tick merge instead of one replacing
        // the other.
        boolean coheres = last != null && JOLTED.getOrDefault(player.getUUID(), Long.MIN_VALUE) == at
            && last.kind() != Shudder.NONE && last.kind() != kind;
        // The new jolt is swallowed by what is left of the old one. This path ignores the tick
        // rations, but it still needs a band change or a 0.08 move before it sends.
        if (!coheres && last != null && remaining(last, at) >= intensity) {
            if (band != last.band() || Math.abs(steadiness - last.steadiness()) >= SHOW_THRESHOLD) {
                record(player, new Sent(steadiness, band, at, last.shudderAt(), last.shudder(), last.kind()));
            }
            return;
        }
        long spikeAt = at;
        if (coheres) {
            // Same tick, different cause: the stronger jolt stands, as a fear.
            intensity = Math.max(intensity, last.shudder());
            kind = Shudder.FEAR;
        } else if (kind == Shudder.FEAR && last != null && last.kind() == Shudder.FEAR) {
            // Fear's ordinal is 2, so this reads how far the old fear has risen after the ticks
            // since it started.
            float risen = Waver.envelope(2, last.shudder(), at - last.shudderAt());
            if (risen > 0.0F && risen < intensity) {
                // The spike's start is moved back so the new wave is already at `risen`. For
                // example, risen 0.35 against intensity 0.7 gives asin(0.5) = π/6, and π/6 / π *
                // 40 ≈ 6.67, so the spike starts 7 ticks back. Since asin never exceeds π/2, the
                // shift is at most 20 ticks.
                spikeAt = at - Math.round(Math.asin(risen / Math.min(1.0F, intensity))
                    / Math.PI * 40.0);
            }
        }
        // The stored strength never exceeds 1, even when a merged or incoming intensity does.
        JOLTED.put(player.getUUID(), at);
        record(player, new Sent(steadiness, band, at, spikeAt, Math.min(1.0F, intensity), kind));
    }

    /// What is left of the last shudder at the given time. A fear holds at full strength for its
    /// first twenty ticks.
    static float remaining(Sent last, long now) {
        // With the default start of Long.MIN_VALUE / 2, `since` is huge but does not overflow.
        long since = now - last.shudderAt();
        // For a fear, ticks 0 to 19 return the full strength. A negative `since` falls through to
        // the envelope.
        if (last.kind() == Shudder.FEAR && since >= 0L && since < 20L) return last.shudder();
        // The ordinal picks the envelope, and will sends it as the kind byte, so the order of
        // Shudder's constants matters.
        return Waver.envelope(last.kind().ordinal(), last.shudder(), since);
    }

    /// Commits a sent record and sends it to every player in the owner's level who holds the
    /// channel.
    private static void record(ServerPlayer player, Sent sent) {
        // The record and the count change even when the level is not a ServerLevel and nothing is
        // sent.
        SENT.put(player.getUUID(), sent);
        // This counts commits, not packets delivered.
        SEND_COUNTS.merge(player.getUUID(), 1, Integer::sum);
        if (!(player.level() instanceof ServerLevel level)) return;
        // A record's packet carries the tick it was recorded, not the tick it is delivered.
        var payload = new ConstructWillPayload(will(player.getUUID(), sent, sent.at()));
        // Players without the channel are skipped. Players in other levels never hear of the
        // change.
        for (var to : level.players())
            if (to.connection != null && to.connection.hasChannel(payload))
                PacketDistributor.sendToPlayer(to, payload);
    }

    /// The packet form of a sent record, stamped with the given time.
    private static ConstructsPayload.Will will(java.util.UUID owner, Sent sent, long now) {
        // Steadiness and shudder are quantized here only. The record keeps the full floats.
        return new ConstructsPayload.Will(owner, Steadiness.quantize(sent.steadiness()), now,
            sent.shudderAt(), Steadiness.quantize(sent.shudder()), (byte) sent.kind().ordinal());
    }

    /// The owner's record as it stands now, or a steady will when nothing was ever recorded.
    public static ConstructsPayload.Will current(MinecraftServer server, UUID owner) {
        var last = SENT.get(owner);
        // The record is first refreshed from the worn ring if that has moved enough since.
        var player = server.getPlayerList().getPlayer(owner);
        var ring = player != null ? RingService.worn(player) : null;
        if (ring != null) {
            float steadiness = Steadiness.of(ring.resolve(), ring.energyFraction(), ring.strain());
            var band = Steadiness.band(steadiness, last != null ? last.band() : null);
            // A direct request skips the tick rations. The change only has to be worth sending.
            if (isWorthSending(last, steadiness, band)) {
                record(player, new Sent(steadiness, band, player.level().getGameTime(),
                    last != null ? last.shudderAt() : Long.MIN_VALUE / 2,
                    last != null ? last.shudder() : 0.0F,
                    last != null ? last.kind() : Shudder.NONE));
                // Re-read so the reply reflects the record just committed.
                last = SENT.get(owner);
            }
        }
        // The stamp is the overworld's game time, whatever level the owner is in.
        return last != null ? will(owner, last, server.overworld().getGameTime()) : ConstructsPayload.Will.steady(owner);
    }

    /// Whether a change is worth sending at all, without the tick rations of [#shouldSend].
    static boolean isWorthSending(@Nullable Sent last, float steadiness, Steadiness.Band band) {
        // Reaching full counts only when the last value was below 1, so staying at 1 never
        // triggers it.
        return last == null
            || band != last.band()
            || (steadiness >= 1.0F && last.steadiness() < 1.0F)
            || Math.abs(steadiness - last.steadiness()) >= SHOW_THRESHOLD;
    }

    /**
     * First send always. A band change or reaching full waits 2 ticks since the last send. A plain
     * change needs at least 0.08 and 10 ticks. For example, 0.50 sent at tick 100 and 0.60 seen at
     * tick 105 waits until tick 110.
     */
    static boolean shouldSend(@Nullable Sent last, float steadiness, Steadiness.Band band, long now) {
        if (last == null) return true;
        long since = now - last.at();
        // A band change or reaching full steadiness goes out quickly; a plain change waits longer.
        if (band != last.band() && since >= EDGE_TICKS) return true;
        if (steadiness >= 1.0F && last.steadiness() < 1.0F && since >= EDGE_TICKS) return true;
        return Math.abs(steadiness - last.steadiness()) >= SHOW_THRESHOLD && since >= MIN_SEND_TICKS;
    }

    /// Drops the owner's record and send count.
    public static void forget(UUID owner) {
        // The next tick for this owner then counts as a first send and goes out at once.
        SENT.remove(owner); SEND_COUNTS.remove(owner); JOLTED.remove(owner);
    }

    /// Drops every record and send count.
    public static void clear() {
        SENT.clear(); SEND_COUNTS.clear(); JOLTED.clear();
    }

    /// The owner's last sent record, if any.
    public static java.util.Optional<Sent> sent(UUID owner) { return java.util.Optional.ofNullable(SENT.get(owner)); }

    /**
     * 0 when nothing has been recorded since the last forget or clear.
     */
    public static int sends(UUID owner) { return SEND_COUNTS.getOrDefault(owner, 0); }

    /// A darkness newly put on a player shudders their construct with fear.
    @SubscribeEvent
    static void onEffect(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only darkness shudders, and only on server-side players.
        if (!event.getEffectInstance().is(MobEffects.DARKNESS)) return;
        // A renewed darkness does not shudder again.
        if (event.getOldEffectInstance() != null) return;
        // A fixed 0.7 fear, which the yellow band check in shudder can still cancel.
        shudder(player, Shudder.FEAR, 0.7F);
    }
}
