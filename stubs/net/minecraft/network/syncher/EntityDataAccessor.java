// Stand-in for Minecraft's EntityDataAccessor: the id and serializer of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() { return id; }

    public EntityDataSerializer<T> getSerializer() { return serializer; }

    @Override
    public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }

    @Override
    public int hashCode() { return id; }
}
