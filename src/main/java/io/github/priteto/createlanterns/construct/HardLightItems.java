/*
 * Manages hard light copies of items on the server. copyLookedAt casts a ray for a dropped item,
 * strips its components with copyOf and stores the result as a blueprint. summon marks a blueprint
 * stack with a HARD_LIGHT record holding a fresh summon id, puts it in a free inventory slot and
 * records it in OUT by player and blueprint slot. On every player tick, sweep checks the
 * inventory, the cursor and open menus against OUT and FADED: stray copies are removed and their
 * contents given back, and copies that faded or stayed unseen too long are dismissed. wear pays
 * durability loss from ring energy and marks copies whose owner cannot pay in FADED, and the event
 * handlers stop copies from being thrown, dropped into the world or used to place things.
 */
package io.github.priteto.createlanterns.construct;

import com.simibubi.create.content.contraptions.mounted.MinecartContraptionItem;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.Tacz;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.power.Willpower;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.CorpsSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingEventType;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BottleItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.LeadItem;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SaddleItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Hard light copies of dropped items. A looked-at item is saved as a blueprint, a
 * blueprint is summoned into a free inventory slot, and copies that are lost, moved out
 * of the player's inventory or run out of energy are taken away again.
 */
@EventBusSubscriber(modid = "createlanterns")
public final class HardLightItems {

    /** Parts each item of a copied stack counts for. */
    public static final int PARTS_PER_ITEM = 4;
    /** Ticks an out copy may go unseen before it is dismissed. */
    private static final int MISSING_TICKS = 20;
    /**
     * Length of the look ray in blocks for copyLookedAt; lookedAt cuts the ray short at the first
     * block outline it meets.
     */
    private static final double REACH = 16.0;
    /**
     * Each item entity's box is grown by this much on every side before the ray test, so a ray
     * that passes within 0.3 of a small item still picks it.
     */
    private static final double AIM_SLACK = 0.3;

    /** Components never carried over to a copy: damage and those that hold other things. */
    private static final Set<DataComponentType<?>> NEVER_COPIED = Set.of(
            DataComponents.DAMAGE, DataComponents.CONTAINER, DataComponents.BUNDLE_CONTENTS,
            DataComponents.CHARGED_PROJECTILES, DataComponents.CONTAINER_LOOT,
            DataComponents.BLOCK_ENTITY_DATA, DataComponents.ENTITY_DATA,
            DataComponents.BUCKET_ENTITY_DATA, DataComponents.BEES);

    /** Items that can never become a copy, besides those the config forbids. */
    public static final TagKey<Item> FORBIDDEN = TagKey.create(Registries.ITEM,
            CreateLanterns.id("not_in_constructs"));

    /**
     * Namespace checked in takesFromHand: any block registered under it counts as one that may
     * take the held item.
     */
    private static final String CREATE = "create";
    /** TACZ blocks that take a gun from the hand. */
    private static final Set<ResourceLocation> HOLDS_GUNS = Set.of(
            ResourceLocation.fromNamespaceAndPath("tacz", "gun_pegboard"),
            ResourceLocation.fromNamespaceAndPath("tacz", "glow_gun_pegboard"),
            ResourceLocation.fromNamespaceAndPath("tacz", "gun_display_case"),
            ResourceLocation.fromNamespaceAndPath("tacz", "statue"));

    /** Copies out per player and blueprint slot. */
    private static final Map<UUID, Map<Integer, Out>> OUT = new HashMap<>();
    /** Summons that ran out of energy and wait to be dismissed. */
    private static final Set<UUID> FADED = new HashSet<>();

    /**
     * Record of one summoned copy. summon matches the summon id in the HardLightItem on the stack,
     * parts is fixed when the copy is made, and missing counts the sweeps in a row in which the
     * copy was not found; it is reset to 0 whenever the copy is seen.
     */
    private static final class Out {
        final UUID summon;
        final int parts;
        int missing;

        Out(UUID summon, int parts) {
            this.summon = summon;
            this.parts = parts;
        }
    }

    /**
     * Only static members; never instantiated.
     */
    private HardLightItems() {
    }

    /**
     * The empty check comes first, so an empty stack never counts as a copy even if it still
     * carries the component, for example after wear set its count to 0.
     */
    public static boolean isHardLight(ItemStack stack) {
        return !stack.isEmpty() && stack.has(GLDataComponents.HARD_LIGHT);
    }

    /**
     * Null means "not a copy"; most checks in this class test that result instead of calling has.
     */
    public static @Nullable HardLightItem light(ItemStack stack) {
        return stack.isEmpty() ? null : stack.get(GLDataComponents.HARD_LIGHT);
    }

