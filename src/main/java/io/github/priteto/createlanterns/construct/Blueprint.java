package io.github.priteto.createlanterns.construct;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A remembered construction: block states at positions relative to the minimum corner
 * of their bounding box, plus a name, the facing, an optional standing spot and,
 * instead of blocks, an optional stored item.
 *
 * @param name  the blueprint's display name
 * @param parts one entry per recorded block, in a stable order
 * @param item  the stored item when this blueprint holds one instead of blocks (else empty)
 */
public record Blueprint(String name, List<Part> parts, float yaw, @Nullable Vec3 stand, ItemStack item) {

    /** Upper bound on the number of parts a blueprint may have. */
    public static final int MAX_PARTS = 16_384;

    /**
     * Not referred to anywhere in this file; the enforced limit is MAX_PARTS.
     */
    public static final int DEFAULT_MOST_PARTS = 4_096;

    /** Max span along any axis; positions are packed into 6 bits each. */
    public static final int MAX_SPAN = 64;

    /** Max name length. */
    public static final int MAX_NAME = 32;

    /**
     * @param pos   position relative to the blueprint's minimum corner
     * @param state the block, as found
     * @param data  its block entity data, or {@code null} if none is kept
     */
    public record Part(BlockPos pos, BlockState state, @Nullable CompoundTag data) {
        /**
         * Every construction path goes through here, including the two-argument form and the
         * copies made in of() and shape(), so the data always passes through HardLight.kept.
         */
        public Part {
            data = HardLight.kept(state, data);
        }

        public Part(BlockPos pos, BlockState state) {
            this(pos, state, null);
        }
    }

    /** A blueprint that stores an item instead of blocks. */
    public static Blueprint ofItem(String name, ItemStack item) {
        return new Blueprint(name, List.of(), 0, null, item);
    }

    /**
     * @param name      the display name; cleaned, with a default when empty
     * @param parts     the recorded blocks, in a stable order
     * @param yaw       the direction the construct faced
     * @param stand     where its rider stands, relative to the stored origin, or {@code null}
     * @param item      the stored item ({@link ItemStack#EMPTY} for a block blueprint)
     */
    @SuppressWarnings("checkstyle:HiddenField")
    public Blueprint {
        // List.copyOf gives an unmodifiable snapshot and rejects null elements, so the caller's
        // list can change afterwards without affecting the blueprint.
        parts = List.copyOf(parts);
        // The name is cleaned before the empty check, so a name made only of spaces or formatting
        // codes still gets the default.
        name = cleanName(name);
        // The item is normalised first because the default name below depends on whether an item
        // is present.
        item = (item != null && !item.isEmpty()) ? item.copy() : ItemStack.EMPTY;
        if (name.isEmpty()) name = item.isEmpty() ? "Construct" : "Item";
        // A stand with any NaN or infinite component is dropped entirely, which makes middleFor
        // return null and standDistance return infinity.
        if (stand != null && (!Double.isFinite(stand.x) || !Double.isFinite(stand.y) || !Double.isFinite(stand.z))) {
            stand = null;
        }
    }

    /** A block blueprint with no stored item. */
    public Blueprint(final String name, final List<Part> parts, final float yaw, @Nullable final Vec3 stand) {
        this(name, parts, yaw, stand, ItemStack.EMPTY);
    }

    /** A block blueprint with no standing spot. */
    public Blueprint(final String name, final List<Part> parts, final float yaw) {
        this(name, parts, yaw, null);
    }

    /** Whether this blueprint stores an item rather than blocks. */
    public boolean isItem() {
        return !item.isEmpty();
    }

    /** A copy of the stored item, so callers cannot mutate the blueprint's own. */
    public ItemStack item() {
        return item.copy();
    }

    /**
     * x, y and z take 6 bits each (bits 0-17) and the palette index takes the bits from 18 up. For
     * example, pos (1,2,3) with palette 4 gives 1 + 128 + 12288 + 1048576 = 1060993. Coordinates
     * outside 0..63 wrap silently, so callers must pass positions normalised by of().
     */
    private static int packCell(final BlockPos pos, final int paletteIndex) {
        return (pos.getX() & 63)
                | ((pos.getY() & 63) << 6)
                | ((pos.getZ() & 63) << 12)
                | (paletteIndex << 18);
    }

