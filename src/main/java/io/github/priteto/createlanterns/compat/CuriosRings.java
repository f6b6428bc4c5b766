package io.github.priteto.createlanterns.compat;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingBond;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingSlot;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.ring.ShownRings;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.inventory.CurioSlot;

/**
 * Wears rings through Curios' "ring" slots.
 *
 * The slots show copies of the worn rings; putting a ring into a slot wears
 * it, taking a copy out takes the ring off.
 */
public final class CuriosRings {
    /** The Curios slot identifier rings go in. */
    public static final String SLOT = "ring";

    /**
     * Players whose ring slots changed and wait to be settled on the next
     * server tick. Entries are removed when the player logs out.
     */
    private static final Set<ServerPlayer> TOUCHED = new HashSet<>();

    /** The stack the player took by hand, for the settle running now. */
    private static final ThreadLocal<ItemStack> TAKEN = ThreadLocal.withInitial(() -> ItemStack.EMPTY);

    /** Mod id of Accessories. */
    private static final String ACCESSORIES = "accessories";

    /** How often to look for ring slot changes that nobody reported. */
    private static final int ACCESSORIES_CHECK_TICKS = 10;

    /** Per player: the copy shown in a slot -> the worn ring it stands for. */
    private static final Map<ServerPlayer, Map<ItemStack, ItemStack>> SHOWN = new WeakHashMap<>();

    /** Reentrancy guard: we write slots that fire the very event we own. */
    private static boolean busy;

    private CuriosRings() {
    }

