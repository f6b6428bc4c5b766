// Stand-in for Minecraft's OwnableEntity: an entity with an owner's UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();

    net.minecraft.world.level.Level level();

    @Nullable
    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        return id == null ? null : level().getPlayerByUUID(id);
    }
}