    /**
     * Item and blocks are mutually exclusive: an item blueprint must have no cells, and a block
     * blueprint must have at least one.
     */
    private static DataResult<Blueprint> unpack(final Blueprint.Packed packed) {
        if (!packed.item().isEmpty()) {
            return packed.cells().isEmpty()
                    ? DataResult.success(ofItem(packed.name(), packed.item()))
                    : DataResult.error(() -> "Blueprint holds both an item and blocks");
        }
        if (packed.cells().isEmpty()) return DataResult.error(() -> "Blueprint has no parts");
        if (packed.cells().size() > MAX_PARTS) {
            return DataResult.error(() -> "Blueprint has too many parts: " + packed.cells().size());
        }

        // Entity entries refer to parts by their index in cells. If an index appears twice, the
        // later entry wins.
        final Map<Integer, CompoundTag> data = new HashMap<>();
        for (final Entity entity : packed.entities()) {
            if (entity.part() < 0 || entity.part() >= packed.cells().size()) {
                return DataResult.error(() -> "Blueprint block entity data refers to a missing part: " + entity.part());
            }
            data.put(entity.part(), entity.data());
        }

        final List<Part> parts = new ArrayList<>(packed.cells().size());
        for (int i = 0; i < packed.cells().size(); i++) {
            final int cell = packed.cells().get(i);
            // An unsigned shift is used because a palette index of 8192 or more sets the sign bit.
            // For example, 16383 << 18 is negative as an int.
            final int paletteIndex = cell >>> 18;
            if (paletteIndex >= packed.palette().size()) {
                return DataResult.error(() -> "Blueprint part refers to a missing palette entry");
            }
            final BlockState state = packed.palette().get(paletteIndex);
            // Air parts are rejected, so every decoded part is a real block.
            if (state.isAir()) return DataResult.error(() -> "Blueprint part is air");

            final BlockPos pos = new BlockPos(cell & 63, (cell >> 6) & 63, (cell >> 12) & 63);
            parts.add(new Part(pos, state, data.get(i)));
        }
        // A non-finite yaw decodes as 0. This path always builds a block blueprint with no item.
        return DataResult.success(new Blueprint(
                packed.name(), parts, Float.isFinite(packed.yaw()) ? packed.yaw() : 0, packed.stand().orElse(null)));
    }

