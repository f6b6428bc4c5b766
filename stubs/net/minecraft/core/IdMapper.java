// Stand-in for Minecraft's IdMapper: a two-way map between values and small int ids.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements Iterable<T> {
    private int nextId;
    private final Map<T, Integer> tToId = new IdentityHashMap<>();
    private final List<T> idToT = new ArrayList<>();

    public void addMapping(T value, int id) {
        tToId.put(value, id);
        while (idToT.size() <= id) idToT.add(null);
        idToT.set(id, value);
        if (nextId <= id) nextId = id + 1;
    }

    public void add(T value) { addMapping(value, nextId); }

    public int getId(T value) { return tToId.getOrDefault(value, -1); }

    public T byId(int id) { return id >= 0 && id < idToT.size() ? idToT.get(id) : null; }

    public boolean contains(int id) { return byId(id) != null; }

    public int size() { return tToId.size(); }

    @Override
    public Iterator<T> iterator() { return idToT.stream().filter(java.util.Objects::nonNull).iterator(); }
}
