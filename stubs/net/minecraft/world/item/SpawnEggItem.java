// Stand-in for Minecraft's SpawnEggItem: a spawn egg for one entity type.
package net.minecraft.world.item;


import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, int background, int highlight, Properties properties) {
        super(properties);
        this.type = type;
    }

    public EntityType<?> getDefaultType() { return type; }
}
