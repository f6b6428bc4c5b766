// Stand-in for Minecraft's ContainerLevelAccess: the level and position a menu is bound to, if any.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
        @Override public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> f) { return Optional.empty(); }
    };

    static ContainerLevelAccess create(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            // A null function result gives an empty Optional here; the library wraps it with
            // Optional.of, which throws on null.
            @Override public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> f) { return Optional.ofNullable(f.apply(level, pos)); }
        };
    }

    <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> f);

    default <T> T evaluate(BiFunction<Level, BlockPos, T> f, T fallback) { return evaluate(f).orElse(fallback); }

    default void execute(BiConsumer<Level, BlockPos> c) {
        evaluate((l, p) -> {
            c.accept(l, p);
            return Optional.empty();
        });
    }
}
