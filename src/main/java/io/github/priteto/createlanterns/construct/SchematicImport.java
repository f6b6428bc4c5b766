package io.github.priteto.createlanterns.construct;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.utility.CreatePaths;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.createmod.catnip.nbt.NBTProcessors;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Reads a player-uploaded `.nbt` schematic and converts it to a [Blueprint] for the construct. */
public final class SchematicImport {
    /** The file-size cap on uploads; anything larger is refused. */
    private static final long MAX_FILE_BYTES = 8L * 1024 * 1024;

    /** The cap on how much NBT a schematic may read into memory. */
    private static final long MAX_NBT_BYTES = 16L * 1024 * 1024;

    /** The reasons an upload may be turned down. */
    public enum Refusal {
        NONE, UNREADABLE, EMPTY, NOT_ALLOWED, TOO_WIDE, TOO_MANY
    }

    /** How an import went: either the blueprint, or why it was refused and, where known, the state it was refused for. */
    public record Result(Optional<Blueprint> blueprint, Refusal refusal, @Nullable BlockState refused) {
        /** A conversion that succeeded. */
        static Result of(Blueprint blueprint) {
            return new Result(Optional.of(blueprint), Refusal.NONE, null);
        }

        /** One that didn't. */
        static Result no(Refusal refusal) {
            return new Result(Optional.empty(), refusal, null);
        }

        /** The state a "not allowed" upload was refused for. */
        @Override
        public @Nullable BlockState refused() {
            return refused;
        }
    }

    private static final ResourceLocation SUPER_GLUE = ResourceLocation.fromNamespaceAndPath("create", "super_glue");
    private static final ResourceLocation BELT = ResourceLocation.fromNamespaceAndPath("create", "belt");
    private static final ResourceLocation SPRING = ResourceLocation.fromNamespaceAndPath("simulated", "spring");
    /** Block entity types whose data is dropped when no block entity can be made to censor it. */
    private static final Set<BlockEntityType<?>> OPERATORS_ONLY = Set.of(BlockEntityType.COMMAND_BLOCK,
        BlockEntityType.SIGN, BlockEntityType.HANGING_SIGN, BlockEntityType.MOB_SPAWNER, BlockEntityType.TRIAL_SPAWNER,
        BlockEntityType.LECTERN);

    private SchematicImport() {
    }

    public static boolean written(ItemStack stack) {
        // An item counts as written only when it carries both the file and the owner components,
        // since read needs both.
        return stack.is(AllItems.SCHEMATIC.get()) && stack.has(AllDataComponents.SCHEMATIC_FILE)
            && stack.has(AllDataComponents.SCHEMATIC_OWNER);
    }

    /** The schematic's file name, or empty when it has none. */
    public static String file(ItemStack stack) {
        String file = stack.get(AllDataComponents.SCHEMATIC_FILE);
        return file != null ? file : "";
    }

    /** The file name without `.nbt`. */
    public static String nameOf(String file) {
        // For example, "tower.nbt" gives "tower"; any other name comes back unchanged.
        return file.endsWith(".nbt") ? file.substring(0, file.length() - ".nbt".length()) : file;
    }

    /** The schematic's NBT, read from the uploaded file it names; an error when it is missing, too big or unreadable. */
    public static DataResult<CompoundTag> read(ItemStack stack) {
        String owner = stack.get(AllDataComponents.SCHEMATIC_OWNER);
        String file = stack.get(AllDataComponents.SCHEMATIC_FILE);
        // Only names ending in ".nbt" are looked up.
        if (owner == null || file == null || !file.endsWith(".nbt"))
            return DataResult.error(() -> "No schematic file");
        var uploads = CreatePaths.UPLOADED_SCHEMATICS_DIR.toAbsolutePath().normalize();
        Path path;
        try {
            // Resolving can throw on a name the file system rejects; that is reported as a missing
            // schematic.
            path = uploads.resolve(owner).resolve(file).normalize();
        } catch (RuntimeException e) {
            return DataResult.error(() -> "No such schematic: " + owner + "/" + file);
        }
        // Only files inside the uploads directory may be read.
        if (!path.startsWith(uploads) || !Files.isRegularFile(path))
            return DataResult.error(() -> "No such schematic: " + owner + "/" + file);
        try {
            // The compressed size is checked before reading. The NBT accounter separately caps the
            // decompressed read at 16 MiB, and going past it throws into the catch below.
            if (Files.size(path) > MAX_FILE_BYTES)
                return DataResult.error(() -> "Schematic too big: " + path);
            try (var raw = Files.newInputStream(path);
                 var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
                return DataResult.success(NbtIo.read(in, NbtAccounter.create(MAX_NBT_BYTES)));
            }
        } catch (IOException | RuntimeException e) {
            return DataResult.error(() -> "Unreadable schematic " + path + ": " + e);
        }
    }

