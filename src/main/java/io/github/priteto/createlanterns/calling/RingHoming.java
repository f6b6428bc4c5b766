package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.EditionGuard;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

import org.jetbrains.annotations.Nullable;

/**
 * How loose rings move through the world.
 *
 * <p>A bound ring flies back to its bearer. A free ring waits in the air and, from time to time,
 * seeks out the worthiest willing player and offers itself to them.</p>
 */
@EventBusSubscriber(modid = "createlanterns")
public final class RingHoming {
    private RingHoming() {}

    /** Age in ticks a dropped ring lies as an item before it lifts. */
    public static final int LIFT_TICKS = 20;

    /** Ticks between looks for a new bearer. */
    public static final int LOOK_TICKS = 1200;

    /** Distance within which a ring flies straight at its player instead of from the sky. */
    static final double STREAK_RANGE = 96.0;

    static final int TRY_AGAIN_TICKS = 20;

    /** Nesting count of requests to hold all rings still. */
    private static int holds;

    public static void holdStill(boolean hold) {
        // Holds nest, so each holdStill(true) needs a matching holdStill(false). The count never
        // drops below zero, so an extra release cannot cancel a later hold.
        holds = Math.max(0, holds + (hold ? 1 : -1));
    }

    static boolean still() {
        return holds > 0;
    }

    /**
     * Will this ring home? Bound rings return to their bearer and free rings seek a new one,
     * each only as far as the server config allows.
     */
    public static boolean homes(MinecraftServer server, ItemStack ring) {
        if (still()) return false;
        if (!(ring.getItem() instanceof RingItem)) return false;

        // A ring whose bearer is gone for good counts as free, so seeksNewBearer governs it, not
        // returnsToBearer.
        return bound(server, ring)
                ? GLConfig.SERVER.rings().returnsToBearer()
                : GLConfig.SERVER.rings().seeksNewBearer();
    }

    /** Is this ring bonded to a bearer who is not gone for good? */
    public static boolean bound(MinecraftServer server, ItemStack ring) {
        var bond = RingItem.bond(ring);
        return bond != null && !goneForGood(server, bond);
    }

    /**
     * A bearer is gone for good when offline and either banned or without saved player data.
     */
    static boolean goneForGood(MinecraftServer server, io.github.priteto.createlanterns.ring.RingBond bond) {
        // An online bearer is never gone. An offline one is gone if banned, or if the player data
        // folder has no "<uuid>.dat" for them.
        if (server.getPlayerList().getPlayer(bond.owner()) != null) return false;
        if (server.getPlayerList().getBans().isBanned(
                new com.mojang.authlib.GameProfile(bond.owner(), bond.ownerName()))) return true;

        return !java.nio.file.Files.exists(server.getWorldPath(
                net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR)
                .resolve(bond.owner() + ".dat"));
    }

    /** Overworld game time. */
    static long now(MinecraftServer server) {
        // All ring timing (looks, respawns, throw cooldowns, rest marks) uses this one overworld
        // clock, so it agrees across dimensions.
        return server.overworld().getGameTime();
    }

