package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.network.FxPayload;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Sends light effects from the server to the players near enough to see them.
 */
public final class LightFx {

    /**
     * Default distance within which players receive an effect.
     */
    public static final double VIEW_RANGE = 96.0;

    /**
     * Effect kinds. Sent by ordinal, so only ever appended.
     */
    public enum Kind {
        RESOLVE,
        TERROR,
        PLASMA_SPLASH,
        COVET,
        HOPE,
        BLINK_OUT,
        BLINK_IN,
        CRYSTAL_FORM,
        SHATTER,
        SHIELD_STRUCK,
        VANISH,
        RAPTURE,
        DRAIN,
        LIFE,
        SAVED,
        FRIGHT,
        BURST,
        STREAK,
        SHIP_IMPACT,
        SHOCK,
        GRIND,
        DESIGN_PLACED,
        DESIGN_CRUMBLED,
        DESIGN_REFUSED,
        RIDE_TAKEN,
        RIDE_LANDED,
        HERO_LANDING,
        FORGED,
        FOUNDRY_FRAME,
        FOUNDRY_UNSTABLE,
        ERUPTION,
        PLUNDER,
        CAGE_SLAM,
        CAGE_STRUCK,
        FIST,
        WARD,
        EXCHANGE,
        ENTHRALL,
        EXPOSE,
        STARBURST,
        STAR_STRIKE,
        RISE,
        CRUMBLE,
        REAP,
        NIGHT_FALLS,
        PURGE,
        BLOOM,
        SPROUT,
        DAY_BREAKS,
        ULTIMATE_GATHERS,
        RED_RING_FORMS,
        RED_RING_SLAM,
        LASER_DESTROYED,
        /**
         * New kinds go after this one. Removing or reordering any kind renumbers every later kind
         * for clients.
         */
        LASER_DISABLED
        ;

        /**
         * Cached because values() returns a new array on every call.
         */
        private static final Kind[] VALUES = values();

        /** Unknown ordinals fall back to {@link #BURST}. */
        public static Kind byOrdinal(int ordinal) {
            // The kinds run from 0 to 53, so 54 or -1 arrive as BURST rather than throwing.
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : BURST;
        }
    }

    private LightFx() {
    }

    /**
     * Sends an effect to everyone within {@link #VIEW_RANGE}.
     */
    public static void send(ServerLevel level, Kind kind, Vec3 at, Vec3 to,
            int rgb, float scale, boolean dark) {
        // No source is attached, so the entity id goes out as -1.
        send(level, kind, at, to, rgb, scale, dark, VIEW_RANGE);
    }

    /**
     * Sends an effect to everyone within {@code within} blocks of {@code at}.
     */
    public static void send(ServerLevel level, Kind kind, Vec3 at, Vec3 to,
            int rgb, float scale, boolean dark, double within) {
        send(level, kind, at, to, rgb, scale, dark, within, null);
    }

    /**
     * As above, tied to {@code source}; a null source is sent as entity id -1.
     */
    public static void send(ServerLevel level, Kind kind, Vec3 at, Vec3 to,
            int rgb, float scale, boolean dark, double within, @Nullable Entity source) {
        // A null excluded player means no one in range is skipped, including any caster. The range
        // is measured from at, not to.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, within,
                new FxPayload(kind, at, to, rgb, scale, dark, source != null ? source.getId() : -1));
    }

    /**
     * Sends an effect tinted by {@code band}.
     */
    public static void send(ServerLevel level, Kind kind, Vec3 at, Vec3 to,
            Spectrum band, float scale) {
        // Uses the default VIEW_RANGE with no source entity.
        send(level, kind, at, to, band.hardLight(), scale, band.dark());
    }

    /**
     * {@link #send(ServerLevel, Kind, Vec3, Vec3, Spectrum, float)} tied to {@code source}.
     */
    public static void send(ServerLevel level, Kind kind, Vec3 at, Vec3 to,
            Spectrum band, float scale, Entity source) {
        send(level, kind, at, to, band.hardLight(), scale, band.dark(), VIEW_RANGE, source);
    }

    /**
     * Sends an effect to everyone nearby except {@code except}.
     */
    public static void sendToOthers(ServerLevel level, Kind kind, Vec3 at, Vec3 to,
            Spectrum band, float scale, ServerPlayer except) {
        // The excepted player gets no packet. The entity id is always -1 here.
        PacketDistributor.sendToPlayersNear(level, except, at.x, at.y, at.z, VIEW_RANGE,
                new FxPayload(kind, at, to, band.hardLight(), scale, band.dark(), -1));
    }
}