    /** Parts a stack counts for: four per item, at least one item. */
    public static int parts(ItemStack item) {
        // Example: a stack of 3 counts for 12 parts; a stack of 0 still counts for 4 because of
        // the floor of one item.
        return Math.max(1, item.getCount()) * PARTS_PER_ITEM;
    }

    /** Whether a seen stack may be copied; copies of copies are not. */
    public static boolean mayCopy(ItemStack stack) {
        return mayBeMade(stack) && !isHardLight(stack);
    }

    /** Whether this stack can become a copy at all, ignoring whether it already is one. */
    public static boolean mayBeMade(ItemStack stack) {
        // The ring item itself, the data tag and the server config list each rule a stack out on
        // their own.
        if (stack.isEmpty() || stack.getItem() instanceof RingItem || stack.is(FORBIDDEN)
                || GLConfig.SERVER.constructs().isForbidden(stack)) {
            return false;
        }
        // Guns only when they reload from the ring.
        return !Tacz.isGun(stack) || Tacz.reloadsFromTheRing(stack);
    }

    /** The nearest dropped item along the look of the wielder within reach, if any. */
    public static @Nullable ItemEntity lookedAt(Player player, double reach) {
        Level level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        // The ray stops at block outlines and ignores fluids, so items behind a wall cannot be
        // picked; wall is the hit point, or the far end when nothing is hit.
        Vec3 wall = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player)).getLocation();
        // The search box spans eye to wall and is grown by one block, so items lying a little off
        // the line are still candidates for the exact test below.
        AABB along = new AABB(eye, wall).inflate(1.0);

        ItemEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, along,
                candidate -> candidate.isAlive() && !candidate.getItem().isEmpty())) {
            // AABB.clip gives the point where the eye-to-wall segment enters the widened box, or
            // empty when it misses.
            Optional<Vec3> hit = item.getBoundingBox().inflate(AIM_SLACK).clip(eye, wall);
            if (hit.isEmpty()) {
                continue;
            }
            // Squared distance to the entry point is enough for comparing, so the item whose box
            // the ray enters first wins, not the one whose centre is closest.
            double distance = eye.distanceToSqr(hit.get());
            if (distance < best) {
                best = distance;
                nearest = item;
            }
        }
        // Null when no candidate box is crossed by the ray.
        return nearest;
    }

    // -- copying ------------------------------------------------------------

    /**
     * A copy of a stack with only the components that may be carried over, taken from
     * the unloaded form of a gun.
     */
    public static ItemStack copyOf(ItemStack seen, HolderLookup.Provider registries) {
        // The copy starts from the item and count alone, so it has only the item's default
        // components; the patch applied below adds back what may be kept.
        ItemStack copy = new ItemStack(seen.getItemHolder(), seen.getCount());
        DataComponentPatch.Builder kept = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry
                : Tacz.unloaded(seen).getComponentsPatch().entrySet()) {
            // Empty values in a patch mark removed default components. They are skipped, so a
            // default removed on the seen stack stays present on the copy.
            if (!entry.getValue().isEmpty() && keeps(entry.getKey(), entry.getValue().get(), registries)) {
                keep(kept, entry.getKey(), entry.getValue().get());
            }
        }
        copy.applyComponents(kept.build());
        return copy;
    }

    /**
     * Patch entries are typed only by wildcard; this casts the value to the component's own type
     * so the builder accepts it. The value and type come from the same entry.
     */
    private static <T> void keep(DataComponentPatch.Builder kept, DataComponentType<T> type, Object value) {
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        kept.set(type, typed);
    }

    /**
     * A component is kept only when it is not in NEVER_COPIED, not one the mod writes itself, and
     * its encoded form holds no item stack or fluid amount anywhere. When encoding fails contents
     * is null, holdsThings sees nothing, and the component is kept.
     */
    private static boolean keeps(DataComponentType<?> type, Object value, HolderLookup.Provider registries) {
        return !NEVER_COPIED.contains(type) && !isOwn(type) && !holdsThings(contents(type, value, registries));
    }

    /** The components hard light itself writes, never copied themselves. */
    private static boolean isOwn(DataComponentType<?> type) {
        // Compared by identity against the registered component types.
        return type == GLDataComponents.HARD_LIGHT.get()
                || type == GLDataComponents.BOND.get()
                || type == GLDataComponents.CHARGE.get()
                || type == GLDataComponents.BATTERY_CHARGE.get()
                || type == GLDataComponents.CORE_CHARGE.get();
    }

    /**
     * Encodes a component value to NBT with registry-aware ops so references to registry entries
     * can be written; the tag is only inspected, never stored.
     */
    private static <T> @Nullable Tag contents(DataComponentType<T> type, Object value,
                                              HolderLookup.Provider registries) {
        // Components without a codec are not saved, so there is nothing to look inside.
        if (type.codec() == null) {
            return null;
        }
        try {
            // An encoding error yields an empty result and so null; an exception thrown by the
            // codec is turned into null as well.
            return type.codec().encodeStart(registries.createSerializationContext(NbtOps.INSTANCE),
                            (T) value).result().orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Whether a component carries a stack or a fluid amount, wherever it sits. */
    private static boolean holdsThings(@Nullable Tag tag) {
        // Walks compounds and lists depth-first and returns at the first thing found. Any other
        // tag type, such as a number or string, never holds things.
        if (tag instanceof CompoundTag data) {
            if (isThing(data)) {
                return true;
            }
            for (String key : data.getAllKeys()) {
                if (holdsThings(data.get(key))) {
                    return true;
                }
            }
        } else if (tag instanceof ListTag list) {
            for (Tag element : list) {
                if (holdsThings(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A compound is an item stack when it has a parseable string id, a numeric count, and the id
     * names a registered item other than the registry's default entry. Without a count it is
     * checked as a fluid amount instead. Example: an id of stone with count 3 is a thing; the same
     * id without count or amount is not.
     */
    private static boolean isThing(CompoundTag data) {
        ResourceLocation id = data.contains("id", Tag.TAG_STRING)
                ? ResourceLocation.tryParse(data.getString("id")) : null;
        if (id == null) {
            return false;
        }
        // Both spellings of the count key are accepted.
        if (data.contains("count", Tag.TAG_ANY_NUMERIC) || data.contains("Count", Tag.TAG_ANY_NUMERIC)) {
            return BuiltInRegistries.ITEM.containsKey(id) && !id.equals(BuiltInRegistries.ITEM.getDefaultKey());
        }
        return data.contains("amount", Tag.TAG_ANY_NUMERIC) && BuiltInRegistries.FLUID.containsKey(id)
                && !id.equals(BuiltInRegistries.FLUID.getDefaultKey());
    }

    /**
     * Saves the looked-at item as a blueprint in a slot. Server side.
     *
     * @return true when an item was looked at, even if it was refused.
     */
    public static boolean copyLookedAt(ServerPlayer player, int slot) {
        ItemEntity seen = lookedAt(player, REACH);
        if (seen == null) {
            return false;
        }
        // A refused copy still returns true so the caller knows an item was aimed at; the refusal
        // sound tells the player.
        if (!GLConfig.SERVER.constructs().copyItems() || !mayCopy(seen.getItem())) {
            refuse(player);
            return true;
        }

        LanternProfile profile = RingService.profile(player);
        ItemStack copy = copyOf(seen.getItem(), player.registryAccess());
        // The stack is capped at maxParts divided by PARTS_PER_ITEM items, at least one. Example:
        // maxParts 30 gives 7 items after integer division, so a seen stack of 64 becomes 7; a
        // maxParts below 4 still allows one.
        int most = Math.max(1, profile.maxParts() / PARTS_PER_ITEM);
        if (copy.getCount() > most) {
            copy.setCount(most);
        }
        String name = Blueprint.cleanName(copy.getHoverName().getString());
        // Replaces whatever blueprint the slot held before.
        profile.setBlueprint(slot, Optional.of(Blueprint.ofItem(name, copy)));
        RingService.train(player, 0.1F);
        // The profile is sent after the blueprint is stored so the client sees the new blueprint.
        RingService.sendProfile(player);

        ServerLevel level = player.serverLevel();
        Vec3 at = seen.getBoundingBox().getCenter();
        // The burst appears at the centre of the seen item, not at the player's hand.
        LightFx.send(level, LightFx.Kind.BURST, at, new Vec3(0.2, 0.2, 0.2), light(player), 24.0F, player);
        level.playSound(null, at.x, at.y, at.z, GLSounds.CONSTRUCT_FORM.get(),
                SoundSource.PLAYERS, 0.7F, 1.4F);
        return true;
    }

    /**
     * Builds the blueprint as hard light in a free inventory slot, paying the energy
     * cost. Server side.
     */
    static boolean summon(ServerPlayer player, int slot, Blueprint blueprint,
                          RingState state, float cost) {
        // The blueprint is checked again because config or tags may have changed since it was
        // saved; mayBeMade does not care whether the stack is already hard light.
        if (!GLConfig.SERVER.constructs().copyItems() || !mayBeMade(blueprint.item())) {
            return false;
        }
        Inventory inventory = player.getInventory();
        int where = freeSlot(inventory);
        // A negative index means freeSlot found no empty main inventory slot.
        if (where < 0) {
            // No free slot. A copy is never dropped at the feet.
            refuse(player);
            return false;
        }

        Spectrum band = light(player);
        // A fresh id ties this stack to its OUT entry; any older stack from the same blueprint
        // slot keeps its old id, fails isLive and is removed by the next sweep.
        UUID summon = UUID.randomUUID();
        ItemStack made = blueprint.item();
        HardLightItem light = new HardLightItem(player.getUUID(), slot, summon, band.hardLight());
        // The component is set before arming and before the stack goes into the inventory.
        made.set(GLDataComponents.HARD_LIGHT.get(), light);
        // Energy is paid once, when the copy is made; later durability loss is paid through wear.
        state.addEnergy(-cost);
        HardLightGuns.arm(made, light, player, state);
        inventory.setItem(where, made);

        // put replaces any earlier record for this blueprint slot without taking that copy away;
        // the older copy then no longer matches and sweep clears it.
        OUT.computeIfAbsent(player.getUUID(), id -> new HashMap<>())
                .put(slot, new Out(summon, parts(made)));

        // Marks the blueprint slot as active in the profile; dismiss clears the mark.
        RingService.profile(player).setActive(slot, true);
        RingService.train(player, 0.05F);
        RingService.sync(player, state);
        RingService.sendProfile(player);
        Vec3 hand = hand(player);
        LightFx.send(player.serverLevel(), LightFx.Kind.BURST, hand, new Vec3(0.2, 0.2, 0.2), band, 20.0F);
        player.serverLevel().playSound(null, hand.x, hand.y, hand.z, GLSounds.CONSTRUCT_FORM.get(),
                SoundSource.PLAYERS, 0.7F, 1.3F);
        RingService.sendEvent(player, RingEventType.CONSTRUCT_SUMMONED);
        CorpsSounds.powerOn(player);
        return true;
    }

    /** The selected slot when free, otherwise a free hotbar slot, otherwise any free main slot. */
    private static int freeSlot(Inventory inventory) {
        // Example: selected slot 2 is full and hotbar slot 5 is empty, so 5 is returned. Only the
        // main item list is searched, so armor and offhand slots are never used.
        if (inventory.getItem(inventory.selected).isEmpty()) {
            return inventory.selected;
        }
        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            if (inventory.getItem(i).isEmpty()) {
                return i;
            }
        }
        for (int i = Inventory.getSelectionSize(); i < inventory.items.size(); i++) {
            if (inventory.getItem(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a slot currently has a copy out. Server side. */
    public static boolean isOut(ServerPlayer player, int slot) {
        Map<Integer, Out> mine = OUT.get(player.getUUID());
        // dismiss drops a player's map once it is empty, so a missing map simply means nothing is
        // out.
        return mine != null && mine.containsKey(slot);
    }

    /** How many copies a player has out. Server side. */
    public static int out(ServerPlayer player) {
        Map<Integer, Out> mine = OUT.get(player.getUUID());
        return mine == null ? 0 : mine.size();
    }

    /** Sum of the parts held for the copies a player has out. Server side. */
    public static int parts(ServerPlayer player) {
        // Sums the parts stored at summon time, not the current counts, so a copy that was partly
        // used up still counts for its full size.
        Map<Integer, Out> mine = OUT.get(player.getUUID());
        if (mine == null) {
            return 0;
        }
        int parts = 0;
        for (Out out : mine.values()) {
            parts += out.parts;
        }
        return parts;
    }

    /** Dismisses a copy from its slot. Server side. */
    public static void dismiss(ServerPlayer player, int slot, boolean fade) {
        // The record is removed first and an empty per-player map dropped, so isOut and out report
        // the change at once; with no record for the slot the method does nothing else.
        Map<Integer, Out> mine = OUT.get(player.getUUID());
        Out out = mine == null ? null : mine.remove(slot);
        if (mine != null && mine.isEmpty()) {
            OUT.remove(player.getUUID());
        }
        if (out == null) {
            return;
        }
        RingService.profile(player).setActive(slot, false);
        // Removal goes by summon id, so only this copy is taken, even when other copies are in the
        // inventory.
        takeAway(player, out.summon);
        FADED.remove(out.summon);
        // Without fade there are no effects and no event; onToss plays its own fade at the thrown
        // item's position.
        if (fade) {
            faded(player, hand(player));
            RingService.sendEvent(player, RingEventType.CONSTRUCT_DISMISSED);
        }
    }

    /** Dismisses every copy a player has out. Server side. */
    public static void dismissAll(ServerPlayer player, boolean fade) {
        Map<Integer, Out> mine = OUT.get(player.getUUID());
        if (mine == null) {
            return;
        }
        // The keys are copied first because dismiss removes entries from the map being walked.
        for (Integer slot : List.copyOf(mine.keySet())) {
            dismiss(player, slot, fade);
        }
    }

    /** Dismisses and forgets a player's copies. */
    public static void forget(ServerPlayer player) {
        dismissAll(player, false);
        OUT.remove(player.getUUID());
    }

    /** Forgets all copies. */
    public static void clear() {
        // Only the records are dropped. Copies still held then fail isLive and the next sweep
        // removes them from inventories.
        OUT.clear();
        FADED.clear();
    }

    // -- upkeep ---------------------------------------------------------------

    /** Removes a copy from the inventory, the cursor and open menus, giving back what it held. */
    private static void takeAway(ServerPlayer player, UUID summon) {
        Inventory inventory = player.getInventory();
        // getContainerSize covers armor and offhand slots as well as the main items.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isSummon(stack, summon)) {
                // For inventory slots the stack is settled, cleared, then its contents are given
                // back.
                HardLightGuns.settle(player, stack);
                inventory.setItem(i, ItemStack.EMPTY);
                giveBackContents(player, stack);
            }
        }

        AbstractContainerMenu menu = player.containerMenu;
        if (isSummon(menu.getCarried(), summon)) {
            HardLightGuns.settle(player, menu.getCarried());
            // Contents are given back before the cursor is cleared, because getCarried returns the
            // empty stack afterwards.
            giveBackContents(player, menu.getCarried());
            menu.setCarried(ItemStack.EMPTY);
        }
        for (AbstractContainerMenu open : menus(player)) {
            for (Slot slot : open.slots) {
                // Slots backed by the player inventory are skipped; the first loop already handled
                // them.
                if (!(slot.container instanceof Inventory) && isSummon(slot.getItem(), summon)) {
                    giveBackContents(player, slot.getItem());
                    slot.set(ItemStack.EMPTY);
                }
            }
        }
        // Changes are broadcast so the client sees the copy vanish from its inventory and from any
        // open menu.
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Empty stacks carry no record and never match.
     */
    private static boolean isSummon(ItemStack stack, UUID summon) {
        HardLightItem light = light(stack);
        return light != null && light.summon().equals(summon);
    }

    /** The player inventory menu and the menu currently open, deduplicated. */
    private static List<AbstractContainerMenu> menus(ServerPlayer player) {
        // With no container open, containerMenu is the inventory menu itself, so it is listed once
        // and its slots are not scanned twice.
        return player.containerMenu == player.inventoryMenu
                ? List.of(player.inventoryMenu)
                : List.of(player.inventoryMenu, player.containerMenu);
    }

    /** Gives the player the items a removed copy held, except hard light. */
    private static void giveBackContents(ServerPlayer player, ItemStack stack) {
        // Each component other than the mod's own is encoded, and HardLight.collect gathers any
        // stacks held in the encoded tag into held.
        List<ItemStack> held = new ArrayList<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : stack.getComponentsPatch().entrySet()) {
            if (!entry.getValue().isEmpty() && !isOwn(entry.getKey())) {
                Tag contents = contents(entry.getKey(), entry.getValue().get(), player.registryAccess());
                if (contents != null) {
                    HardLight.collect(contents, player.registryAccess(), held);
                }
            }
        }
        for (ItemStack item : held) {
            // Hard light found inside a copy is never handed back.
            if (isHardLight(item)) {
                continue;
            }
            // Whatever does not fit in the inventory is dropped at the player.
            if (!player.getInventory().add(item)) {
                player.drop(item, false);
            }
        }
    }

    /**
     * A copy is live only when this player owns it, its summon id is not faded, and OUT holds a
     * record for its blueprint slot with the same summon id. Example: after a blueprint slot is
     * summoned again, the older copy's id differs and it is no longer live.
     */
    private static boolean isLive(ServerPlayer player, HardLightItem light) {
        if (!light.owner().equals(player.getUUID()) || FADED.contains(light.summon())) {
            return false;
        }
        Map<Integer, Out> mine = OUT.get(player.getUUID());
        Out out = mine == null ? null : mine.get(light.slot());
        return out != null && out.summon.equals(light.summon());
    }

    /** Removes stale copies and dismisses lost or faded ones. Server side, per tick. */
    static void sweep(ServerPlayer player) {
        // Forbidden copies are dismissed with fade first, before the general pass below treats
        // stacks by liveness.
        dismissForbidden(player);
        Map<Integer, Out> mine = OUT.get(player.getUUID());
        // With copying switched off or no ring worn, every copy is dismissed with fade. mine is
        // cleared so the missing count pass is skipped, while the scans below still remove any
        // stray copy.
        if (mine != null && (!GLConfig.SERVER.constructs().copyItems() || RingService.worn(player) == null)) {
            dismissAll(player, true);
            RingService.sendProfile(player);
            mine = null;
        }

        // Collects the summon ids of every live copy found this tick; the pass at the end uses it
        // to reset or raise missing counts.
        Set<UUID> seen = new HashSet<>();
        Inventory inventory = player.getInventory();
        boolean changed = false;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            HardLightItem light = light(stack);
            if (light == null) {
                continue;
            }
            if (isLive(player, light)) {
                seen.add(light.summon());
            } else {
                // A copy that is not live has no matching record, so it is just cleared and its
                // contents given back, with no dismissal.
                inventory.setItem(i, ItemStack.EMPTY);
                giveBackContents(player, stack);
                changed = true;
            }
        }

        // The stack held on the cursor in an open menu is checked the same way as inventory slots.
        AbstractContainerMenu menu = player.containerMenu;
        HardLightItem carried = light(menu.getCarried());
        if (carried != null) {
            if (isLive(player, carried)) {
                seen.add(carried.summon());
            } else {
                giveBackContents(player, menu.getCarried());
                menu.setCarried(ItemStack.EMPTY);
                changed = true;
            }
        }
        for (AbstractContainerMenu open : menus(player)) {
            for (Slot slot : open.slots) {
                // Inventory-backed slots were covered by the inventory loop above.
                if (slot.container instanceof Inventory) {
                    continue;
                }
                HardLightItem light = light(slot.getItem());
                if (light == null) {
                    continue;
                }
                // A live copy in another container goes back to the inventory if it fits, others are removed.
                ItemStack stack = slot.getItem();
                // The slot is cleared before the stack is added to the inventory, so the stack is
                // never in two places. A live copy that does not fit is removed like a stale one,
                // and its record then counts as missing.
                slot.set(ItemStack.EMPTY);
                changed = true;
                if (isLive(player, light) && inventory.add(stack)) {
                    seen.add(light.summon());
                } else {
                    giveBackContents(player, stack);
                }
            }
        }
        // Nothing is sent to the client on ticks where nothing was removed or moved.
        if (changed) {
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
        }
        if (mine == null) {
            return;
        }

        // The entries are copied first because dismiss removes them from mine.
        for (Map.Entry<Integer, Out> entry : List.copyOf(mine.entrySet())) {
            Out out = entry.getValue();
            // Faded is checked first, so a faded copy is dismissed with fade even if it was seen
            // this tick; removing the mark here also keeps FADED from growing.
            if (FADED.remove(out.summon)) {
                dismiss(player, entry.getKey(), true);
                RingService.sendProfile(player);
            } else if (seen.contains(out.summon) || player.hasInfiniteMaterials()) {
                out.missing = 0;
            } else if (++out.missing > MISSING_TICKS) {
                dismiss(player, entry.getKey(), false);
                RingService.sendProfile(player);
            }
        }
    }

    /** Dismisses live copies in the inventory that may no longer be made. */
    private static void dismissForbidden(ServerPlayer player) {
        // Quick exit when the player has nothing out.
        if (!OUT.containsKey(player.getUUID())) {
            return;
        }
        Inventory inventory = player.getInventory();
        boolean dismissed = false;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            HardLightItem light = light(stack);
            // Only live copies are dismissed here; copies that are not live are left for sweep to
            // clear.
            if (light != null && !mayBeMade(stack) && isLive(player, light)) {
                dismiss(player, light.slot(), true);
                dismissed = true;
            }
        }
        if (dismissed) {
            RingService.sendProfile(player);
        }
    }

    // -- wear & remove ---------------------------------------------------------

    /**
     * Wear on a copy is paid with the owner's ring energy; a copy whose owner cannot pay
     * fades. Returns false only for stacks that are not hard light.
     */
    public static boolean wear(ItemStack stack, int amount, ServerLevel level,
                               @Nullable LivingEntity user) {
        // Every hard light stack returns true, and this method never changes the stack's damage.
        HardLightItem light = light(stack);
        if (light == null) {
            return false;
        }
        // No wear, and users with infinite materials, cost nothing.
        if (amount <= 0 || (user != null && user.hasInfiniteMaterials())) {
            return true;
        }
        // The owner is looked up from the copy, not the user, so wear by anyone else is still
        // charged to the owner.
        ServerPlayer owner = level.getServer().getPlayerList()
                .getPlayer(light.owner());
        RingState state = owner == null ? null : RingService.worn(owner);
        // An offline owner, no worn ring, or a copy that is no longer live means the wear is free.
        if (owner == null || state == null || !isLive(owner, light)) {
            return true;
        }
        // Example: amount 2, itemWearCost 0.5, efficiency 1 and constructCost 1 give a cost of 1.0
        // energy.
        float cost = amount * GLConfig.SERVER.constructs().itemWearCost()
                * Willpower.efficiency(RingService.profile(owner).willpower())
                * LightPowers.constructCost(owner);
        // When the owner cannot pay, the copy is marked faded and emptied at once; the next sweep
        // dismisses its record with the fade effect.
        if (state.energy() < cost) {
            FADED.add(light.summon());
            stack.setCount(0);
            return true;
        }
        state.addEnergy(-cost);
        return true;
    }

    // -- slot rules ------------------------------------------------------------

    /** A copy may sit in the own inventory and nowhere else. */
    public static boolean mayPlaceIn(Slot slot, ItemStack stack) {
        // Stacks that are not copies may go anywhere; a copy only into slots backed by a player
        // inventory.
        return slot.container instanceof Inventory || !isHardLight(stack);
    }

    // -- moving & sources --------------------------------------------------------

    /** Carries the hard light of a stack over to a non-empty stack that is not hard light yet. */
    public static void carryOver(ItemStack from, ItemStack into) {
        // The same record is set on the result, so the new stack keeps the summon id and stays
        // live under the same OUT entry. A stack that is already hard light keeps its own record.
        HardLightItem light = from.get(GLDataComponents.HARD_LIGHT.get());
        if (light != null && !into.isEmpty() && !isHardLight(into)) {
            into.set(GLDataComponents.HARD_LIGHT.get(), light);
        }
    }

    // -- using it ---------------------------------------------------------------

    /** Items whose use places a block, a fluid or an entity, or fills or equips something. */
    static boolean placesThings(ItemStack stack) {
        // instanceof checks, so subclasses of each item class count too.
        Item item = stack.getItem();
        return item instanceof BlockItem || item instanceof BucketItem
                || item instanceof SpawnEggItem
                || item instanceof HangingEntityItem
                || item instanceof ArmorStandItem
                || item instanceof BoatItem || item instanceof MinecartItem
                || item instanceof EndCrystalItem || item instanceof BottleItem
                || item instanceof SaddleItem || item instanceof AnimalArmorItem
                || item instanceof LeadItem
                || item instanceof MinecartContraptionItem;
    }

    /** Blocks that may take the held item when used, all of Create's and TACZ gun holders included. */
    static boolean takesFromHand(BlockState state) {
        // Vanilla blocks are matched by class, Create blocks by namespace and the gun holders by
        // exact id.
        Block block = state.getBlock();
        return block instanceof FlowerPotBlock
                || block instanceof ComposterBlock
                || block instanceof JukeboxBlock
                || block instanceof LecternBlock
                || block instanceof ChiseledBookShelfBlock
                || block instanceof DecoratedPotBlock
                || block instanceof CampfireBlock
                || block instanceof VaultBlock
                || block instanceof AbstractCauldronBlock
                || block instanceof EndPortalFrameBlock
                || CREATE.equals(BuiltInRegistries.BLOCK.getKey(block).getNamespace())
                || HOLDS_GUNS.contains(BuiltInRegistries.BLOCK.getKey(block));
    }

    /** Entities that keep an item handed to them. */
    private static boolean keptFrom(Entity target) {
        // Handing a copy to one of these is cancelled in the entity interaction handlers.
        return target instanceof ItemFrame
                || target instanceof ArmorStand
                || target instanceof Piglin
                || target instanceof Allay;
    }

    // -- presentation -------------------------------------------------------------

    private static Spectrum light(ServerPlayer player) {
        // Without a worn ring the green spectrum is used.
        RingState state = RingService.worn(player);
        return state != null ? RingItem.spectrum(state.ring()) : GLRegistries.GREEN.get();
    }

    /**
     * A point 0.6 blocks ahead of the eyes along the look and 0.35 below them, where effects for
     * the hand are placed.
     */
    private static Vec3 hand(Player player) {
        return player.getEyePosition().add(player.getLookAngle().scale(0.6))
                .subtract(0.0, 0.35, 0.0);
    }

    /**
     * Only a sound is played; there are no particles.
     */
    private static void refuse(ServerPlayer player) {
        Vec3 hand = hand(player);
        player.serverLevel().playSound(null, hand.x, hand.y, hand.z,
                GLSounds.CONSTRUCT_REFUSE.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /**
     * Uses the owner's current ring color.
     */
    private static void faded(ServerPlayer player, Vec3 at) {
        ServerLevel level = player.serverLevel();
        LightFx.send(level, LightFx.Kind.BURST, at, new Vec3(0.15, 0.15, 0.15), light(player), 14.0F);
        level.playSound(null, at.x, at.y, at.z, GLSounds.CONSTRUCT_DISSOLVE.get(),
                SoundSource.PLAYERS, 0.6F, 1.3F);
    }

    /** Fade for a copy without a live owner, in the copy's own color. Server side only. */
    private static void fadedFromWorld(Level level, Vec3 at, HardLightItem light) {
        // On a client level nothing is shown; the color comes from the copy itself because there
        // is no owner to ask.
        if (level instanceof ServerLevel server) {
            Spectrum band = GLRegistries.byHardLight(light.color());
            LightFx.send(server, LightFx.Kind.BURST, at, new Vec3(0.15, 0.15, 0.15), band, 14.0F);
            server.playSound(null, at.x, at.y, at.z, GLSounds.CONSTRUCT_DISSOLVE.get(),
                    SoundSource.PLAYERS, 0.6F, 1.3F);
        }
    }

    // -- events ------------------------------------------------------------------

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs after the player's tick; client players are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            sweep(player);
        }
    }

    /** A copy cannot be thrown. Throwing it dismisses it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onToss(ItemTossEvent event) {
        HardLightItem light = light(event.getEntity().getItem());
        if (light == null) {
            return;
        }
        // Throwing is cancelled for every copy, live or not.
        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer player && isLive(player, light)) {
            // The thrown stack sits in the item entity, not in the inventory, so it is settled
            // here directly before the dismissal.
            HardLightGuns.settle(player, event.getEntity().getItem());
            // Dismissed without fade; the effect below is placed where the item was thrown.
            dismiss(player, light.slot(), false);
            faded(player, event.getEntity().position().add(0.0, 0.2, 0.0));
            RingService.sendEvent(player, RingEventType.CONSTRUCT_DISMISSED);
            RingService.sendProfile(player);
        } else {
            // A copy with no live owner only fades.
            fadedFromWorld(event.getEntity().level(), event.getEntity().position(), light);
        }
    }

    /** Hard light never enters the world as an item entity. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        HardLightItem light = light(item.getItem());
        if (light == null) {
            return;
        }
        // Any item entity carrying hard light is refused, whatever spawned it.
        event.setCanceled(true);
        // Items loaded from disk vanish without the fade.
        if (!event.loadedFromDisk()) {
            // Only new item entities show the fade effect.
            fadedFromWorld(event.getLevel(), item.position(), light);
        }
    }

    /** A copy never places anything, and blocks that could take it from the hand are not used. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!isHardLight(event.getItemStack())) {
            return;
        }
        // A copy that places nothing may still be used as an item, but blocks that could take it
        // from the hand are not activated.
        if (!placesThings(event.getItemStack())) {
            if (takesFromHand(event.getLevel().getBlockState(event.getPos()))) {
                event.setUseBlock(TriState.FALSE);
            }
            return;
        }
        // A copy that places things is blocked completely: item use, block use, and the event
        // itself with a failed result.
        event.setUseItem(TriState.FALSE);
        event.setUseBlock(TriState.FALSE);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Right click in the air is cancelled only for items that place things, such as buckets or
        // boats.
        if (!isHardLight(event.getItemStack()) || !placesThings(event.getItemStack())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    /** Nor is a copy used to place things on an entity or handed to one that keeps it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseOnEntity(PlayerInteractEvent.EntityInteract event) {
        // Same rule as onUseOnEntityAt; the two events cover both kinds of entity interaction.
        if (!isHardLight(event.getItemStack())) {
            return;
        }
        if (placesThings(event.getItemStack()) || keptFrom(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onUseOnEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // Placing items are stopped, and so is handing any copy to an entity that would keep it.
        if (!isHardLight(event.getItemStack())) {
            return;
        }
        if (placesThings(event.getItemStack()) || keptFrom(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /** The result of finishing a use, such as eating or drinking, stays hard light. */
    @SubscribeEvent
    static void onUsedUp(LivingEntityUseItemEvent.Finish event) {
        // Example: drinking a copied potion gives a bottle that carries the same hard light record
        // and stays tied to the same summon.
        carryOver(event.getItem(), event.getResultStack());
    }
}
