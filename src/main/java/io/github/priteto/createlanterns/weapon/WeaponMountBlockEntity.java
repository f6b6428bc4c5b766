/*
 * Holds a weapon's fuel as a one-slot item handler plus a float of units already drawn from it.
 * The slot accepts only items the formed head values above zero, and nothing can be pulled out
 * through it. Each tick the head asks holds, starts, full and total and spends fuel through draw.
 * The fuel arithmetic lives in WeaponStore; this class supplies the stack count, the stack limit
 * and the head's worth per item. Slot changes mark the block dirty and push data to clients
 * through changed().
 */
package io.github.priteto.createlanterns.weapon;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import io.github.priteto.createlanterns.construct.HardLightItems;
import io.github.priteto.createlanterns.registry.GLBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The weapon's fuel port and Create body: one stack of fuel items plus the fractional units
 * already drawn from it.
 */
public class WeaponMountBlockEntity extends KineticBlockEntity implements Clearable {
    private final ItemStackHandler slot = new ItemStackHandler(1) {
        // The handler's own check defers to takes, so fuel is refused through the capability or
        // load while the head is unformed, or when the item is hard light or worth nothing.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return takes(stack);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Items leave only through draw, drain, unload, spill or clearContent, which set the
            // stack directly instead of extracting.
            return ItemStack.EMPTY; // Only the weapon draws fuel out
        }

        @Override
        protected void onContentsChanged(int slot) {
            // This runs on every setStackInSlot and insertion, so eating items in draw also saves
            // and syncs.
            changed();
        }
    };

    /**
     * Fuel units already taken from the stack but not yet spent; read keeps the value finite and
     * at least zero.
     */
    private float units;

    public WeaponMountBlockEntity(BlockPos pos, BlockState state) {
        this(GLBlockEntities.WEAPON_MOUNT.get(), pos, state);
    }

    protected WeaponMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Exposes the fuel slot as an insert-only item port. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, GLBlockEntities.WEAPON_MOUNT.get(),
                (be, side) -> ((WeaponMountBlockEntity) be).slot);
    }

    // Relations.
    public Direction facing() {
        return getBlockState().getValue(WeaponMountBlock.FACING);
    }

    /** The weapon behind our cog, only once it is formed. */
    @Nullable
    public WeaponHeadBlockEntity head() {
        WeaponHeadBlockEntity head = weapon();
        // Returning null while the head is unformed is what makes takes refuse fuel.
        return head != null && head.formed() ? head : null;
    }

    /** The weapon behind our cog, formed or not. */
    @Nullable
    public WeaponHeadBlockEntity weapon() {
        if (level == null) {
            return null;
        }

        Direction facing = facing();
        // The cog must sit one block ahead and face the same way; the head is then looked up from
        // the cog with headBefore.
        BlockPos cogPos = worldPosition.relative(facing);

        // An unloaded cog position yields null rather than a block lookup in an unloaded chunk.
        if (!level.isLoaded(cogPos)) {
            return null;
        }

        BlockState state = level.getBlockState(cogPos);

        if (!(state.getBlock() instanceof WeaponCogBlock) || state.getValue(WeaponCogBlock.FACING) != facing) {
            return null;
        }

        return WeaponHeadBlock.headBefore(level, cogPos, facing);
    }

    // Fuel.
    /** Accepts only what the formed head will actually burn. */
    public boolean takes(ItemStack stack) {
        WeaponHeadBlockEntity head = head();
        return head != null && !stack.isEmpty()
                && !HardLightItems.isHardLight(stack) && head.worth(stack) > 0;
    }

    public ItemStack stored() {
        return slot.getStackInSlot(0);
    }

    public float units() {
        return units;
    }

    public float total(WeaponHeadBlockEntity head) {
        ItemStack stack = stored();
        return WeaponStore.total(units, stack.getCount(), head.worth(stack));
    }

    public boolean holds(float amount, WeaponHeadBlockEntity head) {
        ItemStack stack = stored();
        return WeaponStore.holds(units, stack.getCount(), head.worth(stack), amount);
    }

    public boolean starts(float wholeCosts, float cone, WeaponHeadBlockEntity head) {
        ItemStack stack = stored();

        // Unlike holds, this also passes the slot's capacity for the stored item.
        return WeaponStore.starts(units, stack.getCount(), limit(stack), head.worth(stack), wholeCosts, cone);
    }

    public boolean full() {
        ItemStack stack = stored();
        // An empty slot is never full; the head uses this to accept a full stack of fuel that
        // covers the current tick.
        return !stack.isEmpty() && stack.getCount() >= limit(stack);
    }

    public void drain() {
        units = 0;
        slot.setStackInSlot(0, ItemStack.EMPTY);
        setChanged();
    }

    private int limit(ItemStack stack) {
        // Smaller of the slot limit and the item's own stack size, e.g. 16 for an item that stacks
        // to 16; an empty slot counts as 64.
        return Math.min(slot.getSlotLimit(0), stack.isEmpty() ? 64 : stack.getMaxStackSize());
    }

    public boolean draw(float amount, WeaponHeadBlockEntity head) {
        ItemStack stack = stored();
        // WeaponStore returns the new units, how many whole items were eaten and whether the
        // amount was paid.
        WeaponStore.Drawn drawn = WeaponStore.draw(units, stack.getCount(), head.worth(stack), amount);
        units = drawn.units();

        if (drawn.eaten() > 0) {
            // Shrinking a copy and setting it routes the change through setStackInSlot, so the
            // change hook saves and syncs.
            ItemStack left = stack.copy();
            left.shrink(drawn.eaten());
            slot.setStackInSlot(0, left);
        } else if (amount > 0) {
            // Only units moved, so the block is marked dirty without a client packet; an amount of
            // zero changes nothing.
            setChanged();
        }

        return drawn.paid();
    }

    /** Inserts into the single slot; returns the remainder. */
    public ItemStack load(ItemStack stack) {
        // Goes through isItemValid, so unwanted items come back whole.
        return slot.insertItem(0, stack, false);
    }

    public ItemStack unload() {
        ItemStack stack = stored();
        // Units are left as they are; only drain and clearContent zero them.
        slot.setStackInSlot(0, ItemStack.EMPTY);
        return stack;
    }

    public void spill() {
        // Items are dropped only on the server side.
        if (level == null || level.isClientSide) {
            return;
        }

        ItemStack stack = unload();

        if (!stack.isEmpty()) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                    worldPosition.getZ() + 0.5, stack);
        }
    }

    public int signal() {
        ItemStack stack = stored();
        // The signal strength comes from the stack count measured against limit.
        return WeaponStore.signal(stack.getCount(), limit(stack));
    }

    @Override
    public void clearContent() {
        units = 0;
        slot.setStackInSlot(0, ItemStack.EMPTY);
    }

    private void changed() {
        setChanged();
        sendData();
    }

    // Goggles.
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        WeaponHeadBlockEntity head = weapon();

        if (head != null) {
            tooltip.addAll(WeaponGoggles.lines(head));
        }

        boolean spinning = super.addToGoggleTooltip(tooltip, isPlayerSneaking);

        // The tooltip shows if either the weapon lines or the kinetic information were added.
        return head != null || spinning;
    }

    // Persistence.
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.put("Inventory", slot.serializeNBT(registries));
        tag.putFloat("Units", units);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        slot.deserializeNBT(registries, tag.getCompound("Inventory"));
        float loaded = tag.getFloat("Units");
        // Non-finite or negative units from a corrupt save fall back to a sane value.
        units = Float.isFinite(loaded) ? Math.max(0, loaded) : 0;
        super.read(tag, registries, clientPacket);
    }
}
