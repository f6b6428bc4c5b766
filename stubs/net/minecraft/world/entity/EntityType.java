// Stand-in for Minecraft's EntityType: a factory with a size and category, registered under its id.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    /**
     * Each type here sets only its size, category and fire immunity, so the eye height is 0.85 of
     * the height and tracking range and update interval stay at 5 and 3; in the game most of these
     * types set their own tracking range and update interval, and several set their own eye
     * height.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> IRON_GOLEM = register("iron_golem", Builder.<net.minecraft.world.entity.animal.IronGolem>of(net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> WOLF = register("wolf", Builder.<net.minecraft.world.entity.animal.Wolf>of(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.boss.wither.WitherBoss> WITHER = register("wither", Builder.<net.minecraft.world.entity.boss.wither.WitherBoss>of(net.minecraft.world.entity.boss.wither.WitherBoss::new, MobCategory.MONSTER).sized(0.9F, 3.5F).fireImmune());
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display", Builder.<Display.ItemDisplay>of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", Builder.<Display.TextDisplay>of(Display.TextDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).sized(6.0F, 0.5F).fireImmune());
    /**
     * In the game the player type is also marked noSummon and noSave; here it keeps the builder
     * defaults, so canSummon() is true.
     */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player", Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));

    static {
        // The vanilla data pack's undead tag, over the types kept here.
        BuiltInRegistries.ENTITY_TYPE.bindTag(net.minecraft.tags.EntityTypeTags.UNDEAD, java.util.List.of(ZOMBIE, WITHER));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSummon;
    private final int clientTrackingRange;
    private final int updateInterval;
    @Nullable private String descriptionId;

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.build(name);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, boolean canSummon,
                      int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSummon = canSummon;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        Optional<EntityType<?>> type = byString(tag.getString("id"));
        if (type.isEmpty()) return Optional.empty();
        Entity e = type.get().create(level);
        if (e == null) return Optional.empty();
        e.load(tag);
        return Optional.of(e);
    }

    @Nullable
    public T create(Level level) {
        // The game first returns null when the type's feature flags are not enabled in the level;
        // this stub always calls the factory.
        return factory.create(this, level);
    }

    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }
    public boolean is(Holder<EntityType<?>> holder) { return holder.value() == this; }

    @SuppressWarnings("unchecked")
    public Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder((EntityType<?>) this); }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSummon() { return canSummon; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            // The game names an unregistered type "entity.unregistered_sadface"; this stub uses
            // "entity.unregistered".
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean canSummon = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }

        public Builder<T> sized(float w, float h) { dimensions = EntityDimensions.scalable(w, h); return this; }
        public Builder<T> eyeHeight(float eye) { dimensions = dimensions.withEyeHeight(eye); return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> noSummon() { canSummon = false; return this; }
        /**
         * This does nothing here, whereas the game's builder marks the type as not saved with its
         * chunk.
         */
        public Builder<T> noSave() { return this; }
        public Builder<T> clientTrackingRange(int r) { clientTrackingRange = r; return this; }
        public Builder<T> updateInterval(int i) { updateInterval = i; return this; }
        /**
         * The value is dropped here; NeoForge's builder keeps it and uses it to decide whether the
         * entity's velocity is sent to clients.
         */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean b) { return this; }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune, canSummon, clientTrackingRange, updateInterval);
        }
    }
}
