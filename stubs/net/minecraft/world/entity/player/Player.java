// Stand-in for Minecraft's Player: inventory, abilities, food, experience and the open menu; a living entity with a profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity implements dev.simulated_team.simulated.mixin_interface.PlayerTypewriterExtension {
    // Simulated's mixin gives every player the typewriter they are typing at.
    @Nullable
    private net.minecraft.core.BlockPos currentTypewriter;

    @Override
    @Nullable
    public net.minecraft.core.BlockPos simulated$getCurrentTypewriter() { return currentTypewriter; }

    @Override
    public void simulated$setCurrentTypewriter(@Nullable net.minecraft.core.BlockPos pos) { currentTypewriter = pos; }

    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int enchantmentSeed;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private int modelParts = 0x7F;
    private Optional<GlobalPos> lastDeathLocation = Optional.empty();
    private int sleepCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    @Override
    protected AttributeSupplier.Builder defaultAttributes() { return createAttributes(); }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0).add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SUBMERGED_MINING_SPEED)
                .add(Attributes.SNEAKING_SPEED).add(Attributes.MINING_EFFICIENCY).add(Attributes.SWEEPING_DAMAGE_RATIO)
                .add(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case SLEEPING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            case FALL_FLYING, SWIMMING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F);
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
    }

    // ---- identity
    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public RegistryAccess registryAccess() { return level().registryAccess(); }

    // ---- state
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public void onUpdateAbilities() {}
    /**
     * Fixed false here; in the game it is abstract and each player subclass answers from its game
     * mode.
     */
    public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    @Override public boolean hasInfiniteMaterials() { return isCreative(); }
    /**
     * Always true here; the game says no for two teammates whose team disallows friendly fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        ItemStack tool = getMainHandItem();
        return !state.requiresCorrectToolForDrops() || (!tool.isEmpty() && tool.getItem().isCorrectToolForDrops(tool, state));
    }
    /**
     * Ignores level and pos; NeoForge posts a harvest-check event that can change the answer.
     */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state, Level level, BlockPos pos) { return hasCorrectToolForDrops(state); }
    public boolean mayFly() {
        return abilities.mayfly || getAttributeValue(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT) > 0;
    }
    public boolean isLocalPlayer() { return false; }
    @Override public boolean isControlledByLocalInstance() { return isLocalPlayer(); }
    public boolean isScoping() { return isUsingItem() && getUseItem().getUseAnimation() == net.minecraft.world.item.UseAnim.SPYGLASS; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean isModelPartShown(PlayerModelPart part) { return (modelParts & part.getMask()) == part.getMask(); }
    public void setModelPartShown(PlayerModelPart part, boolean shown) { modelParts = shown ? modelParts | part.getMask() : modelParts & ~part.getMask(); }
    @Override public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * The game still allows an item marked as placeable on the block there when building is off;
     * here that gives false.
     */
    public boolean mayUseItemAt(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.mayBuild; }
    /**
     * Adventure mode always restricts here; the game allows the action when the player may build
     * or the main-hand item may break that block.
     */
    public boolean blockActionRestricted(Level level, BlockPos pos, net.minecraft.world.level.GameType mode) { return !mode.isBlockPlacingAllowed(); }
    public boolean hasPermissions(int level) { return false; }
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }
    public boolean isHurt() { return getHealth() > 0.0F && getHealth() < getMaxHealth(); }
    public void causeFoodExhaustion(float e) { if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(e); }
    public Optional<GlobalPos> getLastDeathLocation() { return lastDeathLocation; }
    public void setLastDeathLocation(Optional<GlobalPos> pos) { lastDeathLocation = pos; }
    public int getSleepTimer() { return sleepCounter; }
    /** Lies down in the bed there; the server's player checks first whether it may. */
    public com.mojang.datafixers.util.Either<BedSleepingProblem, com.mojang.datafixers.util.Unit> startSleepInBed(BlockPos at) {
        startSleeping(at);
        sleepCounter = 0;
        return com.mojang.datafixers.util.Either.right(com.mojang.datafixers.util.Unit.INSTANCE);
    }
    /** Gets out of bed; NeoForge posts PlayerWakeUpEvent first. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        // The game also refreshes a server level's sleeping-player list when updateLevel is set;
        // here updateLevel only reaches the event.
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }
    public boolean isSleepingLongEnough() { return isSleeping() && sleepCounter >= 100; }
    @Override public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    // ---- hands and equipment (kept in the inventory)
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // The game also calls onEquipItem with the old and new stack; this stub does not.
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {}
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    // ---- experience
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
    public void giveExperiencePoints(int xp) {
        experienceProgress += (float) xp / getXpNeededForNextLevel();
        totalExperience = Mth.clamp(totalExperience + xp, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }
    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }
    public int getEnchantmentSeed() { return enchantmentSeed; }

    // ---- messages and stats (a server player keeps them)
    public void displayClientMessage(Component message, boolean actionBar) {}
    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }
    public void awardStat(Stat<?> stat, int amount) {}
    public void awardStat(ResourceLocation stat) { awardStat(net.minecraft.stats.Stats.CUSTOM.get(stat)); }
    public void resetStat(Stat<?> stat) {}

    // ---- menus
    public void closeContainer() { containerMenu = inventoryMenu; }
    protected void doCloseContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }
    public java.util.OptionalInt openMenu(@Nullable MenuProvider provider) { return java.util.OptionalInt.empty(); }

    // ---- dropping
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        // The loader's toss hook: the thrown item is made, the toss event may stop it, else it joins the level.
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (includeThrower) item.setThrower(this);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.item.ItemTossEvent(item, this)).isCanceled()) return null;
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        if (capturedDrops != null) capturedDrops.add(item);
        else if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    /** A dying player drops the whole inventory unless the keepInventory rule keeps it. */
    @Override
    protected void dropEquipment() {
        // The game first destroys items with the curse of vanishing; this drops them all.
        if (!level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) inventory.dropAll();
    }

    /** The pose follows what the player does: gliding, sleeping, swimming, sneaking or standing. */
    protected void updatePlayerPose() {
        // No spin-attack pose or fit check here; the game falls back to crouching or swimming when
        // the chosen pose would collide.
        Pose wanted = isFallFlying() ? Pose.FALL_FLYING : isSleeping() ? Pose.SLEEPING : isSwimming() ? Pose.SWIMMING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        if (!isSpectator() && !isPassenger()) setPose(wanted);
    }

    /** Items lying within reach of the body are touched (picked up) each tick. */
    protected void touchItems() {
        // Only item entities are touched, and no vehicle box is added; the game touches every
        // entity in reach, experience orbs included.
        for (var e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> e instanceof ItemEntity)) {
            ((ItemEntity) e).playerTouch(this);
        }
    }

    // ---- damage
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The game also grants drowning, fall, fire and freeze immunity when those game rules are
        // off; no game rule is read here.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (dead) setLastDeathLocation(Optional.of(GlobalPos.of(level().dimension(), blockPosition())));
    }

    /** NeoForge wraps every player tick in PlayerTickEvent.Pre and Post. */
    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        if (!level().isClientSide) foodData.tick(this);
        inventory.tick();
        if (!level().isClientSide && isAlive() && !isSpectator()) touchItems();
        if (isSleeping()) {
            sleepCounter = Math.min(100, sleepCounter + 1);
            // NeoForge asks each tick whether the sleeper may stay asleep: the game says no by day or once the bed is gone.
            boolean bed = getSleepingPos().map(at -> level().getBlockState(at).isBed(level(), at, this)).orElse(false);
            if (!level().isClientSide && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent(this, bed && !level().isDay())).mayContinueSleeping()) {
                stopSleepInBed(false, true);
            }
        } else if (sleepCounter > 0 && ++sleepCounter >= 110) {
            sleepCounter = 0;
        }
        updatePlayerPose();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // No EnderItems, Score or SleepTimer entries are written or read, unlike the game's
        // player.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    /** Why a player may not lie down, with what the player is told. */
    public enum BedSleepingProblem {
        /**
         * The game's enum also has TOO_FAR_AWAY, OBSTRUCTED and NOT_SAFE.
         */
        NOT_POSSIBLE_HERE,
        NOT_POSSIBLE_NOW(net.minecraft.network.chat.Component.translatableWithFallback("block.minecraft.bed.no_sleep",
                "You can sleep only at night or during thunderstorms")),
        OTHER_PROBLEM;

        @Nullable private final Component message;

        BedSleepingProblem() { this(null); }

        BedSleepingProblem(@Nullable Component message) { this.message = message; }

        @Nullable public Component getMessage() { return message; }
    }
}
