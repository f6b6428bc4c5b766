// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by id; setting one marks it dirty and tells the holder.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.jetbrains.annotations.Nullable;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** A new id for the class: one past the highest id its class or superclasses have taken. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(clazz)) {
            id = ID_COUNTS.get(clazz);
        } else {
            id = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    id = ID_COUNTS.get(c);
                    break;
                }
            }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_COUNTS.put(clazz, id + 1);
        return serializer.createAccessor(id);
    }

    /**
     * Minecraft's getItem only indexes the array; the bounds and null checks and this
     * IllegalArgumentException are not part of it.
     */
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        @SuppressWarnings("unchecked")
        DataItem<T> item = key.id() < itemsById.length ? (DataItem<T>) itemsById[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("No data value " + key.id() + " defined for " + entity.getClass().getSimpleName());
        return item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) {
        return key.id() < itemsById.length && itemsById[key.id()] != null;
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return getItem(key).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(key);
            item.dirty = true;
            isDirty = true;
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    @Nullable
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        isDirty = false;
        return out;
    }

    @Nullable
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            // No serializer check happens here, while Minecraft throws IllegalStateException when
            // a value's serializer differs from the defined item's.
            DataItem item = itemsById[value.id()];
            item.value = value.value();
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public T getValue() { return value; }
        public boolean isDirty() { return dirty; }
        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }

        public DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final DataItem<?>[] itemsById;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            // The array always has 255 slots here, while Minecraft sizes it to the ids the
            // holder's class has taken.
            this.itemsById = new DataItem<?>[255];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            // Minecraft's define also rejects an id past the end of the array and a serializer not
            // registered in EntityDataSerializers.
            if (itemsById[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        /**
         * Gaps are accepted here, while Minecraft's build throws IllegalStateException if any slot
         * of the array was never defined.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(entity, itemsById);
        }
    }
}
