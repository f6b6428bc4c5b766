// Stand-in for Minecraft's EntityTypeTest: a typed filter that casts an entity to a subtype or gives null.
package net.minecraft.world.level.entity;

import org.jetbrains.annotations.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Nullable
            @Override
            public T tryCast(B value) { return clazz.isInstance(value) ? clazz.cast(value) : null; }

            @Override
            public Class<? extends B> getBaseClass() { return clazz; }
        };
    }

    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            // Here a null value gives null, while Minecraft's version calls getClass on the value
            // and so throws on null.
            @Nullable
            @Override
            public T tryCast(B value) { return value != null && value.getClass() == clazz ? clazz.cast(value) : null; }

            @Override
            public Class<? extends B> getBaseClass() { return clazz; }
        };
    }

    @Nullable
    T tryCast(B value);

    Class<? extends B> getBaseClass();
}
