package io.github.priteto.createlanterns.construct;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.display.DisplayCaseBlockEntity;
import io.github.priteto.createlanterns.mixin.BrushableBlockEntityAccessor;
import io.github.priteto.createlanterns.registry.GLDataComponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The hard-light rules: which blocks a construct may hold, and how a block's
 * state and contents are stripped when it is copied or torn down.
 *
 * <p>What a block should not bring with it (a beehive's honey, a chest's
 * loot table) is removed by key and by the shape of its save, not by a list
 * of known machines.
 */
public final class HardLight {

    private HardLight() {
    }

    /**
     * Never allowed in a construct, whatever the config says.
     */
    public static final TagKey<Block> FORBIDDEN =
            TagKey.create(Registries.BLOCK, CreateLanterns.id("not_in_constructs"));

    public static final TagKey<Block> FIRES =
            TagKey.create(Registries.BLOCK, CreateLanterns.id("construct_fires"));

    /**
     * Test seam: while set, any state it accepts is allowed without
     * consulting tags or config.
     */
    @Nullable
    private static Predicate<BlockState> testOverride;

    public static void testOverride(@Nullable Predicate<BlockState> allowed) {
        testOverride = allowed;
    }

    /**
     * Blocks never captured into a construct: Create's fake tracks.
     */
    public static boolean leftOut(BlockState state) {
        return state.is(AllBlocks.FAKE_TRACK.get());
    }

    /**
     * Whether a block may be part of a construct: not air, not forbidden by
     * tag or config, no operator or spawner block, and not unbreakable.
     *
     * @param level read-only, used for the destroy speed check
     */
    public static boolean allowed(BlockGetter level, BlockPos pos, BlockState state) {
        // The override can only allow. A state it rejects still goes through the normal rules.
        if (testOverride != null && testOverride.test(state)) {
            return true;
        }
        if (state.isAir()
                || state.is(FORBIDDEN)
                || GLConfig.SERVER.constructs().isForbidden(state)) {
            return false;
        }
        var block = state.getBlock();
        if (block instanceof net.minecraft.world.level.block.GameMasterBlock
                || block instanceof net.minecraft.world.level.block.SpawnerBlock
                || block instanceof net.minecraft.world.level.block.TrialSpawnerBlock
                || block instanceof net.minecraft.world.level.block.VaultBlock) {
            return false;
        }
        // A negative destroy speed marks an unbreakable block, such as bedrock.
        return state.getDestroySpeed(level, pos) >= 0.0f;
    }

    /**
     * The settings worth writing down from a block entity: its save with the
     * links ({@link #unlink}), position, contents ({@link #CONTENTS}, unless
     * the block holds parts), kinetics ({@link #KINETICS}) and fuel
     * ({@link #FUEL_KEYS}) removed.
     *
     * @return the settings, or {@code null} when nothing is left to write
     */
    @Nullable
    public static CompoundTag settings(BlockEntity blockEntity) {
        // The block entity must be in a level. The save is a new tag, so stripping it does not
        // touch the block entity.
        CompoundTag data = blockEntity.saveWithoutMetadata(blockEntity.getLevel().registryAccess());
        ResourceLocation type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        unlink(type, data);
        return settings(data, holdsParts(blockEntity));
    }

    /**
     * {@link #settings(BlockEntity)} over a save already in hand, typed by
     * its {@code id}.
     */
    @Nullable
    public static CompoundTag settings(CompoundTag data) {
        // A missing or malformed id gives a null type. Then nothing is unlinked and the save is
        // never treated as a part holder. The id key itself is still removed by the emptying
        // below.
        ResourceLocation type = data.contains("id") ? ResourceLocation.tryParse(data.getString("id")) : null;
        if (type != null) {
            unlink(type, data);
        }
        return settings(data, type != null && PART_HOLDERS.contains(type));
    }

    /**
     * {@link #settings(CompoundTag)}, but the contents ({@link #CONTENTS})
     * are always stripped, even from a part holder.
     */
    @Nullable
    public static CompoundTag bareSettings(CompoundTag data) {
        ResourceLocation type = data.contains("id") ? ResourceLocation.tryParse(data.getString("id")) : null;
        if (type != null) {
            // As with settings, the caller's tag is mutated in place.
            unlink(type, data);
        }
        return settings(data, false);
    }

