// Stand-in for NeoForge's ChunkRenderTypeSet: a set of block render types a model draws in.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());

    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet all() {
        return of(RenderType.solid(), RenderType.cutoutMipped(), RenderType.cutout(), RenderType.translucent(), RenderType.tripwire());
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        return of(List.of(renderTypes));
    }

    public static ChunkRenderTypeSet of(Iterable<RenderType> renderTypes) {
        Set<RenderType> set = new LinkedHashSet<>();
        renderTypes.forEach(set::add);
        // Set.copyOf drops the insertion order, so iteration order is unspecified here; NeoForge
        // iterates in chunk layer order.
        return new ChunkRenderTypeSet(Set.copyOf(set));
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType renderType) {
        return types.contains(renderType);
    }

    public List<RenderType> asList() {
        return List.copyOf(types);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