    /**
     * part is an index into Packed.cells and therefore into parts, as written by pack.
     */
    private record Entity(int part, CompoundTag data) {
        static final Codec<Blueprint.Entity> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Codec.INT.fieldOf("part").forGetter(Blueprint.Entity::part),
                        CompoundTag.CODEC.fieldOf("data").forGetter(Blueprint.Entity::data))
                .apply(i, Blueprint.Entity::new));
    }

    private record Packed(
            String name,
            List<BlockState> palette,
            List<Integer> cells,
            float yaw,
            List<Blueprint.Entity> entities,
            Optional<Vec3> stand,
            ItemStack item) {}

    /**
     * The name must be 1 to MAX_NAME characters. pack always satisfies this because the
     * constructor replaces an empty name with a default. A malformed stand reads as absent instead
     * of failing the whole blueprint.
     */
    private static final Codec<Blueprint.Packed> PACKED_CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.string(1, MAX_NAME).fieldOf("name").forGetter(Blueprint.Packed::name),
                    BlockState.CODEC
                            .listOf()
                            .fieldOf("palette")
                            .forGetter(Blueprint.Packed::palette),
                    Codec.INT
                            .listOf()
                            .fieldOf("cells")
                            .forGetter(Blueprint.Packed::cells),
                    Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(Blueprint.Packed::yaw),
                    Blueprint.Entity.CODEC
                            .listOf()
                            .optionalFieldOf("entities", List.of())
                            .forGetter(Blueprint.Packed::entities),
                    Vec3.CODEC.lenientOptionalFieldOf("stand").forGetter(Blueprint.Packed::stand),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("item", ItemStack.EMPTY).forGetter(Blueprint.Packed::item))
            .apply(i, Blueprint.Packed::new));

    /** A Blueprint codec, with shared block states and relative packed integer cells. */
    public static final Codec<Blueprint> CODEC = PACKED_CODEC.flatXmap(
            Blueprint::unpack, blueprint -> DataResult.success(blueprint.pack(true)));

    /**
     * The network form carries no block entity data and no stand; both decode as empty. A packet
     * that fails unpack throws from getOrThrow instead of yielding a blueprint.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Blueprint.Packed> PACKED_STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.stringUtf8(128),
                    Blueprint.Packed::name,
                    ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY)
                            .apply(ByteBufCodecs.list(MAX_PARTS)),
                    Blueprint.Packed::palette,
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_PARTS)),
                    Blueprint.Packed::cells,
                    ByteBufCodecs.FLOAT,
                    Blueprint.Packed::yaw,
                    ItemStack.OPTIONAL_STREAM_CODEC,
                    Blueprint.Packed::item,
                    (name, palette, cells, yaw, item) ->
                            new Blueprint.Packed(name, palette, cells, yaw, List.of(), Optional.empty(), item));

    /** The network form of {@link #CODEC}, without block entity data and the standing spot. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Blueprint> STREAM_CODEC =
            PACKED_STREAM_CODEC.map(packed -> unpack(packed).getOrThrow(), blueprint -> blueprint.pack(false));

    /**
     * Palette entries are added in order of first appearance, and equal states share one index. An
     * Entity's part index equals the part's position in both parts and cells, which unpack relies
     * on.
     */
    private Blueprint.Packed pack(final boolean withData) {
        final List<BlockState> palette = new ArrayList<>();
        final Map<BlockState, Integer> index = new HashMap<>();
        final List<Integer> cells = new ArrayList<>(parts.size());
        final List<Blueprint.Entity> entities = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            final Part part = parts.get(i);
            final int paletteIndex = index.computeIfAbsent(part.state(), state -> {
                palette.add(state);
                return palette.size() - 1;
            });
            cells.add(packCell(part.pos(), paletteIndex));
            if (withData && part.data() != null) entities.add(new Blueprint.Entity(i, part.data()));
        }
        return new Blueprint.Packed(
                name, palette, cells, yaw, entities, withData ? Optional.ofNullable(stand) : Optional.empty(), item);
    }

    /**
     * Builds a blueprint from a recorded block set, normalised so its bounding box
     * starts at the origin.
     */
    public static DataResult<Blueprint> of(final List<Part> blocks, final float yaw) {
        return of(blocks, yaw, null);
    }

    /** {@link #of(List, float)} with the rider's standing spot, also normalised to the origin. */
    public static DataResult<Blueprint> of(final List<Part> blocks, final float yaw, @Nullable final Vec3 stand) {
        // Rejecting an empty list here also guarantees that the getAsInt calls below have a value.
        if (blocks.isEmpty()) return DataResult.error(() -> "Nothing to record");
        if (blocks.size() > MAX_PARTS) return DataResult.error(() -> "Too many parts");

        final int minX = blocks.stream()
                .map(Part::pos)
                .mapToInt(pos -> pos.getX())
                .min()
                .getAsInt();
        final int minY = blocks.stream()
                .map(Part::pos)
                .mapToInt(pos -> pos.getY())
                .min()
                .getAsInt();
        final int minZ = blocks.stream()
                .map(Part::pos)
                .mapToInt(pos -> pos.getZ())
                .min()
                .getAsInt();
        final int maxX = blocks.stream()
                .map(Part::pos)
                .mapToInt(pos -> pos.getX())
                .max()
                .getAsInt();
        final int maxY = blocks.stream()
                .map(Part::pos)
                .mapToInt(pos -> pos.getY())
                .max()
                .getAsInt();
        final int maxZ = blocks.stream()
                .map(Part::pos)
                .mapToInt(pos -> pos.getZ())
                .max()
                .getAsInt();
        // Span is max minus min, so at most 63, and every normalised coordinate fits in packCell's
        // 6 bits. For example, a minimum of 10 with a maximum of 73 passes, while a maximum of 74
        // is rejected.
        if (maxX - minX >= MAX_SPAN || maxY - minY >= MAX_SPAN || maxZ - minZ >= MAX_SPAN) {
            return DataResult.error(() -> "Too large");
        }

        final Vec3i origin = new Vec3i(minX, minY, minZ);
        final List<Part> parts = new ArrayList<>(blocks.size());
        for (final Part part : blocks) {
            // The stand is shifted by the same origin below, so it stays in the parts' frame.
            parts.add(new Part(part.pos().subtract(origin), part.state(), part.data()));
        }
        return DataResult.success(new Blueprint(
                nameFor(parts),
                parts,
                yaw,
                stand != null ? stand.subtract(minX, minY, minZ) : null));
    }

    /** The size along each axis, tightened to the parts. */
    public Vec3i size() {
        // Starting at 0 makes an item blueprint with no parts measure (0,0,0). The size is
        // measured from the origin, not from the smallest part.
        int x = 0;
        int y = 0;
        int z = 0;
        for (final Part part : parts) {
            x = Math.max(x, part.pos().getX() + 1);
            y = Math.max(y, part.pos().getY() + 1);
            z = Math.max(z, part.pos().getZ() + 1);
        }
        return new Vec3i(x, y, z);
    }

    public Blueprint withName(String name) {
        return new Blueprint(name, parts, yaw, stand, item);
    }

    /**
     * Strips formatting, section signs, controls and undefined codepoints, collapses
     * whitespace runs into single spaces and caps the result at {@link #MAX_NAME}.
     */
    public static String cleanName(final String name) {
        final StringBuilder clean = new StringBuilder();
        final String plain = ChatFormatting.stripFormatting(name);
        boolean space = false;
        // Iterates by code point so surrogate pairs stay together. The length cap counts UTF-16
        // chars, so a supplementary character uses 2 of the 32.
        for (int i = 0; i < plain.length(); ) {
            final int c = plain.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                // A space is only remembered once something has been appended, and it is only
                // written before a following character. This drops leading and trailing whitespace
                // and collapses runs; for example, "  a   b " becomes "a b".
                space = !clean.isEmpty();
                continue;
            }
            if (c == '§' || Character.isISOControl(c) || !Character.isDefined(c)) continue;

            final String next = (space ? " " : "") + Character.toString(c);
            // Stops at the first character that does not fit instead of skipping it, so later
            // short characters are never appended out of order.
            if (clean.length() + next.length() > MAX_NAME) break;
            clean.append(next);
            space = false;
        }
        return clean.toString();
    }

    /** Clears block data, keeping the shape and its stored stand point. */
    public Blueprint shape() {
        final List<Part> shape = new ArrayList<>(parts.size());
        for (final Part part : parts) shape.add(new Part(part.pos(), part.state()));
        return new Blueprint(name, shape, yaw, stand, item);
    }

    /** The centre of the shape for a rider standing at {@code feet}, or {@code null} without a stand. */
    @Nullable
    public Vec3 middleFor(final Vec3 feet, final float turnDegrees) {
        return stand == null ? null : middle(size(), stand, feet, turnDegrees);
    }

    /**
     * The centre of a box of the given size, for a rider at {@code feet} standing on
     * {@code stand}, with the offset turned by {@code turnDegrees}.
     */
    public static Vec3 middle(final Vec3i size, final Vec3 stand, final Vec3 feet, final float turnDegrees) {
        // The offset is from the stand to the box centre. For example, size (3,2,5) with stand
        // (1,0,1) gives (0.5, 1, 1.5).
        final Vec3 offset = new Vec3(
                size.getX() / 2.0 - stand.x, size.getY() / 2.0 - stand.y, size.getZ() / 2.0 - stand.z);
        return feet.add(turned(offset, turnDegrees));
    }

    /** Rotates about the vertical axis by the given degrees. */
    public static Vec3 turned(final Vec3 v, final float turnDegrees) {
        final double turn = Math.toRadians(turnDegrees);
        final double cos = Math.cos(turn);
        final double sin = Math.sin(turn);
        // Positive degrees take +x toward +z. For example, at 90 degrees (1,0,0) becomes (0,0,1)
        // and in general (x,y,z) becomes (-z,y,x).
        return new Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
    }

    /**
     * How far the standing spot lies outside the shape's bounding box; zero inside it,
     * infinite without a stand.
     */
    public double standDistance() {
        if (stand == null) return Double.POSITIVE_INFINITY;
        final Vec3i size = size();
        // A point on a face counts as inside. For example, stand (-1,0,0) with size (2,2,2) gives
        // a distance of 1.0.
        final double dx = Math.max(0.0, Math.max(-stand.x, stand.x - size.getX()));
        final double dy = Math.max(0.0, Math.max(-stand.y, stand.y - size.getY()));
        final double dz = Math.max(0.0, Math.max(-stand.z, stand.z - size.getZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Names a construct after what it is made of, so "Airship" or "Rover" comes from
     * the parts. A blaze burner does not count as lift.
     */
    static String nameFor(final List<Part> parts) {
        return nameFor(parts.stream().map(Part::state).toList());
    }

    /** {@link #nameFor(List)} over bare block states. */
    public static String nameFor(final Collection<BlockState> states) {
        boolean flies = false;
        boolean rolls = false;
        boolean powers = false;
        for (final BlockState state : states) {
            final String path =
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            // The else-if chain puts each block in only its first matching group. A path matching
            // both "propeller" and "engine" counts only as lift.
            if (path.contains("propeller")
                    || path.contains("envelope")
                    || path.contains("levitite")
                    || (path.contains("burner") && !path.contains("blaze"))) {
                flies = true;
            } else if (path.contains("wheel_mount") || path.contains("borehead")) {
                rolls = true;
            } else if (path.contains("engine")
                    || path.contains("motor")
                    || path.contains("water_wheel")
                    || path.contains("windmill")) {
                powers = true;
            }
        }
        // Lift outranks wheels, which outrank power, so one propeller makes the whole set an
        // "Airship". An empty collection falls through to "Construct".
        if (flies) return "Airship";
        if (rolls) return "Rover";
        if (powers) return "Generator";
        return states.size() == 1 ? "Block" : "Construct";
    }

    @Nullable
    public Vec3 stand() {
        return stand;
    }
}