    public static Result convert(CompoundTag schematic, HolderLookup.Provider registries, String file, float yaw,
                                 int maxConstructParts, int widest) {
        try {
            // The caller's limits are clamped: at most 16384 parts and 64 blocks across, whatever
            // is passed in.
            return make(upToDate(schematic), registries, file, yaw, Math.min(maxConstructParts, 16384),
                Math.min(widest, 64));
        } catch (RuntimeException e) {
            // Any runtime failure during conversion is reported as EMPTY.
            return Result.no(Refusal.EMPTY);
        }
    }

    /** Raises a structure saved with an older data version up to the current one. */
    private static CompoundTag upToDate(CompoundTag schematic) {
        // A schematic without a data version is taken as version 500, so it runs through every
        // fixer. Current or newer data passes through unchanged.
        int version = NbtUtils.getDataVersion(schematic, 500);
        int now = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
        return version < now
            ? DataFixTypes.STRUCTURE.updateToCurrentVersion(DataFixers.getDataFixer(), schematic, version)
            : schematic;
    }

    private static Result make(CompoundTag schematic, HolderLookup.Provider registries, String file, float yaw,
                               int maxConstructParts, int widest) {
        HolderGetter<Block> blocks = registries.lookupOrThrow(Registries.BLOCK);
        // For a multi-palette structure only the first palette is used.
        ListTag paletteTag = schematic.contains("palettes", Tag.TAG_LIST)
            ? schematic.getList("palettes", Tag.TAG_LIST).getList(0)
            : schematic.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++)
            palette.add(NbtUtils.readBlockState(blocks, paletteTag.getCompound(i)));

