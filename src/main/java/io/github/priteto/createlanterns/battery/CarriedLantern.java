package io.github.priteto.createlanterns.battery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.calling.RingSeeker;
import io.github.priteto.createlanterns.client.CarriedLanternInput;
import io.github.priteto.createlanterns.construct.ConstructService;
import io.github.priteto.createlanterns.registry.GLAttachments;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Carrying a lantern in the off hand.
 * <p>
 * A carried lantern is kept in a player attachment rather than in the inventory. Lanterns that show up
 * in the inventory or on a menu cursor are taken out and carried (or set down) every tick, and the off
 * hand is kept from being used, swapped or clicked while a lantern is carried.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class CarriedLantern {

    /** Reach when a lantern is set back down near a living player. */
    private static final int NEAR = 3;
    /** Reach when a lantern is set down where a player died. */
    private static final int FAR = 8;

    private CarriedLantern() {}

    /**
     * The carried lantern, and whatever was stowed from the off hand to be handed back later.
     */
    public record Carry(ItemStack lantern, ItemStack stowed) {
        /**
         * The stowed item is saved under the key "kept"; either missing field reads back as an
         * empty stack.
         */
        public static final Codec<Carry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                ItemStack.OPTIONAL_CODEC.optionalFieldOf("lantern", ItemStack.EMPTY)
                        .forGetter(Carry::lantern),
                ItemStack.OPTIONAL_CODEC.optionalFieldOf("kept", ItemStack.EMPTY)
                        .forGetter(Carry::stowed)
        ).apply(inst, Carry::new));

        /**
         * Only the lantern goes to clients, so a decoded Carry always has nothing stowed.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Carry> STREAM_CODEC =
                ItemStack.OPTIONAL_STREAM_CODEC.map(Carry::new, Carry::lantern);

        /** Carrying with nothing stowed. */
        public Carry(final ItemStack lantern) { this(lantern, ItemStack.EMPTY); }

        /** Whether there is anything here worth saving. */
        public boolean worthSaving() { return !lantern.isEmpty() || !stowed.isEmpty(); }
    }

    /**
     * False when the attachment is absent as well as when it holds an empty lantern.
     */
    public static boolean carrying(final Player player) { return !lantern(player).isEmpty(); }

    public static ItemStack lantern(final Player player) {
        final Carry carry = player.getExistingDataOrNull(GLAttachments.CARRIED_LANTERN);
        return carry == null ? ItemStack.EMPTY : carry.lantern();
    }

    /**
     * Whether this player may start carrying a lantern: not a spectator, not a fake player, and not
     * already carrying one.
     */
    public static boolean mayCarry(final Player player) {
        return !player.isSpectator() && !(player instanceof FakePlayer) && !carrying(player);
    }

    /** Creative and fake players keep lanterns as ordinary inventory items. */
    private static boolean keepsLanternsInInventory(final Player player) {
        return player.isCreative() || player instanceof FakePlayer;
    }

    static void carry(final ServerPlayer player, final ItemStack lantern) {
        // Stamped before copying so the carried copy keeps the look.
        LanternLook.stamp(lantern, player.getRandom());
        // Whatever the player was using is interrupted by taking the lantern.
        if (player.isUsingItem()) player.stopUsingItem();
        // Exactly one item is stored, copied so the attachment never shares the caller's stack.
        player.setData(GLAttachments.CARRIED_LANTERN, new Carry(lantern.copyWithCount(1)));
        player.swing(InteractionHand.OFF_HAND, true);
    }

    private static void stop(final ServerPlayer player) { player.removeData(GLAttachments.CARRIED_LANTERN); }

    /** Takes lanterns in whatever amount they arrived in: one is carried, the rest are set down. */
    public static void receive(final ServerPlayer player, final ItemStack lantern) {
        if (lantern.isEmpty()) return;
        // Creative and fake players get the whole stack in the inventory, or at their feet if it
        // is full.
        if (keepsLanternsInInventory(player)) {
            if (!player.getInventory().add(lantern)) player.drop(lantern, false);
            return;
        }
        // After the first carry, mayCarry is false, so the rest are set down one by one; a stack
        // of 3 gives 1 carried and 2 set down.
        int rest = lantern.getCount();
        while (rest > 0) {
            final ItemStack one = lantern.copyWithCount(1);
            if (mayCarry(player)) carry(player, one); else putBack(player, one);
            rest--;
        }
        // Emptied so the caller cannot also keep the lanterns that were taken.
        lantern.setCount(0);
    }

    /** Sets a lantern down near the player, dropping it as an item if no spot fits. */
    public static void putBack(final ServerPlayer player, final ItemStack lantern) {
        LanternLook.stamp(lantern, player.getRandom());
        if (setDownNear(player, player.serverLevel(),
                player.blockPosition(), lantern, NEAR, false)) return;
        player.drop(lantern, false, false);
    }

    /**
     * Places a lantern somewhere within {@code reach} of {@code near}: first on a sturdy floor, then
     * anywhere it fits.
     */
    private static boolean setDownNear(final ServerPlayer player, final ServerLevel level,
                                       final BlockPos near, final ItemStack lantern, final int reach,
                                       final boolean died) {
        // Y is clamped into build height so a player above or below the world still searches from
        // a usable spot; reach is applied on every axis.
        final BlockPos clamped = new BlockPos(near.getX(),
                Math.clamp(near.getY(), level.getMinBuildHeight(), level.getMaxBuildHeight() - 1),
                near.getZ());
        // Two passes: every spot with a sturdy floor is tried before any spot without one. Nearer
        // positions come first in each pass, and the position is made immutable because the
        // iterator reuses one mutable position.
        for (final boolean floor : new boolean[]{true, false})
            for (final BlockPos pos : BlockPos.withinManhattan(clamped, reach, reach, reach))
                if (fits(player, level, pos, lantern, floor, died)
                        && place(player, level, pos.immutable(), lantern)) return true;
        return false;
    }

    // When the player died, their own body does not count as an obstruction.
    private static boolean fits(final ServerPlayer player, final ServerLevel level, final BlockPos pos,
                                final ItemStack lantern, final boolean floor, final boolean died) {
        if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getBlockState(pos).canBeReplaced()) return false;
        // A dead player's lantern is placed regardless of interaction rights.
        if (!died && !player.mayInteract(level, pos)) return false;
        final BlockPos below = pos.below();
        if (floor && !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return false;
        final BlockState placed = placedState(lantern, player.getDirection().getOpposite());
        // A null entity makes every entity an obstruction; after death the player's own body is
        // left out.
        return level.isUnobstructed(died ? player : null,
                placed.getCollisionShape(level, pos, CollisionContext.empty()).move(pos.getX(), pos.getY(), pos.getZ()));
    }

    private static BlockState placedState(final ItemStack lantern, final Direction facing) {
        // Callers must pass a block item, or this cast fails.
        BlockState state = ((BlockItem) lantern.getItem()).getBlock().defaultBlockState();
        if (state.hasProperty(PowerBatteryBlock.FACING)) {
            state = state.setValue(PowerBatteryBlock.FACING, facing);
        }
        // Block state properties stored on the item are applied on top.
        return lantern.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).apply(state);
    }

    private static boolean place(final ServerPlayer player, final ServerLevel level, final BlockPos pos,
                                 final ItemStack lantern) {
        final BlockState state = placedState(lantern, player.getDirection().getOpposite());
        final BlockSnapshot before = BlockSnapshot.create(level.dimension(), level, pos);
        // Flag 3 updates neighbours and sends the change to clients; if the block cannot be set,
        // nothing else happens.
        if (!level.setBlock(pos, state, 3)) return false;
        final BlockEntity battery = level.getBlockEntity(pos);
        // Components go onto the block entity before the placement event, so listeners see the
        // finished block.
        if (battery != null) {
            // Carry the item's components over to the placed block entity.
            battery.applyComponentsFromItemStack(lantern);
            battery.setChanged();
        }
        // Placement events are skipped while designing; a cancelled event restores the old block.
        if (!ConstructService.isDesigning(player)
                && EventHooks.onBlockPlace(player, before, Direction.UP)) { before.restore(3); return false; }
        state.getBlock().setPlacedBy(level, pos, state, player, lantern);
        final SoundType sound = state.getSoundType(level, pos, player);
        // Same volume and pitch scaling as an ordinary block placement: volume 1.0 stays 1.0,
        // pitch 1.0 becomes 0.8.
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(player, state));
        return true;
    }

    /** Places the carried lantern where the player clicked, as an ordinary off-hand use. */
    private static boolean setDown(final ServerPlayer player, final BlockHitResult hit) {
        // A copy, so useOn can shrink it without touching the attachment.
        final ItemStack lantern = lantern(player).copy();
        ConstructService.beforeUse(player, InteractionHand.OFF_HAND, lantern);
        final InteractionResult result = lantern.useOn(
                new BlockPlaceContext(player.level(), player, InteractionHand.OFF_HAND, lantern, hit));
        // A refunded placement keeps the lantern in hand.
        final boolean kept = ConstructService.takeRefund(player);
        // A use that did nothing leaves the lantern carried.
        if (!result.consumesAction()) return false;
        if (!kept) stop(player);
        return true;
    }

    /** Per-tick upkeep: spectators set their lantern down, stowed items come back, and lanterns are swept out of the inventory. */
    public static void tick(final ServerPlayer player) {
        if (player instanceof FakePlayer) return;
        if (!player.isAlive()) return;
        if (player.isSpectator() && carrying(player)) {
            // Copied before stop, which removes the attachment holding it.
            final ItemStack lantern = lantern(player).copy();
            stop(player);
            putBack(player, lantern);
        }
        // The stowed item is taken before the sweep because carry() replaces the whole Carry and
        // would lose it. It is handed back after the sweep, so this tick's sweep does not move it.
        final ItemStack stowed = player.isSpectator() ? ItemStack.EMPTY : takeStowed(player);
        if (!keepsLanternsInInventory(player) && !player.isSpectator()) sweep(player);
        giveBack(player, stowed);
    }

    /**
     * Takes the stowed item out of the carry, dropping the carry entirely if no lantern is left in it.
     */
    private static ItemStack takeStowed(final ServerPlayer player) {
        final Carry carry = player.getExistingDataOrNull(GLAttachments.CARRIED_LANTERN);
        if (carry == null || carry.stowed().isEmpty()) return ItemStack.EMPTY;
        // The carry is kept only while it still holds a lantern.
        if (carry.lantern().isEmpty()) stop(player); else player.setData(GLAttachments.CARRIED_LANTERN,
                new Carry(carry.lantern()));
        return carry.stowed().copy();
    }

    private static void giveBack(final ServerPlayer player, final ItemStack stowed) {
        if (stowed.isEmpty()) return;
        final ItemStack offhand = player.getOffhandItem();
        if (offhand.isEmpty()) {
            // An empty off hand takes it back first, then the inventory, then it is dropped.
            player.setItemInHand(InteractionHand.OFF_HAND, stowed);
        } else if (!player.getInventory().add(stowed)) {
            player.drop(stowed, false);
        }
        // Syncs the change to the client.
        player.containerMenu.broadcastChanges();
    }

    /**
     * Moves every lantern found in the inventory or on a menu cursor into the hand (or back down).
     */
    private static void sweep(final ServerPlayer player) {
        boolean any = false;
        final var inv = player.getInventory();
        // Covers every inventory slot, armour and off hand included.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            final ItemStack stack = inv.getItem(i);
            if (!isLantern(stack)) continue;
            // The slot is emptied before receive, so the lantern is never in two places.
            inv.setItem(i, ItemStack.EMPTY);
            receive(player, stack);
            any = true;
        }
        // Lanterns held on the cursor of the inventory menu or an open menu.
        for (final AbstractContainerMenu menu : new AbstractContainerMenu[]{
                player.inventoryMenu, player.containerMenu}) {
            final ItemStack carried = menu.getCarried();
            if (!isLantern(carried)) continue;
            menu.setCarried(ItemStack.EMPTY);
            receive(player, carried);
            any = true;
        }
        // Synced once, and only when something moved.
        if (any) player.containerMenu.broadcastChanges();
    }

    public static boolean isLantern(final ItemStack stack) {
        return stack.getItem() instanceof final BlockItem item && item.getBlock() instanceof PowerBatteryBlock;
    }

    @SubscribeEvent
    static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof final ServerPlayer player) tick(player);
    }

    // Lanterns on the floor are never picked up into the inventory; a player who may carry one takes one into the hand.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onPickUp(final ItemEntityPickupEvent.Pre event) {
        final Player player = event.getPlayer();
        final ItemEntity item = event.getItemEntity();
        // Creative and fake players pick lanterns up normally.
        if (!isLantern(item.getItem()) || keepsLanternsInInventory(player)) return;
        // Pickup is refused even when the lantern cannot be carried, so it stays on the floor.
        event.setCanPickup(TriState.FALSE);
        if (!(player instanceof final ServerPlayer server)) return;
        if (!mayCarry(player)) return;
        // Pickup delay and already removed items are respected as in a normal pickup.
        if (item.hasPickUpDelay() || !item.isAlive()) return;
        // An item meant for another player is left alone.
        if (item.getTarget() != null && !item.getTarget().equals(player.getUUID())) return;
        final ItemStack stack = item.getItem().copy();
        // One lantern is split off the copy; a stack of 3 leaves 2 on the floor, and an emptied
        // stack removes the entity.
        carry(server, stack.split(1));
        server.take(item, 1);
        server.awardStat(Stats.ITEM_PICKED_UP.get(item.getItem().getItem()), 1);
        if (stack.isEmpty()) {
            item.discard();
        } else {
            item.setItem(stack);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseBlock(final PlayerInteractEvent.RightClickBlock event) {
        final Player player = event.getEntity();
        if (player.isSpectator() || player instanceof FakePlayer) return;
        if (carrying(player)) {
            // An off-hand click always sets the lantern down; a main-hand click without sneaking
            // goes on as usual.
            final boolean mainHand = event.getHand() == InteractionHand.MAIN_HAND;
            // A main-hand click only sets the lantern down while sneaking.
            if (mainHand && !event.getEntity().isSecondaryUseActive()) return;
            event.setCanceled(true);
            // The server answers CONSUME if the lantern was placed, FAIL if not.
            if (player instanceof final ServerPlayer server) event.setCancellationResult(
                    setDown(server, event.getHitVec()) ? InteractionResult.CONSUME : InteractionResult.FAIL);
            else {
                // The client cannot place, so it reports a result and swings the off hand for
                // main-hand clicks.
                event.setCancellationResult(mainHand ? InteractionResult.CONSUME : InteractionResult.SUCCESS);
                if (mainHand) player.swing(InteractionHand.OFF_HAND);
                CarriedLanternInput.used();
            }
            return;
        }
        // Sneaking with an empty main hand on a lantern block uses the block itself.
        final BlockState clicked = event.getLevel().getBlockState(event.getPos());
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity().isSecondaryUseActive()
                && event.getEntity().getMainHandItem().isEmpty()
                && clicked.getBlock() instanceof PowerBatteryBlock) {
            // The block's use without an item runs on both sides, and the click is consumed.
            clicked.useWithoutItem(event.getLevel(), player, event.getHitVec());
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            if (event.getLevel().isClientSide) {
                player.swing(InteractionHand.OFF_HAND);
                CarriedLanternInput.used();
            }
        }
    }

    // A lantern kept from this player cannot be broken by them; they are told who keeps it.
    @SubscribeEvent
    static void onTake(final BlockEvent.BreakEvent event) {
        if (!(event.getState().getBlock() instanceof PowerBatteryBlock)) return;
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof final PowerBatteryBlockEntity lantern)) return;
        // Anyone the lantern is not kept from breaks it as usual.
        if (!lantern.keptFrom(event.getPlayer())) return;

        event.setCanceled(true);
        // Only real server players are told who keeps it.
        if (event.getPlayer() instanceof final ServerPlayer player
                && !(event.getPlayer() instanceof FakePlayer)) lantern.sayWhoKeepsIt(player);
    }

    // The off hand cannot use items while a lantern is carried.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseItem(final PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != InteractionHand.OFF_HAND || !carrying(event.getEntity())) return;
        event.setCanceled(true);
        // PASS lets the click go on to other handling instead of counting as used.
        event.setCancellationResult(InteractionResult.PASS);
    }

    // The off hand cannot interact with entities while a lantern is carried, except ring seekers.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseEntity(final PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.OFF_HAND || !carrying(event.getEntity())) return;
        if (event.getTarget() instanceof RingSeeker) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.PASS);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseEntityAt(final PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getHand() != InteractionHand.OFF_HAND || !carrying(event.getEntity())) return;
        if (event.getTarget() instanceof RingSeeker) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.PASS);
    }

    /**
     * A projectile weapon must not take the carried lantern as ammunition: the inventory is searched
     * instead (skipping the off hand), falling back to an arrow in creative or nothing otherwise.
     */
    @SubscribeEvent
    static void onFindAmmo(final LivingGetProjectileEvent event) {
        if (!(event.getEntity() instanceof final Player player)) return;
        // Steps in only when the weapon chose the off-hand stack itself; the check compares the
        // same instance, not equal contents.
        if (!carrying(player) || event.getProjectileItemStack() != player.getOffhandItem()) return;
        if (!(event.getProjectileWeaponItemStack().getItem() instanceof final ProjectileWeaponItem weapon)) return;
        final Predicate<ItemStack> ammo =
                weapon.getAllSupportedProjectiles(event.getProjectileWeaponItemStack());
        // Slot 40 is the off hand.
        final var bag = player.getInventory();
        // The first matching slot in index order wins.
        for (int i = 0; i < bag.getContainerSize(); i++)
            if (i != 40 && ammo.test(bag.getItem(i))) { event.setProjectileItemStack(bag.getItem(i)); return; }
        // With no ammunition found, instabuild players still get an arrow; others get an empty
        // stack.
        event.setProjectileItemStack(player.getAbilities().instabuild
                ? new ItemStack(Items.ARROW) : ItemStack.EMPTY);
    }

    /** Hands cannot be swapped while a lantern is carried. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onSwapHands(final LivingSwapItemsEvent.Hands event) {
        if (event.getEntity() instanceof final Player player && carrying(player)) event.setCanceled(true);
    }

    /** An off-hand totem does not trigger while a lantern is carried. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onTotem(final LivingUseTotemEvent event) {
        if (event.getHandHolding() != InteractionHand.OFF_HAND
                || !(event.getEntity() instanceof final Player player)) return;
        if (!carrying(player)) return;
        event.setCanceled(true);
    }

    public static boolean isOffhandSlot(final Slot slot, final Player player) {
        // Index 40 of the player inventory is the off hand.
        return slot.container == player.getInventory() && slot.getSlotIndex() == 40;
    }

    /** Whether a menu click would touch the off hand while a lantern is carried. */
    public static boolean shouldBlockClick(final AbstractContainerMenu menu, final int slotId, final int button,
                                           final ClickType type, final Player player) {
        if (!carrying(player)) return false;
        // A swap click with button 40 moves the hovered item into the off hand.
        if (type == ClickType.SWAP && button == 40) return true;
        // Ids outside the slot list, such as clicks outside the menu, are let through.
        return slotId >= 0 && slotId < menu.slots.size() && isOffhandSlot(menu.slots.get(slotId), player);
    }

    /** Whether a creative-mode slot set targets the off hand (slot 45) while a lantern is carried; resyncs the client if it differs. */
    public static boolean shouldBlockCreativeSlot(final ServerPlayer player, final int slot, final ItemStack stack) {
        // Slot 45 of the inventory menu is the off hand. The client is resynced so its own change
        // is undone.
        if (slot == 45 && carrying(player)) {
            if (!ItemStack.matches(stack, player.getOffhandItem())) player.inventoryMenu.sendAllDataToRemote();
            return true;
        }
        return false;
    }

    // On death the carried lantern is set down nearby, or dropped where the player died.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onDeath(final LivingDeathEvent event) {
        // Lowest priority, so this runs after other death listeners.
        if (!(event.getEntity() instanceof final ServerPlayer player) || !carrying(player)) return;
        // Copied before stop, which removes the attachment.
        final ItemStack lantern = lantern(player).copy();
        stop(player);
        // After death, interaction rights are ignored and the reach is wider.
        if (setDownNear(player, player.serverLevel(), player.blockPosition(), lantern, FAR, true)) return;
        final ItemEntity dropped = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), lantern);
        // The dropped lantern gets a pickup delay, which onPickUp waits for.
        dropped.setDefaultPickUpDelay();
        player.level().addFreshEntity(dropped);
    }
}
