// Stand-in for Minecraft's DamageSource: a damage type with its causing and direct entities or a position.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;
    @Nullable private ResourceKey<DamageType> madeFor;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    /** Remembers the key the source was asked for when its holder is a bare value (no registry entry). */
    DamageSource madeFor(ResourceKey<DamageType> key) {
        this.madeFor = key;
        return this;
    }

    public boolean isDirect() { return causingEntity == directEntity; }
    @Nullable public Entity getDirectEntity() { return directEntity; }
    @Nullable public Entity getEntity() { return causingEntity; }
    @Nullable public Vec3 sourcePositionRaw() { return damageSourcePosition; }
    @Nullable
    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }
    public String getMsgId() { return type.value().msgId(); }
    public float getFoodExhaustion() { return type.value().exhaustion(); }
    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }
    public boolean scalesWithDifficulty() {
        return switch (type.value().scaling()) {
            case NEVER -> false;
            case WHEN_CAUSED_BY_LIVING_NON_PLAYER -> causingEntity instanceof LivingEntity && !(causingEntity instanceof Player);
            case ALWAYS -> true;
        };
    }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    /**
     * The game checks only the holder; here a source also matches the key it was made for, so bare
     * fallback types still answer to their key.
     */
    public boolean is(ResourceKey<DamageType> key) { return type.is(key) || key.equals(madeFor); }
    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }

    /**
     * The game also names the kill credit under a ".player" key and a custom-named held weapon
     * under ".item"; this stub only ever uses the plain key.
     */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String id = "death.attack." + getMsgId();
        if (causingEntity == null && directEntity == null) return Component.translatable(id, killed.getDisplayName());
        Component by = causingEntity == null ? directEntity.getDisplayName() : causingEntity.getDisplayName();
        return Component.translatable(id, killed.getDisplayName(), by);
    }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
