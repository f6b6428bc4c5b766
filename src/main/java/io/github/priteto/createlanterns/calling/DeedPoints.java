package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.network.DeedPointsPayload;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Pushes a player's deed points for the lights they carry to their client, only when the
 * change since the last packet is one worth sending.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class DeedPoints {
    /** The smallest change in bar fill that is worth a packet on its own. */
    static final float FILL_STEP = 0.002f;

    /** Whether a fresh read is worth a packet, given what one already told this player. */
    public static boolean isWorthSending(final @Nullable List<DeedPointsPayload.Entry> told, final List<DeedPointsPayload.Entry> now) {
        // Nothing told yet, or a ring gained or lost, always sends.
        if (told == null || told.size() != now.size()) return true;
        for (int i = 0; i < now.size(); i++) {
            final DeedPointsPayload.Entry before = told.get(i);
            final DeedPointsPayload.Entry after = now.get(i);
            // a different light, goal or whole point count is always sent
            if (!before.light().equals(after.light()) || Float.compare(before.bar(), after.bar()) != 0 || whole(before.points()) != whole(after.points()))
                return true;
            // This is reached only when the light, goal and whole count all match. With a bar of
            // 100, a gain of 0.1 points moves the fill by 0.001, which is too small to send. A
            // gain of 0.2 is enough.
            if (Math.abs(fill(after.points(), after.bar()) - fill(before.points(), before.bar())) >= FILL_STEP)
                return true;
        }
        return false;
    }

    /** How full the bar is, from 0 to 1. */
    public static float fill(final float points, final float bar) {
        // For example, 30 points on a bar of 120 gives 0.25, and any amount at or over the bar
        // gives 1.
        if (points > 0F) return bar > 0F ? Math.min(1F, points / bar) : 1F; // no goal counts as full
        // Zero or negative points fill the bar only when there is no goal and the points are
        // exactly zero.
        return bar <= 0F && points == 0F ? 1F : 0F;
    }

    /** The whole points shown, floored; zero for anything not above zero. */
    public static int whole(final float points) {
        // Flooring means 2.9 shows as 2. The int cast caps very large values at Integer.MAX_VALUE.
        return points > 0F ? (int) Math.floor(points) : 0;
    }
    /**
     * Entries are keyed by player UUID and cleared by the events below, so the next tell for that
     * player always sends.
     */
    private final static Map<UUID, List<DeedPointsPayload.Entry>> LAST_SENT = new HashMap<>();

    private DeedPoints() {}

    /**
     * One entry per ring held, in order, skipping the second when it carries the same light as
     * the first.
     */
    public static List<DeedPointsPayload.Entry> of(final ServerPlayer player, final RingState state) {
        final Ledger ledger = Calling.ledger(player);
        final List<DeedPointsPayload.Entry> entries = new ArrayList<>(2);
        // The main ring is read before the other ring. Stacks that are not RingItems are skipped.
        // The result is an empty list when neither ring is a RingItem.
        for (final ItemStack ring : List.of(state.ring(), state.other())) {
            if (!(ring.getItem() instanceof RingItem item)) continue;
            // Only the first entry is checked. If the first stack was skipped, the second ring is
            // always added.
            if (!entries.isEmpty() && entries.getFirst().light().equals(item.spectrum().name())) continue;
            final Spectrum band = item.spectrum();
            entries.add(new DeedPointsPayload.Entry(band.name(), ledger.score(band.name()), Calling.bar(ledger, band)));
        }
        return entries;
    }

    public static void tell(final ServerPlayer player, final RingState state) {
        final List<DeedPointsPayload.Entry> now = of(player, state);
        if (!isWorthSending(LAST_SENT.get(player.getUUID()), now)) return;
        LAST_SENT.put(player.getUUID(), now);
        final DeedPointsPayload payload = new DeedPointsPayload(now);
        if (player.connection != null && player.connection.hasChannel(payload))
            PacketDistributor.sendToPlayer(player, payload);
    }

    /** What was last sent to a player, or null when nothing has been. */
    public static @Nullable List<DeedPointsPayload.Entry> told(final ServerPlayer player) {
        return LAST_SENT.get(player.getUUID());
    }

    // Forgetting what was sent makes the next read go out in full.
    @SubscribeEvent
    static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {LAST_SENT.remove(event.getEntity().getUUID());}

    @SubscribeEvent
    static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {LAST_SENT.remove(event.getEntity().getUUID());}

    @SubscribeEvent
    static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {LAST_SENT.remove(event.getEntity().getUUID());}

    @SubscribeEvent
    static void onChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {LAST_SENT.remove(event.getEntity().getUUID());}
}
