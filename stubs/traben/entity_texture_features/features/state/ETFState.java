// Stand-in for Entity Texture Features' render state: one mounted state at a time.
package traben.entity_texture_features.features.state;

import org.jetbrains.annotations.Nullable;

public interface ETFState {
    static void mount(ETFState state) {
        Mounted.current = state;
    }

    static void unMount() {
        Mounted.current = null;
    }

    @Nullable
    static ETFState mounted() {
        return Mounted.current;
    }

    final class Mounted {
        @Nullable
        private static ETFState current;

        private Mounted() {
        }
    }
}
