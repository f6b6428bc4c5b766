package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.ShoulderLaserSettings;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.laser.BeamSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Shoulder Laser server service: which players have shoulder rifles up, every bearer's firing
 * state, energy drain and overpowered rifles.
 *
 * <p>Each rifle side owns its own beam, light and overpower rest, so one side being disabled never
 * silences the other. The joined beam needs both rifles firing. Both rifles drain energy together
 * and fire independently.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class ShoulderLasers {

    public static final String ID = "shoulder_laser";
    public static final String ICON = "createlanterns:laser_rifle";
    public static final String OVERPOWERED = "message.createlanterns.shoulder_laser.overpowered";
    /** Sent when both rifles are beaten in the same tick. */
    public static final String BOTH_OVERPOWERED = "message.createlanterns.shoulder_laser.overpowered.both";

    private static final float BEATEN_VOLUME = 1.6F;

    private static final float BEATEN_PITCH = 1.1F;

    /** Active mounts, by player id. */
    private static final Map<UUID, Mount> MOUNTS = new HashMap<>();
    /** Players currently holding the beam-join key. */
    private static final Set<UUID> JOIN_HELD = new HashSet<>();
    /** The entity each player's crosshair points at, by player id. */
    private static final Map<UUID, Integer> AIMED = new HashMap<>();

    private ShoulderLasers() {
    }

    /**
     * One player's shoulder rifles. Rifle sides are independent: own beam, own light, own overpower
     * clock. Joining requires both rifles present and firing.
     */
    static final class Mount {
        private final ServerPlayer bearer;
        /** The rifle beams by side; {@code null} while a side has no rifle. */
        private final ShoulderBeam[] beams = new ShoulderBeam[2];
        @Nullable
        private ShoulderAim.Sight sight;
        private long sightAt = Long.MIN_VALUE;
        private long lostAt = Long.MIN_VALUE;
        private int lost;
        private boolean joined;

        private Mount(ServerPlayer bearer) {
            this.bearer = bearer;
        }

        /** The shoulders' shared sight, computed at most once per game tick. */
        ShoulderAim.Sight sight(ServerLevel level, double reach) {
            long now = level.getGameTime();
            // The sight is rebuilt at most once per game tick and reused by every caller in that
            // tick. The stamp starts at Long.MIN_VALUE, which no real game time equals, so the
            // first call always computes.
            if (sight == null || sightAt != now) {
                Integer aimed = AIMED.get(bearer.getUUID());
                sight = ShoulderAim.sight(bearer, 1.0F, reach, aimed == null ? null : level.getEntity(aimed));
                sightAt = now;
            }
            return sight;
        }

        boolean joined() {
            return joined;
        }

        /** Bit mask of the rifles currently present. */
        private int bits() {
            int bits = 0;
            for (int side = 0; side < beams.length; side++) {
                if (beams[side] != null) {
                    bits |= RingState.shoulderBit(side);
                }
            }
            return bits;
        }

        /** Both rifles present and actively firing. */
        private boolean bothFiring() {
            return beams[0] != null && beams[1] != null
                    && beams[0].phase() == WeaponCycle.Phase.FIRING
                    && beams[1].phase() == WeaponCycle.Phase.FIRING;
        }

        /** Stops and forgets every beam. */
        private void stopAll(boolean loud) {
            for (int side = 0; side < beams.length; side++) {
                if (beams[side] != null) {
                    beams[side].stop(loud);
                    beams[side] = null;
                }
            }
            joined = false;
        }
    }

    private static ShoulderLaserSettings settings() {
        return GLConfig.SERVER.powers().shoulderLaser();
    }

    /** Whether {@code ability} is this feature's power. */
    public static boolean is(@Nullable Ability ability) {
        return ability != null && ID.equals(ability.id());
    }

    /** Whether the player's shoulders hold any rifle. */
    public static boolean summoned(ServerPlayer player) {
        // A mount exists only in memory, so after a restart or respawn the ring state can still
        // list shoulders. summon relies on this to refuse a new pull-up until such leftovers are
        // cleared.
        if (MOUNTS.containsKey(player.getUUID())) {
            return true;
        }
        // A mount is in-memory only; the persisted ring state also counts.
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.shoulders() != 0;
    }

    /** Rifle count (0-2) for display. */
    public static int rifles(ServerPlayer player) {
        Mount mount = MOUNTS.get(player.getUUID());
        return mount == null ? 0 : Integer.bitCount(mount.bits());
    }

    /** Whether the rifles are currently joined into one beam. */
    public static boolean joined(ServerPlayer player) {
        Mount mount = MOUNTS.get(player.getUUID());
        return mount != null && mount.joined();
    }

    /** The light of the ring on {@code side}, or null if that side holds no ring. */
    static @Nullable Spectrum light(RingState state, int side) {
        // Side 0 is the main ring and side 1 the other ring. tick uses the same mapping when it
        // adds up capacity.
        ItemStack stack = side == 0 ? state.ring() : state.other();
        return stack.getItem() instanceof RingItem ? RingItem.spectrum(stack) : null;
    }

    /** Overpower rest key for a rifle side. */
    public static String restKey(int side) {
        return "shoulder_laser.rest." + side;
    }

    /**
     * A side rests while its ready time is still ahead. At exactly the ready tick it may pull up
     * again.
     */
    public static boolean resting(RingState state, int side, long now) {
        return state.readyAt(restKey(side)) > now;
    }

    /** Whether {@code light} may project a shoulder rifle right now. */
    static boolean allowed(@Nullable Spectrum light) {
        if (light == null || !Edition.offers(light)) {
            return false;
        }
        Ability ability = Abilities.find(light.name(), ID);
        return ability != null && LightPowers.isPowerEnabled(ability);
    }

    /**
     * Pulls up the rifles for every side whose light is allowed and not resting.
     */
    static boolean summon(ServerPlayer player, RingState state, Ability ability, float strength) {
        if (summoned(player) || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        long now = player.level().getGameTime();
        Spectrum[] lights = new Spectrum[2];
        int bits = 0;
        for (int side = 0; side < lights.length; side++) {
            Spectrum light = light(state, side);
            if (!allowed(light) || resting(state, side, now)) {
                continue;
            }
            lights[side] = light;
            bits |= RingState.shoulderBit(side);
        }
        // If no side is allowed and rested, nothing changes: no mount, no state write and no
        // sound.
        if (bits == 0) {
            return false;
        }
        Mount mount = new Mount(player);
        for (int side = 0; side < lights.length; side++) {
            if (lights[side] != null) {
                mount.beams[side] = new ShoulderBeam(player, mount, side, lights[side]);
            }
        }
        MOUNTS.put(player.getUUID(), mount);
        // The fire stamp starts at the expected end of charging, for example 1000 + 20 = 1020 for
        // 20 charge ticks. tick moves it to the tick a beam actually starts firing.
        state.setShoulders(bits, now, now + settings().chargeTicks());
        state.setShoulderJoined(false);
        RingService.sync(player, state);
        sound(player, GLSounds.CONSTRUCT_FORM.get());
        return true;
    }

    /** Dismisses the rifles, also clearing shoulders left in the ring state without a mount. */
    public static void dismiss(ServerPlayer player) {
        // The key and aim entries are dropped even when no mount exists, so a later pull-up starts
        // without them.
        Mount mount = MOUNTS.remove(player.getUUID());
        JOIN_HELD.remove(player.getUUID());
        AIMED.remove(player.getUUID());
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        boolean shown = state != null && state.shoulders() != 0;
        if (mount == null && !shown) {
            return;
        }
        if (mount != null) {
            mount.stopAll(true);
        }
        if (shown) {
            // Only the rifle bits clear. The pull-up and fire stamps keep their values.
            state.setShoulders(0, state.shoulderSince(), state.shoulderFires());
            state.setShoulderJoined(false);
            RingService.sync(player, state);
        }
        // No sound is played for a player already removed from the world, such as on logout.
        if (!player.isRemoved()) {
            sound(player, GLSounds.CONSTRUCT_DISSOLVE.get());
        }
    }

    /** Side {@code side}'s rifle was overpowered. */
    static void overpowered(ServerPlayer bearer, int side) {
        Mount mount = MOUNTS.get(bearer.getUUID());
        ShoulderBeam beam = mount == null ? null : mount.beams[side];
        RingState state = RingService.worn(bearer);
        if (beam == null || state == null) {
            return;
        }
        ServerLevel level = bearer.serverLevel();
        long now = level.getGameTime();
        long until = now + settings().overpoweredTicks();
        double scale = bearer.getScale();
        // The midpoint and aim are read before stop(), so the effect and sound use the beam's last
        // muzzle and aim.
        Vec3 middle = ShoulderAim.middle(beam.muzzle(), beam.aim(), scale);
        beam.stop(true);
        mount.beams[side] = null;
        mount.joined = false;
        // summon checks this per-side rest and skips the side until the rest ends. The other side
        // may still be pulled up.
        state.setReadyAt(restKey(side), until, now);
        // This rifle's own light's power rests alongside.
        Ability ability = Abilities.find(beam.light().name(), ID);
        if (ability != null) {
            // Math.max keeps any longer cooldown already set on the light's power instead of
            // shortening it.
            state.setReadyAt(ability.readyKey(), Math.max(state.readyAt(ability.readyKey()), until), now);
        }
        LightFx.send(level, LightFx.Kind.LASER_DISABLED, middle, beam.aim(), beam.light(), (float) scale);
        level.playSound(null, middle.x, middle.y, middle.z, GLSounds.LASER_BEATEN.get(),
                SoundSource.PLAYERS, BEATEN_VOLUME, BEATEN_PITCH);
        // A second rifle lost in the same tick gets the both-at-once phrasing.
        mount.lost = mount.lostAt == now ? mount.lost + 1 : 1;
        mount.lostAt = now;
        bearer.displayClientMessage(Component.translatable(mount.lost > 1
                ? BOTH_OVERPOWERED
                : OVERPOWERED), true);

        int bits = mount.bits();
        // With no rifle left, dismiss handles clearing the state, syncing and the sound. Returning
        // here avoids a second sync.
        if (bits == 0) {
            dismiss(bearer);
            return;
        }
        // The surviving rifle keeps its pull-up stamp.
        state.setShoulders(bits, state.shoulderSince(), state.shoulderFires());
        state.setShoulderJoined(false);
        RingService.sync(bearer, state);
        sound(bearer, GLSounds.CONSTRUCT_DISSOLVE.get());
    }

    /** Records whether the player is holding the beam-join key (read by the tick). */
    public static void holdJoin(ServerPlayer player, boolean join) {
        if (join) {
            JOIN_HELD.add(player.getUUID());
        } else {
            JOIN_HELD.remove(player.getUUID());
        }
    }

    /** Records which entity the player's crosshair points at (or none). */
    public static void aimAt(ServerPlayer player, int target) {
        // A negative target, or a player without rifles, clears the aim instead of storing it.
        if (target >= 0 && summoned(player)) {
            AIMED.put(player.getUUID(), target);
        } else {
            AIMED.remove(player.getUUID());
        }
    }

    /** Forgets a player and dismisses their rifles (disconnect). */
    public static void forget(ServerPlayer player) {
        dismiss(player);
        JOIN_HELD.remove(player.getUUID());
        AIMED.remove(player.getUUID());
    }

    /**
     * Runs the mount for {@code player}: drains energy while rifles stand, drops disallowed rifles
     * and dismisses when nothing is left or the ring can no longer hold them.
     */
    static void tick(ServerPlayer player, RingState state) {
        Mount mount = MOUNTS.get(player.getUUID());
        if (mount == null && state.shoulders() == 0) {
            return;
        }
        // A respawn gives a new player object under the same id, so a mount whose bearer differs
        // is dismissed. So is any ring state listing shoulders with no mount.
        if (mount == null || mount.bearer != player || state.shoulders() == 0
                || !state.power().isOn() || !player.isAlive() || player.isSpectator()) {
            dismiss(player);
            return;
        }
        // A toggled-off, disallowed or swapped rifle severs its beam.
        for (int side = 0; side < mount.beams.length; side++) {
            ShoulderBeam beam = mount.beams[side];
            if (beam == null) {
                continue;
            }
            // The light is compared by reference with the ring now on that side, so swapping the
            // ring drops that rifle.
            if (!state.shoulder(side) || beam.light() != light(state, side) || !allowed(beam.light())) {
                beam.stop(true);
                mount.beams[side] = null;
            }
        }
        int bits = mount.bits();
        if (bits == 0) {
            dismiss(player);
            return;
        }
        ShoulderLaserSettings settings = settings();
        float capacity = 0;
        // Capacity counts only the rings whose rifle still stands.
        for (int side = 0; side < mount.beams.length; side++) {
            if ((bits & RingState.shoulderBit(side)) != 0) {
                capacity += RingItem.capacity(side == 0 ? state.ring() : state.other());
            }
        }
        float upkeep = ShoulderAim.upkeep(capacity, settings.secondsToEmpty(),
                Willpower.efficiency(RingService.profile(player).willpower()), RingPotency.drain(player));
        // If a full tick's upkeep is not available, the rifles go instead of the energy being
        // drained below it.
        if (state.energy() < upkeep) {
            dismiss(player);
            return;
        }
        state.addEnergy(-upkeep);
        long now = player.level().getGameTime();
        // The fire stamp stays unchanged unless a beam switched to firing this tick.
        long fires = state.shoulderFires();
        for (ShoulderBeam beam : mount.beams) {
            if (beam != null && beam.tick(settings.chargeTicks()) == WeaponCycle.Change.FIRING) {
                fires = now;
            }
        }
        // Joined beam: both rifles firing, combining enabled, and the key held (or sneaking).
        mount.joined = mount.bothFiring() && settings.combine()
                && (JOIN_HELD.contains(player.getUUID()) || player.isShiftKeyDown());
        state.setShoulders(bits, state.shoulderSince(), fires);
        state.setShoulderJoined(mount.joined);
    }

    /** Beams in {@code level} that may hurt this tick. */
    public static List<BeamSource> firing(ServerLevel level) {
        if (MOUNTS.isEmpty()) {
            return List.of();
        }
        List<BeamSource> firing = new ArrayList<>();
        // Removal goes through the iterator so mounts can be dropped while looping.
        Iterator<Mount> each = MOUNTS.values().iterator();
        while (each.hasNext()) {
            Mount mount = each.next();
            ServerPlayer bearer = mount.bearer;
            // Mounts in other levels are skipped. Removed bearers are handled whatever their
            // level, so the first level to ask cleans them up.
            if (bearer.level() != level && !bearer.isRemoved()) {
                continue;
            }
            // A mount for a removed player or one whose shoulders cleared elsewhere just goes away.
            RingState state = bearer.isRemoved() ? null : RingService.worn(bearer);
            if (state == null || state.shoulders() == 0) {
                // Stopped quietly, since the bearer is gone or the shoulders were cleared
                // elsewhere.
                mount.stopAll(false);
                each.remove();
                continue;
            }
            for (int side = 0; side < mount.beams.length; side++) {
                ShoulderBeam beam = mount.beams[side];
                // A beam only counts while the ring state still lists its side.
                if (beam != null && state.shoulder(side) && beam.firing(level)) {
                    firing.add(beam);
                }
            }
        }
        return firing;
    }

    /** Server sound at the bearer. */
    private static void sound(ServerPlayer player, net.minecraft.sounds.SoundEvent sound) {
        player.level().playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.6,
                player.getZ(), sound, SoundSource.PLAYERS, 0.8F, 1.3F);
    }

    @SubscribeEvent
    static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dismiss(player);
        }
    }

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            dismiss(player);
        }
    }

    @SubscribeEvent
    static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            forget(player);
        }
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and would otherwise carry players over into the next server in the
        // same process.
        MOUNTS.clear();
        JOIN_HELD.clear();
        AIMED.clear();
    }
}