    /** A dropped ring lies for {@link #LIFT_TICKS}, then lifts if it homes. */
    public static boolean itemTick(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel level)) return false;
        // The ring must be at least LIFT_TICKS (20) ticks old, so it lies about one second before
        // lifting.
        if (!item.isAlive() || item.getAge() < LIFT_TICKS) return false;
        if (!homes(level.getServer(), item.getItem())) return false;

        lift(level, item);
        return true;
    }

    /**
     * Takes the dropped ring into the {@link RingsInTransit} records and shows it as a seeker
     * where it lay.
     */
    private static void lift(ServerLevel level, ItemEntity item) {
        var server = level.getServer();
        // Copy first, because the next line swaps the entity's stack for EMPTY.
        var ring = item.getItem().copy();
        var leftBy = item.getOwner() instanceof ServerPlayer thrower ? thrower.getUUID() : null;
        var at = item.position().add(0, 0.2, 0);

        // The entity is left holding nothing, so the copy now in transit is the only ring. onLeave
        // skips empty stacks, so the discard cannot stow it again.
        item.setItem(ItemStack.EMPTY);
        item.discard();

        var transit = RingsInTransit.get(server);
        var loose = transit.add(ring, level.dimension(), at, leftBy,
                now(server) + GLConfig.SERVER.callCooldownTicks());

        show(level, transit, loose, at);
        level.playSound(null, at.x, at.y, at.z, GLSounds.RING_ACTIVATE.get(), SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    /**
     * Moves the item's ring into the transit records without showing it; later ticks take it
     * from there.
     */
    private static void stow(ServerLevel level, ItemEntity item) {
        var server = level.getServer();
        var ring = item.getItem().copy();
        var leftBy = item.getOwner() instanceof ServerPlayer thrower ? thrower.getUUID() : null;

        // The entity is not discarded here. In onJoin the join is cancelled, and in onLeave it is
        // already leaving, so emptying its stack is enough.
        item.setItem(ItemStack.EMPTY);

        RingsInTransit.get(server).add(ring, level.dimension(), item.position().add(0, 0.2, 0),
                leftBy, now(server) + GLConfig.SERVER.callCooldownTicks());
    }

    private static boolean running(ServerLevel level) {
        var server = level.getServer();
        return server.isRunning() && !server.isStopped();
    }

    /**
     * A ring flung off its bearer as a seeker joins the transit records, already shown by that
     * seeker.
     */
    public static boolean flungOff(ServerLevel level, RingSeeker flung, ItemStack ring, ServerPlayer from) {
        var server = level.getServer();
        // Count 1 is recorded whatever the stack holds.
        if (ring.isEmpty() || !homes(server, ring)) return false;

        var transit = RingsInTransit.get(server);
        var loose = transit.add(ring.copyWithCount(1), level.dimension(), flung.position(),
                from.getUUID(), now(server) + GLConfig.SERVER.callCooldownTicks());

        // The flung seeker already exists, so it is recorded as the ring's seeker instead of
        // spawning a new one.
        flung.setHoming(loose.id);
        transit.shownBy(loose, flung.getUUID());
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    static void onJoin(EntityJoinLevelEvent event) {
        // Only new entities are checked. Items loaded from disk are passed over.
        if (event.loadedFromDisk()) return;
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity item)) return;

        if (!item.getItem().isEmpty() && running(level)) {
            // A fresh item in a spot that is not ticking would never reach itemTick. It is kept
            // out of the world and put in transit, so the server tick steps it instead.
            if (!level.isPositionEntityTicking(item.blockPosition())
                    && homes(level.getServer(), item.getItem())) {
                event.setCanceled(true);
                stow(level, item);
            }
        }
    }

    @SubscribeEvent
    static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity item)) return;

        // Only items leaving because their chunk unloaded, still holding a stack, while the server
        // runs are stowed. Discarded or picked-up items are passed over.
        if (item.getRemovalReason() != Entity.RemovalReason.UNLOADED_TO_CHUNK
                || item.getItem().isEmpty() || !running(level)) return;
        if (homes(level.getServer(), item.getItem())) {
            stow(level, item);

            // Writes saved data at once, so the stowed record is not lost to a stop before the
            // next save.
            level.getServer().overworld().getDataStorage().save();
        }
    }

    @SubscribeEvent
    static void onPickUp(ItemEntityPickupEvent.Pre event) {
        var ring = event.getItemEntity().getItem();
        if (!(ring.getItem() instanceof RingItem)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        var bond = RingItem.bond(ring);
        // Unbonded rings, and a bearer picking up their own ring, are left to normal pickup.
        if (bond == null || bond.isBearer(player)) return;

        // Others may not pick up a bound ring while it would home. Once homing is off in config,
        // anyone may.
        if (bound(player.server, ring) && homes(player.server, ring)) {
            event.setCanPickup(TriState.FALSE);
        }
    }

    /**
     * When each player last respawned; the black ring only seeks the recently risen.
     */
    private static final java.util.Map<java.util.UUID, Long> RISEN = new java.util.HashMap<>();

    /**
     * 600 ticks, 30 seconds at 20 ticks per second.
     */
    static final int RISEN_TICKS = 20 * 30;

    @SubscribeEvent
    static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Leaving the End is not a rising, so it does not count for the black ring.
        if (event.isEndConquered()) return;

        RISEN.put(player.getUUID(), now(player.server));
        lookAgain(player.server);
    }

    @SubscribeEvent
    static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // Resets look timers so a player who just joined can be weighed on the next step.
        if (event.getEntity() instanceof ServerPlayer player) lookAgain(player.server);
    }

    @SubscribeEvent
    static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Steps rings once every 20 server ticks, on ticks 13, 33, 53 and so on.
        if (event.getServer().getTickCount() % 20 == 13) tick(event.getServer());
    }

    @SubscribeEvent
    static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        RISEN.clear();
    }

    /**
     * Lets every loose ring look for a bearer again on its next step.
     */
    public static void lookAgain(MinecraftServer server) {
        var transit = RingsInTransit.get(server);
        for (RingsInTransit.Loose loose : transit.all()) {
            // A nextLook of 0 is always due, since target only waits while now < nextLook. Rings
            // already at 0 are skipped.
            if (loose.nextLook != 0L) transit.lookAt(loose, 0);
        }
    }

    /** Steps each loose ring, unless rings are held still. */
    public static void tick(MinecraftServer server) {
        if (still()) return;

        var transit = RingsInTransit.get(server);
        for (var loose : transit.all()) step(server, transit, loose);
    }

    private static void step(MinecraftServer server, RingsInTransit transit, RingsInTransit.Loose loose) {
        var level = server.getLevel(loose.dimension);
        // Null when there is no live seeker, or when its spot is not ticking.
        var shown = shown(level, loose);

        // Homing can be switched off while a ring is in flight, so this is checked first on every
        // step.
        if (!homes(server, loose.ring)) {
            letGo(level, transit, loose, shown);
            return;
        }
        if (shown != null) {
            // Keeps the recorded place in step with the seeker, so if it unloads the ring is shown
            // again where it last was.
            transit.moved(loose, loose.dimension, shown.position());

            // A waiting seeker sits at least 20 ticks before it picks someone.
            if (shown.mode() == RingSeeker.Mode.WAITING && shown.modeTicks() >= 20) {
                var to = target(server, transit, loose);
                if (to != null) headFor(shown, to);
            }
            return;
        }

        // No live seeker: send it if someone is wanted. Otherwise show it again only where its
        // spot ticks.
        var to = target(server, transit, loose);
        if (to != null) {
            send(server, transit, loose, to);
        } else if (level != null && level.isPositionEntityTicking(BlockPos.containing(loose.at))) {
            show(level, transit, loose, loose.at);
        }
    }

    /**
     * Drops a ring that no longer homes back as an item where its spot is ticking; elsewhere it
     * stays recorded until then.
     */
    private static void letGo(@Nullable ServerLevel level, RingsInTransit transit,
            RingsInTransit.Loose loose, @Nullable RingSeeker shown) {
        // Outside a ticking spot the ring stays recorded and is tried again on later steps.
        if (level == null || !level.isPositionEntityTicking(BlockPos.containing(loose.at))) return;

        var at = shown != null ? shown.position() : loose.at;
        // The record is removed before the item spawns. The new item no longer homes, so onJoin
        // leaves it in the world.
        transit.remove(loose);
        if (shown != null) shown.discard();

        var item = new ItemEntity(level, at.x, at.y, at.z, loose.ring.copy());
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    /** The ring's live seeker, if it stands in a ticking spot. */
    @Nullable
    private static RingSeeker shown(@Nullable ServerLevel level, RingsInTransit.Loose loose) {
        if (level == null || loose.seeker == null
                || !(level.getEntity(loose.seeker) instanceof RingSeeker seeker) || !seeker.isAlive()) {
            return null;
        }
        return level.isPositionEntityTicking(seeker.blockPosition()) ? seeker : null;
    }

    /** Shows this ring as a new seeker at the given place. */
    private static RingSeeker show(ServerLevel level, RingsInTransit transit,
            RingsInTransit.Loose loose, Vec3 at) {
        // The record points at the new seeker before it joins. Any older seeker then fails
        // stillShows.
        var seeker = RingSeeker.loose(level, RingItem.spectrum(loose.ring), loose.id, at);
        transit.shownBy(loose, seeker.getUUID());
        transit.moved(loose, level.dimension(), at);
        level.addFreshEntity(seeker);
        return seeker;
    }

    /**
     * Shows the ring flying at the player: from where it lies if near, else from the sky above
     * them.
     */
    private static void send(MinecraftServer server, RingsInTransit transit,
            RingsInTransit.Loose loose, ServerPlayer to) {
        var theirs = to.serverLevel();
        // Near means same dimension, a ticking spot, and within STREAK_RANGE (96) blocks.
        // Otherwise the ring starts from the sky.
        boolean near = theirs.dimension() == loose.dimension
                && theirs.isPositionEntityTicking(BlockPos.containing(loose.at))
                && to.position().distanceTo(loose.at) <= STREAK_RANGE;

        Vec3 from = near ? loose.at : Calling.pickSkyStart(to);
        var seeker = show(theirs, transit, loose, from);
        seeker.choose(to);
        seeker.setMode(RingSeeker.Mode.SEEKING);

        if (!near) theirs.playSound(null, from.x, from.y, from.z,
                GLSounds.FLIGHT_TAKEOFF.get(), SoundSource.PLAYERS, 3.0F, 0.6F);
    }

    /** Points the seeker at the player: near ones it seeks, far ones it leaves to reach. */
    private static void headFor(RingSeeker seeker, ServerPlayer to) {
        seeker.choose(to);

        boolean near = to.level() == seeker.level() && to.distanceTo(seeker) <= STREAK_RANGE;
        seeker.setMode(near ? RingSeeker.Mode.SEEKING : RingSeeker.Mode.LEAVING);
    }

    /**
     * The player a ring wants, if any.
     *
     * <p>Bound: its bearer, when ready, and no one else.</p>
     * <p>Free: at most every {@link #LOOK_TICKS}, the worthiest willing player.</p>
     */
    @Nullable
    static ServerPlayer target(MinecraftServer server, RingsInTransit transit, RingsInTransit.Loose loose) {
        if (EditionGuard.isItemWithheld(loose.ring)) return null;

        var bond = RingItem.bond(loose.ring);
        // A bound ring waits for its bearer alone. While the bearer is offline or not ready it
        // returns null and never turns to anyone else.
        if (bond != null && !goneForGood(server, bond)) {
            var bearer = server.getPlayerList().getPlayer(bond.owner());
            return ready(bearer) ? bearer : null;
        }

        long now = now(server);
        if (now < loose.nextLook) return null;

        // The next look is set before searching, so a search that finds no one still waits
        // LOOK_TICKS (1200 ticks, one minute). Logins and respawns reset this through lookAgain.
        transit.lookAt(loose, now + LOOK_TICKS);
        return worthiest(server, loose, now);
    }

    /** Alive, connected, real and not spectating. */
    static boolean ready(@Nullable ServerPlayer player) {
        return player != null && player.isAlive() && !player.isSpectator()
                && !(player instanceof net.neoforged.neoforge.common.util.FakePlayer)
                && !player.hasDisconnected();
    }

    @Nullable
    private static ServerPlayer worthiest(MinecraftServer server, RingsInTransit.Loose loose, long now) {
        var band = RingItem.spectrum(loose.ring);
        ServerPlayer best = null;
        // Starts below zero, so the first wanted player with a score of zero or more is taken.
        float bestRank = -1;
        double bestDistance = Double.MAX_VALUE;

        for (var player : server.getPlayerList().getPlayers()) {
            if (!ready(player) || !wants(player, band, loose, now)) continue;

            float rank = Calling.ledger(player).score(band.name());
            // Players in other dimensions still rank nearer than the starting distance.
            double distance = player.level().dimension() == loose.dimension
                    ? player.position().distanceToSqr(loose.at) : Double.MAX_VALUE / 2;

            // Ties on score go to the nearer player by squared distance. Among equals, the earlier
            // player in the list is kept.
            if (rank > bestRank || (rank == bestRank && distance < bestDistance)) {
                best = player;
                bestRank = rank;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Whether this player is fit, free and willing to be sought by a ring of this band. */
    private static boolean wants(ServerPlayer player, Spectrum band, RingsInTransit.Loose loose, long now) {
        // Whoever let the ring go is skipped until leftUntil, which was set to the drop time plus
        // callCooldownTicks.
        if (player.getUUID().equals(loose.leftBy) && now < loose.leftUntil) return false;

        var ledger = Calling.ledger(player);
        if (!Worthiness.checkWorthiness(player, band).fit()) return false;
        if (!Calling.rested(ledger, band, now)) return false;
        // A player already sought by some seeker is not sought by a second one.
        if (Calling.findSeeker(player) != null) return false;

        boolean willing = switch (band.name()) {
            // The black ring wants only players who respawned within RISEN_TICKS. RISEN lives in
            // memory and is cleared when the server stops.
            case "black" -> RISEN.containsKey(player.getUUID())
                    && now - RISEN.get(player.getUUID()) <= RISEN_TICKS;
            // The red ring stops wanting a player after three refusals.
            case "red" -> ledger.refusals(band.name()) < 3;
            default -> Calling.canCallNow(player, band);
        };
        if (!willing) return false;

        return !KeptRings.has(player, band);
    }

    private static boolean mayTake(ServerPlayer player, Spectrum band) {
        return Worthiness.checkWorthiness(player, band).fit() && !KeptRings.has(player, band);
    }

    /** Whether this seeker is still the one recorded for its ring. */
    static boolean stillShows(RingSeeker seeker) {
        // Off the server the check always passes.
        if (!(seeker.level() instanceof ServerLevel level)) return true;

        var loose = RingsInTransit.get(level.getServer()).get(seeker.homing());
        // False once the ring's record is gone, or once a newer seeker has replaced this one.
        return loose != null && seeker.getUUID().equals(loose.seeker);
    }

    @Nullable
    private static ServerPlayer chosen(RingSeeker seeker) {
        return seeker.chosen() != null && seeker.level() instanceof ServerLevel level
                ? level.getServer().getPlayerList().getPlayer(seeker.chosen()) : null;
    }

    /** Nothing more was asked; the seeker waits for another, or another day. */
    private static void rest(RingSeeker seeker) {
        seeker.unchoose();
        seeker.setDeltaMovement(Vec3.ZERO);
        seeker.setMode(RingSeeker.Mode.WAITING);
    }

    /**
     * Whether the seeker may keep flying at its chosen player. Without a ready player it rests;
     * when the player is in another level or the way ahead is not ticking, it leaves.
     */
    static boolean canSeek(RingSeeker seeker) {
        var chosen = chosen(seeker);
        if (!ready(chosen)) {
            rest(seeker);
            return false;
        }
        if (chosen.level() != seeker.level()) {
            seeker.setMode(RingSeeker.Mode.LEAVING);
            return false;
        }

        // Looks four ticks ahead at the current speed.
        Vec3 ahead = seeker.position().add(seeker.getDeltaMovement().scale(4));
        if (!((ServerLevel) seeker.level()).isPositionEntityTicking(BlockPos.containing(ahead))) {
            seeker.setMode(RingSeeker.Mode.LEAVING);
            return false;
        }
        return true;
    }

    /**
     * The seeker has left sight. A bound ring, or a free one its chosen player may take, is sent
     * again from the sky above that player; otherwise the seeker rests.
     */
    static void outOfSight(RingSeeker seeker) {
        var level = (ServerLevel) seeker.level();
        var server = level.getServer();
        var transit = RingsInTransit.get(server);

        var loose = transit.get(seeker.homing());
        if (loose == null) {
            seeker.discard();
            return;
        }

        // The recorded place is updated first, so a resting ring waits where its seeker vanished.
        transit.moved(loose, level.dimension(), seeker.position());

        var chosen = chosen(seeker);
        // A free ring is resent if the chosen player is fit and does not already keep its band.
        // Rest and willingness are not checked again here.
        if (ready(chosen) && (bound(server, loose.ring)
                || mayTake(chosen, RingItem.spectrum(loose.ring)))) {
            // The old seeker goes before the new one is shown, so only one ever stands for the
            // record.
            seeker.discard();
            sendFromAfar(server, transit, loose, chosen);
        } else {
            rest(seeker);
        }
    }

    /**
     * Shows the ring anew in the sky above the player, flying at them.
     */
    private static void sendFromAfar(MinecraftServer server, RingsInTransit transit,
            RingsInTransit.Loose loose, ServerPlayer to) {
        var theirs = to.serverLevel();
        Vec3 from = Calling.pickSkyStart(to);

        var seeker = show(theirs, transit, loose, from);
        seeker.choose(to);
        seeker.setMode(RingSeeker.Mode.SEEKING);

        theirs.playSound(null, from.x, from.y, from.z,
                GLSounds.FLIGHT_TAKEOFF.get(), SoundSource.PLAYERS, 3.0F, 0.6F);
    }

    /** Came face to face with the one chosen. */
    static void arrived(ServerPlayer player, RingSeeker seeker) {
        var server = player.server;
        var transit = RingsInTransit.get(server);
        var loose = transit.get(seeker.homing());

        if (loose == null) {
            seeker.discard();
            return;
        }

        if (bound(server, loose.ring)) {
            // If delivery fails, the seeker hovers offering, and offering() retries every 20
            // ticks.
            if (!goHome(player, transit, loose, seeker)) seeker.setMode(RingSeeker.Mode.OFFERING);
            return;
        }

        seeker.setMode(RingSeeker.Mode.OFFERING);
        player.serverLevel().playSound(null, seeker.getX(), seeker.getY(), seeker.getZ(),
                GLSounds.RING_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        Calling.offered(player, seeker);
    }

    /**
     * Gives the ring back to its bearer; false if it could not be delivered.
     */
    private static boolean goHome(ServerPlayer player, RingsInTransit transit,
            RingsInTransit.Loose loose, RingSeeker seeker) {
        // The record is removed only after the ring has been given over, so a failed delivery
        // loses nothing.
        if (!deliver(player, loose.ring.copy())) return false;

        transit.remove(loose);

        Vec3 at = seeker.position();
        Calling.burst(player.serverLevel(), at, RingItem.spectrum(loose.ring), 16);
        player.serverLevel().playSound(null, at.x, at.y, at.z,
                GLSounds.RING_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.1F);

        seeker.taken();
        return true;
    }

    /**
     * Puts a lit ring on a non-spectating player if nothing is worn, or on the other hand if a
     * second ring is allowed and that hand is free; otherwise into the inventory, if it fits.
     */
    static boolean deliver(ServerPlayer player, ItemStack ring) {
        // A ring is worn only when its band's lights are on and the player is not spectating.
        // Otherwise it goes to the inventory.
        if (Lights.on(RingItem.spectrum(ring)) && !player.isSpectator()) {
            var worn = RingService.worn(player);

            if (worn == null) {
                if (RingService.wear(player, ring).worn()) {
                    return true;
                }
            } else if (worn.other().isEmpty() && GLConfig.SERVER.rings().allowsSecondRing()
                    && RingService.putOnOther(player, ring, after -> {
            }) == RingService.Outcome.WORN) {
                return true;
            }
        }

        // False when it does not fit. The caller then keeps the ring in transit.
        return player.getInventory().add(ring);
    }

    /**
     * Keeps the seeker hovering before its chosen player. A bound ring tries to go home; a free
     * one leaves once the offer has gone unanswered too long.
     */
    static void offering(RingSeeker seeker) {
        var player = chosen(seeker);
        if (!ready(player)) {
            rest(seeker);
            return;
        }
        if (player.level() != seeker.level()) {
            seeker.setMode(RingSeeker.Mode.LEAVING);
            return;
        }

        // Beyond 40 blocks it goes back to chasing.
        if (player.distanceTo(seeker) > 40) {
            seeker.setMode(RingSeeker.Mode.SEEKING);
            return;
        }

        seeker.hover(RingSeeker.before(player));

        var server = player.server;
        var transit = RingsInTransit.get(server);
        var loose = transit.get(seeker.homing());
        if (loose == null) {
            seeker.discard();
            return;
        }

        if (bound(server, loose.ring)) {
            // Retries on mode ticks 0, 20, 40 and so on.
            if (seeker.modeTicks() % TRY_AGAIN_TICKS == 0) goHome(player, transit, loose, seeker);
            return;
        }

        // An offer left unanswered past offerTicks counts as ignored, and the band's rest period
        // starts from now.
        if (seeker.modeTicks() > GLConfig.SERVER.calling().offerTicks()) {
            Calling.ignored(player, seeker);
            Calling.ledger(player).markCalled(RingItem.spectrum(loose.ring).name(), now(server));
            seeker.unchoose();
            seeker.setMode(RingSeeker.Mode.LEAVING);
        }
    }

    /**
     * A player answers the seeker, accepting or refusing its ring.
     *
     * <p>A bound ring heeds only its bearer. A waiting free ring is called over by a fit player;
     * an offered one is taken or refused by the one it chose.</p>
     *
     * @return Whether the answer was heeded.
     */
    static boolean answer(ServerPlayer player, RingSeeker seeker, boolean refuse) {
        var server = player.server;
        var transit = RingsInTransit.get(server);
        var loose = transit.get(seeker.homing());
        // A leaving seeker heeds no answer.
        if (loose == null || seeker.mode() == RingSeeker.Mode.LEAVING) return false;

        var band = RingItem.spectrum(loose.ring);
        var bond = RingItem.bond(loose.ring);

        if (bound(server, loose.ring)) {
            if (bond == null || !bond.isBearer(player)) return false;

            if (seeker.mode() == RingSeeker.Mode.OFFERING) {
                goHome(player, transit, loose, seeker);
            } else {
                headFor(seeker, player);
            }
            return true;
        }

        if (seeker.mode() == RingSeeker.Mode.WAITING) {
            // A withheld ring takes the answer but does nothing.
            if (EditionGuard.isItemWithheld(loose.ring)) return true;

            var verdict = Worthiness.checkWorthiness(player, band);
            if (!verdict.fit()) Calling.say(player, band, Worthiness.why(band, verdict));
            else if (!refuse && !KeptRings.has(player, band)) headFor(seeker, player);
            return true;
        }

        // A free ring that is seeking or offering answers only the player it chose.
        if (!player.getUUID().equals(seeker.chosen())) return false;

        if (seeker.mode() == RingSeeker.Mode.OFFERING) {
            var ledger = Calling.ledger(player);
            if (refuse) {
                ledger.refused(band.name());
                // A refusal also starts the band's rest period, and it counts toward the red
                // ring's limit of three.
                ledger.markCalled(band.name(), now(server));
                Calling.say(player, band, "calling.createlanterns.refused", band.colour());
                seeker.unchoose();
                seeker.setMode(RingSeeker.Mode.LEAVING);
                return true;
            }

            var verdict = Worthiness.checkWorthiness(player, band);
            if (verdict.fit() && !KeptRings.has(player, band)) {
                transit.remove(loose);
                var ring = loose.ring.copy();
                // The bond is stripped from the copy, so no earlier bearer's bond carries over.
                ring.remove(GLDataComponents.BOND);
                Calling.bestow(player, band, ring, false, Component.translatable(
                        "calling.createlanterns.welcome." + band.name()));
                seeker.taken();
            } else {
                if (!verdict.fit()) Calling.say(player, band, Worthiness.why(band, verdict));
                seeker.unchoose();
                seeker.setMode(RingSeeker.Mode.LEAVING);
            }
            return true;
        }

        // The chosen player answering while it still seeks is heeded, with no change.
        return true;
    }
}
