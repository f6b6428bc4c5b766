package io.github.priteto.createlanterns.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;

/**
 * The one place that touches the DH API directly, so a missing or different
 * API only degrades this.
 */
final class DhApiBridge {
    private DhApiBridge() {
    }

    /**
     * DH's chunk render distance. Falls back to the assumed default when the
     * config is not available or not positive.
     */
    static int renderDistance() {
        // LinkageError covers DH classes or methods that are missing or changed at runtime.
        try {
            // The config holder may still be null; the default is used then.
            IDhApiConfig configs = DhApi.Delayed.configs;
            Integer chunks = configs != null ? configs.graphics().chunkRenderDistance().getValue() : null;
            // Zero, negative or null distances fall back to the default.
            return chunks != null && chunks > 0 ? chunks : DistantHorizons.DEFAULT_RENDER_DISTANCE;
        } catch (RuntimeException | LinkageError e) {
            // The API is not what we expect: use the default.
            return DistantHorizons.DEFAULT_RENDER_DISTANCE;
        }
    }
}