        // A later entry at the same position replaces an earlier one.
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> saved = new HashMap<>();
        ListTag blockList = schematic.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            ListTag at = block.getList("pos", Tag.TAG_INT);
            int index = block.getInt("state");
            // Entries with a malformed position or an out-of-range palette index are skipped, not
            // refused.
            if (at.size() != 3 || index < 0 || index >= palette.size())
                continue;
            BlockState state = palette.get(index);
            BlockPos pos = new BlockPos(at.getInt(0), at.getInt(1), at.getInt(2));
            // Air, structure voids and left-out states clear whatever an earlier entry put at that
            // position.
            if (state.isAir() || state.is(Blocks.STRUCTURE_VOID) || HardLight.leftOut(state)) {
                states.remove(pos);
                continue;
            }
            // The state is judged on its own in an empty getter at the origin, not among its
            // neighbours. The first state refused ends the whole import and is reported in the
            // result.
            if (!HardLight.allowed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, state))
                return new Result(Optional.empty(), Refusal.NOT_ALLOWED, state);
            states.put(pos, state);

            // A later entry without data also clears the earlier entry's data, so data never
            // outlives the state it came with.
            if (block.contains("nbt", Tag.TAG_COMPOUND))
                saved.put(pos, block.getCompound("nbt"));
            else
                saved.remove(pos);
            // Positions are counted after duplicates collapse, so overlapping entries count once.
            // With a limit of 16384, the 16385th distinct position refuses the upload.
            if (states.size() > maxConstructParts)
                return Result.no(Refusal.TOO_MANY);
        }
        if (states.isEmpty())
            return Result.no(Refusal.EMPTY);

        // The set is known to be non-empty here, which isInTooWide relies on.
        if (isTooWide(states.keySet(), widest))
            return Result.no(Refusal.TOO_WIDE);

        ListTag entities = schematic.getList("entities", Tag.TAG_COMPOUND);
        BlockPos origin = origin(saved, entities);

        Map<BlockPos, Blueprint.Part> parts = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> block : states.entrySet()) {
            BlockPos pos = block.getKey();
            BlockState state = HardLight.copied(block.getValue());
            CompoundTag raw = saved.get(pos);
            // The tag is copied because settings writes to and removes from it; the schematic's
            // own tag stays untouched.
            CompoundTag data = raw != null ? settings(state, raw.copy(), pos, origin, states) : null;
            if (data != null && data.isEmpty())
                data = null;
            parts.put(pos, new Blueprint.Part(pos, state, data));
        }
        // Springs are dropped unless their partner is a spring in the build that has a partner too.
        parts.values().removeIf(part -> isSpring(part.state()) && HardLight.partnerOf(part.data())
            .map(from -> parts.get(part.pos().offset(from)))
            .filter(other -> isSpring(other.state()) && HardLight.partnerOf(other.data()).isPresent())
            .isEmpty());

        // Glue is applied after springs are removed, so it only lands on parts that are kept.
        // Entities that are not super glue are ignored.
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompound(i);
            CompoundTag nbt = entity.getCompound("nbt");
            if (SUPER_GLUE.equals(ResourceLocation.tryParse(nbt.getString("id"))))
                glue(parts, entity, nbt);
        }
        if (parts.isEmpty())
            return Result.no(Refusal.EMPTY);
        var blueprint = Blueprint.of(new ArrayList<>(parts.values()), yaw);
        if (blueprint.result().isEmpty())
            return Result.no(Refusal.TOO_WIDE);

        // The blueprint is named after its file.
        return Result.of(blueprint.result().get().withName(nameOf(file)));
    }

    /** Whether the positions span `widest` or more blocks along any axis. */
    private static boolean isTooWide(Iterable<BlockPos> positions, int widest) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : positions) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        // The span is max minus min, so with widest 64, blocks from x=0 to x=63 (span 63) pass and
        // x=0 to x=64 is refused.
        return maxX - minX >= widest || maxY - minY >= widest || maxZ - minZ >= widest;
    }

    private static boolean isSpring(BlockState state) {
        return SPRING.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /** A part's saved block entity data, cut back to the settings a built part keeps. Null where none are kept. */
    private static @Nullable CompoundTag settings(BlockState state, CompoundTag raw, BlockPos pos,
                                                  @Nullable BlockPos origin, Map<BlockPos, BlockState> states) {
        // Data is kept only for blocks that both report a block entity and implement EntityBlock.
        if (!state.hasBlockEntity() || !(state.getBlock() instanceof EntityBlock entityBlock))
            return null;
        BlockEntity blockEntity = made(entityBlock, state);
        // The type comes from a block entity the factory made, else from the first registered type
        // that accepts the state.
        BlockEntityType<?> kind = blockEntity != null ? blockEntity.getType() : findBlockEntityType(state);
        CompoundTag data = kind != null ? safe(state, kind, blockEntity, raw) : null;
        if (data == null)
            return null;
        ResourceLocation type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(kind);
        if (type == null)
            return null;
        // The schematic's own "id" is overwritten with the type actually found.
        data.putString("id", type.toString());

        // A spring's goal is saved in world coordinates; shift it into the schematic's.
        Optional<BlockPos> partner = SPRING.equals(type) && data.contains("Goal", Tag.TAG_LONG) && origin != null
            ? Optional.of(BlockPos.of(data.getLong("Goal")).subtract(origin))
            : Optional.empty();

        data = HardLight.bareSettings(data);
        if (data == null)
            data = new CompoundTag();

        // A belt's controller link is dropped unless its controller is part of the build.
        if (BELT.equals(type) && (origin == null || NbtUtils.readBlockPos(data, "Controller")
            .map(at -> !states.containsKey(at.subtract(origin))).orElse(true)))
            for (String key : List.of("Controller", "IsController", "Index", "Length"))
                data.remove(key);
        else if (origin != null)
            HardLight.keepController(data, pos.offset(origin), at -> states.containsKey(at.subtract(origin)));
        else
            HardLight.keepController(data, pos, at -> false);
        HardLight.keepCurves(data, pos, states::containsKey);

        // A spring keeps its partner only when the partner is a spring in the build.
        if (partner.isPresent() && states.containsKey(partner.get()) && isSpring(states.get(partner.get())))
            data = HardLight.keepPartner(data, pos, partner.get());
        return data;
    }

    private static @Nullable BlockEntity made(EntityBlock block, BlockState state) {
        try {
            // A factory may throw when called outside a level; that is treated as having no block
            // entity.
            return block.newBlockEntity(BlockPos.ZERO, state);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** The block entity type that accepts this state, for when the block's factory won't make one. */
    private static @Nullable BlockEntityType<?> findBlockEntityType(BlockState state) {
        // The whole registry is scanned, and the first type in registry order wins.
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.stream().filter(type -> type.isValid(state)).findFirst().orElse(null);
    }

    /** The data that may come along, censored by NBTProcessors where a block entity could be made. */
    private static @Nullable CompoundTag safe(BlockState state, BlockEntityType<?> kind, @Nullable BlockEntity blockEntity,
                                              CompoundTag raw) {
        // Signs are checked here before NBTProcessors, whether or not a block entity was made.
        if (kind == BlockEntityType.SIGN || kind == BlockEntityType.HANGING_SIGN)
            // Signs pass only without click events or items.
            return isSafeSign(raw) ? raw : null;
        if (blockEntity != null)
            return NBTProcessors.process(state, blockEntity, raw, true);

        // Without a block entity to censor with, operator-only types are dropped.
        return OPERATORS_ONLY.contains(kind) ? null : raw;
    }

    /** No sign text with click events, and no item on either side. */
    private static boolean isSafeSign(CompoundTag sign) {
        for (String side : List.of("front_text", "back_text")) {
            // A side whose text doesn't parse is passed over, not refused. Items are checked only
            // by key presence.
            Optional<SignText> text = SignText.DIRECT_CODEC.parse(NbtOps.INSTANCE, sign.getCompound(side)).result();
            if (text.isPresent() && Stream.of(false, true)
                .flatMap(filtered -> Arrays.stream(text.get().getMessages(filtered)))
                .anyMatch(NBTProcessors::textComponentHasClickEvent))
                return false;
        }
        return !sign.contains("front_item") && !sign.contains("back_item");
    }

    /**
     * The offset between schematic and world coordinates that most entities and saved block positions agree on; null
     * when none tell.
     */
    private static @Nullable BlockPos origin(Map<BlockPos, CompoundTag> saved, ListTag entities) {
        // Each entity votes for the rounded difference between its world and schematic positions.
        // For example, schematic x 2.5 and world x 102.5 give 100. Math.rint rounds halves to
        // even.
        Map<BlockPos, Integer> said = new HashMap<>();
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompound(i);
            ListTag inSchematic = entity.getList("pos", Tag.TAG_DOUBLE);
            ListTag inWorld = entity.getCompound("nbt").getList("Pos", Tag.TAG_DOUBLE);
            if (inSchematic.size() == 3 && inWorld.size() == 3)
                said.merge(BlockPos.containing(
                        Math.rint(inWorld.getDouble(0) - inSchematic.getDouble(0)),
                        Math.rint(inWorld.getDouble(1) - inSchematic.getDouble(1)),
                        Math.rint(inWorld.getDouble(2) - inSchematic.getDouble(2))),
                    1, Integer::sum);
        }

        for (Map.Entry<BlockPos, CompoundTag> block : saved.entrySet()) {
            CompoundTag data = block.getValue();
            // A saved LastKnownPos minus the entry's schematic position is one more vote.
            NbtUtils.readBlockPos(data, "LastKnownPos")
                .ifPresent(at -> said.merge(at.subtract(block.getKey()), 1, Integer::sum));

            // On a controller itself, "Controller" is its own world position.
            if (data.getBoolean("IsController"))
                NbtUtils.readBlockPos(data, "Controller")
                    .ifPresent(at -> said.merge(at.subtract(block.getKey()), 1, Integer::sum));
        }

        // Null when nothing voted.
        return said.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }

    /** Applies a super glue entity's box to the first part found inside it. */
    private static void glue(Map<BlockPos, Blueprint.Part> parts, CompoundTag entity, CompoundTag nbt) {
        ListTag at = entity.getList("pos", Tag.TAG_DOUBLE);
        ListTag from = nbt.getList("From", Tag.TAG_DOUBLE);
        ListTag to = nbt.getList("To", Tag.TAG_DOUBLE);
        if (at.size() != 3 || from.size() != 3 || to.size() != 3)
            return;
        Vec3 where = new Vec3(at.getDouble(0), at.getDouble(1), at.getDouble(2));
        AABB box = new AABB(new Vec3(from.getDouble(0), from.getDouble(1), from.getDouble(2)),
            new Vec3(to.getDouble(0), to.getDouble(1), to.getDouble(2))).move(where);

        // Shrunk slightly so blocks that only touch a face are left out.
        BlockPos min = BlockPos.containing(box.minX + 0.01, box.minY + 0.01, box.minZ + 0.01);
        BlockPos max = BlockPos.containing(box.maxX - 0.01, box.maxY - 0.01, box.maxZ - 0.01);

        // Boxes 64 or more blocks across are ignored.
        if (max.getX() - min.getX() >= 64
            || max.getY() - min.getY() >= 64
            || max.getZ() - min.getZ() >= 64)
            return;

        // One part carries the whole box.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            Blueprint.Part part = parts.get(pos);
            if (part == null)
                continue;
            parts.put(part.pos(), new Blueprint.Part(part.pos(), part.state(),
                HardLight.glue(part.data(), min.subtract(part.pos()), max.subtract(part.pos()))));
            break;
        }
    }
}
