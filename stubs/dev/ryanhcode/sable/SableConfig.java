// Stand-in for Sable's config: plain values that keep their default until set.
package dev.ryanhcode.sable;

import java.util.function.BooleanSupplier;

public final class SableConfig {
    public static final Value SUB_LEVELS_WITH_PLAYERS_CANNOT_UNLOAD = new Value(true);

    private SableConfig() {
    }

    public static final class Value implements BooleanSupplier {
        private boolean value;

        public Value(boolean value) {
            this.value = value;
        }

        @Override
        public boolean getAsBoolean() {
            return value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }
}
