package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * The per-light sound cues of a ring and its suit.
 *
 * <p>Each light has one cue for when the ring is put on, one for when the
 * suit powers on, and one for suiting up.</p>
 */
@EventBusSubscriber(modid = "createlanterns")
public final class CorpsSounds {

    public record Sound(DeferredHolder<SoundEvent, SoundEvent> event, int length) {}

    public record Sounds(Sound ringOn, Sound powerOn, Sound suitUp) {}

    /**
     * Keys are matched against Spectrum name(), so a light missing here has no cues and every play
     * method skips it. Lengths are in game ticks.
     */
    private static final Map<String, Sounds> BY_LIGHT = Map.of(
            "xbox", new Sounds(new Sound(GLSounds.XBOX_RING_ON, 220), new Sound(GLSounds.XBOX_POWER_ON, 161), new Sound(GLSounds.XBOX_SUIT_UP, 183)),
            "playstation", new Sounds(new Sound(GLSounds.PLAYSTATION_RING_ON, 60), new Sound(GLSounds.PLAYSTATION_POWER_ON, 30), new Sound(GLSounds.PLAYSTATION_SUIT_UP, 20)),
            "steam", new Sounds(new Sound(GLSounds.STEAM_RING_ON, 60), new Sound(GLSounds.STEAM_POWER_ON, 30), new Sound(GLSounds.STEAM_SUIT_UP, 20)),
            "whatsapp", new Sounds(new Sound(GLSounds.WHATSAPP_RING_ON, 60), new Sound(GLSounds.WHATSAPP_POWER_ON, 30), new Sound(GLSounds.WHATSAPP_SUIT_UP, 20)),
            "miku", new Sounds(new Sound(GLSounds.MIKU_RING_ON, 60), new Sound(GLSounds.MIKU_POWER_ON, 30), new Sound(GLSounds.MIKU_SUIT_UP, 20)));

    /** When each cue last began playing, per player — what stops a repeat. */
    private static final Map<UUID, Map<SoundEvent, Long>> PLAYING = new HashMap<>();

    private CorpsSounds() {}

    /** The cues of a light, or {@code null} if it has none. */
    @Nullable
    public static Sounds of(Spectrum light) {
        return BY_LIGHT.get(light.name());
    }

    /** A player's worn cues; falling back to the other ring's light if the worn ring has none. */
    @Nullable
    static Sounds worn(ServerPlayer player) {
        RingState state = RingService.worn(player);
        if (state == null) {
            return null;
        }
        // The other ring's light is tried only when the worn ring's light has no cues and the
        // other slot holds something.
        Sounds first = of(RingItem.spectrum(state.ring()));
        if (first == null && !state.other().isEmpty()) {
            return of(RingItem.spectrum(state.other()));
        }
        return first;
    }

    /**
     * Play the ring-on cue of the given ring's light, unless it is still
     * playing for this player.
     */
    public static void ringOn(ServerPlayer player, ItemStack ring) {
        // This guard runs first so that RingItem.spectrum only ever sees ring items.
        if (!(ring.getItem() instanceof RingItem)) {
            return;
        }
        Sounds sounds = of(RingItem.spectrum(ring));
        if (sounds != null) {
            play(player, sounds.ringOn());
        }
    }

    /** The suit-up cue of the worn light. */
    public static void suitUp(ServerPlayer player) {
        Sounds sounds = worn(player);
        if (sounds != null) {
            play(player, sounds.suitUp());
        }
    }

    /** The power-on cue of the worn light. */
    public static void powerOn(ServerPlayer player) {
        Sounds sounds = worn(player);
        if (sounds != null) {
            play(player, sounds.powerOn());
        }
    }

    /** The power-on cue of the given light, whatever the player wears. */
    public static void powerOn(ServerPlayer player, Spectrum light) {
        Sounds sounds = of(light);
        if (sounds != null) {
            play(player, sounds.powerOn());
        }
    }

    /** How long a sound runs before it may start again for the same player. */
    public static int length(SoundEvent sound) {
        for (Sounds sounds : BY_LIGHT.values()) {
            for (Sound one : new Sound[] {sounds.ringOn(), sounds.powerOn(), sounds.suitUp()}) {
                // Events are compared by identity. A sound not found here gives 0, so playing()
                // never reports it as still running.
                if (one.event().get() == sound) {
                    return one.length();
                }
            }
        }
        return 0;
    }

    /** When a cue last began playing for a player ({@link Long#MIN_VALUE} if never). */
    public static long playedAt(ServerPlayer player, SoundEvent sound) {
        return PLAYING.getOrDefault(player.getUUID(), Map.of()).getOrDefault(sound, Long.MIN_VALUE);
    }

    /** Whether a cue is mid-cue for a player, and so must not be restarted. */
    public static boolean playing(ServerPlayer player, SoundEvent sound) {
        Long at = PLAYING.getOrDefault(player.getUUID(), Map.of()).get(sound);
        // For example, a cue started at tick 1000 with length 60 counts as playing through tick
        // 1059 and may restart at 1060.
        return at != null && player.level().getGameTime() - at < length(sound);
    }

    private static void play(ServerPlayer player, Sound one) {
        SoundEvent sound = one.event().get();
        if (playing(player, sound)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // The start time is recorded before the sound is sent, so a second call in the same tick
        // is already blocked.
        PLAYING.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).put(sound, level.getGameTime());
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** Forget a player's cues. */
    public static void forget(ServerPlayer player) {
        PLAYING.remove(player.getUUID());
    }

    @SubscribeEvent
    static void onLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Entries are dropped on logout so the map only holds players who are online.
        PLAYING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // Game time starts over with each world. A timestamp kept from a later tick would make now
        // minus start negative, which is below any length, and would block that cue.
        PLAYING.clear();
    }
}
