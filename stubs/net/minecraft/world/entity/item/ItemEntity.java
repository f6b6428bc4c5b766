// Stand-in for Minecraft's ItemEntity: a stack lying in the level, with pickup delay, age, thrower and target.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ItemEntity extends Entity implements TraceableEntity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    public int lifespan = 6000;
    @Nullable private UUID thrower;
    @Nullable private Entity cachedThrower;
    @Nullable private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    /**
     * Empty here, so the stack lives only in a field; the game's item entity keeps it in synched
     * entity data, which is how clients learn what it shows.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public int getAge() { return age; }
    public void setPickUpDelay(int d) { pickupDelay = d; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setNeverPickUp() { pickupDelay = INFINITE_PICKUP_DELAY; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { age = INFINITE_LIFETIME; }
    public void setExtendedLifetime() { age = -6000; }
    public void makeFakeItem() { setNeverPickUp(); age = lifespan - 1; }
    public void setThrower(Entity e) { thrower = e.getUUID(); cachedThrower = e; }
    @Nullable
    @Override
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        if (thrower != null && level() instanceof ServerLevel sl) {
            cachedThrower = sl.getEntity(thrower);
            return cachedThrower;
        }
        return null;
    }
    @Nullable public UUID getTarget() { return target; }
    public void setTarget(@Nullable UUID id) { target = id; }

    @Override
    public void tick() {
        // NeoForge's hook: an item that handles its own entity update ends the tick here.
        if (getItem().onEntityItemUpdate(this)) return;
        // Unlike the game's tick, nothing moves here: no gravity, motion, merging with nearby
        // stacks or burning in lava.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        // Discards at once on expiry; NeoForge first posts an item-expire event that can extend
        // the lifespan instead.
        if (!level().isClientSide && age >= lifespan) discard();
        if (item.isEmpty() && !level().isClientSide) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The game also saves the entity's Health here; this stub has no health to save.
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.contains("Lifespan")) lifespan = tag.getInt("Lifespan");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.contains("Item")) setItem(ItemStack.parse(level().registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        if (item.isEmpty()) discard();
    }

    @Override public boolean isAttackable() { return false; }

    /** A player touching the item picks it up, as far as pickup events, delay, target and room allow. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide || isRemoved()) return;
        var pre = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this));
        if (pre.canPickup().isFalse()) return;
        ItemStack stack = getItem();
        int count = stack.getCount();
        ItemStack original = stack.copy();
        boolean allowed = pre.canPickup().isTrue() || (pickupDelay == 0 && (target == null || target.equals(player.getUUID())));
        if (!allowed || stack.isEmpty()) return;
        player.getInventory().add(stack);
        int taken = count - stack.getCount();
        if (taken <= 0) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Post(player, this, original));
        player.take(this, taken);
        if (stack.isEmpty()) {
            discard();
            stack.setCount(taken);
        }
        player.awardStat(net.minecraft.stats.Stats.ITEM_PICKED_UP.get(stack.getItem()), taken);
    }
}
