package io.github.priteto.createlanterns.ring;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.simulated_team.simulated.mixin_interface.PlayerTypewriterExtension;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.construct.HardLightPatches;
import io.github.priteto.createlanterns.construct.ShipRepairs;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.network.ShipLinkPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The one ship each ring's bearer is linked to for repairs, linked either from a linked
 * typewriter on the ship or by the bearer's own grip.
 *
 * <p>If Simulated's typewriter hooks fail with a {@link LinkageError} or a
 * {@link ClassCastException}, {@link #typewriter} stops asking and no ship is linked that way.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class ShipLink {

    /** Upkeep ticks a bearer may spend away from their ship before the link ends. */
    public static final int AWAY_TICKS = 100;

    /** Game ticks after a link during which the bearer does not link again. */
    public static final int RELINK_TICKS = 20;

    /** Server ticks between sweeps over the links. */
    private static final int SWEEP_TICKS = 20;

    /** How a link was made. */
    public enum Source {
        /** From a linked typewriter on the ship. */
        TYPEWRITER,
        /** By the bearer's own grip. */
        GRIP
    }

    /**
     * Mutable so carried() can move a link to another level in place.
     */
    private static final class Link {
        /** The linked ship, whose id changes when it is carried to another level. */
        UUID ship;
        /** The level the ship is in. */
        ResourceKey<Level> dimension;
        Source source;
        /** Consecutive upkeep ticks the bearer has been away from the ship. */
        int away;

        Link(UUID ship, ResourceKey<Level> dimension, Source source) {
            this.ship = ship;
            this.dimension = dimension;
            this.source = source;
        }
    }

    /** Links by bearer. */
    private static final Map<UUID, Link> LINKS = new HashMap<>();
    /** Bearers by linked ship. */
    private static final Map<UUID, UUID> BEARERS = new HashMap<>();
    /**
     * The typewriter each bearer unlinked at; it does not link them again until they leave it.
     */
    private static final Map<UUID, BlockPos> DECLINED = new HashMap<>();
    /** The typewriter whose refusal a bearer has been told of, so they are told once. */
    private static final Map<UUID, BlockPos> REFUSED = new HashMap<>();
    /**
     * Game time each bearer last linked, for the relink cooldown.
     */
    private static final Map<UUID, Long> LINKED_AT = new HashMap<>();

    /** Cleared once Simulated's typewriter hooks fail, so they are not tried again. */
    private static boolean typewritersWork = true;

    private ShipLink() {}

    /** The ship a bearer is linked to, or null for none. */
    @Nullable
    public static UUID linked(ServerPlayer player) {
        Link link = LINKS.get(player.getUUID());
        return link != null ? link.ship : null;
    }

    /** How a bearer came by their link, or null for none. */
    @Nullable
    public static Source source(ServerPlayer player) {
        Link link = LINKS.get(player.getUUID());
        return link != null ? link.source : null;
    }

    /** The bearer a ship is linked to, or null for none. */
    @Nullable
    public static UUID linkedTo(UUID ship) {
        return BEARERS.get(ship);
    }

    /**
     * Whether a ship can be linked: present, not removed, not a construct and not forming one.
     */
    public static boolean linkable(@Nullable ServerSubLevel ship) {
        return ship != null && !ship.isRemoved()
                && SableConstructs.info(ship) == null
                && !SableConstructs.forming(ship.getUniqueId());
    }

    /**
     * Whether repairs are enabled and constructs work in the player's dimension.
     */
    public static boolean allowedHere(ServerPlayer player) {
        return GLConfig.SERVER.repairs().enabled()
                && GLConfig.SERVER.world().constructsWork(player.level().dimension());
    }

    /**
     * A bearer's own grip on a ship: link the one asked for, or let go of it if already linked.
     */
    public static void toggle(ServerPlayer player, ServerSubLevel ship) {
        Link link = LINKS.get(player.getUUID());
        // Gripping the ship one is already linked to lets go of it.
        if (link != null && link.ship.equals(ship.getUniqueId())) {
            BlockPos typing = typewriter(player);
            // Remembers the typewriter so the upkeep does not link the bearer again at once while
            // they are still at it.
            if (typing != null) DECLINED.put(player.getUUID(), typing);
            release(player, true);
            return;
        }
        if (!allowedHere(player)) {
            tell(player, ShipLinkPayload.News.OFF);
            return;
        }
        // The ring has to wake before a grip links.
        if (!RingService.wake(player)) return;
        link(player, ship, Source.GRIP);
    }

    /**
     * Links a bearer to a ship, returning whether the link holds. Only a grip tells the
     * player why a link failed.
     */
    public static boolean link(ServerPlayer player, ServerSubLevel ship, Source source) {
        // Typewriter links are tried on every upkeep tick, so only a grip reports why it failed.
        boolean tell = source == Source.GRIP;
        RingState state = RingService.worn(player);
        if (state == null || !state.power().isOn() || player.isSpectator()) return false;
        if (!allowedHere(player)) {
            if (tell) tell(player, ShipLinkPayload.News.OFF);
            return false;
        }
        ServerLevel level = player.serverLevel();
        // The ship has to be in the bearer's current level.
        if (!linkable(ship) || ship.getLevel() != level) return false;

        UUID id = ship.getUniqueId();
        Link mine = LINKS.get(player.getUUID());
        if (mine != null && mine.ship.equals(id)) {
            // Already linked; a typewriter link takes over the source.
            if (source == Source.TYPEWRITER && mine.source != source) {
                mine.source = source;
                send(player, ShipLinkPayload.News.QUIET);
            }
            return true;
        }
        UUID other = BEARERS.get(id);
        // Looked up once so the same holder serves both the take-over check and the release that
        // follows.
        ServerPlayer holder = other != null && !other.equals(player.getUUID())
                ? level.getServer().getPlayerList().getPlayer(other) : null;
        if (other != null && !other.equals(player.getUUID())
                // A typewriter takes a ship over from another bearer unless that bearer is
                // at a typewriter on it; a grip never does.
                && (source != Source.TYPEWRITER || holder != null && piloting(holder, id))) {
            if (tell) tell(player, ShipLinkPayload.News.TAKEN);
            return false;
        }
        // A grip does not take a ship someone else is piloting.
        if (source == Source.GRIP && pilotOf(level, id, player.getUUID()) != null) {
            tell(player, ShipLinkPayload.News.PILOTED);
            return false;
        }
        // A bearer who linked a moment ago does not link again yet.
        if (cooling(player)) return false;
        // The old link is cut before the new ship adopts the bands, so the bearer's patches are
        // never open on two ships at once.
        if (mine != null) release(player, true);
        // The ring's own bands are what go up on the ship.
        HardLightPatches.adopt(level, ship, player.getUUID(), LightPowers.bands(state));
        // A displaced bearer is released if online, and forgotten otherwise.
        if (other != null && !other.equals(player.getUUID())) {
            if (holder != null) release(holder, true);
            // An offline bearer cannot be told of this; their next login only gets QUIET.
            else forget(level.getServer(), other);
        }
        // LINKS and BEARERS are kept as inverses: each linked ship maps back to its one bearer.
        LINKS.put(player.getUUID(), new Link(id, level.dimension(), source));
        BEARERS.put(id, player.getUUID());
        LINKED_AT.put(player.getUUID(), level.getGameTime());
        ShipRepairs.open(level, ship, player.getUUID());
        send(player, ShipLinkPayload.News.LINKED);
        return true;
    }

    /** Whether a bearer linked too recently to link again. */
    private static boolean cooling(ServerPlayer player) {
        Long linkedAt = LINKED_AT.get(player.getUUID());
        long now = player.level().getGameTime();
        // Cooldown example: linked at game time 1000, so 1000 to 1019 count as cooling and 1020
        // does not. If the time now is earlier than the stored one, as can happen when it was
        // stored from another level, the bearer is not held back.
        return linkedAt != null && now >= linkedAt && now - linkedAt < RELINK_TICKS;
    }

    /** Whether a player is at a typewriter on the given ship. */
    private static boolean piloting(ServerPlayer player, UUID ship) {
        BlockPos typing = typewriter(player);
        ServerSubLevel at = typing != null ? SableConstructs.containing(player.serverLevel(), typing) : null;
        return at != null && at.getUniqueId().equals(ship);
    }

    /** Another player at a typewriter on the ship, or null for none. */
    @Nullable
    static ServerPlayer pilotOf(ServerLevel level, UUID ship, UUID except) {
        for (ServerPlayer player : level.players()) {
            if (!player.getUUID().equals(except) && !player.isSpectator()
                    && piloting(player, ship)) return player;
        }
        return null;
    }

    /**
     * Cuts a bearer's link, if they had one. Without a fade the player is only told quietly.
     */
    public static void release(ServerPlayer player, boolean fade) {
        release(player, fade, ShipLinkPayload.News.UNLINKED);
    }

    private static void release(ServerPlayer player, boolean fade, ShipLinkPayload.News news) {
        Link link = LINKS.remove(player.getUUID());
        if (link == null) return;
        // Removes the ship's entry only while it still names this bearer, so a ship another bearer
        // has since taken keeps its entry.
        BEARERS.remove(link.ship, player.getUUID());
        MinecraftServer server = player.getServer();
        if (server != null) ShipRepairs.close(server, link.ship, player.getUUID(), fade);
        // Without a fade the given news is replaced by QUIET.
        send(player, fade ? news : ShipLinkPayload.News.QUIET);
    }

    /**
     * A bearer who is gone: their link and state end, their repairs close, and nobody is told.
     */
    private static void forget(MinecraftServer server, UUID bearer) {
        Link link = LINKS.remove(bearer);
        DECLINED.remove(bearer);
        REFUSED.remove(bearer);
        LINKED_AT.remove(bearer);
        if (link == null) return;
        BEARERS.remove(link.ship, bearer);
        // Closes with a fade even though the bearer is not told.
        ShipRepairs.close(server, link.ship, bearer, true);
    }

    /**
     * Releases, without a fade, a link to a ship in another dimension than the bearer's.
     */
    public static void releaseElsewhere(ServerPlayer player) {
        Link link = LINKS.get(player.getUUID());
        if (link != null && link.dimension != player.level().dimension()) release(player, false);
    }

    /** The link's upkeep, run from the bearer's ring tick. */
    static void tick(ServerPlayer player, RingState state) {
        BlockPos typing = typewriter(player);
        BlockPos declined = DECLINED.get(player.getUUID());
        // The map entry goes as soon as the bearer is at another typewriter or none, but the local
        // value stays set, so a link from a typewriter can only come on a later upkeep tick.
        if (declined != null && !declined.equals(typing)) DECLINED.remove(player.getUUID());
        BlockPos refused = REFUSED.get(player.getUUID());
        if (refused != null && !refused.equals(typing)) REFUSED.remove(player.getUUID());
        Link link = LINKS.get(player.getUUID());

        // Being at a typewriter on a ship links to it, unless declined there or just linked.
        if (typing != null && declined == null && state.power().isOn() && !cooling(player)) {
            ServerSubLevel ship = SableConstructs.containing(player.serverLevel(), typing);
            // A grip link to the same ship also goes through link(), which switches its source to
            // TYPEWRITER.
            if (ship != null && (link == null || !link.ship.equals(ship.getUniqueId())
                    || link.source != Source.TYPEWRITER)) {
                boolean linked = link(player, ship, Source.TYPEWRITER);
                // Tell a bearer, once per typewriter, that another bearer holds this ship.
                UUID other = BEARERS.get(ship.getUniqueId());
                // REFUSED keeps this to one TAKEN message for each typewriter until the bearer
                // leaves it.
                if (!linked && other != null && !other.equals(player.getUUID())
                        && !typing.equals(REFUSED.get(player.getUUID()))) {
                    REFUSED.put(player.getUUID(), typing);
                    tell(player, ShipLinkPayload.News.TAKEN);
                }
                // Read again because link() may have released the old link or put a new one in
                // place.
                link = LINKS.get(player.getUUID());
            }
        }

        if (link == null) return;
        // Whatever ends the link releases it with that reason as the news.
        ShipLinkPayload.News ends = ends(player, link);
        if (ends != null) release(player, true, ends);
    }

    /**
     * Whether anything has ended a link, and if so the news the bearer is told.
     */
    @Nullable
    private static ShipLinkPayload.News ends(ServerPlayer player, Link link) {
        // The checks run in order, so a repairs or dimension ban ends the link with OFF before any
        // other reason is checked.
        if (!allowedHere(player)) return ShipLinkPayload.News.OFF;
        if (player.isSpectator()) return ShipLinkPayload.News.UNLINKED;
        MinecraftServer server = player.getServer();
        ServerLevel level = server != null ? server.getLevel(link.dimension) : null;
        // Null when the level or the ship is gone. linkable treats null as unlinkable.
        ServerSubLevel ship = level != null ? SableConstructs.subLevel(level, link.ship) : null;
        // A missing level or a ship that can no longer be linked ends the link.
        if (level == null || !linkable(ship)) return ShipLinkPayload.News.UNLINKED;
        boolean near = link.dimension == player.level().dimension() && near(player, ship);
        // Counts consecutive upkeep ticks away and resets on any tick near the ship. Being in
        // another dimension always counts as away. With AWAY_TICKS at 100, the link ends on the
        // 101st tick in a row.
        link.away = near ? 0 : link.away + 1;
        return link.away > AWAY_TICKS ? ShipLinkPayload.News.TOO_FAR : null;
    }

    /** Whether a player is close enough to their ship to work it. */
    private static boolean near(ServerPlayer player, ServerSubLevel ship) {
        AABB bounds = SableConstructs.bounds(player.serverLevel(), ship.getUniqueId());
        if (bounds == null) return false;
        double reach = GLConfig.SERVER.repairs().reach();
        // The eye position has to lie within the ship's bounds grown by the configured reach on
        // every side.
        return bounds.inflate(reach).contains(player.getEyePosition());
    }

    /**
     * The loaded linked typewriter the player is using and that accepts them, or null.
     */
    @Nullable
    static BlockPos typewriter(ServerPlayer player) {
        // Once cleared, this stays off for the rest of the run, because clear() does not reset it.
        if (!typewritersWork) return null;
        try {
            BlockPos at = ((PlayerTypewriterExtension) player).simulated$getCurrentTypewriter();
            if (at == null || !player.level().isLoaded(at)) return null;
            // Only a typewriter that accepts this user counts.
            return player.level().getBlockEntity(at) instanceof LinkedTypewriterBlockEntity typewriter
                    && typewriter.checkUser(player.getUUID()) ? at : null;
        } catch (LinkageError | ClassCastException e) {
            // A LinkageError means the expected class or method is not there. A ClassCastException
            // means the player does not carry the typewriter extension.
            typewritersWork = false;
            CreateLanterns.LOGGER.warn("Simulated's Linked Typewriter is not what this mod"
                    + " expects, so a ring will not link to a ship through one");
            return null;
        }
    }

    /**
     * Moves links onto the copies of ships carried into another level.
     */
    public static void carried(ServerLevel to, Map<UUID, ServerSubLevel> moved) {
        // Only fields of each Link and the BEARERS map change here, never LINKS itself, so
        // iterating its entries directly is fine.
        for (Map.Entry<UUID, Link> entry : LINKS.entrySet()) {
            Link link = entry.getValue();
            ServerSubLevel copy = moved.get(link.ship);
            if (copy == null) continue;
            // Conditional remove, as in release, so another bearer's claim on the old id is not
            // dropped.
            BEARERS.remove(link.ship, entry.getKey());
            link.ship = copy.getUniqueId();
            link.dimension = to.dimension();
            BEARERS.put(link.ship, entry.getKey());
        }
    }

    /**
     * Drops every link and per-bearer record without closing any repairs or telling anyone.
     */
    public static void clear() {
        LINKS.clear();
        BEARERS.clear();
        DECLINED.clear();
        REFUSED.clear();
        LINKED_AT.clear();
    }

    /** Tells a bearer their own link state along with the news. */
    private static void send(ServerPlayer player, ShipLinkPayload.News news) {
        Link link = LINKS.get(player.getUUID());
        ShipLinkPayload payload = link != null
                ? new ShipLinkPayload(link.ship, link.source == Source.TYPEWRITER
                        ? ShipLinkPayload.Source.TYPEWRITER : ShipLinkPayload.Source.GRIP, news)
                : new ShipLinkPayload(ShipLinkPayload.NONE, ShipLinkPayload.Source.NONE, news);
        // Only clients that have registered the payload's channel are sent it.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Sends a one-shot message carrying the player's current link, if any.
     */
    private static void tell(ServerPlayer player, ShipLinkPayload.News news) {
        // tell() and send() build the same payload from the current link. Only their names and
        // callers differ.
        ShipLinkPayload payload = new ShipLinkPayload(ShipLinkPayload.NONE,
                ShipLinkPayload.Source.NONE, news);

        // Keep the real link if there is one, so the client's link is not blanked.
        Link link = LINKS.get(player.getUUID());
        if (link != null) {
            payload = new ShipLinkPayload(link.ship, link.source == Source.TYPEWRITER
                    ? ShipLinkPayload.Source.TYPEWRITER : ShipLinkPayload.Source.GRIP, news);
        }

        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Sweeps only when the server tick count is a multiple of SWEEP_TICKS, for example ticks
        // 0, 20 and 40.
        if (LINKS.isEmpty() || server.getTickCount() % SWEEP_TICKS != 0) return;
        // Iterates over a copy because forget and release remove entries from LINKS during the
        // loop.
        for (UUID bearer : List.copyOf(LINKS.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(bearer);
            // A bearer who is offline or no longer wears a ring is forgotten.
            if (player == null || RingService.worn(player) == null) {
                forget(server, bearer);
                continue;
            }
            Link link = LINKS.get(bearer);
            ServerLevel level = link != null ? server.getLevel(link.dimension) : null;
            // A bearer at a typewriter on their own ship keeps it. A link whose level is gone is
            // left for the upkeep tick to end.
            if (level == null || piloting(player, link.ship)) continue;
            // A bearer not at the ship's typewriter gives it up to someone who is.
            if (pilotOf(level, link.ship, bearer) != null) {
                release(player, true, ShipLinkPayload.News.PILOTED);
            }
        }
    }

    /**
     * Sends the current link state on login.
     */
    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // QUIET only syncs the client's link state without any message.
        if (event.getEntity() instanceof ServerPlayer player) send(player, ShipLinkPayload.News.QUIET);
    }

    /**
     * Sends the current link state on respawn.
     */
    @SubscribeEvent
    static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player, ShipLinkPayload.News.QUIET);
    }

    /**
     * Sends the current link state after a dimension change.
     */
    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player, ShipLinkPayload.News.QUIET);
    }
}