    static void register(IEventBus modBus) {
        // Register the rings and the staff as curios.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            // One stateless Curio instance serves every registered item.
            Curio curio = new Curio();
            // Runs inside enqueueWork after common setup, when the deferred items can be resolved
            // with get().
            for (DeferredItem<RingItem> ring : GLItems.POWER_RINGS) {
                CuriosApi.registerCurio(ring.get(), curio);
            }
            CuriosApi.registerCurio(GLItems.INDIGO_STAFF.get(), curio);
        }));
        // Settle the players touched since the last tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> settleTouched(event.getServer()));
        // With Accessories installed, check every few ticks for ring slots
        // that no longer match the worn rings.
        if (ModList.get().isLoaded(ACCESSORIES)) {
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
                // Runs only on every tenth server tick. At tick 20 it checks; at tick 21 it does
                // nothing.
                if (event.getServer().getTickCount() % ACCESSORIES_CHECK_TICKS != 0) return;
                for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                    // This only queues the player. settleTouched does the settling on a later
                    // tick.
                    if (drifted(player)) touched(player);
                }
            });
        }
        // Show the worn rings in the slots when the player logs in.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) mirror(serverPlayer);
        });
        // And again after a respawn.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) mirror(serverPlayer);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // TOUCHED holds players strongly, so they are dropped here. SHOWN is weak-keyed and
            // needs no such removal.
            TOUCHED.remove(event.getEntity());
        });
    }

    /** True for a non-cosmetic Curios ring slot. */
    public static boolean isRingSlot(Slot slot) {
        // Cosmetic ring slots are never treated as ring slots.
        return slot instanceof CurioSlot curio
            && !curio.isCosmetic()
            && SLOT.equals(curio.getIdentifier());
    }

    /** Something changed this player's ring slots. Settled on the next server tick. */
    public static void touched(@Nullable LivingEntity entity) {
        // Our own writes fire the very event touched() listens to: staying busy
        // is what keeps that from enqueuing another settle, forever.
        if (busy) return;
        // Fake players are never queued.
        if (entity instanceof ServerPlayer player && !(player instanceof FakePlayer)) TOUCHED.add(player);
    }

    /** The player changed the ring slots by hand: settle them immediately. */
    public static void changed(Player player) {
        changed(player, ItemStack.EMPTY);
    }

    /**
     * The player changed the ring slots by hand, taking {@code taken} out of
     * them. Settles immediately; server-side only.
     */
    public static void changed(Player player, ItemStack taken) {
        if (!(player instanceof ServerPlayer server)) return;
        // TAKEN is visible only to the settle below. It is cleared in the finally block, so later
        // settles see EMPTY.
        TAKEN.set(taken);
        try {
            settle(server, true);
        } finally {
            TAKEN.remove();
        }
    }

    /** Catch up on the players touched since the last tick. */
    private static void settleTouched(MinecraftServer server) {
        if (TOUCHED.isEmpty()) return;
        // Copy, then clear, before settling. settle() removes players from TOUCHED, which would
        // break an iteration over the set itself.
        List<ServerPlayer> players = List.copyOf(TOUCHED);
        TOUCHED.clear();
        for (ServerPlayer player : players) {
            // Skip player objects that are no longer the online one.
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) settle(player, false);
        }
    }

    /**
     * Make the ring slots and the worn rings agree: rings whose copy left the
     * slots come off, new rings in the slots go on.
     *
     * @param byHand true when the player changed the slots by hand; rings in
     *     the slots are then put on anew instead of being matched to a worn ring.
     * @return the rings taken off, by the shown copy that stood for them.
     */
    static Map<ItemStack, ItemStack> settle(ServerPlayer player, boolean byHand) {
        // A call made while our own slot writes are running returns an empty map and changes
        // nothing.
        if (busy || player instanceof FakePlayer) return Map.of();
        IDynamicStackHandler slots = slots(player);
        if (slots == null) return Map.of();
        // Removed before mirror() at the end, because mirror() does nothing for players still in
        // TOUCHED.
        TOUCHED.remove(player);
        // Keyed by stack identity, so two equal copies stay separate entries.
        Map<ItemStack, ItemStack> pulled = new IdentityHashMap<>();
        busy = true;
        try {
            Map<ItemStack, ItemStack> shown = shown(player);
            RingState state = player.getExistingDataOrNull(GLAttachments.RING);
            ItemStack ring = worn(state, false);
            ItemStack other = worn(state, true);
            // Membership by identity: an equal but different stack does not count as the shown
            // copy.
            Set<ItemStack> present = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int i = 0; i < slots.getSlots(); i++) {
                ItemStack stack = slots.getStackInSlot(i);
                if (!stack.isEmpty()) present.add(stack);
            }
            // Find the shown copies that left the slots.
            ItemStack ringLeft = null;
            ItemStack otherLeft = null;
            // Iterates over a snapshot because shown is modified inside the loop.
            for (Map.Entry<ItemStack, ItemStack> entry : List.copyOf(shown.entrySet())) {
                ItemStack copy = entry.getKey();
                ItemStack worn = entry.getValue();
                if (present.contains(copy)) continue;
                shown.remove(copy);
                // A move may have replaced the copy with an equal stack:
                // re-key to that one.
                int same = copy.isEmpty() ? -1 : sameAs(slots, shown, copy);
                if (same >= 0) {
                    shown.put(slots.getStackInSlot(same), worn);
                    continue;
                }
                // The entry is already removed and the ring stays worn, so mirror() shows a fresh
                // copy at the end.
                if (RingService.staysOn(player, worn)) {
                    // The ring cannot come off: the copy taken by hand goes away.
                    ItemStack taken = TAKEN.get();
                    // A count of 0 makes the taken stack empty, so the copy taken by hand
                    // vanishes.
                    if (ShownRings.shown(taken) && RingSlot.isSameRing(taken, worn)) taken.setCount(0);
                    continue;
                }
                // Compared by identity with the current worn rings. A copy whose ring is no longer
                // worn is just dropped.
                if (worn == ring) ringLeft = copy;
                else if (worn == other) otherLeft = copy;
            }
            if (otherLeft != null) pulled.put(otherLeft, RingService.pullOffOther(player, true));
            if (ringLeft != null) pulled.put(ringLeft, RingService.pullOff(player, true));
            // Turn the copy of each ring taken off into the real ring: the
            // stack taken by hand, else the copy itself, else a loose one.
            ItemStack taken = TAKEN.get();
            pulled.forEach((copy, off) -> {
                if (off.isEmpty()) return;
                // Preference: the stack taken by hand if it is the same ring, then the copy itself
                // if not empty, then whatever ShownRings.loose finds.
                ItemStack moved = ShownRings.shown(taken) && RingSlot.isSameRing(taken, off) ? taken
                    : !copy.isEmpty() ? copy : ShownRings.loose(player, off);
                // When loose() returns null, no stack is made real.
                if (moved != null) ShownRings.makeReal(moved, off);
            });
            // Rings in the slots that no copy stands for: match them to a worn
            // ring, or put them on.
            for (int i = 0; i < slots.getSlots(); i++) {
                ItemStack stack = slots.getStackInSlot(i);
                // Only ring items that no copy entry stands for.
                if (!(stack.getItem() instanceof RingItem) || shown.containsKey(stack)) continue;
                // By hand, a new ring in a slot is always worn anew, never matched to a worn ring.
                ItemStack worn = byHand ? null : unshown(player, shown, stack);
                if (worn != null) {
                    shown.put(stack, worn);
                } else {
                    wear(player, slots, shown, i, stack);
                }
            }
        } finally {
            // Cleared before mirror(), which returns at once while busy.
            busy = false;
        }
        mirror(player);
        return pulled;
    }

    /**
     * True when the ring slots no longer match what we show: a ring without a
     * copy entry, or a ring count that differs from the shown or worn rings.
     */
    static boolean drifted(ServerPlayer player) {
        if (player instanceof FakePlayer) return false;
        IDynamicStackHandler slots = slots(player);
        if (slots == null) return false;
        Map<ItemStack, ItemStack> shown = shown(player);
        int rings = 0;
        for (int i = 0; i < slots.getSlots(); i++) {
            ItemStack stack = slots.getStackInSlot(i);
            if (!(stack.getItem() instanceof RingItem)) continue;
            if (!shown.containsKey(stack)) return true;
            rings++;
        }
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        // + binds tighter than !=, so the ring count is compared with the number of worn rings.
        // Two ring stacks with one ring worn count as drift.
        return rings != shown.size()
            || rings != (worn(state, false).isEmpty() ? 0 : 1)
            + (worn(state, true).isEmpty() ? 0 : 1);
    }

    /**
     * Make the ring slots show exactly the worn rings: stale or duplicate
     * copies are cleared or refreshed, rings that are not worn are given back,
     * and worn rings without a copy are shown.
     */
    public static void mirror(ServerPlayer player) {
        // A player waiting for a settle is skipped. The settle calls mirror() itself once done.
        if (busy || player instanceof FakePlayer || TOUCHED.contains(player)) return;
        IDynamicStackHandler slots = slots(player);
        if (slots == null) return;
        busy = true;
        try {
            Map<ItemStack, ItemStack> shown = shown(player);
            RingState state = player.getExistingDataOrNull(GLAttachments.RING);
            ItemStack ring = worn(state, false);
            ItemStack other = worn(state, true);
            // Keep one copy per worn ring; clear copies of rings no longer worn
            // and second copies of the same ring.
            Map<ItemStack, ItemStack> kept = new IdentityHashMap<>();
            for (int i = 0; i < slots.getSlots(); i++) {
                ItemStack stack = slots.getStackInSlot(i);
                ItemStack worn = shown.get(stack);
                if (stack.isEmpty() || worn == null) continue;
                // The first copy of each worn ring wins. Later copies of the same ring, and copies
                // of rings no longer worn, are cleared.
                if ((worn == ring || worn == other) && !kept.containsValue(worn)) {
                    if (ShownRings.shows(stack, worn)) {
                        kept.put(stack, worn);
                    } else {
                        // The copy is out of date: replace it with a fresh one.
                        kept.put(put(slots, i, worn), worn);
                    }
                } else {
                    slots.setStackInSlot(i, ItemStack.EMPTY);
                }
            }
            // Refills the same map in place, because it is the one held in SHOWN.
            shown.clear();
            shown.putAll(kept);
            for (int i = 0; i < slots.getSlots(); i++) {
                ItemStack stack = slots.getStackInSlot(i);
                if (!(stack.getItem() instanceof RingItem) || shown.containsKey(stack)) continue;
                ItemStack worn = unshown(player, shown, stack);
                if (worn != null) {
                    // The stack in the slot is replaced by a fresh copy, and that copy becomes the
                    // key.
                    shown.put(put(slots, i, worn), worn);
                } else {
                    // Not worn: clear the slot and give a real ring back; a
                    // shown copy is simply dropped.
                    slots.setStackInSlot(i, ItemStack.EMPTY);
                    // Only a real ring goes back to the player; a shown copy is not the player's
                    // item.
                    if (!ShownRings.shown(stack)) give(player, stack);
                }
            }
            // The first-finger ring is shown first, so it takes the earlier free slot.
            show(player, slots, shown, ring);
            show(player, slots, shown, other);
        } finally {
            busy = false;
        }
    }

    /**
     * A ring was put in a ring slot: wear it on the first finger, or on the
     * other when one ring is already worn. Refused when both are taken.
     */
    private static void wear(ServerPlayer player, IDynamicStackHandler slots, Map<ItemStack, ItemStack> shown, int index, ItemStack stack) {
        RingState state = RingService.worn(player);
        // Any state returned by RingService.worn is treated as a ring already on the first finger.
        boolean second = state != null;
        // With both fingers taken, RingService is not called at all.
        RingService.Outcome outcome = second && !state.other().isEmpty()
            ? RingService.Outcome.REFUSED
            : second
                ? RingService.putOnOther(player, stack, before -> {})
                : RingService.putOn(player, stack, before -> {});
        switch (outcome) {
            case WORN -> {
                RingState now = player.getData(GLAttachments.RING);
                ItemStack worn = second ? now.other() : now.ring();
                // Mapped to the worn ring as stored after putting it on, not to the stack that was
                // inserted.
                shown.put(put(slots, index, worn), worn);
            }
            case REFUSED -> {
                slots.setStackInSlot(index, ItemStack.EMPTY);
                // A shown copy is not the player's item.
                if (!ShownRings.shown(stack)) give(player, stack);
            }
            case FLEW_OFF -> {
                slots.setStackInSlot(index, ItemStack.EMPTY);
                // Close the open screen on the next tick.
                player.server.tell(new TickTask(player.server.getTickCount(), player::closeContainer));
            }
            default -> {}
        }
    }

    /**
     * Show a worn ring that has no copy in the slots. Prefers an empty slot,
     * then a slot holding something that is not a ring, moving that item into
     * the player's inventory.
     */
    private static void show(ServerPlayer player, IDynamicStackHandler slots, Map<ItemStack, ItemStack> shown, ItemStack worn) {
        if (worn.isEmpty() || shown.containsValue(worn)) return;
        int free = -1;
        // Both loops stop once a free slot is found.
        for (int i = 0; i < slots.getSlots() && free < 0; i++) {
            if (slots.getStackInSlot(i).isEmpty()) free = i;
        }
        for (int i = 0; i < slots.getSlots() && free < 0; i++) {
            ItemStack stack = slots.getStackInSlot(i);
            if (stack.getItem() instanceof RingItem) continue;
            // Simulate first, so the extraction only runs when something can actually come out.
            if (!slots.extractItem(i, stack.getCount(), true).isEmpty()) {
                give(player, slots.extractItem(i, stack.getCount(), false));
                // Use the slot only if extraction really emptied it.
                if (slots.getStackInSlot(i).isEmpty()) free = i;
            }
        }
        if (free >= 0) shown.put(put(slots, free, worn), worn);
    }

    private static ItemStack put(IDynamicStackHandler slots, int index, ItemStack worn) {
        // The returned instance is the key stored in shown, and keys are matched by identity
        // against getStackInSlot.
        ItemStack copy = ShownRings.toShow(worn);
        slots.setStackInSlot(index, copy);
        return copy;
    }

    /** The first slot holding an unmapped stack that matches {@code copy}, or -1. */
    private static int sameAs(IDynamicStackHandler slots, Map<ItemStack, ItemStack> shown, ItemStack copy) {
        for (int i = 0; i < slots.getSlots(); i++) {
            ItemStack stack = slots.getStackInSlot(i);
            // matches() compares whole stacks, not identity, so it finds an equal stack that
            // replaced a copy.
            if (!stack.isEmpty() && !shown.containsKey(stack) && ItemStack.matches(stack, copy)) return i;
        }
        return -1;
    }

    /**
     * The worn ring, not shown yet, that the stack is the same ring as; the
     * first finger is tried first.
     */
    @Nullable
    private static ItemStack unshown(ServerPlayer player, Map<ItemStack, ItemStack> shown, ItemStack stack) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        // The first finger is tried before the other.
        for (ItemStack worn : List.of(worn(state, false), worn(state, true))) {
            if (!shown.containsValue(worn) && RingSlot.isSameRing(worn, stack)) return worn;
        }
        return null;
    }

    private static ItemStack worn(@Nullable RingState state, boolean other) {
        // EMPTY when there is no state or no ring is worn, for both fingers.
        return state != null && state.isWorn()
            ? other ? state.other() : state.ring()
            : ItemStack.EMPTY;
    }

    private static Map<ItemStack, ItemStack> shown(ServerPlayer player) {
        // Created on first use. SHOWN is weak-keyed, so the map goes away with the player object.
        return SHOWN.computeIfAbsent(player, key -> new IdentityHashMap<>());
    }

    @Nullable
    private static IDynamicStackHandler slots(Player player) {
        return CuriosApi.getCuriosInventory(player)
            .flatMap(curios -> curios.getStacksHandler(SLOT))
            .map(ICurioStacksHandler::getStacks)
            .orElse(null);
    }

    private static int othersIn(Player player, int index) {
        IDynamicStackHandler slots = slots(player);
        if (slots == null) return 0;
        int count = 0;
        for (int i = 0; i < slots.getSlots(); i++) {
            // The slot being equipped is excluded, so a ring does not count against itself.
            if (i != index && slots.getStackInSlot(i).getItem() instanceof RingItem) count++;
        }
        return count;
    }

    private static boolean wornAlready(Player player, ItemStack stack) {
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return RingSlot.isSameRing(worn(state, false), stack)
            || RingSlot.isSameRing(worn(state, true), stack);
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // Dropped at the player when the inventory cannot take it.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static final class Curio implements ICurioItem {
        @Override
        public boolean canEquip(SlotContext context, ItemStack stack) {
            // Only real ring slots of players.
            if (context.cosmetic() || !SLOT.equals(context.identifier())) return false;
            if (!(context.entity() instanceof Player player)) return false;
            // A copy of a ring already worn may always go in.
            if (wornAlready(player, stack)) return true;

            if (player.isSpectator() || player instanceof FakePlayer) return false;
            // Refused while the light for the ring's spectrum is off.
            if (!Lights.on(RingItem.spectrum(stack))) return false;

            RingBond bond = RingItem.bond(stack);
            // A bond blocks a non-bearer only when the server config enforces bonds.
            if (bond != null && !bond.isBearer(player) && GLConfig.SERVER.enforceBond()) return false;

            // At most one ring in the other slots, and only if a second ring is allowed.
            int others = othersIn(player, context.index());
            // && binds tighter than ||. With zero other rings the answer is true. With one, it
            // follows the config. With two or more, it is false.
            return others == 0 || others == 1 && GLConfig.SERVER.rings().allowsSecondRing();
        }

        @Override
        public boolean canUnequip(SlotContext context, ItemStack stack) {
            // A ring that must stay on cannot be taken out of the slot.
            return !(context.entity() instanceof Player player)
                || !RingService.staysOn(player, stack);
        }

        @Override
        public ICurio.DropRule getDropRule(SlotContext context, DamageSource source, boolean recentlyHit, ItemStack stack) {
            // Rings stay with the player on death.
            return ICurio.DropRule.ALWAYS_KEEP;
        }

        // The overload with a looting level: same rule.
        @Override
        public ICurio.DropRule getDropRule(SlotContext context, DamageSource source, int lootingLevel, boolean recentlyHit, ItemStack stack) {
            // Same as the other overload: the ring is always kept.
            return ICurio.DropRule.ALWAYS_KEEP;
        }
    }
}
