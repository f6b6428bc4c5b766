package io.github.priteto.createlanterns.central;

import com.simibubi.create.api.connectivity.ConnectivityHandler;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.compat.LanternWorlds;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.registry.GLFluids;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/** Central Battery shape groups, name contracts, and formed-shape checks. */
public final class CentralBattery {
    /** Shell blocks of the floor and roof rings. */
    public static final TagKey<Block> CASING = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("central_battery_casing"));

    /** Corner posts. */
    public static final TagKey<Block> PILLAR = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("central_battery_pillar"));

    /** Side-face blocks between the corner posts. */
    public static final TagKey<Block> WINDOW = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("central_battery_window"));

    /** Lamp directly above the core. */
    public static final TagKey<Block> LIGHT = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("central_battery_light"));

    /** Fluid-tank blocks, one tank per spot. */
    public static final TagKey<Block> TANK = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("central_battery_tank"));

    /** Test override for needsFuel(), null uses the edition. */
    @Nullable
    private static Boolean testFuelOverride;

    /** Chain handle above the roof. */
    public static final TagKey<Block> HANDLE = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("central_battery_handle"));

    /** Frame blocks of the terry light. */
    public static final TagKey<Block> TERRY = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("central_battery_terry"));

    /** Glow for a formed shell. */
    public static final int FORMED_GLOW = 0xC8FFDC;

    /** Glow for a broken shell. */
    public static final int BROKEN_GLOW = 0xB0402A;

    /** The smallest battery. */
    public static final int SMALL = 1;

    /** Room for two tanks side by side. */
    public static final int MEDIUM = 5;

    /** Room for four tanks. */
    public static final int BIGGEST = 10;

    /** Widest footprint. */
    public static final int MOST_SIZE = 10;

    /** Every battery size, smallest first. */
    public static final List<Integer> SIZES = List.of(SMALL, MEDIUM, BIGGEST);

    /** interior wide. */
    public static final int INSIDE_TANK_WIDE = 3;

    /** interior high. */
    public static final int INSIDE_TANK_HIGH = 5;

    /** interior depth. */
    public static final int INSIDE_TANK_OUT = 3;

    private CentralBattery() {}

    /** What to put back to patch a broken part (lang key, spot). */
    public record Problem(String key, BlockPos at) {
        public static final String CASING = "central.createlanterns.problem.casing";
        public static final String PILLAR = "central.createlanterns.problem.pillar";
        public static final String WINDOW = "central.createlanterns.problem.window";
        public static final String LIGHT = "central.createlanterns.problem.light";
        public static final String HANDLE = "central.createlanterns.problem.handle";
        /** The small battery's tank is missing. */
        public static final String TANK = "central.createlanterns.problem.tank";
        /** The small battery's tank has the wrong size. */
        public static final String TANK_SIZE = "central.createlanterns.problem.tank_size";
        /** A bigger battery's tanks are missing or the wrong size. */
        public static final String TANKS = "central.createlanterns.problem.tanks";
        /** The small battery's tank is not full of its liquid. */
        public static final String FUEL = "central.createlanterns.problem.fuel";
        /** A bigger battery's tank is not full of its liquid. */
        public static final String FUELS = "central.createlanterns.problem.fuels";

        /** Every problem key. */
        public static final List<String> PARTS = List.of(CASING, PILLAR, WINDOW, LIGHT, HANDLE, TANK, TANK_SIZE,
                TANKS, FUEL, FUELS);
    }

    /** A battery's light: a spectrum, or terry, which charges every lantern. */
    public record Light(Spectrum spectrum, boolean terry) {
        public static final String TERRY_NAME = "terry";

        public static Light of(Spectrum spectrum) {
            return new Light(spectrum, false);
        }

        public static Light ofTerry() {
            // Terry stores WHITE, so its liquid() is the white spectrum's liquid.
            return new Light(GLRegistries.WHITE.get(), true);
        }

        public static Light named(String name) {
            // "terry" is reserved and never looked up in the registry.
            return name.equals(TERRY_NAME) ? ofTerry() : of(GLRegistries.byName(name));
        }

        public String name() {
            return terry ? TERRY_NAME : spectrum.name();
        }

        /** The liquid of this light's spectrum, else null. */
        @Nullable
        public GLFluids.Liquid liquid() {
            for (GLFluids.Liquid liquid : GLFluids.LIQUID_LIGHTS) {
                // Spectra are compared by identity. Entries without a light are skipped, and the
                // first match wins.
                if (liquid.light() != null && liquid.light().get() == spectrum) return liquid;
            }
            return null;
        }

        public boolean charges(Spectrum lantern) {
            return terry || lantern == spectrum;
        }

        /** The frame tag that themes the whole shell, null for plain lights. */
        @Nullable
        public TagKey<Block> frame() {
            if (terry) return TERRY;
            // Only creative-only spectra get a themed frame. Other lights return null and keep
            // plain pillars and casing.
            return GLRegistries.creativeOnly(spectrum) ? frameOf(spectrum) : null;
        }
    }

    /** A fluid tank found at a tank spot. */
    public record Tank(BlockPos origin, List<BlockPos> blocks, int width, int height, FluidStack fluid, int capacity) {
        /** Whether width and height suit the size. */
        public boolean fits(int size) {
            // SMALL needs a single-block tank. Every other size needs exactly 3 wide and 5 high.
            return size == SMALL ? width == 1 && height == 1 : width == INSIDE_TANK_WIDE && height == INSIDE_TANK_HIGH;
        }

        /** Full of this battery's liquid. */
        public boolean fullOf(@Nullable Light light) {
            GLFluids.Liquid liquid = light == null ? null : light.liquid();
            // This is false for a null light, a light without liquid, or zero capacity, so an
            // empty zero-capacity tank never counts as full.
            return liquid != null && capacity > 0 && fluid.getAmount() >= capacity
                    && liquid.is(fluid);
        }
    }

    /** One frame block and the part group the formed check expects there. */
    public record Part(BlockPos at, TagKey<Block> tag, String problem) {}

    /** Every frame part at its spot in world. */
    public static List<Part> layout(BlockPos core, int size) {
        return parts(core, size);
    }

    /**
     * Lists parts in a fixed order: floor ring at y-1, then walls and the light, roof ring, roof
     * closure, and last the handle. problem() reports the first misfit in this order. This also
     * runs during class init to fill OFFSETS, so it must not read static fields declared below
     * OFFSETS, such as PILLARS and FRAMES, which are still null then. Small example: 8 floor, 8
     * pillars, 8 windows, 1 light, 8 roof, 1 roof centre, 2 handle posts and 3 bar blocks make 39
     * parts.
     */
    private static List<Part> parts(BlockPos core, int size) {
        List<Part> parts = new ArrayList<>();
        ring(parts, core, -1, size, CASING, Problem.CASING);
        // Walls span 2 * size layers on the square's rim: corners become pillars and the rest of
        // the rim becomes windows. The inside stays free except for the light at core + 1.
        for (int dy = 0; dy < 2 * size; dy++) {
            for (int dx = -size; dx <= size; dx++) {
                for (int dz = -size; dz <= size; dz++) {
                    boolean corner = Math.abs(dx) == size && Math.abs(dz) == size;
                    boolean edge = Math.abs(dx) == size || Math.abs(dz) == size;
                    if (dx == 0 && dz == 0) {
                        if (dy == 1) parts.add(new Part(core.above(), LIGHT, Problem.LIGHT));
                    } else if (corner) parts.add(new Part(core.offset(dx, dy, dz), PILLAR, Problem.PILLAR));
                    else if (edge) parts.add(new Part(core.offset(dx, dy, dz), WINDOW, Problem.WINDOW));
                }
            }
        }
        ring(parts, core, 2 * size, size, CASING, Problem.CASING);
        if (size == SMALL) {
            // The small roof is closed by a casing block in the middle.
            parts.add(new Part(core.above(2 * size), CASING, Problem.CASING));
        } else {
            // Bigger roofs get a second, narrower casing ring.
            ring(parts, core, 2 * size + 1, handleReach(size), CASING, Problem.CASING);
        }
        // The posts sit one below the bar at ±reach on the core's z.
        int top = top(size);
        int reach = handleReach(size);
        parts.add(new Part(core.offset(-reach, top - 1, 0), HANDLE, Problem.HANDLE));
        parts.add(new Part(core.offset(reach, top - 1, 0), HANDLE, Problem.HANDLE));
        for (int dx = -reach; dx <= reach; dx++) {
            parts.add(new Part(core.offset(dx, top, 0), HANDLE, Problem.HANDLE));
        }
        return parts;
    }

    /**
     * Only the rim of the (2r + 1) square is added, so r = 1 gives 8 blocks and r = 5 gives 40.
     */
    private static void ring(List<Part> parts, BlockPos core, int dy, int r, TagKey<Block> tag, String problem) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (Math.abs(dx) == r || Math.abs(dz) == r) {
                    parts.add(new Part(core.offset(dx, dy, dz), tag, problem));
                }
            }
        }
    }

    /** Builds a small battery. */
    public static void build(ServerLevel level, BlockPos core, Light light) {
        build(level, core, light, SMALL);
    }

    /** Builds a whole battery of this size, tanks and fuel included. */
    public static void build(ServerLevel level, BlockPos core, Light light, int size) {
        AABB frame = frame(core, size);
        // Clear the frame first.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(frame.minX, frame.minY, frame.minZ),
                BlockPos.containing(frame.maxX - 1, frame.maxY - 1, frame.maxZ - 1))) {
            // Clearing first makes the fresh parts replace anything in the box. Flag 3 updates
            // neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        for (Part part : parts(core, size)) {
            level.setBlock(part.at(), blockFor(part, core, light, size), 3);
        }
        List<BlockPos> spots = tankSpots(core, size);
        for (BlockPos spot : spots) {
            // Bigger sizes fill each tank's whole volume, then join it into one tank.
            for (BlockPos pos : size == SMALL ? List.of(spot) : insideTankBlocks(spot)) {
                level.setBlock(pos, firstOf(TANK), 3);
            }
            // formMulti runs on the low corner only, after every block of the volume is placed.
            // Without a tank entity there, the blocks stay unjoined.
            if (size != SMALL && level.getBlockEntity(spot) instanceof FluidTankBlockEntity origin) {
                ConnectivityHandler.formMulti(origin);
            }
        }
        // Fill every tank when fuel is needed.
        GLFluids.Liquid liquid = light.liquid();
        for (BlockPos spot : spots) {
            IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, spot, null);
            if (needsFuel() && liquid != null && tank != null) {
                // Offering Integer.MAX_VALUE lets each tank take up to its own capacity.
                tank.fill(liquid.stack(Integer.MAX_VALUE), IFluidHandler.FluidAction.EXECUTE);
            }
        }
        // The core goes in last.
        level.setBlock(core, GLBlocks.POWER_CORE.get().defaultBlockState(), 3);
    }

    /** The block placed for a part, themed by the light. */
    private static BlockState blockFor(Part part, BlockPos core, Light light, int size) {
        TagKey<Block> frame = light.frame();
        // Pillars always get a theme: the light's frame when it has one, otherwise its own pillar
        // tag. Casing takes the frame only for themed lights, and windows, the light and the
        // handle keep their shared tags.
        if (part.tag() == PILLAR) return firstOf(frame != null ? frame : pillarOf(light.spectrum()));
        if (part.tag() == CASING && frame != null) return firstOf(frame);
        if (part.tag() == HANDLE) {
            // Bar blocks at top(size) lie along x, and the two posts below stand on Y. trySetValue
            // leaves the state unchanged when the block has no AXIS.
            boolean bar = part.at().getY() - core.getY() == top(size);
            return firstOf(HANDLE).trySetValue(ChainBlock.AXIS, bar ? Direction.Axis.X : Direction.Axis.Y);
        }
        return firstOf(part.tag());
    }

    /**
     * This takes the first block in the tag's order. An empty or unbound tag yields air, so build
     * leaves a gap there.
     */
    private static BlockState firstOf(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.getTag(tag)
                .flatMap(set -> set.stream().findFirst())
                .map(holder -> holder.value().defaultBlockState())
                .orElse(Blocks.AIR.defaultBlockState());
    }

    /** How far out the handle reaches to each side. */
    public static int handleReach(int size) {
        // SMALL 1, MEDIUM (5 + 1) / 2 = 3, BIGGEST 11 / 2 = 5. Bigger sizes also use this as the
        // second roof ring's radius.
        return size == SMALL ? 1 : (size + 1) / 2;
    }

    /** Height of the handle bar above the core. */
    public static int top(int size) {
        // Bigger roofs carry the extra ring at 2 * size + 1, so their handle starts one layer
        // higher. SMALL gives 4, MEDIUM 13 and BIGGEST 23.
        return size == SMALL ? 2 * size + 2 : 2 * size + 3;
    }

    /** Frame offsets of the small battery, computed once. */
    private static final List<BlockPos> OFFSETS = parts(BlockPos.ZERO, SMALL).stream().map(Part::at).toList();

    /** Part count of the small battery. */
    public static int partCount() {
        return partCount(SMALL);
    }

    public static int partCount(int size) {
        return parts(BlockPos.ZERO, size).size();
    }

    /** Part spots of a small battery around this core. */
    public static List<BlockPos> partsOf(BlockPos core) {
        return OFFSETS.stream().map(core::offset).toList();
    }

    public static List<BlockPos> partsOf(BlockPos core, int size) {
        return parts(core, size).stream().map(Part::at).toList();
    }

    /**
     * The shell's size. A formed battery's block entity already knows it,
     * otherwise the floor corners are checked from BIGGEST down, SMALL if none match.
     */
    public static int sizeOf(BlockGetter level, BlockPos core) {
        // A guarded core's stored size is ignored and it is re-measured from its corners.
        if (level.getBlockEntity(core) instanceof PowerCoreBlockEntity battery && battery.formed() && !battery.guarded()) return battery.size();
        // BIGGEST is tried first, so a floor carrying both sets of corners counts as BIGGEST. A
        // corner that is casing, terry or any brand frame counts, whatever the light.
        for (int size : List.of(BIGGEST, MEDIUM)) {
            boolean corners = true;
            for (int dx = -1; dx <= 1 && corners; dx += 2) {
                for (int dz = -1; dz <= 1 && corners; dz += 2) {
                    BlockState corner = CentralBatteryPartBlock.original(level, core.offset(dx * size, -1, dz * size));
                    corners = corner.is(CASING) || corner.is(TERRY) || brandFrame(corner) != null;
                }
            }
            if (corners) return size;
        }
        return SMALL;
    }

    /** The size's lang key suffix, for lines that describe a battery. */
    public static String sizeName(int size) {
        return size == SMALL ? "small" : size == MEDIUM ? "medium" : "biggest";
    }

    /** Frame height, two blocks above the handle bar. */
    public static int frameHeight(int size) {
        // The frame box runs from the floor at y-1 up to the bar at top(size) inclusive: SMALL 4 +
        // 2 = 6, MEDIUM 15, BIGGEST 25.
        return top(size) + 2;
    }

    /** Recharge reach multiplier for this size. */
    public static int reachTimes(int size) {
        return size == SMALL ? 1 : size == MEDIUM ? 2 : 4;
    }

    /** Extra lantern height this size adds. */
    public static float lanternGrowth(int size) {
        return size == SMALL ? 0f : size == MEDIUM ? 16f : 34f;
    }

    /** Lantern height at this size, at least as high as the frame plus a tank this tall. */
    public static float lanternHeight(float max, int size, int tankHeight) {
        // Example: MEDIUM with max 20 gives max(36, 15 + tankHeight).
        return Math.max(max + lanternGrowth(size), frameHeight(size) + tankHeight);
    }

    /** The small battery's tank spot, above the roof. */
    public static BlockPos tankAt(BlockPos core) {
        return tankAt(core, SMALL);
    }

    public static BlockPos tankAt(BlockPos core, int size) {
        // For SMALL this is core + 3, on the roof's centre casing and between the handle posts.
        return core.above(2 * size + 1);
    }

    /** Tank spots, each as a tank's low corner. */
    public static List<BlockPos> tankSpots(BlockPos core, int size) {
        // SMALL has one 1x1 tank above the roof. Bigger sizes keep their tanks inside the shell,
        // starting at core level.
        if (size == SMALL) return List.of(tankAt(core, size));
        // half = 1, so each spot is the low corner of a 3-wide volume whose middle is 3 blocks
        // from the core.
        int half = (INSIDE_TANK_WIDE - 1) / 2;
        List<BlockPos> spots = new ArrayList<>();
        // MEDIUM: x 2..4 and -4..-2, z -1..1, clear of the core column and inside the walls at ±5.
        // BIGGEST adds the same pair along z, giving four tanks in a plus.
        spots.add(core.offset(3 - half, 0, -half));
        spots.add(core.offset(-3 - half, 0, -half));
        if (size == BIGGEST) {
            spots.add(core.offset(-half, 0, 3 - half));
            spots.add(core.offset(-half, 0, -3 - half));
        }
        return spots;
    }

    /** Every block of one tank's volume, from its low corner. */
    public static List<BlockPos> insideTankBlocks(BlockPos origin) {
        List<BlockPos> blocks = new ArrayList<>();
        // The 5 layers match INSIDE_TANK_HIGH, so each volume holds 3 * 5 * 3 = 45 blocks.
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < INSIDE_TANK_WIDE; x++) {
                for (int z = 0; z < INSIDE_TANK_OUT; z++) {
                    blocks.add(origin.offset(x, y, z));
                }
            }
        }
        return blocks;
    }

    /** Pillar tag per light. */
    private static final java.util.Map<String, TagKey<Block>> PILLARS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Frame tag per light. */
    private static final java.util.Map<String, TagKey<Block>> FRAMES =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static final String TICK_MARK = "\u2714";
    private static final String CROSS_MARK = "\u2718";
    private static final String GOGGLES = "goggles.createlanterns.central.";

    /** The pillar tag of a light. */
    public static TagKey<Block> pillarOf(Spectrum spectrum) {
        return PILLARS.computeIfAbsent(spectrum.name(),
                name -> TagKey.create(Registries.BLOCK, CreateLanterns.id("central_battery_pillar/" + name)));
    }

    /** The frame tag of a light, used for the whole shell. */
    public static TagKey<Block> frameOf(Spectrum spectrum) {
        return FRAMES.computeIfAbsent(spectrum.name(),
                name -> TagKey.create(Registries.BLOCK, CreateLanterns.id("central_battery_" + name)));
    }

    /** The brand light a creative-only frame block builds, else null. */
    @Nullable
    public static Spectrum brandFrame(BlockState state) {
        for (DeferredHolder<Spectrum, Spectrum> band : GLRegistries.BANDS) {
            if (GLRegistries.creativeOnly(band.get()) && state.is(frameOf(band.get()))) {
                return band.get();
            }
        }
        return null;
    }

    /** One pillar tag per band, in registry order. */
    public static Map<Spectrum, TagKey<Block>> pillars() {
        Map<Spectrum, TagKey<Block>> pillars = new LinkedHashMap<>();
        for (DeferredHolder<Spectrum, Spectrum> band : GLRegistries.BANDS) {
            pillars.put(band.get(), pillarOf(band.get()));
        }
        return pillars;
    }

    /** The light a pillar or frame block stands for, else null. */
    @Nullable
    public static Light lightOf(BlockState pillar) {
        // The order decides overlaps. A block in TERRY counts as terry before any brand frame or
        // pillar tag is tried. A plain pillar needs the shared PILLAR tag as well as its band tag.
        if (pillar.is(TERRY)) return Light.ofTerry();
        Spectrum brand = brandFrame(pillar);
        if (brand != null) return Light.of(brand);
        if (!pillar.is(PILLAR)) return null;
        for (DeferredHolder<Spectrum, Spectrum> band : GLRegistries.BANDS) {
            if (pillar.is(pillarOf(band.get()))) return Light.of(band.get());
        }
        return null;
    }

    /** The battery's light, read from corner pillars, null if corners don't know. */
    @Nullable
    public static Light light(BlockGetter level, BlockPos core) {
        return light(level, core, sizeOf(level, core));
    }

    /** Voted by corners, a part-swapped pillar asks its original. */
    @Nullable
    public static Light light(BlockGetter level, BlockPos core, int size) {
        // The LinkedHashMap keeps corners in parts() order, and the strict > below keeps the
        // earlier light on a tie. Equal Light records merge into one vote. The result is null when
        // no corner reads as a light.
        Map<Light, Integer> votes = new LinkedHashMap<>();
        for (Part part : parts(core, size)) {
            if (part.tag() == PILLAR) {
                Light read = lightOf(CentralBatteryPartBlock.original(level, part.at()));
                if (read != null) votes.merge(read, 1, Integer::sum);
            }
        }
        Light best = null;
        for (Map.Entry<Light, Integer> vote : votes.entrySet()) {
            if (best == null || vote.getValue() > votes.get(best)) best = vote.getKey();
        }
        return best;
    }

    /** A part-swapped block tests as the original, light settles corners. */
    private static boolean fits(BlockGetter level, Part part, @Nullable Light light) {
        BlockState state = CentralBatteryPartBlock.original(level, part.at());
        // A themed frame stands in for the pillars and the casing.
        TagKey<Block> frame = light != null ? light.frame() : null;
        // With no light read from the corners, every pillar spot fails.
        if (part.tag() == PILLAR) return light != null
                && state.is(frame != null ? frame : pillarOf(light.spectrum()));
        if (part.tag() == CASING && frame != null) return state.is(frame);
        return state.is(part.tag());
    }

    /** The tank whose controller stands at this spot (or on its layer when bottomOnly), else null. */
    @Nullable
    public static Tank tankFrom(BlockGetter level, BlockPos pos, boolean bottomOnly) {
        if (!level.getBlockState(pos).is(TANK) || !(level.getBlockEntity(pos) instanceof FluidTankBlockEntity part)) return null;
        FluidTankBlockEntity tank = part.getControllerBE();
        if (tank == null) return null;
        BlockPos origin = tank.getBlockPos();
        // bottomOnly, used for small batteries, accepts any controller on the spot's layer. A
        // bigger tank reaching the spot is still returned and then fails fits.
        boolean spot = bottomOnly ? origin.getY() == pos.getY() : origin.equals(pos);
        if (!spot) return null;
        int w = tank.getWidth();
        int h = tank.getHeight();
        List<BlockPos> blocks = new ArrayList<>();
        // Create tanks have square footprints, so width is used for both x and z.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int z = 0; z < w; z++) {
                    blocks.add(origin.offset(x, y, z));
                }
            }
        }
        return new Tank(origin, blocks, w, h, tank.getTankInventory().getFluid().copy(),
                tank.getTankInventory().getCapacity());
    }

    /** Every tank found at the tank spots. */
    public static List<Tank> tanks(BlockGetter level, BlockPos core) {
        return tanks(level, core, sizeOf(level, core));
    }

    public static List<Tank> tanks(BlockGetter level, BlockPos core, int size) {
        List<Tank> found = new ArrayList<>();
        for (BlockPos spot : tankSpots(core, size)) {
            Tank tank = tankFrom(level, spot, size == SMALL);
            if (tank != null) found.add(tank);
        }
        return found;
    }

    /** The first tank or fuel problem, else null. */
    @Nullable
    private static Problem tankProblem(BlockGetter level, BlockPos core, int size, @Nullable Light light) {
        List<BlockPos> spots = tankSpots(core, size);
        // Tanks already swapped for parts: the core holds the fuel.
        if (level.getBlockState(spots.getFirst()).getBlock() instanceof CentralBatteryPartBlock) {
            boolean fueled = level.getBlockEntity(core) instanceof PowerCoreBlockEntity battery && battery.holdsFuel(level);
            return fueled ? null : new Problem(size == SMALL ? Problem.TANK : Problem.TANKS, spots.getFirst());
        }
        List<Tank> found = new ArrayList<>();
        for (BlockPos spot : spots) {
            Tank tank = tankFrom(level, spot, size == SMALL);
            // Missing and wrong-size tanks are reported before any fuel is looked at, and the
            // first bad spot wins.
            if (tank == null) return new Problem(size == SMALL ? Problem.TANK : Problem.TANKS, spot);
            if (!tank.fits(size)) return new Problem(size == SMALL ? Problem.TANK_SIZE : Problem.TANKS, spot);
            found.add(tank);
        }
        if (!needsFuel()) return null;
        for (Tank tank : found) {
            if (!tank.fullOf(light)) {
                return new Problem(size == SMALL ? Problem.FUEL : Problem.FUELS, tank.origin());
            }
        }
        return null;
    }

    /** Whether the battery needs fuel, by the edition unless a test overrides it. */
    public static boolean needsFuel() {
        // A set override wins even when it is false.
        return testFuelOverride != null ? testFuelOverride : Edition.foundry();
    }

    /** Test-only flip, null reverts to the edition. */
    public static void testFuelOverride(@Nullable Boolean needed) {
        testFuelOverride = needed;
    }

    /** What still breaks the battery, or null when it stands complete and fueled. */
    @Nullable
    public static Problem problem(BlockGetter level, BlockPos core) {
        return problem(level, core, sizeOf(level, core));
    }

    /** The first problem, checked at the given size. */
    @Nullable
    public static Problem problem(BlockGetter level, BlockPos core, int size) {
        // The light is read first because the pillar and casing checks depend on it.
        Light light = light(level, core, size);
        for (Part part : parts(core, size)) {
            if (!fits(level, part, light)) {
                return new Problem(part.problem(), part.at());
            }
        }
        // Frame misfits outrank tank and fuel problems.
        return tankProblem(level, core, size, light);
    }

    /** Every broken part of the shell, bigger tanks block by block. Fuel is not checked. */
    public static List<Problem> missing(BlockGetter level, BlockPos core) {
        int size = sizeOf(level, core);
        Light light = light(level, core, size);
        List<Problem> missing = new ArrayList<>();
        for (Part part : parts(core, size)) {
            if (!fits(level, part, light)) {
                missing.add(new Problem(part.problem(), part.at()));
            }
        }
        // Tanks already swapped for parts are not listed.
        if (level.getBlockState(tankSpots(core, size).getFirst()).getBlock() instanceof CentralBatteryPartBlock) return missing;
        for (BlockPos spot : tankSpots(core, size)) {
            Tank tank = tankFrom(level, spot, size == SMALL);
            // A bigger spot that fails lists each block of its volume that lacks the TANK tag, not
            // the spot itself.
            if (tank != null && tank.fits(size)) continue;
            if (size == SMALL) {
                missing.add(new Problem(Problem.TANK, spot));
            } else {
                for (BlockPos pos : insideTankBlocks(spot)) {
                    if (!level.getBlockState(pos).is(TANK)) {
                        missing.add(new Problem(Problem.TANKS, pos));
                    }
                }
            }
        }
        return missing;
    }

    /**
     * Swaps a part for a stand-in block that keeps the original block
     * and the core, and carries the original's light level.
     */
    static void standIn(ServerLevel level, BlockPos pos, BlockPos core) {
        BlockState original = level.getBlockState(pos);
        if (original.getBlock() instanceof CentralBatteryPartBlock) return;
        // Clamp to the light property's range.
        int light = Math.clamp(original.getLightEmission(level, pos), 0, 15);
        level.setBlock(pos, GLBlocks.CENTRAL_BATTERY_PART.get().defaultBlockState()
                .setValue(CentralBatteryPartBlock.LIGHT, light), 3);
        // The block entity exists only after setBlock, so the original and core are handed over
        // afterwards.
        if (level.getBlockEntity(pos) instanceof CentralBatteryPartBlockEntity part) {
            part.keep(original, core);
        }
    }

    /** Swaps every part of the battery for a stand-in. */
    static void assemble(ServerLevel level, BlockPos core, int size) {
        for (BlockPos pos : partsOf(core, size)) {
            standIn(level, pos, core);
        }
    }

    /**
     * Puts every part back, then the core's tank blocks, and pours
     * the held fuel into them one after another.
     */
    static void restore(ServerLevel level, BlockPos core, int size) {
        for (BlockPos pos : partsOf(core, size)) {
            if (level.getBlockState(pos).getBlock() instanceof CentralBatteryPartBlock) putBack(level, pos);
        }
        if (!(level.getBlockEntity(core) instanceof PowerCoreBlockEntity battery)) return;
        // With no core entity, nothing is poured.
        FluidStack fuel = battery.takeFuel();
        for (BlockPos spot : battery.takeTank()) {
            if (level.getBlockState(spot).getBlock() instanceof CentralBatteryPartBlock) putBack(level, spot);
            // Tanks are filled in the order the core gives them, and the fuel shrinks as each
            // takes its share. An emptied stack skips the rest.
            if (!fuel.isEmpty()) pourInto(level, spot, fuel);
        }
    }

    /** Fills the tank at this spot and takes what went in from the fuel. */
    private static void pourInto(ServerLevel level, BlockPos spot, FluidStack fuel) {
        IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, spot, null);
        // Offering a copy keeps the handler from changing the fuel, and only the accepted amount
        // is taken off.
        if (tank != null) fuel.shrink(tank.fill(fuel.copy(), IFluidHandler.FluidAction.EXECUTE));
    }

    /** Puts the kept original back in place of a stand-in. */
    static void putBack(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, CentralBatteryPartBlock.original(level, pos), 3);
    }

    /** Formed cores whose battery holds this spot. */
    private static List<PowerCoreBlockEntity> formedAround(Level level, BlockPos pos) {
        List<PowerCoreBlockEntity> cores = new ArrayList<>();
        List<BlockPos> possible = new ArrayList<>();
        if (level.getBlockEntity(pos) instanceof CentralBatteryPartBlockEntity part && part.core() != null) {
            possible.add(part.core());
        }
        for (BlockPos offset : OFFSETS) {
            possible.add(pos.subtract(offset));
        }
        for (BlockPos spot : possible) {
            // A core counts once, and only if it is formed, not removed, not guarded and holds
            // this very spot.
            if (level.getBlockState(spot).getBlock() instanceof PowerCoreBlock block
                    && !block.guarded()
                    && level.getBlockEntity(spot) instanceof PowerCoreBlockEntity battery
                    && !battery.isRemoved() && battery.formed()
                    && battery.holds(pos) && !cores.contains(battery)) {
                cores.add(battery);
            }
        }
        return cores;
    }

    /** Whether a formed battery holds this spot. */
    static boolean held(Level level, BlockPos pos) {
        return !formedAround(level, pos).isEmpty();
    }

    /** Every core that holds the lost spot looks at its shape again. */
    static void partLost(ServerLevel level, BlockPos pos, @Nullable BlockPos fallback) {
        List<PowerCoreBlockEntity> cores = formedAround(level, pos);
        // The fallback is looked at too while it is formed, even when it no longer holds the spot.
        if (fallback != null && level.getBlockEntity(fallback) instanceof PowerCoreBlockEntity kept
                && kept.formed() && !cores.contains(kept)) {
            cores.add(kept);
        }
        for (PowerCoreBlockEntity battery : cores) battery.look(level);
    }

    /** Bounds of the small battery. */
    public static AABB frame(BlockPos core) {
        return frame(core, SMALL);
    }

    /** Bounds of the whole battery at this size. */
    public static AABB frame(BlockPos core, int size) {
        // The upper bounds are +1 because an AABB's max lies past the last block. For example,
        // SMALL with its core at y 64 spans y 63 to 69.
        return new AABB(core.getX() - size, core.getY() - 1, core.getZ() - size,
                core.getX() + size + 1, core.getY() + top(size) + 1,
                core.getZ() + size + 1);
    }

    /** The core a clicked block belongs to, else null. */
    @Nullable
    public static BlockPos findCore(Level level, BlockPos clicked) {
        BlockEntity block = level.getBlockEntity(clicked);
        if (block instanceof CentralBatteryPartBlockEntity part
                && part.core() != null && isCore(level, part.core())) return part.core();
        // Tanks sit above the roof, so look below them for a core.
        if (block instanceof FluidTankBlockEntity tank && tank.getControllerBE() != null) {
            BlockPos origin = tank.getControllerBE().getBlockPos();
            // Every int from SMALL to BIGGEST is tried, not only SIZES. A core within 2 blocks
            // sideways, 2 * size + 1 below, counts only if its own tank spot is on the
            // controller's layer.
            for (int size = SMALL; size <= BIGGEST; size++) {
                BlockPos below = origin.below(2 * size + 1);
                // betweenClosed reuses one mutable position, so kept spots are copied with
                // immutable().
                for (BlockPos spot : BlockPos.betweenClosed(below.offset(-2, 0, -2), below.offset(2, 0, 2))) {
                    if (isCore(level, spot) && tankAt(spot.immutable(), sizeOf(level, spot.immutable())).getY() == origin.getY()) {
                        return spot.immutable();
                    }
                }
            }
        }
        BlockPos best = null;
        // This checks cores up to 1 block sideways, 2 below or 1 above the click. The nearest one
        // wins, and the first found wins a tie.
        for (BlockPos spot : BlockPos.betweenClosed(clicked.offset(-1, -2, -1), clicked.offset(1, 1, 1))) {
            if (isCore(level, spot) && (best == null || spot.distSqr(clicked) < best.distSqr(clicked))) {
                best = spot.immutable();
            }
        }
        if (best != null) return best;
        // Farther out, only a core whose frame holds the spot counts.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // After that come square rings 2 to 10 out, down to 20 below. A core qualifies only if its
        // size reaches that ring and its frame box contains the click's centre.
        for (int ring = SMALL + 1; ring <= BIGGEST; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int dy = -2 * BIGGEST; dy <= 1; dy++) {
                        pos.setWithOffset(clicked, dx, dy, dz);
                        if (isCore(level, pos) && sizeOf(level, pos) >= ring
                                && frame(pos, sizeOf(level, pos)).inflate(0.01).contains(Vec3.atCenterOf(clicked))) {
                            return pos.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isCore(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof PowerCoreBlock core && !core.guarded();
    }

    @Nullable
    private static Block first(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.getTag(tag)
                .flatMap(set -> set.stream().findFirst())
                .map(Holder::value)
                .orElse(null);
    }

    /** The liquid's translated name, or "any" when the light has none. */
    public static net.minecraft.network.chat.Component liquidName(@Nullable Light light) {
        GLFluids.Liquid liquid = light == null ? null : light.liquid();
        return liquid == null
                ? net.minecraft.network.chat.Component.translatable("central.createlanterns.problem.fuel.any")
                : liquid.type().get().getDescription();
    }

    /** The wrong block's own name when the tag has any, the part otherwise. */
    public static Component partName(BlockGetter level, BlockPos core, String problem) {
        Light light = light(level, core);
        if (problem.equals(Problem.FUEL) || problem.equals(Problem.FUELS)) {
            return Component.translatable(problem, liquidName(light));
        }
        // The arguments are spot count, width and height, for example 2, 3, 5 for MEDIUM and 4, 3,
        // 5 for BIGGEST.
        if (problem.equals(Problem.TANKS)) {
            return Component.translatable(problem, tankSpots(core, sizeOf(level, core)).size(), INSIDE_TANK_WIDE,
                    INSIDE_TANK_HIGH);
        }
        // The named frame's own blocks name themselves, the generic part tag does not.
        if (light != null && light.frame() != null
                && (problem.equals(Problem.PILLAR) || problem.equals(Problem.CASING))) {
            Block frame = first(light.frame());
            if (frame != null) return frame.getName();
        }
        if (problem.equals(Problem.PILLAR)) {
            Block pillar = light == null ? null : first(pillarOf(light.spectrum()));
            return pillar != null ? pillar.getName() : Component.translatable(problem);
        }
        return partName(problem);
    }

    /** The first block of the part's tag, else the key's translation. */
    public static Component partName(String problem) {
        TagKey<Block> tag = switch (problem) {
            case Problem.CASING -> CASING;
            case Problem.PILLAR -> PILLAR;
            case Problem.WINDOW -> WINDOW;
            case Problem.LIGHT -> LIGHT;
            case Problem.HANDLE -> HANDLE;
            default -> null;
        };
        Block block = tag == null ? null : first(tag);
        return block == null ? Component.translatable(problem) : block.getName();
    }

    /** True without lantern worlds, on Oa, or on the light's homeworld. */
    public static boolean rechargesLanterns(Level level, @Nullable Light light) {
        // This reads as A || B || (C && D): with no lantern worlds everything recharges, and with
        // a null light recharging happens only on Oa.
        return !LanternWorlds.present(level.getServer()) || LanternWorlds.onOa(level)
                || light != null && LanternWorlds.onHomeworld(level, light.name());
    }

    /** The recharge radius of a small battery, read live from the server config. */
    public static double radius() {
        return GLConfig.SERVER.centralBattery().radius();
    }

    /** Recharge reach at this size. */
    public static double reach(int size) {
        // Example: a radius of 32 gives 32 for SMALL, 64 for MEDIUM and 128 for BIGGEST.
        return radius() * reachTimes(size);
    }

    /** One check line, green tick when met, red cross otherwise. */
    private static net.minecraft.network.chat.Component item(boolean met, String key, Object... args) {
        return net.minecraft.network.chat.Component.literal("     " + (met ? TICK_MARK : CROSS_MARK) + " ")
                .append(net.minecraft.network.chat.Component.translatable(GOGGLES + key, args))
                .withStyle(met ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED);
    }

    /** A stat line, no mark, just color. */
    private static net.minecraft.network.chat.MutableComponent note(String key,
            net.minecraft.ChatFormatting style, Object... args) {
        return net.minecraft.network.chat.Component.literal("     ")
                .append(net.minecraft.network.chat.Component.translatable(GOGGLES + key, args))
                .withStyle(style);
    }

    /** Built, size, fuel, charge, lanterns, then formed stats. */
    public static List<net.minecraft.network.chat.Component> goggleLines(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof PowerCoreBlockEntity battery)) return List.of();
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        lines.add(net.minecraft.network.chat.Component.literal("    ")
                .append(net.minecraft.network.chat.Component.translatable(battery.guarded() ? GOGGLES + "guardians"
                        : GOGGLES + "title"))
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        // Guarded cores skip the shape check and get no size or fuel line.
        Problem problem = battery.guarded() ? null : problem(level, pos);
        lines.add(problem == null ? item(true, "built") : item(false, "built.needs",
                partName(level, pos, problem.key())));
        if (!battery.guarded()) {
            int size = sizeOf(level, pos);
            // The arguments are the footprint 2 * size + 1 (3, 11 or 21), the frame height (6, 15
            // or 25) and the rounded reach.
            lines.add(note("size", net.minecraft.ChatFormatting.GRAY,
                    net.minecraft.network.chat.Component.translatable(GOGGLES + "size." + sizeName(size)),
                    2 * size + 1, frameHeight(size), Math.round(reach(size))));
            lines.add(fuelLine(level, pos, battery));
        }
        lines.add(battery.endless() ? note("charge.endless", net.minecraft.ChatFormatting.GRAY)
                : note("charge", net.minecraft.ChatFormatting.GRAY,
                        Math.round(battery.chargeFraction() * 100), Math.round(battery.charge())));
        String home = battery.light() == null ? null : LanternWorlds.homeworld(battery.light().name());
        // A missing homeworld or a homeworld of "oa" falls through to the Oa line.
        lines.add(battery.rechargesLanterns() ? item(true, "lanterns")
                : home != null && !home.equals("oa")
                        ? item(false, "lanterns.home",
                                net.minecraft.network.chat.Component.translatable("world.createlanterns." + home))
                        : item(false, "lanterns.oa"));
        if (battery.formed()) {
            lines.add(note("charging", net.minecraft.ChatFormatting.GRAY,
                    battery.lanternsCharging(), battery.ringsCharging(), Math.round(battery.reach())));
            lines.add(note("heating", net.minecraft.ChatFormatting.GRAY,
                    battery.burnersHeated(), battery.burnersSuperheated()));
            // Jammed outranks empty, and empty outranks a stopped shaft.
            String drive = battery.jammed() ? "drive.jammed"
                    : !battery.running() ? "drive.empty"
                    : battery.rpm() <= 0 ? "drive.off" : null;
            lines.add(drive == null ? item(true, "drive", battery.rpm(),
                    Math.round(battery.stressCapacity())) : item(false, drive));
        }
        return lines;
    }

    /** The fuel line: held fuel once formed, else what the tanks hold. */
    private static net.minecraft.network.chat.Component fuelLine(Level level, BlockPos core,
            PowerCoreBlockEntity battery) {
        if (!needsFuel()) return note("fuel.unneeded", net.minecraft.ChatFormatting.GRAY);
        // A formed battery reports its held fuel and stored light, while an unformed one reads its
        // tanks live.
        Light light = battery.formed() ? battery.light() : light(level, core);
        if (battery.formed()) {
            return note("fuel.held", net.minecraft.ChatFormatting.GRAY,
                    battery.fuelAmount(), liquidName(light));
        }
        int size = sizeOf(level, core);
        List<Tank> tanks = tanks(level, core, size);
        net.minecraft.network.chat.Component wanted = size == SMALL
                ? net.minecraft.network.chat.Component.translatable(Problem.TANK)
                : net.minecraft.network.chat.Component.translatable(Problem.TANKS,
                        tankSpots(core, size).size(), INSIDE_TANK_WIDE, INSIDE_TANK_HIGH);
        if (tanks.isEmpty()) {
            return note("fuel.none", net.minecraft.ChatFormatting.GRAY, wanted, liquidName(light));
        }
        // Amounts and capacities are summed over every tank found.
        int held = tanks.stream().mapToInt(tank -> tank.fluid().getAmount()).sum();
        int room = tanks.stream().mapToInt(Tank::capacity).sum();
        return note("fuel", net.minecraft.ChatFormatting.GRAY,
                held, room, liquidName(light));
    }

    /** Frame outline, a burst and sounds when formed, a break sound when not. */
    public static void onFormedChanged(ServerLevel level, BlockPos core, boolean built) {
        AABB frame = frame(core, sizeOf(level, core));
        LightFx.send(level, LightFx.Kind.FOUNDRY_FRAME,
                new Vec3(frame.minX, frame.minY, frame.minZ),
                new Vec3(frame.maxX, frame.maxY, frame.maxZ),
                built ? FORMED_GLOW : BROKEN_GLOW, built ? 1f : 0f, false, 24);
        if (built) {
            LightFx.send(level, LightFx.Kind.BURST, Vec3.atCenterOf(core),
                    new Vec3(0.8, 1.2, 0.8), FORMED_GLOW, 40f, false);
            level.playSound(null, core, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.2f, 0.6f);
            level.playSound(null, core, GLSounds.BATTERY_COMPLETE.get(), SoundSource.BLOCKS, 1f, 0.7f);
        } else {
            level.playSound(null, core, GLSounds.BATTERY_BREAK.get(), SoundSource.BLOCKS, 1f, 0.6f);
        }
    }
}
