/*
 * Keeps a saved tally of rings made for each light, stored in the overworld's data so the whole
 * server shares one count. room and roomFor check that tally against the configured caps, where a
 * cap of zero or less means no limit. made adds one for a band, and gone takes one away.
 */
package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class RingCensus extends SavedData {
    private static final String NAME = "createlanterns_ring_census";
    private static final Factory<RingCensus> FACTORY = new Factory<>(
            RingCensus::new, RingCensus::load, null);

    private final Map<String, Integer> made = new HashMap<>();

    public static RingCensus get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    private static RingCensus load(CompoundTag tag, HolderLookup.Provider registries) {
        RingCensus census = new RingCensus();
        CompoundTag made = tag.getCompound("made");
        for (String light : made.getAllKeys()) {
            // Negative saved counts are read back as zero, so a bad entry cannot lower the total.
            census.made.put(light, Math.max(0, made.getInt(light)));
        }
        return census;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag made = new CompoundTag();
        this.made.forEach(made::putInt);
        tag.put("made", made);
        return tag;
    }

    public int made(String light) {
        return made.getOrDefault(light, 0);
    }

    public int total() {
        int total = 0;
        for (int count : made.values()) total += count;
        return total;
    }

    public static boolean room(MinecraftServer server, Spectrum band) {
        int most = GLConfig.SERVER.calling().mostRings();
        // The overall cap is checked against the sum over all lights, then the band's own cap.
        // With a cap of 7 and counts of 3 and 4, the total is 7 and there is no room left.
        return (most <= 0 || get(server).total() < most) && roomFor(server, band);
    }

    public static boolean roomFor(MinecraftServer server, Spectrum band) {
        int most = GLConfig.SERVER.powers().mostRings(band.name());
        return most <= 0 || get(server).made(band.name()) < most;
    }

    public static void made(MinecraftServer server, Spectrum band) {
        RingCensus census = get(server);
        census.made.merge(band.name(), 1, Integer::sum);
        census.setDirty();
    }

    public static void gone(MinecraftServer server, Spectrum band) {
        RingCensus census = get(server);
        int now = census.made(band.name()) - 1;
        // A count that would fall to zero or below removes the key instead, so 1 becomes absent
        // and a light never counted also stays absent.
        if (now > 0) {
            census.made.put(band.name(), now);
        } else {
            census.made.remove(band.name());
        }
        census.setDirty();
    }
}
