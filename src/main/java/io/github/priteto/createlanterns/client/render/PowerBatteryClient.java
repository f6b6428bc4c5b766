/*
 * Drives the client-side particles, flashes and charge sound of each battery within 48 blocks of
 * the local player, and tracks which battery each player is linked to. tick compares the battery's
 * phase and phase start time with a weakly keyed per-battery Seen record. It fires onPhaseChange
 * once per change, then runs the ongoing charge stream or idle motes. tick also refreshes a LINKED
 * entry keyed by the session entity id each tick. linkedCore and chargingSince read that entry and
 * evict it once it goes stale; clear empties both maps.
 */
package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.client.sound.BatteryChargeSound;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side effects for power batteries and tracking of their links to players. */
public final class PowerBatteryClient {
    /** Per battery state */
    private static final Map<PowerBatteryBlockEntity, Seen> SEEN = new WeakHashMap<>();

    /** Linked batteries, keyed by the session entity id */
    private record Linked(PowerBatteryBlockEntity battery, long seenAt) {}

    private static final Int2ObjectMap<Linked> LINKED = new Int2ObjectOpenHashMap<>();
    /**
     * An entry not refreshed by tick for more than this many game ticks is treated as stale by
     * linkedCore.
     */
    private static final int LINK_TIMEOUT_TICKS = 2;

    private PowerBatteryClient() {}

    private static final class Seen {
        PowerBatteryBlockEntity.Phase phase = PowerBatteryBlockEntity.Phase.IDLE;
        long phaseStartedAt = Long.MIN_VALUE;
        boolean initialized;

        /** One charge-loop sound per battery. */
        BatteryChargeSound chargeSound;

        /** Ticks until the next idle mote rises */
        int idleCooldown;
    }

    /** Tick each rendered battery: trickle, remember the link, and dispatch on phase change */
    public static void tick(PowerBatteryBlockEntity be) {
        var mc = Minecraft.getInstance();
        // 2304 is 48 squared. Returning early leaves Seen untouched, so a phase change that
        // happened out of range still fires onPhaseChange when the player comes back.
        if (mc.player == null || mc.player.distanceToSqr(be.coreCenter()) > 2304.0) {
            return;
        }

        Seen seen = SEEN.computeIfAbsent(be, key -> new Seen());

        // Dropping a finished sound lets the CHARGE checks below start a fresh one instead of
        // holding a dead reference.
        if (seen.chargeSound != null && seen.chargeSound.isStopped()) {
            seen.chargeSound = null;
        }
        var spec = PowerBatteryBlock.spectrum(be.getBlockState());
        Fx.light(spec);
        var p = spec.palette();

        // On first sight the current phase is adopted silently, so a battery loaded mid-charge or
        // mid-link doesn't replay its one-shot effects.
        if (!seen.initialized) {
            seen.phase = be.phase();
            seen.phaseStartedAt = be.phaseStartedAt();
            seen.initialized = true;
        }
        else if (be.phase() != seen.phase || be.phaseStartedAt() != seen.phaseStartedAt) {
            onPhaseChange(be, seen, p);
            seen.phase = be.phase();
            seen.phaseStartedAt = be.phaseStartedAt();
        }

        // Refreshed every tick while linked; once ticks stop, the entry ages past
        // LINK_TIMEOUT_TICKS and linkedCore drops it.
        if (be.phase().linked() && be.sessionEntityId() >= 0 && be.getLevel() != null) {
            LINKED.put(be.sessionEntityId(), new Linked(be, be.getLevel().getGameTime()));
        }

        if (be.phase() == PowerBatteryBlockEntity.Phase.CHARGE) {
            // Both this check and the CHARGE case in onPhaseChange can start the sound; the null
            // check keeps it to one per battery.
            if (seen.chargeSound == null) {
                seen.chargeSound = new BatteryChargeSound(be);
                mc.getSoundManager().play(seen.chargeSound);
            }
            stream(be, p);
        }
        else if (be.phase() == PowerBatteryBlockEntity.Phase.IDLE && --seen.idleCooldown <= 0) {
            // nextInt(16) gives 0 to 15, so the base wait is 16 to 31 ticks. At density 0.5 that
            // becomes 32 to 62. The 0.1 floor caps the stretch at ten times.
            seen.idleCooldown = Math.round((16 + Fx.random().nextInt(16)) / Math.max(0.1F, Fx.density()));
            rise(be, p);
        }
    }

    /** A phase just began: play its one-shot effects */
    private static void onPhaseChange(PowerBatteryBlockEntity be, Seen s, Spectrum.Palette p) {
        // hand may be null; LINK ignores it, while COMPLETE, BROKEN and FULL then skip their
        // hand-side effects.
        var hand = player(be);
        Supplier<Vec3> core = be::coreCenter;
        switch (be.phase()) {
            case LINK -> {
                Fx.flash(core, 0.55F, 12, p.primary(), 0.9F);
                Fx.pulse(core, null, 0.1F, 0.9F, 12, p.primary(), 0.6F);
            }
            case CHARGE -> {
                if (s.chargeSound == null || s.chargeSound.isStopped()) {
                    s.chargeSound = new BatteryChargeSound(be);
                    Minecraft.getInstance().getSoundManager().play(s.chargeSound);
                }
            }
            case COMPLETE -> {
                Fx.flash(core, 0.8F, 16, p.primary(), 1.0F);
                if (hand != null) {
                    RingGestures.charged(hand);
                }
            }
            case BROKEN -> {
                snap(be, hand, p);
                if (hand != null) {
                    RingGestures.onLinkBroken(hand);
                }
            }
            case FULL -> {
                Fx.pulse(core, null, 0.1F, 0.7F, 10, p.primary(), 0.5F);
                if (hand != null) {
                    Fx.flash(RingEffects.follow(hand), 0.35F, 10, p.primary(), 0.8F);
                }
            }
            default -> {
            }
        }
    }

