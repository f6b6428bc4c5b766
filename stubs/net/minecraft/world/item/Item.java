// Stand-in for Minecraft's Item: an item type with its default components and the behaviour hooks items override.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;
    public static final int MAX_BAR_WIDTH = 13;

    private final DataComponentMap components;
    private final Item craftingRemainingItem;
    private final boolean canRepair;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.canRepair = properties.canRepair;
    }

    public static int getId(Item item) { return item == null ? 0 : BuiltInRegistries.ITEM.getId(item); }

    public static Item byId(int id) { return BuiltInRegistries.ITEM.byId(id); }

    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    /**
     * Looks the item up in the registry and throws if it is unregistered, while Minecraft creates
     * this holder when the item is constructed.
     */
    public Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.getResourceKey(this).flatMap(BuiltInRegistries.ITEM::getHolder)
                .orElseThrow(() -> new IllegalStateException("Item not registered: " + this));
    }

    public DataComponentMap components() { return components; }

    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    @Override
    public Item asItem() { return this; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) descriptionId = Util.makeDescriptionId("item", BuiltInRegistries.ITEM.getKey(this));
        return descriptionId;
    }

    public String getDescriptionId() { return getOrCreateDescriptionId(); }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return stack.getComponents().getOrDefault(DataComponents.ITEM_NAME, Component.translatable(getDescriptionId(stack))); }

    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }

    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
    }

    public boolean isRepairable(ItemStack stack) { return canRepair && stack.isDamageableItem(); }

    // ---- hooks items override

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /**
     * Food that cannot be eaten now gives pass here, while Minecraft returns fail for it.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        FoodProperties food = held.get(DataComponents.FOOD);
        if (food != null && player.canEat(food.canAlwaysEat())) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(held);
        }
        return InteractionResultHolder.pass(held);
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Feeds only a player's food data, while Minecraft hands the stack to the entity's eat method,
     * which also plays sounds and applies the food's effects.
     */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (entity instanceof Player player) player.getFoodData().eat(food);
            stack.consume(1, entity);
        }
        return stack;
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? food.eatDurationTicks() : 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) { return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE; }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void onCraftedBy(ItemStack stack, Level level, Player player) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }

    public int getBarWidth(ItemStack stack) {
        return Mth.clamp(Math.round(MAX_BAR_WIDTH - stack.getDamageValue() * (float) MAX_BAR_WIDTH / stack.getMaxDamage()), 0, MAX_BAR_WIDTH);
    }

    public int getBarColor(ItemStack stack) {
        int max = stack.getMaxDamage();
        float f = Math.max(0.0F, (max - (float) stack.getDamageValue()) / max);
        return Mth.hsvToRgb(f / 3.0F, 1.0F, 1.0F);
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }

    /**
     * Always false here, while Minecraft damages a stack that has a tool component and returns
     * true.
     */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) { return false; }

    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    /**
     * Fixed at 1 in this stub; Minecraft reads the mining speed from the stack's tool component
     * when it has one.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }

    /**
     * Always false, while Minecraft asks the tool component whether the block drops.
     */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return true; }

    public boolean canFitInsideContainerItems() { return true; }

    public boolean isEnchantable(ItemStack stack) { return false; }

    public int getEnchantmentValue() { return 0; }

    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return false; }

    public boolean useOnRelease(ItemStack stack) { return false; }

    public boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, boolean slotChanged) { return !from.equals(to); }

    public boolean onDroppedByPlayer(ItemStack stack, Player player) { return true; }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = of((HolderLookup.Provider) null);

        HolderLookup.Provider registries();

        float tickRate();

        static TooltipContext of(Level level) {
            return level == null ? EMPTY : of(level.registryAccess());
        }

        static TooltipContext of(HolderLookup.Provider registries) {
            return new TooltipContext() {
                public HolderLookup.Provider registries() { return registries; }

                // Always 20, even for a context built from a level; Minecraft reports that level's
                // current tick rate.
                public float tickRate() { return 20.0F; }
            };
        }
    }

    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder().addAll(DataComponents.COMMON_ITEM_COMPONENTS);
        Item craftingRemainingItem;
        boolean canRepair = true;

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties craftRemainder(Item item) {
            craftingRemainingItem = item;
            return this;
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties fireResistant() { return component(DataComponents.FIRE_RESISTANT, net.minecraft.util.Unit.INSTANCE); }

        public Properties setNoRepair() {
            canRepair = false;
            return this;
        }

        /**
         * The flags are ignored, so no item is ever disabled by features, unlike in Minecraft.
         */
        public Properties requiredFeatures(Object... flags) { return this; }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        public <T> Properties component(Supplier<? extends DataComponentType<T>> type, T value) { return component(type.get(), value); }

        DataComponentMap buildComponents() { return components.build(); }
    }
}
