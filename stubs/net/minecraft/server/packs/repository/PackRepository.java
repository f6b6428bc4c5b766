// Stand-in for Minecraft's PackRepository: the data packs its sources offer; the required ones are selected, fixed-position packs at their end.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources.addAll(List.of(sources));
    }

    public void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** Asks every source for its packs again; the required packs are selected, those fixed at the top last. */
    public void reload() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) source.loadPacks(pack -> found.put(pack.getId(), pack));
        available = found;
        List<Pack> chosen = new ArrayList<>();
        for (Pack pack : found.values()) if (pack.isRequired() && !(pack.isFixedPosition() && pack.getDefaultPosition() == Pack.Position.TOP)) chosen.add(pack);
        for (Pack pack : found.values()) if (pack.isRequired() && pack.isFixedPosition() && pack.getDefaultPosition() == Pack.Position.TOP) chosen.add(pack);
        selected = List.copyOf(chosen);
    }

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }

    public Collection<Pack> getSelectedPacks() {
        return selected;
    }

    @Nullable
    public Pack getPack(String id) {
        return available.get(id);
    }

    public boolean isAvailable(String id) {
        return available.containsKey(id);
    }
}
