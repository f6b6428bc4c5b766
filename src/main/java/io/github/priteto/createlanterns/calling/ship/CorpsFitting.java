package io.github.priteto.createlanterns.calling.ship;

import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * A ship fitting tied to a band, matched to its spectrum by name.
 */
public interface CorpsFitting {
    /** Whether this fitting is broken. */
    BooleanProperty BROKEN = BooleanProperty.create("broken");

    /** The band, by name. */
    String bandName();

    /** The spectrum, or GREEN if no registered band has this name. */
    default Spectrum band() {
        // Matches on the registry path alone, ignoring the namespace, and scans BANDS on every
        // call. An unmatched name yields GREEN rather than failing.
        for (DeferredHolder<Spectrum, Spectrum> spectrum : GLRegistries.BANDS) {
            if (spectrum.getId().getPath().equals(bandName())) return spectrum.get();
        }
        return GLRegistries.GREEN.get();
    }
}
