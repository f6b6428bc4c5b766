// Stand-in for Minecraft's MemoryModuleType: the key of one kind of brain memory.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<LivingEntity> AVOID_TARGET = new MemoryModuleType<>("avoid_target");
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<Player> NEAREST_VISIBLE_PLAYER = new MemoryModuleType<>("nearest_visible_player");
    public static final MemoryModuleType<Boolean> ADMIRING_ITEM = new MemoryModuleType<>("admiring_item");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    /**
     * Gives the bare name, such as attack_target. Minecraft gives the registered id with its
     * namespace.
     */
    @Override
    public String toString() { return name; }
}
