// Stand-in for Minecraft's Leashable: an entity that can be held on a lead.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

public interface Leashable {
    boolean isLeashed();

    @Nullable
    Entity getLeashHolder();

    void setLeashedTo(Entity holder, boolean broadcast);

    void dropLeash(boolean broadcast, boolean dropItem);
}
