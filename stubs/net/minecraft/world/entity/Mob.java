// Stand-in for Minecraft's Mob: a living entity with a target, goals, navigation and leash; no AI runs.
package net.minecraft.world.entity;

import java.util.EnumMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity implements Leashable, Targeting {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    @Nullable private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private final EnumMap<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    @Nullable private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        for (EquipmentSlot s : EquipmentSlot.values()) dropChances.put(s, 0.085F);
        registerGoals();
    }

    protected void registerGoals() {}

    protected PathNavigation createNavigation(Level level) { return new PathNavigation(this); }

    @Override
    protected AttributeSupplier.Builder defaultAttributes() { return createMobAttributes(); }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    public PathNavigation getNavigation() { return navigation; }
    @Nullable @Override public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) {
        net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event = LivingHooks.changeTarget(this, target);
        if (event != null) this.target = event.getNewAboutToBeSetTarget();
    }
    public boolean isNoAi() { return noAi; }
    @Override public boolean isEffectiveAi() { return super.isEffectiveAi() && !noAi; }
    public void setNoAi(boolean b) { noAi = b; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean b) { canPickUpLoot = b; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.get(slot); }
    /**
     * Aggression is read from whether a target is set, and setAggressive ignores its argument; in
     * the game it is a separate synced flag that AI goals turn on and off.
     */
    public boolean isAggressive() { return target != null; }
    public void setAggressive(boolean b) {}
    /**
     * Reach is a fixed squared distance of 4, which is 2 blocks, whatever the mob's size; the game
     * checks whether the mob's attack box overlaps the target's hitbox.
     */
    public boolean isWithinMeleeAttackRange(LivingEntity e) { return distanceToSqr(e) < 4.0; }
    /**
     * Only the damage is dealt; the game's melee attack also applies knockback and enchantment
     * effects and records the last target hurt.
     */
    public boolean doHurtTarget(Entity e) {
        return e.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
    public void playAmbientSound() {}
    public boolean isBodyArmorItem(net.minecraft.world.item.ItemStack stack) { return false; }
    public boolean isWearingBodyArmor() { return !getItemBySlot(EquipmentSlot.BODY).isEmpty(); }
    public net.minecraft.world.item.ItemStack getBodyArmorItem() { return getItemBySlot(EquipmentSlot.BODY); }
    public void setBodyArmorItem(net.minecraft.world.item.ItemStack stack) { setItemSlot(EquipmentSlot.BODY, stack); }

    @Override public boolean isLeashed() { return leashHolder != null; }
    @Nullable @Override public Entity getLeashHolder() { return leashHolder; }
    @Override public void setLeashedTo(Entity holder, boolean broadcast) { leashHolder = holder; }
    /**
     * The dropItem argument is ignored, so no lead item ever drops; in the game a lead drops when
     * it is true.
     */
    @Override public void dropLeash(boolean broadcast, boolean dropItem) { leashHolder = null; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        noAi = tag.getBoolean("NoAI");
    }
}
