package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * What the world remembers about a ring while it is going somewhere.
 *
 * <p>Saved so that a ring in flight is not lost and can still be given back
 * to its sender.
 */
public final class MantleFlights extends SavedData {

    /**
     * This is the saved-data name in the overworld's data storage. A different name would leave
     * flights already saved unread.
     */
    static final String NAME = "createlanterns_mantles";

    private static final Factory<MantleFlights> FACTORY =
            new Factory<>(MantleFlights::new, MantleFlights::load);

    /**
     * One ring on its way from a sender to a target. The seeker carrying it
     * uses the same id. Once returning, it goes back to the sender, with
     * {@code why} as the message key saying why.
     */
    public static final class Flight {
        final UUID id;
        final ItemStack ring;
        final UUID sender;
        final UUID target;
        final String senderName;
        final String targetName;
        /**
         * Set when the flight is added and reset when it turns back.
         */
        long since;
        boolean returning;
        /**
         * Stays empty until the flight turns back, then holds the message key shown to the sender.
         */
        String why = "";

        Flight(UUID id, ItemStack ring, UUID sender, String senderName, UUID target, String targetName, long since) {
            this.id = id;
            this.ring = ring;
            this.sender = sender;
            this.senderName = senderName;
            this.target = target;
            this.targetName = targetName;
            this.since = since;
        }

        public UUID id() {
            return id;
        }

        public ItemStack ring() {
            return ring;
        }

        public UUID sender() {
            return sender;
        }

        public UUID target() {
            return target;
        }

        public boolean returning() {
            return returning;
        }
    }

    /**
     * Keeps insertion order, so all() and the saved list go oldest first.
     */
    private final Map<UUID, Flight> flights = new LinkedHashMap<>();


    public static MantleFlights get(MinecraftServer server) {
        // There is one ledger per server, kept with the overworld whatever level the players are
        // in.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * Replaces the stored data with a fresh copy made by saving and loading
     * the current one.
     */
    public static MantleFlights reload(MinecraftServer server) {
        HolderLookup.Provider registries = server.registryAccess();
        // This is a round trip through save and load. Flights with an empty ring or unreadable
        // data are dropped, and Flight objects held from the old instance are no longer in the
        // ledger.
        MantleFlights fresh = load(get(server).save(new CompoundTag(), registries), registries);
        server.overworld().getDataStorage().set(NAME, fresh);
        return fresh;
    }

    // The ledger

    /**
     * Records a ring that has been passed on.
     */
    Flight add(ItemStack ring, UUID sender, String senderName, UUID target, String targetName, long now) {
        // The random id is also the seeker's flight id.
        Flight flight = new Flight(UUID.randomUUID(), ring, sender, senderName, target, targetName, now);
        flights.put(flight.id, flight);
        setDirty();
        return flight;
    }

    @Nullable
    public Flight get(@Nullable UUID id) {
        return id == null ? null : flights.get(id);
    }

    /**
     * Forgets a flight once its ring has been delivered or given back.
     */
    void remove(Flight flight) {
        // Only a real removal marks the data dirty, so removing twice is harmless.
        if (flights.remove(flight.id) != null) {
            setDirty();
        }
    }

    /**
     * The ring won't be going onward; it heads back to its sender.
     */
    void turnBack(Flight flight, String why, long now) {
        // The first reason and time win; later calls change nothing.
        if (flight.returning) return;
        flight.returning = true;
        flight.why = why;
        flight.since = now;
        setDirty();
    }

    public List<Flight> all() {
        // Returns a copy, so callers may remove or turn back flights while looping.
        return new ArrayList<>(flights.values());
    }

    /**
     * Does this player already have a ring heading their way?
     */
    boolean hasFlightTo(UUID target) {
        for (Flight flight : flights.values()) {
            if (!flight.returning && flight.target.equals(target)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Flight flight : flights.values()) {
            // ItemStack.save cannot encode an empty stack, so such flights are not written and are
            // gone after a reload.
            if (flight.ring.isEmpty()) continue;

            CompoundTag one = new CompoundTag();
            one.putUUID("id", flight.id);
            one.put("ring", flight.ring.save(registries));
            one.putUUID("sender", flight.sender);
            one.putString("sender_name", flight.senderName);
            one.putUUID("target", flight.target);
            one.putString("target_name", flight.targetName);
            one.putLong("since", flight.since);
            one.putBoolean("returning", flight.returning);
            one.putString("why", flight.why);
            list.add(one);
        }
        tag.put("flights", list);
        return tag;
    }

    static MantleFlights load(CompoundTag tag, HolderLookup.Provider registries) {
        MantleFlights read = new MantleFlights();
        // 10 is the compound tag type. Missing names read as empty, a missing since as 0 and a
        // missing returning as false.
        for (Tag entry : tag.getList("flights", 10)) {
            CompoundTag one = (CompoundTag) entry;
            Optional<ItemStack> ring = ItemStack.parse(registries, one.getCompound("ring"));
            // An entry without a readable ring or any of its three ids is logged and dropped,
            // along with its ring.
            if (ring.isEmpty() || !one.hasUUID("id") || !one.hasUUID("sender") || !one.hasUUID("target")) {
                CreateLanterns.LOGGER.warn("Could not read back a ring that was passed on. Leaving it out: {}", one);
                continue;
            }
            Flight flight = new Flight(one.getUUID("id"), ring.get(), one.getUUID("sender"),
                    one.getString("sender_name"), one.getUUID("target"), one.getString("target_name"),
                    one.getLong("since"));
            flight.returning = one.getBoolean("returning");
            flight.why = one.getString("why");
            read.flights.put(flight.id, flight);
        }
        return read;
    }
}
