// Stand-in for NeoForge's EntityCapability: a named capability of entities, keeping the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

public final class EntityCapability<T, C> {
    private final ResourceLocation name;
    final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new HashMap<>();

    private EntityCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // The typeClass and contextClass arguments are dropped in this stub, and each call makes a
        // new object, unlike NeoForge, which keeps both classes on the capability and returns the
        // one already made for the same name.
        return new EntityCapability<>(name);
    }

    public ResourceLocation name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    void addProvider(EntityType<?> type, ICapabilityProvider<? super Entity, C, T> provider) {
        providers.computeIfAbsent(type, t -> new ArrayList<>()).add((ICapabilityProvider<Entity, C, T>) provider);
    }

    @Nullable
    public T getCapability(Entity entity, C context) {
        for (ICapabilityProvider<Entity, C, T> provider : providers.getOrDefault(entity.getType(), List.of())) {
            T found = provider.getCapability(entity, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