    /**
     * The {@link #settings} emptying over an already-unlinked save.
     *
     * @param holdsParts {@code true} when the holder's inventory IS its parts
     *                   (the copycat), so the contents are kept
     */
    @Nullable
    private static CompoundTag settings(CompoundTag data, boolean holdsParts) {
        // The id and position never belong to the settings.
        for (String key : List.of("id", "x", "y", "z")) {
            data.remove(key);
        }
        if (!holdsParts) {
            for (String key : CONTENTS) {
                data.remove(key);
            }
        }
        // Kinetic and fuel state go even from part holders.
        for (String key : KINETICS) {
            data.remove(key);
        }
        for (String key : FUEL_KEYS) {
            data.remove(key);
        }
        // The tag passed in is mutated in place. Null means nothing was left worth keeping.
        return data.isEmpty() ? null : data;
    }

    private static final net.minecraft.resources.ResourceLocation SWIVEL_BEARING =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing");
    private static final String FUZE = "Fuze";

    /**
     * The state for a copy: {@link #emptied}, and a swivel bearing is no
     * longer marked assembled.
     */
    public static BlockState copied(BlockState state) {
        state = emptied(state);
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(SWIVEL_BEARING)) {
            return state;
        }
        // The swivel bearing's class is not referenced. Its assembled flag is found by name among
        // the boolean properties. If there is no such property, the state is returned unchanged.
        for (net.minecraft.world.level.block.state.properties.Property<?> property : state.getProperties()) {
            if (property instanceof net.minecraft.world.level.block.state.properties.BooleanProperty assembled
                    && assembled.getName().equals("assembled")) {
                return state.setValue(assembled, Boolean.FALSE);
            }
        }
        return state;
    }

    /**
     * {@code state} with whatever the block carries per state (a beehive's
     * honey, a composter's fill, an anchor's charge, a shrieker's summon, a
     * lectern's book, a jukebox's record, a shelf's books) cleared.
     */
    public static BlockState emptied(BlockState state) {
        // Only the first matching kind is cleared, and each kind has one rule.
        if (state.getBlock() instanceof BeehiveBlock && state.hasProperty(BeehiveBlock.HONEY_LEVEL)) {
            return state.setValue(BeehiveBlock.HONEY_LEVEL, 0);
        }
        if (state.is(Blocks.COMPOSTER)) {
            return state.setValue(ComposterBlock.LEVEL, 0);
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.RespawnAnchorBlock) {
            return state.setValue(net.minecraft.world.level.block.RespawnAnchorBlock.CHARGE, 0);
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.SculkShriekerBlock) {
            return state.setValue(net.minecraft.world.level.block.SculkShriekerBlock.CAN_SUMMON, false);
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.LecternBlock) {
            return state.setValue(net.minecraft.world.level.block.LecternBlock.HAS_BOOK, false);
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.JukeboxBlock) {
            return state.setValue(net.minecraft.world.level.block.JukeboxBlock.HAS_RECORD, false);
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.ChiseledBookShelfBlock) {
            // Every slot of a chiseled bookshelf is marked empty.
            for (var slot : net.minecraft.world.level.block.ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES) {
                state = state.setValue(slot, false);
            }
        }
        return state;
    }

    /**
     * Only the state is changed here; nothing is dropped.
     */
    public static void bare(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // Clear what the block state carries, then empty the block entity
        // without dropping anything.
        var stood = level.getBlockState(pos);
        var bared = emptied(stood);
        // Block states are shared instances, so a reference check tells whether emptied changed
        // anything. Flag 2 sends the change to clients without neighbour updates.
        if (bared != stood) {
            level.setBlock(pos, bared, 2);
        }
        empty(level, pos, level.getBlockEntity(pos));
    }

    private static final ResourceLocation DISPLAY_CASE = CreateLanterns.id("display_case");

    /**
     * A display case's keys for what it shows and who keeps it.
     */
    private static final Set<String> DISPLAYED = Set.of("ring", "keeper", "keeperName");

    /**
     * Cut the keys that link a block to other blocks, bodies or networks,
     * which a copy cannot honour.
     */
    private static void unlink(@Nullable ResourceLocation type, CompoundTag data) {
        // The display case is matched by id here, so its shown item and keeper are cut from every
        // settings call.
        if (DISPLAY_CASE.equals(type)) {
            for (String key : DISPLAYED) {
                data.remove(key);
            }
        }
        // A null type cuts no links.
        for (String key : type != null ? LINKS.getOrDefault(type, Set.of()) : Set.<String>of()) {
            data.remove(key);
        }
        for (String key : type != null ? RAILWAY_LINKS.getOrDefault(type, Set.of()) : Set.<String>of()) {
            data.remove(key);
        }
    }

    /**
     * Key for the glued boxes recorded by {@link #glue}.
     */
    private static final String GLUE = "createlanterns_glue";

    /**
     * Keep a block's controller as an offset when the controller is copied
     * along; otherwise drop it and point the last known position far away.
     */
    public static void keepController(@Nullable CompoundTag data, BlockPos at, Predicate<BlockPos> copied) {
        if (data == null) {
            return;
        }
        Optional<BlockPos> controller = NbtUtils.readBlockPos(data, CONTROLLER);
        if (controller.isEmpty()) {
            return;
        }
        data.remove(CONTROLLER);
        if (copied.test(controller.get())) {
            // For example, a controller at (5,70,5) seen from (3,70,5) is kept as the offset
            // (2,0,0). The last known position is removed because placed writes a fresh one.
            data.put(CONTROLLER_OFFSET, NbtUtils.writeBlockPos(controller.get().subtract(at)));
            data.remove(LAST_KNOWN_POS);
        } else {
            // A controller outside the copy is dropped, and the last known position is moved to y
            // = -2147483646 (BlockPos.ZERO moved down 2147483646). That is two above
            // Integer.MIN_VALUE, so the int does not wrap.
            data.put(LAST_KNOWN_POS, NbtUtils.writeBlockPos(BlockPos.ZERO.below(2147483646)));
        }
    }

    /**
     * Drop the track curves whose far end is not copied along.
     */
    public static void keepCurves(@Nullable CompoundTag data, BlockPos at, Predicate<BlockPos> copied) {
        if (data == null || !data.contains(CURVES, Tag.TAG_LIST)) {
            return;
        }
        data.getList(CURVES, Tag.TAG_COMPOUND).removeIf(curve -> {
            ListTag ends = ((CompoundTag) curve).getList("Positions", Tag.TAG_COMPOUND);
            // A curve is dropped when it does not have exactly two ends, when its far end (index
            // 1) cannot be read, or when that end is not copied. The far end is relative to the
            // track: at (10,64,10) plus (3,0,-2) is tested as (13,64,8).
            return ends.size() != 2 || NbtUtils.readBlockPos(ends.getCompound(1), "Pos")
                    .map(to -> !copied.test(at.offset(to))).orElse(true);
        });
    }

    /**
     * Record a spring's partner as an offset from the block.
     */
    public static CompoundTag keepPartner(@Nullable CompoundTag data, BlockPos at, BlockPos partner) {
        CompoundTag kept = data != null ? data : new CompoundTag();
        kept.put(PARTNER_OFFSET, NbtUtils.writeBlockPos(partner.subtract(at)));
        return kept;
    }

    /**
     * The partner offset recorded by {@link #keepPartner}, if any.
     */
    public static Optional<BlockPos> partnerOf(@Nullable CompoundTag data) {
        return data != null && data.contains(PARTNER_OFFSET)
                ? NbtUtils.readBlockPos(data, PARTNER_OFFSET)
                : Optional.empty();
    }

    /**
     * Record the rope a block was tied to, as an offset from the block.
     */
    public static CompoundTag keepRope(@Nullable CompoundTag data, BlockPos at, BlockPos to) {
        CompoundTag kept = data != null ? data : new CompoundTag();
        kept.put(ROPE_TO, NbtUtils.writeBlockPos(to.subtract(at)));
        return kept;
    }

    /**
     * The rope offset recorded by {@link #keepRope}, if any.
     */
    public static Optional<BlockPos> ropeOf(@Nullable CompoundTag data) {
        return data != null && data.contains(ROPE_TO)
                ? NbtUtils.readBlockPos(data, ROPE_TO)
                : Optional.empty();
    }

    /**
     * Resolve a copied block's recorded offsets at its new position: the
     * controller, and the spring partner on {@code body}; program nodes get
     * fresh ids, and the glue and rope records are dropped.
     */
    public static CompoundTag placed(CompoundTag data, BlockPos pos, UUID body) {
        // With none of these records present, the same instance comes back. Otherwise the work is
        // done on a copy, so the caller's tag is never changed.
        if (!data.contains(CONTROLLER_OFFSET) && !data.contains(GLUE)
                && !data.contains(PARTNER_OFFSET) && !data.contains(ROPE_TO)
                && !data.contains(NODE_GRAPH, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            return data;
        }
        CompoundTag placed = data.copy();
        if (placed.contains(NODE_GRAPH, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            // A copy must not share node ids with the original.
            renumber(placed.getCompound(NODE_GRAPH));
        }

        placed.remove(GLUE);
        placed.remove(ROPE_TO);
        if (placed.contains(CONTROLLER_OFFSET)) {
            // An unreadable offset falls back to zero, which points the controller at the block
            // itself.
            BlockPos from = NbtUtils.readBlockPos(placed, CONTROLLER_OFFSET).orElse(BlockPos.ZERO);
            placed.remove(CONTROLLER_OFFSET);
            // For example, pos (100,64,-20) with offset (2,0,0) puts the controller at
            // (102,64,-20). The last known position becomes the block's own new position.
            placed.put(CONTROLLER, NbtUtils.writeBlockPos(pos.offset(from)));
            placed.put(LAST_KNOWN_POS, NbtUtils.writeBlockPos(pos));
        }
        if (placed.contains(PARTNER_OFFSET)) {
            BlockPos from = NbtUtils.readBlockPos(placed, PARTNER_OFFSET).orElse(BlockPos.ZERO);
            placed.remove(PARTNER_OFFSET);
            // The partner is found on the body the copy was placed in.
            placed.putLong(PARTNER, pos.offset(from).asLong());
            placed.putUUID(PARTNER_BODY, body);
        }
        return placed;
    }

    /**
     * Give every program node in the graph a fresh id and rewire the
     * connections through the mapping, through nested internal graphs.
     */
    private static void renumber(CompoundTag graph) {
        // Each level of the graph has its own mapping. Connections at one level are rewired only
        // to nodes of that same level. If two nodes share an old id, the mapping keeps the last
        // one.
        Map<UUID, UUID> renamed = new HashMap<>();
        var nodes = graph.getList("nodes", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag node = nodes.getCompound(i);
            if (node.hasUUID("id")) {
                UUID own = UUID.randomUUID();
                renamed.put(node.getUUID("id"), own);
                node.putUUID("id", own);
            }
            if (node.contains("internalGraph", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                renumber(node.getCompound("internalGraph"));
            }
        }
        var links = graph.getList("conns", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < links.size(); i++) {
            CompoundTag link = links.getCompound(i);
            for (String end : List.of("src", "tgt")) {
                // An end whose id is not in the mapping is left unchanged.
                if (link.hasUUID(end) && renamed.containsKey(link.getUUID(end))) {
                    link.putUUID(end, renamed.get(link.getUUID(end)));
                }
            }
        }
    }

    /**
     * Every program node id in a block's node graph, through any depth of
     * nested internal graphs.
     */
    public static java.util.List<UUID> listProgramNodes(CompoundTag data) {
        java.util.List<UUID> ids = new java.util.ArrayList<>();
        if (data.contains(NODE_GRAPH, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            listProgramNodes(data.getCompound(NODE_GRAPH), ids);
        }
        return ids;
    }

    private static void listProgramNodes(CompoundTag graph, java.util.List<UUID> ids) {
        var nodes = graph.getList("nodes", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag node = nodes.getCompound(i);
            if (node.hasUUID("id")) {
                ids.add(node.getUUID("id"));
            }
            if (node.contains("internalGraph", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                listProgramNodes(node.getCompound("internalGraph"), ids);
            }
        }
    }

    /**
     * Record one glued box, by its two corners, under {@link #GLUE}.
     */
    public static CompoundTag glue(@Nullable CompoundTag data, BlockPos from, BlockPos to) {
        CompoundTag glued = data != null ? data : new CompoundTag();
        // getList gives a detached empty list when the key is missing or has another type. That is
        // why the list is put back below, replacing any mistyped value.
        net.minecraft.nbt.ListTag boxes = glued.getList(GLUE, net.minecraft.nbt.Tag.TAG_INT_ARRAY);
        boxes.add(new net.minecraft.nbt.IntArrayTag(new int[] {
                from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ() }));
        glued.put(GLUE, boxes);
        return glued;
    }

    /**
     * Every recorded glued box as its two corners.
     */
    public static java.util.List<BlockPos[]> glueOf(@Nullable CompoundTag data) {
        if (data == null || !data.contains(GLUE)) {
            return java.util.List.of();
        }
        java.util.List<BlockPos[]> boxes = new java.util.ArrayList<>();
        for (net.minecraft.nbt.Tag tag : data.getList(GLUE, net.minecraft.nbt.Tag.TAG_INT_ARRAY)) {
            int[] box = ((net.minecraft.nbt.IntArrayTag) tag).getAsIntArray();
            // Entries that are not exactly six ints are skipped. The cast is sound because getList
            // returned only int arrays.
            if (box.length != 6) {
                continue;
            }
            boxes.add(new BlockPos[] {
                new BlockPos(box[0], box[1], box[2]),
                new BlockPos(box[3], box[4], box[5])
            });
        }
        return boxes;
    }

    /**
     * Move a saved controller position through {@code where}.
     */
    public static void remapController(@Nullable CompoundTag data, UnaryOperator<BlockPos> where) {
        if (data == null) {
            return;
        }
        // Nothing happens when no controller is saved.
        NbtUtils.readBlockPos(data, CONTROLLER).ifPresent(local ->
                data.put(CONTROLLER, NbtUtils.writeBlockPos(where.apply(local))));
    }

    /**
     * Whether the block's inventory is its parts (a copycat or a
     * {@link #PART_HOLDERS} type), kept rather than stripped or dropped.
     */
    public static boolean holdsParts(BlockEntity blockEntity) {
        return blockEntity instanceof com.simibubi.create.content.decoration.copycat.CopycatBlockEntity
                || PART_HOLDERS.contains(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()));
    }

    private static boolean holdsParts(BlockState state) {
        if (state.getBlock() instanceof com.simibubi.create.content.decoration.copycat.CopycatBlock) {
            return true;
        }
        // A part holder is matched by the block entity types that accept this state.
        for (ResourceLocation type : PART_HOLDERS) {
            // getOptional yields nothing for a type that is not registered, so an absent part
            // holder matches no state.
            if (BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(type)
                    .map(kind -> kind.isValid(state)).orElse(false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The save to keep beside a block state: as it is when there is nothing
     * to strip, otherwise its {@link #settings} with any nested inventories
     * removed unless the block holds parts.
     */
    @Nullable
    public static CompoundTag kept(BlockState state, @Nullable CompoundTag data) {
        if (data == null) {
            return null;
        }
        boolean parts = holdsParts(state);
        boolean more = false;
        // Any id, position, kinetic, fuel or strippable contents key means the save must be
        // emptied.
        for (String key : data.getAllKeys()) {
            if (List.of("id", "x", "y", "z").contains(key)
                    || KINETICS.contains(key)
                    || FUEL_KEYS.contains(key)
                    || (!parts && CONTENTS.contains(key))) {
                more = true;
            }
        }

        // With nothing to strip, and either a part holder or no inventory anywhere in the save,
        // the caller's own tag is returned as it is, not a copy. An empty tag gives null.
        if (!more && (parts || !holdsInventory(data))) {
            return data.isEmpty() ? null : data;
        }
        // Stripping works on a copy, so the caller's save stays whole.
        CompoundTag kept = settings(data.copy(), parts);
        // Inventories saved under keys not named in CONTENTS are found by their shape.
        if (kept != null && !parts) {
            // Inventories under keys not named in CONTENTS go too.
            removeInventories(kept);
        }
        return kept != null && !kept.isEmpty() ? kept : null;
    }

    /**
     * An item stack, structurally: a string id naming a registered item, and
     * a numeric count.
     */
    private static boolean isItem(CompoundTag data) {
        if (!data.contains("id", net.minecraft.nbt.Tag.TAG_STRING)
                || !data.contains("count", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)) {
            return false;
        }
        ResourceLocation id = ResourceLocation.tryParse(data.getString("id"));
        // The registry's default key (air) and ids not in the item registry are not treated as
        // items, even when they have a count.
        return id != null && !id.equals(BuiltInRegistries.ITEM.getDefaultKey()) && BuiltInRegistries.ITEM.containsKey(id);
    }

    /**
     * An inventory, structurally: a non-empty list of slotted item stacks.
     */
    private static boolean isInventory(net.minecraft.nbt.Tag tag) {
        if (!(tag instanceof net.minecraft.nbt.ListTag list)
                || list.isEmpty() || list.getElementType() != net.minecraft.nbt.Tag.TAG_COMPOUND) {
            return false;
        }
        for (net.minecraft.nbt.Tag slot : list) {
            // A list counts as an inventory only if every element has a numeric Slot and is an
            // item. A single slotless or unknown entry disqualifies the whole list.
            if (!((CompoundTag) slot).contains("Slot", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC) || !isItem((CompoundTag) slot)) {
                return false;
            }
        }
        return true;
    }

    private static boolean holdsInventory(net.minecraft.nbt.Tag tag) {
        if (isInventory(tag)) {
            return true;
        }
        // An item stack is never entered. Inventories saved inside an item's own data stay with
        // that item.
        if (tag instanceof CompoundTag data && !isItem(data)) {
            for (String key : data.getAllKeys()) {
                if (holdsInventory(data.get(key))) {
                    return true;
                }
            }
        } else if (tag instanceof net.minecraft.nbt.ListTag list) {
            for (net.minecraft.nbt.Tag element : list) {
                if (holdsInventory(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void removeInventories(net.minecraft.nbt.Tag tag) {
        if (tag instanceof CompoundTag data && !isItem(data)) {
            // The keys are copied first, because removing from the tag while iterating its live
            // key set would throw.
            for (String key : java.util.List.copyOf(data.getAllKeys())) {
                if (isInventory(data.get(key))) {
                    data.remove(key);
                } else {
                    removeInventories(data.get(key));
                }
            }
        } else if (tag instanceof net.minecraft.nbt.ListTag list) {
            for (net.minecraft.nbt.Tag element : list) {
                removeInventories(element);
            }
        }
    }

    /**
     * Keys whose items {@link #collect} does not look into.
     */
    private static final Set<String> SKIPPED_ITEM_KEYS = Set.of("Compartments", "LazyItem", "bees");

    /**
     * Every item stack found under the {@link #CONTENTS} keys of a save.
     */
    public static List<ItemStack> stored(CompoundTag data, HolderLookup.Provider registries) {
        List<ItemStack> items = new ArrayList<>();
        for (String key : CONTENTS) {
            if (data.contains(key)) {
                collect(data.get(key), registries, items);
            }
        }
        return items;
    }

    static void collect(Tag tag, HolderLookup.Provider registries, List<ItemStack> items) {
        if (tag instanceof CompoundTag data) {
            if (isItem(data)) {
                // Stacks that parse to empty are not collected.
                ItemStack.parse(registries, data).filter(stack -> !stack.isEmpty()).ifPresent(items::add);
                return;
            }
            for (String key : data.getAllKeys()) {
                // These keys are skipped only inside a compound. A CONTENTS key at the top of the
                // save, "bees" included, is still walked by stored.
                if (!SKIPPED_ITEM_KEYS.contains(key)) {
                    collect(data.get(key), registries, items);
                }
            }
        } else if (tag instanceof ListTag list) {
            for (Tag element : list) {
                collect(element, registries, items);
            }
        }
    }

    /**
     * Empty a block entity without dropping anything; part holders are left
     * alone.
     */
    public static void empty(ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (blockEntity == null || holdsParts(blockEntity)) {
            return;
        }
        if (blockEntity instanceof BrushableBlockEntity brushable) {
            // The loot table and the buried item are both cleared. Neither is covered by the
            // container or the capabilities.
            brushable.setLootTable(null, 0L);
            ((BrushableBlockEntityAccessor) brushable).createlanterns$setItem(ItemStack.EMPTY);
        }
        // The no-op sink discards everything drained.
        drain(level, pos, blockEntity, stack -> {});
        forget(level, blockEntity);
    }

    /**
     * Empty a block entity's own storage without dropping anything, through
     * its container only, not its capabilities.
     */
    public static void emptyOwn(ServerLevel level, @Nullable BlockEntity blockEntity) {
        if (blockEntity == null) {
            return;
        }
        // Here a copycat is handled by HardLightCopycats, and other part holders are cleared
        // outright. empty, by contrast, leaves part holders alone.
        if (blockEntity instanceof CopycatBlockEntity copycat) {
            HardLightCopycats.empty(copycat);
            return;
        }
        if (holdsParts(blockEntity)) {
            Clearable.tryClear(blockEntity);
            blockEntity.setChanged();
            return;
        }
        if (blockEntity instanceof BrushableBlockEntity brushable) {
            brushable.setLootTable(null, 0L);
            ((BrushableBlockEntityAccessor) brushable).createlanterns$setItem(ItemStack.EMPTY);
        }
        takeOwn(blockEntity, stack -> {});
        forget(level, blockEntity);
    }

    /**
     * Drop a block entity's own storage at {@code at}, then whatever its
     * save still holds.
     */
    public static void spillOwn(ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, Vec3 at) {
        if (blockEntity == null) {
            return;
        }
        // The copycat is not returned early. Because it holds parts, takeOwn is skipped, and
        // spillRest then only clears it.
        if (blockEntity instanceof CopycatBlockEntity copycat) {
            HardLightCopycats.empty(copycat);
        }
        if (!holdsParts(blockEntity)) {
            takeOwn(blockEntity, drop(level, at));
        }
        spillRest(level, pos, blockEntity, at);
    }

    private static void takeOwn(BlockEntity blockEntity, Consumer<ItemStack> sink) {
        // The display case's shown item is taken before any container slots.
        if (blockEntity instanceof DisplayCaseBlockEntity shown && shown.holds()) {
            sink.accept(shown.take());
        }
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                // Slots are taken without per-slot change notification. One setChanged follows at
                // the end.
                ItemStack stack = container.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) {
                    sink.accept(stack);
                }
            }
        }
        blockEntity.setChanged();
    }

    /**
     * Put one of the saved fuze back into the first slot of the shell that
     * takes it, sealed as hard light for {@code owner}.
     */
    public static void keepFuze(ServerLevel level, @Nullable BlockEntity blockEntity, @Nullable CompoundTag data,
            UUID owner, int color) {
        if (blockEntity == null || data == null || !data.contains(FUZE, Tag.TAG_COMPOUND)) {
            return;
        }
        if (!(blockEntity instanceof Container shell)) {
            return;
        }
        ItemStack fuze = ItemStack.parseOptional(level.registryAccess(), data.getCompound(FUZE));
        if (fuze.isEmpty()) {
            return;
        }
        // Exactly one fuze is placed, with a fresh hard-light id on each call. It replaces
        // whatever was in the first slot that accepts it. If no slot accepts it, nothing is
        // placed.
        fuze.setCount(1);
        fuze.set(GLDataComponents.HARD_LIGHT.get(), new HardLightItem(owner, -1, UUID.randomUUID(), color));
        for (int slot = 0; slot < shell.getContainerSize(); slot++) {
            if (shell.canPlaceItem(slot, fuze)) {
                shell.setItem(slot, fuze);
                blockEntity.setChanged();
                return;
            }
        }
    }

    /**
     * Drop everything a block entity holds at {@code at}.
     */
    public static void spill(ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, Vec3 at) {
        // Held contents drop first, then whatever the save still holds. Part holders drop nothing
        // and are only cleared.
        dropHeldContents(level, pos, blockEntity, at);
        spillRest(level, pos, blockEntity, at);
    }

    public static void dropHeldContents(ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, Vec3 at) {
        if (blockEntity == null || holdsParts(blockEntity)) {
            return;
        }
        drain(level, pos, blockEntity, drop(level, at));
    }

    public static void dropHeldContents(ServerLevel level, IItemHandler items, Vec3 at) {
        take(items, drop(level, at));
    }

    /**
     * Drop the items still found in a block entity's save, then clear it; a
     * part holder is only cleared.
     */
    public static void spillRest(ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, Vec3 at) {
        if (blockEntity == null) {
            return;
        }
        if (holdsParts(blockEntity)) {
            Clearable.tryClear(blockEntity);
            blockEntity.setChanged();
            return;
        }
        if (!(blockEntity instanceof BrushableBlockEntity)) {
            // After the held contents are gone, whatever the save still names under CONTENTS is
            // dropped too. A brushable block's save is never read here, so its loot and item never
            // drop.
            stored(blockEntity.saveWithoutMetadata(level.registryAccess()), level.registryAccess())
                    .forEach(drop(level, at));
        }
        forget(level, blockEntity);
    }

    private static Consumer<ItemStack> drop(ServerLevel level, Vec3 at) {
        return stack -> {
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, stack);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        };
    }

    /**
     * Clear a block entity and, if its save still holds items, reload it
     * without the {@link #CONTENTS} keys.
     */
    private static void forget(ServerLevel level, BlockEntity blockEntity) {
        Clearable.tryClear(blockEntity);
        CompoundTag data = blockEntity.saveWithoutMetadata(level.registryAccess());
        // The save is reloaded only when items remain in it. The reload is without the CONTENTS
        // keys, so a later spill cannot drop them a second time.
        if (!stored(data, level.registryAccess()).isEmpty()) {
            for (String key : CONTENTS) {
                data.remove(key);
            }
            blockEntity.loadWithComponents(data, level.registryAccess());
        }
        blockEntity.setChanged();
    }

    private static void drain(ServerLevel level, BlockPos pos, BlockEntity blockEntity, Consumer<ItemStack> sink) {
        if (blockEntity instanceof DisplayCaseBlockEntity shown && shown.holds()) {
            sink.accept(shown.take());
        }
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) {
                    sink.accept(stack);
                }
            }
        }
        // The capabilities are asked with a null side. The container loop above may already have
        // emptied the same storage.
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, pos,
                blockEntity.getBlockState(), blockEntity, null);
        if (items != null) {
            take(items, sink);
        }
        IFluidHandler fluids = level.getCapability(Capabilities.FluidHandler.BLOCK, pos,
                blockEntity.getBlockState(), blockEntity, null);
        if (fluids != null) {
            // Bounded, in case a handler never reports empty.
            for (int guard = 0; guard < 64; guard++) {
                // Each pass asks for as much as the handler will give. The loop stops at the first
                // empty drain, or after 64 passes.
                if (fluids.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.EXECUTE).isEmpty()) {
                    break;
                }
            }
        }
        blockEntity.setChanged();
    }

    private static void take(IItemHandler items, Consumer<ItemStack> sink) {
        for (int slot = 0; slot < items.getSlots(); slot++) {
            // An extraction may return less than the slot holds, so the slot is drawn again until
            // it is empty. The bound is 64 per slot.
            for (int guard = 0; guard < 64; guard++) {
                ItemStack stack = items.extractItem(slot, Integer.MAX_VALUE, false);
                if (stack.isEmpty()) {
                    break;
                }
                sink.accept(stack);
            }
        }
    }

    /**
     * Keys holding what a block contains: items, loot, fluids, packages,
     * bees and recipe records.
     */
    private static final Set<String> CONTENTS = Set.of(
            "Items", "Item", "Inventory", "InputInventory", "OutputInventory",
            "InputItems", "OutputItems", "HeldItem", "OutputBuffer", "Overflow",
            "Buffer", "RecordItem", "Book", "item",
            "LootTable", "LootTableSeed", "TankContent", "Tanks", "InputTanks",
            "OutputTanks", "Fluid", "FluidContent", "Contents", "inventory", "Tank",
            "CurrentStack", "Battery",
            "bees", "StackToDistribute", "LaunchedItems", "Incoming", "HeldBox",
            "InsertedBox", "QueuedExitingPackages", "GroupedItems", "FluidOverflow",
            "ReceivedPayments", "AnimatedPackage", "TravellingPackages",
            "LoopingPackages", "ActorInventory", "RecipesUsed", "FuelTank",
            "Tank1", "Tank2", "FluidTank");

    /**
     * Per block entity type, the keys naming other blocks, bodies or
     * ropes, cut by {@link #unlink}.
     */
    private static final Map<ResourceLocation, Set<String>> LINKS = Map.ofEntries(
            Map.entry(ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing"),
                    Set.of("SubLevelID", "SwivelPlate", "TargetAngle")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing_link_block"),
                    Set.of("ParentPos", "ParentSubLevelId")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("simulated", "spring"),
                    Set.of("Goal", "GoalSubLevel")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("simulated", "docking_connector"),
                    Set.of("OtherConnector", "OtherConnectorSubLevelId", "Target")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("simulated", "rope_winch"),
                    Set.of("Strand", "OwnStrand", "HasRopeAttached")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("simulated", "rope_connector"),
                    Set.of("Strand", "OwnStrand", "HasRopeAttached")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("rocketnautics", "hose_anchor"),
                    Set.of("Strand", "OwnStrand", "HasRopeAttached")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("create", "rope_pulley"),
                    Set.of("MirrorParent", "MirrorChildren")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("create", "elevator_pulley"),
                    Set.of("MirrorParent", "MirrorChildren")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("let_it_walk", "walker_core"),
                    Set.of("legs", "walkerId")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("let_it_walk", "leg_joint"),
                    Set.of("child")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("let_it_walk", "pilot_controls"),
                    Set.of("linkedWalker")));

    /**
     * Per Create train-network block, the keys tying it to the network,
     * cut by {@link #unlink}.
     */
    private static final Map<ResourceLocation, Set<String>> RAILWAY_LINKS = Map.of(
            ResourceLocation.fromNamespaceAndPath("create", "track_station"),
            Set.of("Id", "Migrate", "ImminentTrain"),
            ResourceLocation.fromNamespaceAndPath("create", "track_signal"),
            Set.of("Id", "Migrate"),
            ResourceLocation.fromNamespaceAndPath("create", "track_observer"),
            Set.of("Id", "Migrate"),
            ResourceLocation.fromNamespaceAndPath("create", "track"),
            Set.of("BoundLocation", "BoundDimension"));
    /**
     * Controller positions are absolute, so remapController and the offset records above exist to
     * move them.
     */
    private static final String CONTROLLER = "Controller";
    // A controller position saved relative to the block.
    private static final String CONTROLLER_OFFSET = "createlanterns_controller";
    /**
     * A track's curves, each with its far end relative to the track.
     */
    private static final String CURVES = "Connections";
    private static final String LAST_KNOWN_POS = "LastKnownPos";
    private static final String PARTNER_OFFSET = "createlanterns_spring_partner";
    /**
     * The spring's partner keys match its LINKS entry in LINKS.
     */
    private static final String PARTNER = "Goal";
    private static final String PARTNER_BODY = "GoalSubLevel";
    private static final String ROPE_TO = "createlanterns_rope_to";

    /**
     * A logic block's node graph; its node ids are renumbered on
     * {@link #placed}.
     */
    private static final String NODE_GRAPH = "NodeGraph";

    /**
     * Kinetic network state, never copied.
     */
    private static final Set<String> KINETICS = Set.of(
            "Speed", "Source", "Network", "NeedsSpeedUpdate", "Sequence");

    /**
     * Fuel and burn state, never copied.
     */
    private static final Set<String> FUEL_KEYS = Set.of(
            "BurnTime",
            "SuperHeated",
            "EatingCake",
            "GeneratedSpeed",
            "burnTimeRemaining",
            "fuelLevel",
            "Boiler",
            "Fuel",
            "FuelTicks",
            "Ignited",
            "Spent");

    /**
     * Block entity types whose inventory is their parts.
     */
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> PART_HOLDERS = java.util.Set.of(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("offroad", "wheel_mount")
    );
}
