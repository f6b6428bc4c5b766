// Stand-in for Minecraft's ChunkTrackingView: the square of chunks around a centre that a player sees.
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = new ChunkTrackingView() {
        @Override public boolean contains(int x, int z, boolean includeOuter) { return false; }
        @Override public void forEach(Consumer<ChunkPos> action) {}
    };

    static ChunkTrackingView of(ChunkPos center, int viewDistance) { return new Positioned(center, viewDistance); }

    default boolean contains(ChunkPos pos) { return contains(pos.x, pos.z); }
    default boolean contains(int x, int z) { return contains(x, z, true); }
    boolean contains(int x, int z, boolean includeOuter);
    void forEach(Consumer<ChunkPos> action);

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int x, int z, boolean includeOuter) {
            int r = includeOuter ? viewDistance + 1 : viewDistance;
            return Math.abs(x - center.x) <= r && Math.abs(z - center.z) <= r;
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
            for (int x = center.x - viewDistance - 1; x <= center.x + viewDistance + 1; x++)
                for (int z = center.z - viewDistance - 1; z <= center.z + viewDistance + 1; z++) action.accept(new ChunkPos(x, z));
        }
    }
}