    /** Charge motes stream from the core and are pulled toward the linked player's hand */
    private static void stream(PowerBatteryBlockEntity be, Spectrum.Palette p) {
        var hand = player(be);
        if (hand == null) {
            return;
        }

        Supplier<Vec3> toHand = RingEffects.follow(hand);
        RandomSource r = Fx.random();
        Vec3 core = be.coreCenter();
        // At density 1 this gives 2 motes a tick; at 0.2, round(0.4) is 0 and the max lifts it to
        // 1.
        int count = Math.max(1, Math.round(2 * Fx.density()));
        for (int i = 0; i < count; i++) {
            Vec3 emit = core.add((r.nextDouble() - 0.5) * 0.18, (r.nextDouble() - 0.5) * 0.22,
                (r.nextDouble() - 0.5) * 0.18);
            // The launch speed 0.12 is aimed at the hand's position at emit time. The attract call
            // then keeps steering each mote toward the moving hand.
            Vec3 velocity = toHand.get().subtract(emit).normalize().scale(0.12);
            int color = Spectrum.Palette.mix(p.primary(), p.hot(), r.nextFloat() * 0.5F);
            Fx.mote(emit, velocity, 30, 0.04F + r.nextFloat() * 0.025F, color, 0.9F)
                .attract(toHand, 0.03F)
                .drag(0.86F);
        }
    }

    private static void rise(PowerBatteryBlockEntity be, Spectrum.Palette p) {
        RandomSource r = Fx.random();
        Vec3 emit = be.coreCenter().add((r.nextDouble() - 0.5) * 0.2, 0.1, (r.nextDouble() - 0.5) * 0.2);
        // Brighter with a fuller reservoir: a fraction of 0 gives 0.25 and 1 gives 0.75.
        float alpha = 0.25F + 0.5F * be.reservoirFraction();
        int life = 40 + r.nextInt(20);
        Fx.mote(emit, new Vec3(0, 0.012 + r.nextDouble() * 0.008, 0), life, 0.035F, p.primary(), alpha)
            .drag(0.985F)
            .fadeIn(0.15F);
    }

    /** Link broke: sparks at the core, a flash midway, and sparks at the hand */
    private static void snap(PowerBatteryBlockEntity be, Player hand, Spectrum.Palette p) {
        RandomSource r = Fx.random();
        Vec3 core = be.coreCenter();
        for (int i = 0; i < Fx.count(8, 3); i++) {
            Fx.mote(core,
                new Vec3(r.nextGaussian(), r.nextGaussian() + 0.5, r.nextGaussian()).scale(0.05),
                10 + r.nextInt(6), 0.025F, p.hot(), 0.9F).gravity(0.01F).sprite(Fx.Sprite.SPARK);
        }
        if (hand != null) {
            // The midpoint is computed once, so the flash stays where the link tore rather than
            // following the player.
            Vec3 anchor = RingEffects.anchor(hand);
            Vec3 tear = core.lerp(anchor, 0.5);
            Fx.flash(() -> tear, 0.45F, 8, p.hot(), 0.9F);
            for (int i = 0; i < Fx.count(6, 2); i++) {
                Fx.mote(anchor,
                    new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).scale(0.04),
                    8 + r.nextInt(6), 0.022F, p.primary(), 0.8F).gravity(0.008F).sprite(Fx.Sprite.SPARK);
            }
        }
    }

    /** Core position of the battery linked to this player, or null if there is no current link */
    @Nullable
    public static Vec3 linkedCore(Player player) {
        // Entries are keyed by the player's entity id, matching sessionEntityId on the battery.
        Linked link = LINKED.get(player.getId());
        if (link == null) {
            return null;
        }
        var battery = link.battery();
        // Eviction is lazy and happens only here: the battery was removed, tick hasn't refreshed
        // it in over LINK_TIMEOUT_TICKS, the session moved to another entity, or the phase no
        // longer counts as linked.
        if (battery.isRemoved()
            || player.level().getGameTime() - link.seenAt() > LINK_TIMEOUT_TICKS
            || battery.sessionEntityId() != player.getId()
            || !battery.phase().linked()) {
            LINKED.remove(player.getId());
            return null;
        }
        return battery.coreCenter();
    }

    /** Game time the linked battery began its charge, or {@link Long#MIN_VALUE} if not charging. */
    public static long chargingSince(Player player) {
        // linkedCore runs first for its validation and eviction; only then is the entry fetched,
        // so a stale link reads as not charging.
        Linked link = linkedCore(player) != null ? LINKED.get(player.getId()) : null;
        return link != null && link.battery().phase() == PowerBatteryBlockEntity.Phase.CHARGE
            ? link.battery().phaseStartedAt() : Long.MIN_VALUE;
    }

    /**
     * Empties both the link table and the per-battery state.
     */
    public static void clear() {
        LINKED.clear();
        SEEN.clear();
    }

    /** Player a battery is linked to, or null if the battery isn't in a session. */
    static Player player(PowerBatteryBlockEntity be) {
        // Resolves the session id in the battery's own level. An id naming a non-player entity
        // also yields null.
        return be.sessionEntityId() >= 0 && be.getLevel() != null
            && be.getLevel().getEntity(be.sessionEntityId()) instanceof Player p ? p : null;
    }
}
