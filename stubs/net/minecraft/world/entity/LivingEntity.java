// Stand-in for Minecraft's LivingEntity: health, effects, attributes, equipment and hand use; hurt lowers health; travels by its motion.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected final Brain<?> brain = new Brain<>();
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float attackAnim;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected boolean jumping;
    private int noJumpDelay;
    public float xxa, yya, zza;
    protected float lastHurt;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    private boolean fallFlying;
    @Nullable private DamageSource lastDamageSource;
    private long lastDamageStamp;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable protected Player lastHurtByPlayer;
    @Nullable private BlockPos sleepingPos;
    protected int noActionTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(defaultAttributes().build());
        this.health = getMaxHealth();
        for (EquipmentSlot s : EquipmentSlot.values()) equipment.put(s, ItemStack.EMPTY);
        this.lastScale = getScale();
        refreshDimensions();
    }

    private float lastScale = 1.0F;

    /** The size for a pose before scaling. */
    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F) : getDefaultDimensions(pose).scale(getScale());
    }

    /** The base values this kind of entity starts with (the game looks them up by entity type). */
    protected AttributeSupplier.Builder defaultAttributes() { return createLivingAttributes(); }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS).add(Attributes.BURNING_TIME)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).add(Attributes.WATER_MOVEMENT_EFFICIENCY).add(Attributes.MOVEMENT_EFFICIENCY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Only health and absorption are read back, though HurtTime and DeathTime are written; the
        // game also loads them, along with active effects and attributes.
        if (tag.contains("Health")) health = tag.getFloat("Health");
        absorptionAmount = tag.getFloat("AbsorptionAmount");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    // ---- attributes
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }
    @Override
    protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    // ---- health
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Mth.clamp(h, 0.0F, getMaxHealth()); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * NeoForge first posts LivingHealEvent, which can change or cancel the amount; this stub heals
     * by the raw amount.
     */
    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float a) { absorptionAmount = Mth.clamp(a, 0.0F, getMaxAbsorption()); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public boolean isBaby() { return false; }
    public boolean hasInfiniteMaterials() { return false; }
    public void take(Entity picked, int amount) {}
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    /**
     * The game also refuses players as targets on Peaceful difficulty; this stub checks only the
     * target.
     */
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean isSensitiveToWater() { return false; }
    public boolean isInvertedHealAndHarm() { return false; }

    /** A landing: NeoForge's fall event may change or cancel it; past three blocks each block hurts one point. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        net.neoforged.neoforge.event.entity.living.LivingFallEvent event =
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        // The game takes the SAFE_FALL_DISTANCE and FALL_DAMAGE_MULTIPLIER attributes and jump
        // boost into account; here the threshold is a fixed 3 and those are ignored, so a
        // 5.5-block fall with multiplier 1 gives ceil(2.5) = 3 damage.
        int damage = net.minecraft.util.Mth.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    /** Applies damage: incoming-damage event, cooldown, fire resistance and absorption honoured; health lowered; death at zero. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        // The game tests the is_fire damage tag, which also covers hot floors and fireballs; here
        // only these three types are stopped by fire resistance.
        if ((source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.LAVA)) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent incoming = LivingHooks.incoming(this, source, amount);
        if (incoming == null) return false;
        amount = incoming.getAmount();
        boolean full = true;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            float extra = amount - lastHurt;
            lastHurt = amount;
            amount = extra;
            full = false;
        } else {
            lastHurt = amount;
            invulnerableTime = (int) incoming.getInvulnerabilityTicks();
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        // The game also knocks the target back from an attacking entity, plays hurt effects and
        // handles shield blocking; this stub does none of these.
        actuallyHurt(source, amount);
        Entity by = source.getEntity();
        if (by instanceof LivingEntity l) setLastHurtByMob(l);
        if (by instanceof Player p) lastHurtByPlayer = p;
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return full || amount > 0;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        float original = amount;
        amount = LivingHooks.pre(this, source, amount);
        if (amount <= 0.0F) return;
        // The game reduces the amount by armor and protection enchantments before resistance; here
        // the ARMOR attribute never lowers damage.
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypes.FELL_OUT_OF_WORLD) && !source.is(DamageTypes.GENERIC_KILL)) {
            amount = Math.max(amount * (1.0F - 0.2F * (resistance.getAmplifier() + 1)), 0.0F);
        }
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float left = amount - absorbed;
        if (left != 0.0F) setHealth(getHealth() - left);
        LivingHooks.post(this, source, original, amount);
    }

    /** A totem of undying in either hand (main hand first) saves its holder once, unless a listener refuses it. */
    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            if (!stack.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) continue;
            if (LivingHooks.useTotem(this, source, stack, hand)) return false;
            stack.shrink(1);
            setHealth(1.0F);
            removeAllEffects();
            addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
            addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
            addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
            return true;
        }
        return false;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (LivingHooks.death(this, source)) {
            if (getHealth() <= 0.0F) setHealth(Math.max(getHealth(), 0.0F));
            return;
        }
        // The game also credits the killer's kill score and sets the DYING pose; this stub only
        // sets the flag and drops loot.
        dead = true;
        if (!level().isClientSide) dropAllDeathLoot(source);
    }

    /** Drops made while the body dies are gathered here and handed to LivingDropsEvent, as NeoForge captures them. */
    @Nullable protected Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    /** The body's drops (here its equipment; loot tables are not kept), gathered for LivingDropsEvent; those it keeps fall. */
    protected void dropAllDeathLoot(DamageSource source) {
        capturedDrops = new java.util.ArrayList<>();
        // The game counts a kill as recent only within 100 ticks of the player's last hit; here
        // any remembered player hit counts, with no expiry, and no experience is dropped.
        boolean recentlyHit = lastHurtByPlayer != null;
        dropEquipment();
        Collection<net.minecraft.world.entity.item.ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        LivingHooks.drops(this, source, drops, recentlyHit);
    }

    protected void dropEquipment() {}

    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved() && !(this instanceof Player)) {
            makePoofParticles();
            remove(RemovalReason.KILLED);
        }
    }

    @Nullable public DamageSource getLastDamageSource() {
        if (level() != null && level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public void setLastHurtByPlayer(@Nullable Player p) { lastHurtByPlayer = p; }
    @Nullable public LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }
    public int getExperienceReward(net.minecraft.server.level.ServerLevel level, @Nullable Entity killer) { return 0; }
    public boolean isBlocking() { return isUsingItem() && useItem.getUseAnimation() == net.minecraft.world.item.UseAnim.BLOCK && getTicksUsingItem() >= 5; }

    public void knockback(double strength, double x, double z) {
        net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent event = LivingHooks.knockback(this, (float) strength, x, z);
        if (event == null) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 v = getDeltaMovement();
        // The game swaps a direction of almost zero length for a small random one so the push
        // still has a direction; this stub does not.
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
    }

    // ---- effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return getEffect(effect) != null; }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        MobEffectInstance i = activeEffects.get(effect);
        if (i != null) return i;
        for (MobEffectInstance e : activeEffects.values()) if (e.is(effect)) return e;
        return null;
    }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // canBeAffected is never asked here; in the game it refuses, for example, poison and
        // regeneration to types that ignore them.
        if (!LivingHooks.effectApplicable(this, effect)) return false;
        MobEffectInstance old = getEffect(effect.getEffect());
        LivingHooks.effectAdded(this, old, effect, source);
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.onEffectStarted(this);
            return true;
        }
        if (old.update(effect)) {
            old.getEffect().value().removeAttributeModifiers(attributes);
            old.getEffect().value().addAttributeModifiers(attributes, old.getAmplifier());
            return true;
        }
        return false;
    }
    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.put(effect.getEffect(), effect);
        if (old != null) old.getEffect().value().removeAttributeModifiers(attributes);
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
    }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    @Nullable public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        MobEffectInstance i = getEffect(effect);
        if (i != null) activeEffects.remove(i.getEffect());
        return i;
    }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance i = removeEffectNoUpdate(effect);
        if (i == null) return false;
        onEffectRemoved(i);
        return true;
    }
    protected void onEffectRemoved(MobEffectInstance i) {
        i.getEffect().value().removeAttributeModifiers(attributes);
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        if (getAbsorptionAmount() > getMaxAbsorption()) setAbsorptionAmount(getMaxAbsorption());
    }
    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance i : List.copyOf(activeEffects.values())) removeEffect(i.getEffect());
        return true;
    }
    protected void tickEffects() {
        for (MobEffectInstance i : List.copyOf(activeEffects.values())) {
            if (!i.tick(this, () -> {})) {
                activeEffects.remove(i.getEffect());
                onEffectRemoved(i);
            }
        }
    }

    // ---- equipment and hands
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    public Iterable<ItemStack> getAllSlots() {
        return java.util.Arrays.stream(EquipmentSlot.values()).map(this::getItemBySlot).toList();
    }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    /**
     * Always the main hand here; the game chooses from the item, so armor pieces go to their armor
     * slot and a shield to the off hand.
     */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) { return EquipmentSlot.MAINHAND; }
    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }
    public float getAttackAnim(float partial) { return attackAnim; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        var start = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (start.isCanceled() || start.getDuration() < 0) return;
        useItem = stack;
        useItemRemaining = start.getDuration();
        usedHand = hand;
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedHand = null;
    }
    public void releaseUsingItem() {
        if (!useItem.isEmpty() && !NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining)).isCanceled()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }
    /** The use ran its full time: the item finishes (eaten, drunk...) and Finish listeners may change the result. */
    protected void completeUsingItem() {
        if (useItem.isEmpty()) return;
        InteractionHand hand = getUsedItemHand();
        ItemStack copy = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, copy, useItemRemaining, result)).getResultStack();
        if (result != getItemInHand(hand)) setItemInHand(hand, result);
        stopUsingItem();
    }
    protected void updateUsingItem() {
        if (useItem.isEmpty()) return;
        if (!ItemStack.isSameItem(getItemInHand(getUsedItemHand()), useItem)) {
            stopUsingItem();
            return;
        }
        var tick = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        if (tick.isCanceled()) {
            stopUsingItem();
            return;
        }
        useItemRemaining = tick.getDuration();
        if (useItemRemaining > 0) useItem.onUseTick(level(), this, useItemRemaining);
        // The game does not complete a use whose item acts on release (the crossbow); here every
        // use completes when its count runs out.
        if (--useItemRemaining <= 0 && !level().isClientSide) completeUsingItem();
    }
    public boolean isFallFlying() { return fallFlying; }
    public void startFallFlying() { fallFlying = true; }
    public void stopFallFlying() { fallFlying = false; }
    public boolean isAutoSpinAttack() { return false; }
    public float getSwimAmount(float partial) { return 0.0F; }
    public void setJumping(boolean j) { jumping = j; }
    public boolean onClimbable() { return false; }
    public boolean canBreatheUnderwater() { return false; }

    // ---- rotations
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float r) { yHeadRot = r; }
    @Override public void setYBodyRot(float r) { yBodyRot = r; }
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    // ---- sleeping
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void setSleepingPos(BlockPos pos) { sleepingPos = pos; }
    public void clearSleepingPos() { sleepingPos = null; }
    public boolean isSleeping() { return sleepingPos != null; }
    /**
     * The game also stops riding, marks the bed occupied, moves the sleeper onto the bed and
     * zeroes its motion.
     */
    public void startSleeping(BlockPos pos) { setSleepingPos(pos); setPose(Pose.SLEEPING); }
    public void stopSleeping() { clearSleepingPos(); setPose(Pose.STANDING); }

    // ---- brain
    public Brain<?> getBrain() { return brain; }


    // ---- ticking
    @Override
    public void tick() {
        if (getScale() != lastScale) {
            lastScale = getScale();
            refreshDimensions();
        }
        super.tick();
        if (isAlive()) LivingHooks.breathe(this);
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
        updateUsingItem();
        // The game's swing lasts 6 ticks only without haste or mining fatigue, which shorten or
        // lengthen it; here it is always 6.
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        aiStep();
    }

    /** Tiny motion dies out, a jump leaves the ground (or swims up), then the entity moved by its own instance travels by its walking input. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(Math.abs(v.x) < 0.003 ? 0 : v.x, Math.abs(v.y) < 0.003 ? 0 : v.y, Math.abs(v.z) < 0.003 ? 0 : v.z);
        if (!jumping) noJumpDelay = 0;
        else if (isInWater()) setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
        else if (onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (isControlledByLocalInstance()) travel(new Vec3(xxa, yya, zza));
    }

    /** Up by the jump strength; a sprint jump also leaps ahead along the yaw. */
    protected void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // The game multiplies the jump strength by the block's jump factor, adds the jump boost
        // effect and posts LivingJumpEvent; here the raw attribute is used.
        setDeltaMovement(v.x, Math.max(getAttributeValue(Attributes.JUMP_STRENGTH), v.y), v.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180F);
            setDeltaMovement(getDeltaMovement().add(-Mth.sin(yaw) * 0.2F, 0.0, Mth.cos(yaw) * 0.2F));
        }
        hasImpulse = true;
    }

    @Override
    protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0F); }

    /** The puff of smoke a dead mob leaves (drawing does nothing here). */
    public void makePoofParticles() {}

    /** The input pushes along the look (harder on the ground), the entity moves by its motion, then gravity and drag (ground friction or air, water). */
    public void travel(Vec3 input) {
        if (isInWater()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement().scale(0.8);
            setDeltaMovement(v.x, v.y - getGravity() / 16.0, v.z);
            return;
        }
        float slip = onGround() ? level().getBlockState(getBlockPosBelowThatAffectsMyMovement()).getBlock().getFriction() * 0.91F : 0.91F;
        // The game cubes the block friction alone, so 0.6 on an ordinary block leaves the speed
        // unchanged; here the cube uses friction times 0.91 (0.546, about 1.33 times the speed).
        moveRelative(onGround() ? getSpeed() * (0.21600002F / (slip * slip * slip)) : 0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        // Levitation and slow falling, which the game applies to the vertical motion here, are
        // ignored by this stub.
        setDeltaMovement(v.x * slip, (v.y - getGravity()) * 0.98, v.z * slip);
    }

    /**
     * The game also makes an entity on a climbable block unpushable.
     */
    public boolean isPushable() { return isAlive() && !isSpectator(); }
    public boolean isPickable() { return !isRemoved(); }
}
