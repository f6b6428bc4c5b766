package io.github.priteto.createlanterns.client.anim;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Steadies the height a rider is drawn at on a Sable sub-level: the height is read in the deck's own
 * render frame (snapped to whole pixels while standing), and an offset is kept across deck changes so
 * the drawn height doesn't jump when the rider gets on or off a deck.
 *
 * <p>Records are kept per entity id; once too many pile up, those of entities gone from the level
 * are dropped ({@link #forgetGone}).
 */
public final class RideHeight {
    /** Record count at which records of entities gone from the level are dropped. */
    private static final int MOST_RIDERS = 256;
    private static final Int2ObjectMap<Rider> RIDERS = new Int2ObjectOpenHashMap<>();

    /** One pixel, in blocks; standing heights snap to it. */
    static final double PIXEL = 1 / 16D;

    private RideHeight() {}

    static final class Rider {
        /** The deck the height was last read on, or null when off any deck. */
        @Nullable Object deck;
        /** Offset added to the read height so it carries on from the last shown one after a deck change. */
        double shift;
        /** The height last shown, NaN before any. */
        double shown = Double.NaN;
    }

    /**
     * The height to draw {@code rider} at. Returns {@code ride} unchanged for an entity off any deck
     * with no record.
     */
    public static float steady(Entity rider, float ride, float partialTick) {
        SubLevel tracked = Sable.HELPER.getTrackingOrVehicleSubLevel(rider);
        // A removed sub-level counts as no deck.
        ClientSubLevel deck = tracked instanceof ClientSubLevel c && !c.isRemoved() ? c : null;
        Rider r = RIDERS.get(rider.getId());
        if (r == null) {
            // An entity never on a deck never gets a record, so the map only grows with riders.
            if (deck == null) return ride; // off the decks: no record, no work
            // Pruned before inserting, so the map stays bounded near MOST_RIDERS.
            if (RIDERS.size() >= MOST_RIDERS) forgetGone(rider.level());
            r = new Rider();
            RIDERS.put(rider.getId(), r);
        }
        double onDeck = Double.NaN;
        if (deck != null) {
            // The feet in the deck's own frame.
            Vec3 feet = new Vec3(Mth.lerp(partialTick, rider.xo, rider.getX()), ride,
                    Mth.lerp(partialTick, rider.zo, rider.getZ()));
            onDeck = deck.renderPose(partialTick).transformPositionInverse(feet).y;
        }
        // Snapping applies only on the ground or while riding. Airborne heights stay smooth.
        return (float) show(r, deck, ride, onDeck, rider.onGround() || rider.isPassenger());
    }

    /**
     * {@code steady}'s math for one record: {@code onDeck} is the height in the deck's frame, used
     * when {@code deck} is set; {@code hard} snaps it to whole pixels.
     */
    static double show(Rider r, @Nullable Object deck, double ride, double onDeck, boolean hard) {
        // Example: onDeck 1.53 is 24.48 pixels, which rounds to 24, giving 1.5.
        double snapped = deck == null ? ride : hard ? Math.round(onDeck / PIXEL) * PIXEL : onDeck;
        // Decks are compared by reference. Staying off decks (null to null) keeps the current
        // shift.
        if (deck != r.deck) {
            // On a deck change, carry on from the last shown height.
            r.shift = (Double.isNaN(r.shown) ? ride : r.shown) - snapped;
            r.deck = deck;
        }
        return r.shown = snapped + r.shift;
    }

    /** The height last shown for {@code rider}, or NaN with no record. */
    public static float shown(@Nullable Entity rider) {
        Rider r = rider != null ? RIDERS.get(rider.getId()) : null;
        return r == null ? Float.NaN : (float) r.shown;
    }

    /** Whether the height last shown for {@code rider} was read on a deck. */
    public static boolean aboard(@Nullable Entity rider) {
        Rider r = rider != null ? RIDERS.get(rider.getId()) : null;
        return r != null && r.deck != null;
    }

    /** Drop the records of entities no longer in {@code level}, and all of them if that isn't enough. */
    private static void forgetGone(Level level) {
        // An id no longer found in this level is treated as gone.
        RIDERS.int2ObjectEntrySet().removeIf(e -> level.getEntity(e.getIntKey()) == null);
        // If live riders alone still fill the map, everything is dropped to keep it bounded.
        if (RIDERS.size() >= MOST_RIDERS) RIDERS.clear();
    }

    /** Forget everything. */
    public static void clear() {
        RIDERS.clear();
    }
}
