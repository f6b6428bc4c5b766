// Stand-in for Minecraft's GameEvent: a vibration-style world event with a notification radius (no listeners here).
package net.minecraft.world.level.gameevent;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_ACTIVATE = register();
    public static final Holder<GameEvent> BLOCK_ATTACH = register();
    public static final Holder<GameEvent> BLOCK_CHANGE = register();
    public static final Holder<GameEvent> BLOCK_CLOSE = register();
    public static final Holder<GameEvent> BLOCK_DEACTIVATE = register();
    public static final Holder<GameEvent> BLOCK_DESTROY = register();
    public static final Holder<GameEvent> BLOCK_OPEN = register();
    public static final Holder<GameEvent> BLOCK_PLACE = register();
    public static final Holder<GameEvent> ENTITY_DAMAGE = register();
    public static final Holder<GameEvent> ENTITY_DIE = register();
    public static final Holder<GameEvent> ENTITY_INTERACT = register();
    public static final Holder<GameEvent> ENTITY_PLACE = register();
    public static final Holder<GameEvent> EXPLODE = register();
    public static final Holder<GameEvent> HIT_GROUND = register();
    public static final Holder<GameEvent> ITEM_INTERACT_FINISH = register();
    public static final Holder<GameEvent> PROJECTILE_LAND = register();
    public static final Holder<GameEvent> PROJECTILE_SHOOT = register();
    public static final Holder<GameEvent> STEP = register();
    public static final Holder<GameEvent> TELEPORT = register();

    /**
     * Wraps each event in Holder.direct instead of registering it, unlike Minecraft, where each is
     * a registered entry of the game-event registry.
     */
    private static Holder<GameEvent> register() { return Holder.direct(new GameEvent(16)); }

    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity entity) { return new Context(entity, null); }

        public static Context of(@Nullable BlockState state) { return new Context(null, state); }

        public static Context of(@Nullable Entity entity, @Nullable BlockState state) { return new Context(entity, state); }
    }
}
