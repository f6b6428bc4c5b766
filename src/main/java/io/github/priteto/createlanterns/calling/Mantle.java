package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.RingBond;
import io.github.priteto.createlanterns.ring.RingEventType;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Passing a ring on to another player.
 *
 * <p>The sender may pass the ring in their hand, or the one they wear. You
 * don't get to send anyone else's.
 *
 * <p>Close by it goes from the sender's hand. Anywhere else a ring is flung up
 * from the sender and the seeker comes down to the target from the sky.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class Mantle {

    /**
     * How close counts as "across the room", This is measured in blocks.
     */
    static final double DIRECT_PASS_RANGE = 48;
    /**
     * How long, in ticks, a hand pass has to be asked for a second time to go through.
     */
    public static final int CONFIRM_TICKS = 60;

    /**
     * The outcome of {@link #send}, with the message to show the sender.
     */
    public record Sent(boolean passed, Component message) {
    }

    private Mantle() {
    }


    /**
     * The checks run in a fixed order and the first failure is returned, so a sender without a
     * ring hears about that before anything about the target. Nothing is taken from the sender
     * until every check has passed.
     */
    public static Sent send(ServerPlayer sender, ServerPlayer target, @Nullable InteractionHand hand) {
        ItemStack held = sender.getItemInHand(hand != null ? hand : InteractionHand.MAIN_HAND);
        RingState worn = RingService.worn(sender);
        // Anything that is not a ring in the given hand counts as "from the finger". The worn ring
        // is used only when no hand was given, so with a hand and no ring in it the result is
        // EMPTY and the send is refused as no_ring.
        boolean fromFinger = !(held.getItem() instanceof RingItem);
        ItemStack ring = fromFinger
                ? (hand == null && worn != null ? worn.ring() : ItemStack.EMPTY)
                : held;
        if (ring.isEmpty() || sender.isSpectator() || sender instanceof FakePlayer) {
            return refused("message.createlanterns.mantle.no_ring");
        }

        Spectrum band = RingItem.spectrum(ring);
        if (!RingItem.canPassOn(sender, ring)) {
            return refused("message.createlanterns.mantle.not_yours", band.colour());
        }
        // Only a worn ring is tested for staying on; a ring held in hand is not.
        if (fromFinger && RingService.staysOn(sender, ring)) {
            return refused(getStaysOnKey());
        }

        Component targetName = target.getDisplayName();
        if (target == sender) {
            return refused("message.createlanterns.mantle.yourself");
        }
        if (target.isSpectator() || target instanceof FakePlayer || !target.isAlive()) {
            return refused("message.createlanterns.mantle.not_here", targetName);
        }

        // The target already keeps a ring of this light.
        if (KeptRings.keeps(target, band)) {
            return refused("message.createlanterns.mantle.bears", targetName, band.colour());
        }
        // Only one ring may be on its way to a player at a time.
        MantleFlights flights = MantleFlights.get(sender.server);
        // A seeker entity already bound for the target, or a recorded flight to them that is not
        // returning, blocks a new one. Flights on their way back do not.
        if (Calling.findSeeker(target) != null || flights.hasFlightTo(target.getUUID())) {
            return refused("message.createlanterns.mantle.coming", targetName);
        }

        Worthiness.Verdict verdict = Worthiness.checkWorthiness(target, band);
        if (!verdict.fit()) {
            String key;
            switch (verdict) {
                case LIGHT_OFF -> key = "message.createlanterns.mantle.light_off";
                case WANTS_THE_SEVEN -> key = "message.createlanterns.mantle.unworthy.seven";
                case WANTS_A_DARK_DEATH -> key = "message.createlanterns.mantle.unworthy.dark";
                default -> key = "message.createlanterns.mantle.unworthy";
            }
            return refused(key, targetName, band.colour(), band.emotion());
        }

        // split(1) takes one ring off the held stack. If pullOff yields nothing, the send is
        // refused before any flight is recorded.
        ItemStack passed = fromFinger ? RingService.pullOff(sender) : held.split(1);
        if (passed.isEmpty()) {
            return refused(getStaysOnKey());
        }

        // The flight is saved before the seeker is spawned, and the seeker carries its id.
        MantleFlights.Flight flight = flights.add(passed, sender.getUUID(), sender.getGameProfile().getName(),
                target.getUUID(), target.getGameProfile().getName(), sender.level().getGameTime());
        launch(sender, target, flight, band);

        // Tell the target a ring is on its way.
        target.sendSystemMessage(Component.translatable("calling.createlanterns.mantle.coming",
                sender.getDisplayName(), band.colour())
                .withStyle((UnaryOperator<Style>) style -> style.withColor(band.palette().primary()).withItalic(true)));

        return new Sent(true, Component.translatable("message.createlanterns.mantle.sent",
                band.colour(), targetName).withColor(band.palette().primary()));
    }

    private static Sent refused(String key, Object... args) {
        return new Sent(false, Component.translatable(key, args));
    }

    private static String getStaysOnKey() {
        return RingService.canBlueFreeRed()
                ? "message.createlanterns.mantle.stays_on.blue"
                : "message.createlanterns.mantle.stays_on";
    }

    /**
     * Hand passes waiting to be asked a second time, by sender.
     */
    private static final Map<UUID, Asked> PENDING_REQUESTS = new HashMap<>();

    private record Asked(UUID target, long at) {
    }


    /**
     * Two calls are needed. The first records the ask, and a second one for the same target within
     * CONFIRM_TICKS sends. Every call uses up the pending ask, so a late or retargeted second call
     * just records a new one. For example, asked at tick 100 and again at 160, it passes (60 ≤
     * 60); asked again at 161 instead, it starts over from 161.
     */
    public static void passByHand(ServerPlayer sender, ServerPlayer target, InteractionHand hand) {
        long now = sender.level().getGameTime();
        Asked said = PENDING_REQUESTS.remove(sender.getUUID());
        boolean meantIt = said != null && said.target().equals(target.getUUID())
                && now - said.at() <= Mantle.CONFIRM_TICKS;
        if (meantIt) {
            sender.sendSystemMessage(send(sender, target, hand).message());
            return;
        }

        PENDING_REQUESTS.put(sender.getUUID(), new Asked(target.getUUID(), now));
        RingService.sendEvent(sender, RingEventType.ASK_AGAIN);
    }

    /**
     * Spawns the seeker carrying the ring to the target, with a burst and the
     * takeoff sound at the sender's hand. Close by the seeker starts from the
     * hand; otherwise a ring is flung up from the sender and the seeker starts
     * in the target's sky.
     */
    private static void launch(ServerPlayer sender, ServerPlayer target,
                               MantleFlights.Flight flight, Spectrum band) {
        Vec3 hand = Calling.hand(sender);
        ServerLevel senderLvl = sender.serverLevel();
        ServerLevel level = target.serverLevel();

        Vec3 from;
        // distanceTo only means anything within one level, so the level check comes first. Across
        // levels, or beyond DIRECT_PASS_RANGE blocks, the seeker starts in the target's sky.
        if (sender.level() == target.level() && sender.distanceTo(target) <= DIRECT_PASS_RANGE) {
            from = hand;
        } else {
            senderLvl.addFreshEntity(RingSeeker.flung(senderLvl, band, hand, new Vec3(0, 0.6, 0)));
            from = Calling.pickSkyStart(target);
        }

        level.addFreshEntity(RingSeeker.passed(level, band, from, target, flight.id()));
        Calling.burst(senderLvl, hand, band, 24);
        senderLvl.playSound(null, hand.x, hand.y, hand.z, GLSounds.FLIGHT_TAKEOFF.get(),
                SoundSource.PLAYERS, 1.2f, 1.1f);
    }

    // The receiver's decision comes back through the entity.

    /**
     * The receiver decided something: take it, or send it back. Returns false
     * when the flight is unknown or already turning back.
     */
    static boolean answer(ServerPlayer player, RingSeeker seeker, boolean refuse) {
        // An unknown or already returning flight gives false. Another player's flight gives true
        // and is left untouched.
        MantleFlights flights = MantleFlights.get(player.server);
        MantleFlights.Flight flight = flights.get(seeker.flight());
        Spectrum band = seeker.band();
        if (flight == null || flight.returning) {
            return false;
        }
        if (!player.getUUID().equals(flight.target)) {
            return true; // not this player's flight
        }

        long now = player.level().getGameTime();
        if (refuse) {
            Calling.say(player, band, "calling.createlanterns.mantle.refused",
                    band.colour(), flight.senderName);
            turnBack(player.server, flight, "message.createlanterns.mantle.back.refused", now);
            seeker.setMode(RingSeeker.Mode.LEAVING);
            return true;
        }

        // Worthiness is checked again on arrival, since it may have changed after sending. A fit
        // receiver who already keeps a ring of this light is turned back as unworthy, with no
        // reason message.
        Worthiness.Verdict now_ = Worthiness.checkWorthiness(player, band);
        if (now_.fit() && !KeptRings.keeps(player, band)) {
            // The flight is dropped before the ring is given, so tick never respawns a seeker for
            // it or hands it back.
            flights.remove(flight);

            // Bond the ring to its new bearer.
            ItemStack ring = flight.ring.copy();
            ring.set(GLDataComponents.BOND, RingBond.of(player));
            Calling.gotRing(player, band);
            Calling.bestow(player, band, ring, false,
                    Component.translatable("calling.createlanterns.mantle.welcome", flight.senderName));
            seeker.taken();

            // The sender may be offline, in which case they get no message.
            ServerPlayer sender = player.server.getPlayerList().getPlayer(flight.sender);
            if (sender != null) {
                sender.sendSystemMessage(Component.translatable("message.createlanterns.mantle.taken",
                        player.getDisplayName(), band.colour()).withColor(band.palette().primary()));
            }
            return true;
        }

        // Tell the player why they were found unworthy.
        if (!now_.fit()) {
            Calling.say(player, band, Worthiness.why(band, now_));
        }
        turnBack(player.server, flight, "message.createlanterns.mantle.back.unworthy", now);
        seeker.setMode(RingSeeker.Mode.LEAVING);
        return true;
    }

    /**
     * The seeker offers the ring to the receiver.
     */
    static void offered(ServerPlayer player, RingSeeker seeker) {
        MantleFlights.Flight flight = MantleFlights.get(player.server).get(seeker.flight());
        Spectrum band = seeker.band();
        // An unknown flight still gets the offer, with an empty sender name.
        Calling.say(player, band, "calling.createlanterns.mantle.offer",
                flight == null ? "" : flight.senderName, player.getDisplayName());
    }

    /**
     * The receiver ignored the offer; the ring turns back.
     */
    static void ignored(ServerPlayer player, RingSeeker seeker) {
        MantleFlights.Flight flight = MantleFlights.get(player.server).get(seeker.flight());
        if (flight == null) return;
        Calling.say(player, seeker.band(), "calling.createlanterns.mantle.ignored", flight.senderName);
        turnBack(player.server, flight, "message.createlanterns.mantle.back.ignored", player.level().getGameTime());
    }

    /**
     * Is this flight still streaking towards someone who hasn't decided yet?
     */
    static boolean flying(MinecraftServer server, @Nullable UUID flight) {
        // A null id finds no flight and so gives false.
        MantleFlights.Flight one = MantleFlights.get(server).get(flight);
        return one != null && !one.returning;
    }


    /**
     * Send it back home.
     */
    private static void turnBack(MinecraftServer server, MantleFlights.Flight flight, String why, long now) {
        // This marks the flight returning and hands the ring back at once if the sender is online.
        // Otherwise the ring waits in the ledger for tick or a login. An already returning flight
        // keeps its first reason.
        MantleFlights flights = MantleFlights.get(server);
        flights.turnBack(flight, why, now);
        ServerPlayer sender = server.getPlayerList().getPlayer(flight.sender);
        if (sender != null) {
            giveBack(sender, flight);
        }
    }


    private static void giveBack(ServerPlayer sender, MantleFlights.Flight flight) {
        // If the sender is dead or gone, the flight stays returning in the ledger. Tick retries
        // every second, and a login picks it up.
        if (!flight.returning || !sender.isAlive() || sender.hasDisconnected()) return;

        // The flight leaves the ledger before the ring is given, so a later tick or login cannot
        // give it a second time.
        MantleFlights.get(sender.server).remove(flight);
        ItemStack ring = flight.ring.copy();
        Spectrum band = RingItem.spectrum(ring);
        Calling.give(sender, ring);

        sender.sendSystemMessage(Component.translatable(flight.why, band.colour(), flight.targetName)
                .withColor(band.palette().primary()));
        Vec3 at = sender.position().add(0, 1, 0);
        Calling.burst(sender.serverLevel(), at, band, 24);
        sender.serverLevel().playSound(null, at.x, at.y, at.z, GLSounds.RING_ACTIVATE.get(),
                SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    // The world keeping its flights honest

    /**
     * Gives returning rings back to their senders, turns back flights whose
     * target is gone or dead, and respawns missing seekers.
     */
    static void tick(MinecraftServer server) {
        MantleFlights flights = MantleFlights.get(server);
        // Time is taken from the overworld, whatever level the players are in.
        long now = server.overworld().getGameTime();

        // all() is a copy, so giving back or removing inside the loop is fine.
        for (MantleFlights.Flight flight : flights.all()) {
            if (flight.returning) {
                ServerPlayer sender = server.getPlayerList().getPlayer(flight.sender);
                if (sender != null) giveBack(sender, flight);
                continue;
            }

            ServerPlayer target = server.getPlayerList().getPlayer(flight.target);
            if (target == null || !target.isAlive()) {
                String why = target == null ? "message.createlanterns.mantle.back.gone"
                        : "message.createlanterns.mantle.back.fell";
                turnBack(server, flight, why, now);
                continue;
            }

            // Respawn the seeker if it is no longer in the target's level.
            if (seen(target.serverLevel(), flight.id) == null) {
                ServerLevel level = target.serverLevel();
                level.addFreshEntity(RingSeeker.passed(level, RingItem.spectrum(flight.ring),
                        Calling.pickSkyStart(target), target, flight.id));
            }
        }
    }

    /**
     * That flight's seeker, if it has one in this level.
     */
    @Nullable
    static RingSeeker seen(ServerLevel level, UUID flight) {
        // Only entities the level currently holds are searched, and the first match is returned.
        for (RingSeeker seeker : level.getEntities(EntityTypeTest.forClass(RingSeeker.class),
                seeker -> flight.equals(seeker.flight()))) {
            return seeker;
        }
        return null;
    }


    /**
     * Checks the flights once a second.
     */
    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        // Runs once every 20 ticks, on ticks 11, 31, 51 and so on.
        if (event.getServer().getTickCount() % 20 == 11) {
            tick(event.getServer());
        }
    }


    /**
     * A sender coming back online gets returning rings at once, without waiting for the next tick.
     */
    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer joined)) return;
        for (MantleFlights.Flight flight : MantleFlights.get(joined.server).all()) {
            if (flight.returning && flight.sender.equals(joined.getUUID())) {
                giveBack(joined, flight);
            }
        }
    }

    /**
     * This drops the leaver's pending ask. Only flights aimed at the leaver turn back; rings they
     * sent keep flying.
     */
    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer left)) return;
        PENDING_REQUESTS.remove(left.getUUID());

        long now = left.level().getGameTime();
        for (MantleFlights.Flight flight : MantleFlights.get(left.server).all()) {
            if (!flight.returning && flight.target.equals(left.getUUID())) {
                turnBack(left.server, flight, "message.createlanterns.mantle.back.gone", now);
            }
        }
    }


    /**
     * LOWEST priority runs after the other handlers. If one of them cancels the death, this
     * handler is not called and the flight keeps going.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer dead) || dead instanceof FakePlayer) return;
        long now = dead.level().getGameTime();
        for (MantleFlights.Flight flight : MantleFlights.get(dead.server).all()) {
            if (!flight.returning && flight.target.equals(dead.getUUID())) {
                turnBack(dead.server, flight, "message.createlanterns.mantle.back.fell", now);
            }
        }
    }


    /**
     * The map is static and outlives a server in the same process, so it is emptied when the
     * server stops.
     */
    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        PENDING_REQUESTS.clear();
    }
}
