package io.github.priteto.createlanterns.foundry;

import com.google.common.collect.MapMaker;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.fan.IAirCurrentSource;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.battery.TerryTheBatteryBlock;
import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.compat.Cosmonautics;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.registry.GLCriteria;
import io.github.priteto.createlanterns.registry.GLFluids;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The foundry's rules: what must stand where around a basin to form a foundry, whether a focus
 * battery stands in the crown, the light an output carries, and the draught its bellows blow.
 *
 * <p>The two tiers are two readings of the same structure: the great tier is the crucible plus
 * the outer ring, the pillars and the crown, so every check settles the crucible's parts first
 * and only then looks at the rest.
 */
public final class Foundry {
    /** The crucible's edge blocks, beside the basin; ports fit there too. */
    public static final TagKey<Block> CASING = TagKey.create(Registries.BLOCK, CreateLanterns.id("foundry_casing"));

    /** The crucible's corners and the great tier's pillars. */
    public static final TagKey<Block> PILLAR = TagKey.create(Registries.BLOCK, CreateLanterns.id("foundry_pillar"));

    /** Accepted in place of a casing, outer casing, wall or rim. */
    public static final TagKey<Block> PORT = TagKey.create(Registries.BLOCK, CreateLanterns.id("foundry_port"));

    /** The ring around the blaze burner. */
    public static final TagKey<Block> HEARTH_CASING = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("foundry_hearth_casing"));

    /** The great tier's lowest ring, between the bellows and the reservoir. */
    public static final TagKey<Block> OUTER_CASING = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("foundry_outer_casing"));

    /** The four bellows in the great tier's lowest ring. */
    public static final TagKey<Block> BELLOWS = TagKey.create(Registries.BLOCK, CreateLanterns.id("foundry_bellows"));

    /** The great tier's corner columns. */
    public static final TagKey<Block> RESERVOIR = TagKey.create(Registries.BLOCK,
            CreateLanterns.id("foundry_reservoir"));

    /** The great tier's outer ring at basin height. */
    public static final TagKey<Block> WALL = TagKey.create(Registries.BLOCK, CreateLanterns.id("foundry_wall"));

    /** The great tier's outer ring one above the basin. */
    public static final TagKey<Block> RIM = TagKey.create(Registries.BLOCK, CreateLanterns.id("foundry_rim"));

    /** The four blocks around the focus. */
    public static final TagKey<Block> CROWN = TagKey.create(Registries.BLOCK, CreateLanterns.id("foundry_crown"));

    /** The mixer's height above the basin. */
    public static final int MIXER_HEIGHT = 2;

    /** The focus' height above the basin. */
    public static final int CROWN_HEIGHT = 3;

    /** The reservoir columns' height, starting one below the basin. */
    public static final int RESERVOIR_HEIGHT = 3;

    /** The rim's height above the basin. */
    public static final int RIM_HEIGHT = 1;

    /** The default lava, in mB, spent on one ring. */
    public static final int DEFAULT_RING_LAVA = 1000;

    /**
     * The light amount an attuning uses.
     */
    public static final int ATTUNING_LIGHT_AMOUNT = 250;

    /** Path prefix of the foundry's recipes. */
    public static final String RECIPES = "foundry/";

    /** Recipes under this prefix need at least a crucible. */
    public static final String CRUCIBLE_RECIPES = RECIPES + "crucible/";

    /** Recipes under this prefix need the great foundry. */
    public static final String GREAT_RECIPES = RECIPES + "great/";

    /**
     * The bellows slots there are; bellowsNeeded() never asks for more.
     */
    public static final int BELLOWS_COUNT = 4;

    /** The default mixing speedup per unit of draught. */
    public static final float DEFAULT_BELLOWS_SPEEDUP = 0.125F;

    /** Players this close to a forging are credited with it. */
    public static final double WITNESS_RADIUS = 12.0;

    /**
     * 24-bit RGB for the frame flash when a tier forms without a focus light.
     */
    public static final int FORMED_GLOW = 0xFFB84A;

    /**
     * 24-bit RGB for the dim frame flash when a tier is lost.
     */
    public static final int UNFORMED_GLOW = 0xB0402A;

    private Foundry() {
    }

    /** The two sizes a foundry can be built to. */
    public enum Tier {
        /**
         * The declaration order is the size order. Ordinals are compared in canMake, findBasin and
         * onFormedChanged.
         */
        CRUCIBLE,
        GREAT;

        public Component title() {
            return Component.translatable("goggles.createlanterns.foundry.tier." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** A reason the foundry cannot work, and the position it concerns. */
    public record Problem(String key, BlockPos at) {
        public static final String BURNER = "foundry.createlanterns.problem.burner";

        public static final String HEARTH = "foundry.createlanterns.problem.hearth";

        public static final String CASING = "foundry.createlanterns.problem.casing";

        public static final String CORNER = "foundry.createlanterns.problem.corner";

        public static final String MIXER = "foundry.createlanterns.problem.mixer";

        public static final String OUTER_CASING = "foundry.createlanterns.problem.outer_casing";

        public static final String BELLOWS = "foundry.createlanterns.problem.bellows";

        public static final String BELLOWS_FACING = "foundry.createlanterns.problem.bellows_facing";

        public static final String RESERVOIR = "foundry.createlanterns.problem.reservoir";

        public static final String WALL = "foundry.createlanterns.problem.wall";

        public static final String RIM = "foundry.createlanterns.problem.rim";

        public static final String PILLAR = "foundry.createlanterns.problem.pillar";

        public static final String CROWN = "foundry.createlanterns.problem.crown";

        public static final String MIXER_SLOW = "foundry.createlanterns.problem.mixer_slow";

        public static final String IDLE_BELLOWS = "foundry.createlanterns.problem.idle_bellows";

        public static final String LAVA = "foundry.createlanterns.problem.lava";

        public static final String FOCUS = "foundry.createlanterns.problem.focus";

        /** A focus of another light than the one asked for. */
        public static final String FOCUS_LIGHT = "foundry.createlanterns.problem.focus_light";

        /** The focus holds too little charge for the next ring. */
        public static final String FOCUS_CHARGE = "foundry.createlanterns.problem.focus_charge";

        public static final String HEAT = "foundry.createlanterns.problem.heat";

        public static final String NOT_WHOLE = "foundry.createlanterns.problem.not_whole";

        public static final String CATALYST_LIGHT = "foundry.createlanterns.problem.catalyst_light";

        /** The keys that name a missing or misplaced structure block. */
        public static final List<String> PARTS =
                List.of(BURNER, HEARTH, CASING, CORNER, MIXER, OUTER_CASING, BELLOWS, BELLOWS_FACING, RESERVOIR, WALL, RIM,
                        PILLAR, CROWN);

        /** The goggle line naming the missing part: the key's last segment under the goggle namespace. */
        public String goggleKey() {
            // Example: "foundry.createlanterns.problem.bellows_facing" becomes
            // "goggles.createlanterns.foundry.missing.bellows_facing".
            return "goggles.createlanterns.foundry.missing." + key.substring(key.lastIndexOf('.') + 1);
        }
    }

    /**
     * One structure slot: the position, the test a block state there must pass, and the problem
     * key reported when it fails. The key also drives aim() and check(), so a slot's key must
     * match its role.
     */
    private record Part(BlockPos at, Predicate<BlockState> fits, String problem) {
    }

    /**
     * The whole structure for a tier, known from the basin position alone. The crucible's parts
     * come first, so the great tier's list starts with the crucible's.
     */
    private static List<Part> parts(BlockPos basin, Tier asked) {
        // The order of this list is a contract. problem() reports the first failing slot, and
        // aim() takes the great-only slots as everything after the crucible's count. Worked count:
        // crucible 1 burner + 8 hearth + 4 corners + 4 casings + 1 mixer = 18; great adds 48 ring
        // + 12 pillars + 4 crown = 82 in all, so 64 are great-only.
        var parts = new ArrayList<Part>();

        // The crucible: burner below the basin, hearth around the burner, casing and corner pillars
        // around the basin, mixer above.
        var burner = basin.below();
        parts.add(new Part(burner, state -> state.is(AllBlocks.BLAZE_BURNER.get()), Problem.BURNER));

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // Eight hearth slots ring the burner, one below the basin.
                parts.add(new Part(burner.offset(dx, 0, dz), state -> state.is(HEARTH_CASING), Problem.HEARTH));

                if (dx != 0 && dz != 0) {
                    parts.add(new Part(basin.offset(dx, 0, dz), state -> state.is(PILLAR), Problem.CORNER));
                } else {
                    parts.add(new Part(basin.offset(dx, 0, dz), state -> state.is(CASING) || state.is(PORT), Problem.CASING));
                }
            }
        }

        parts.add(new Part(basin.above(MIXER_HEIGHT), state -> state.is(AllBlocks.MECHANICAL_MIXER.get()), Problem.MIXER));

        if (asked == Tier.CRUCIBLE) {
            return parts;
        }

        // The outer ring, two out from the basin, from one below it to one above.
        for (int y = -1; y <= 1; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // The Chebyshev distance of 2 keeps just the 16 cells on the edge of the 5×5
                    // square. Three layers give 48 slots.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != 2) {
                        continue;
                    }

                    var spot = basin.offset(dx, y, dz);

                    // The corners come first at every layer, so each corner is a reservoir from
                    // one below the basin to one above. That matches RESERVOIR_HEIGHT and
                    // reservoir(), which must agree.
                    if (Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                        parts.add(new Part(spot, state -> state.is(RESERVOIR), Problem.RESERVOIR));
                    } else if (y == -1 && (dx == 0 || dz == 0)) {
                        // A bellows with a facing has to point along the line to the burner.
                        var axis = dx == 0 ? Direction.Axis.Z : Direction.Axis.X;
                        // The bellows sit mid-side at (0, ±2) and (±2, 0). A bellows on the dx ==
                        // 0 line must face along Z. A bellows block without a FACING property is
                        // accepted in any orientation.
                        parts.add(new Part(spot, state -> state.is(BELLOWS)
                                && (!state.hasProperty(BlockStateProperties.FACING)
                                || state.getValue(BlockStateProperties.FACING).getAxis() == axis), Problem.BELLOWS));
                    } else if (y == -1) {
                        parts.add(new Part(spot, state -> state.is(OUTER_CASING) || state.is(PORT), Problem.OUTER_CASING));
                    } else if (y == 0) {
                        parts.add(new Part(spot, state -> state.is(WALL) || state.is(PORT), Problem.WALL));
                    } else {
                        parts.add(new Part(spot, state -> state.is(RIM) || state.is(PORT), Problem.RIM));
                    }
                }
            }
        }

        // The pillars stand on the diagonals from one to three above the basin. The corner at
        // basin height is the crucible's CORNER slot, so the column is PILLAR from 0 to 3.
        for (int y = 1; y <= CROWN_HEIGHT; y++) {
            for (int dx = -1; dx <= 1; dx += 2) {
                for (int dz = -1; dz <= 1; dz += 2) {
                    parts.add(new Part(basin.offset(dx, y, dz), state -> state.is(PILLAR), Problem.PILLAR));
                }
            }
        }

        // The crown sits level with the focus, one out on each side.
        for (Direction side : sides()) {
            parts.add(new Part(focusAt(basin).relative(side), state -> state.is(CROWN), Problem.CROWN));
        }

        return parts;
    }

    /**
     * Null when the slot's block fits.
     */
    private static @Nullable Problem check(Level level, Part part) {
        var state = level.getBlockState(part.at());
        if (part.fits().test(state)) {
            return null;
        }

        // Right block, wrong way: the bellows stands, it only has to be turned.
        var problem = part.problem().equals(Problem.BELLOWS) && state.is(BELLOWS) ? Problem.BELLOWS_FACING : part.problem();
        return new Problem(problem, part.at());
    }

    /** The first part still missing at this tier, or null when the tier is formed. */
    public static @Nullable Problem problem(Level level, BlockPos basin, Tier asked) {
        for (var part : parts(basin, asked)) {
            var problem = check(level, part);

            if (problem != null) {
                return problem;
            }
        }

        return null;
    }

    /** The first part the crucible tier still misses, or null. */
    public static @Nullable Problem problem(Level level, BlockPos basin) {
        return problem(level, basin, Tier.CRUCIBLE);
    }

    /** Every missing part at this tier, not only the first. */
    public static List<Problem> missing(Level level, BlockPos basin, Tier asked) {
        var found = new ArrayList<Problem>();

        for (var part : parts(basin, asked)) {
            var problem = check(level, part);

            if (problem != null) {
                found.add(problem);
            }
        }

        return found;
    }

    /** The tier of the foundry this basin forms, or null while a crucible part is missing. */
    public static @Nullable Tier tier(Level level, BlockPos basin) {
        if (problem(level, basin, Tier.CRUCIBLE) != null) {
            return null;
        }

        // A great check rechecks the crucible slots too. That stays consistent because the
        // crucible already passed above.
        return problem(level, basin, Tier.GREAT) == null ? Tier.GREAT : Tier.CRUCIBLE;
    }

    /** True when the basin forms at least a crucible. */
    public static boolean formed(Level level, BlockPos basin) {
        return problem(level, basin) == null;
    }

    /** The four horizontal sides, in the order they are checked. */
    private static List<Direction> sides() {
        // This order decides which idle bellows ringProblem points at first, and which crown side
        // is reported first.
        return List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    }

    /** The bellows on one side: one below the basin, two out. */
    public static BlockPos bellowsAt(BlockPos basin, Direction side) {
        // This must stay in step with the mid-side bellows slots in parts(): y - 1, two out.
        return basin.below().relative(side, 2);
    }

    /** A bellows blowing into the hearth fast enough, where there is air to blow. */
    public static boolean blowing(Level level, BlockPos basin, Direction side) {
        var bellows = bellowsAt(basin, side);
        return level.getBlockState(bellows).is(BELLOWS)
                && level.getBlockEntity(bellows) instanceof IAirCurrentSource source
                && source.getAirFlowDirection() == side.getOpposite()
                && ForgeKinetics.blows(ForgeKinetics.rpmAt(level, bellows))
                && !isAirless(level, basin);
    }

    /** Whether the air at the basin's height is too thin for the bellows. */
    public static boolean isAirless(Level level, BlockPos basin) {
        // The half-block offset samples at the basin's centre height.
        return Cosmonautics.isThinAir(level, basin.getY() + 0.5);
    }

    public static int countBlowingBellows(Level level, BlockPos basin) {
        int blowing = 0;

        for (Direction side : sides()) {
            if (blowing(level, basin, side)) {
                blowing++;
            }
        }

        return blowing;
    }

    /** The summed share of every blowing bellows, which speeds up mixing. */
    public static float draught(Level level, BlockPos basin) {
        var draught = 0.0F;

        for (Direction side : sides()) {
            if (blowing(level, basin, side)) {
                draught += ForgeKinetics.bellowsShare(ForgeKinetics.rpmAt(level, bellowsAt(basin, side)));
            }
        }

        return draught;
    }

    /** The summed heat every blowing bellows adds. */
    public static float heatDraught(Level level, BlockPos basin) {
        var draught = 0.0F;

        for (Direction side : sides()) {
            if (blowing(level, basin, side)) {
                draught += ForgeKinetics.bellowsHeat(ForgeKinetics.rpmAt(level, bellowsAt(basin, side)));
            }
        }

        return draught;
    }

    /** Bellows blowing away from the hearth instead of into it. */
    public static int countBackwardBellows(Level level, BlockPos basin) {
        int backwards = 0;

        for (Direction side : sides()) {
            var bellows = bellowsAt(basin, side);
            // Backward means the flow points away from the basin, along the side itself. Speed and
            // air are not checked here.
            if (level.getBlockState(bellows).is(BELLOWS) && level.getBlockEntity(bellows) instanceof IAirCurrentSource source && source.getAirFlowDirection() == side) {
                backwards++;
            }
        }

        return backwards;
    }

    /** The blocks of the four corner columns, from one below the basin upward. */
    private static List<BlockPos> reservoir(BlockPos basin) {
        var corners = new ArrayList<BlockPos>();
        for (int dx = -2; dx <= 2; dx += 4) {
            for (int dz = -2; dz <= 2; dz += 4) {
                // Three blocks per column from y - 1, i.e. one below the basin to one above. That
                // gives 4 × 3 = 12 positions.
                for (int y = 0; y < RESERVOIR_HEIGHT; y++) {
                    corners.add(basin.offset(dx, y - 1, dz));
                }
            }
        }

        return corners;
    }

    /** The reservoir's tanks, deduplicated to their controllers — a multiblock tank counts once. */
    private static List<FluidTankBlockEntity> reservoirTanks(Level level, BlockPos basin) {
        var tanks = new ArrayList<FluidTankBlockEntity>();
        var seen = new HashSet<BlockPos>();

        for (var corner : reservoir(basin)) {
            if (level.getBlockEntity(corner) instanceof FluidTankBlockEntity tank) {
                var controller = tank.getControllerBE();
                if (controller != null && seen.add(controller.getBlockPos())) {
                    tanks.add(controller);
                }
            }
        }

        return tanks;
    }

    /** Lava held in the reservoir. */
    public static int reservoirLava(Level level, BlockPos basin) {
        int lava = 0;

        for (var tank : reservoirTanks(level, basin)) {
            var fluid = tank.getTankInventory().getFluid();
            // Only lava counts. Other fluids in a reservoir tank add nothing.
            if (fluid.is(FluidTags.LAVA)) {
                lava += fluid.getAmount();
            }
        }

        return lava;
    }

    /** The focus slot, inside the crown. */
    public static BlockPos focusAt(BlockPos basin) {
        return basin.above(CROWN_HEIGHT);
    }

    /**
     * The light of the battery standing in the focus, or null when there is none, it is Terry, or
     * its light is creative-only.
     */
    public static @Nullable Spectrum focusLight(Level level, BlockPos basin) {
        var state = level.getBlockState(focusAt(basin));
        if (!(state.getBlock() instanceof PowerBatteryBlock battery)) {
            return null;
        }

        // Terry and creative-only lights give null here. ringProblem then reports FOCUS, as if no
        // battery stood there.
        return TerryTheBatteryBlock.isTerry(state) || GLRegistries.creativeOnly(battery.spectrum()) ? null : battery.spectrum();
    }

    /** The charge held by the battery in the focus. */
    public static float focusCharge(Level level, BlockPos basin) {
        // No battery entity at the focus reads as zero charge.
        return level.getBlockEntity(focusAt(basin)) instanceof PowerBatteryBlockEntity battery ? battery.reservoir() : 0.0F;
    }

    /** The charge one ring draws from the focus. */
    public static float ringCharge() {
        return ForgeCost.charge();
    }

    /** The lava one ring draws from the reservoir, as configured. */
    public static int ringLava() {
        return GLConfig.SERVER.foundryRingLava();
    }

    /** How many bellows have to blow, as configured, clamped to the four there are. */
    public static int bellowsNeeded() {
        // Math.clamp keeps a bad setting in 0..4: 7 becomes 4 and -1 becomes 0. At 0 the
        // idle-bellows problem never fires.
        return Math.clamp(GLConfig.SERVER.foundryBellowsNeeded(), 0, BELLOWS_COUNT);
    }

    /** The configured mixing speedup per unit of draught. */
    public static float bellowsSpeedup() {
        return GLConfig.SERVER.foundryBellowsSpeedup();
    }

    /**
     * The first reason a great foundry cannot make a ring: mixer, bellows, lava, focus, then heat.
     * A null light accepts any focus light.
     */
    public static @Nullable Problem ringProblem(Level level, BlockPos basin, @Nullable Spectrum light) {
        // The checks run in a fixed order, and the first failure is returned. Focus charge is not
        // checked here: status() asks ForgeCost separately, and canMake() checks
        // ForgeCost.stopped.
        if (!ForgeKinetics.isFastEnough(ForgeKinetics.mixerRpm(level, basin), Tier.GREAT)) {
            return new Problem(Problem.MIXER_SLOW, basin.above(MIXER_HEIGHT));
        }

        // Count the blowing bellows and remember the first idle one to point at.
        int blowing = 0;
        @Nullable BlockPos stillBellows = null;
        for (var side : sides()) {
            if (blowing(level, basin, side)) {
                blowing++;
            } else if (stillBellows == null) {
                stillBellows = bellowsAt(basin, side);
            }
        }
        if (blowing < bellowsNeeded()) {
            return new Problem(Problem.IDLE_BELLOWS, stillBellows);
        }

        if (reservoirLava(level, basin) < ringLava()) {
            // This points at the bottom of the north-west reservoir column (-x is west, -z is
            // north).
            return new Problem(Problem.LAVA, basin.offset(-2, -1, -2));
        }

        var focus = focusLight(level, basin);
        if (focus == null) {
            return new Problem(Problem.FOCUS, focusAt(basin));
        }

        // The focus has to carry the light of the ring being made.
        if (light != null && !focus.name().equals(light.name())) {
            return new Problem(Problem.FOCUS_LIGHT, focusAt(basin));
        }

        if (FoundryHeat.heat(level, basin) < ringHeat(focus)) {
            return new Problem(Problem.HEAT, basin);
        }

        return null;
    }

    /** The heat a ring of this light needs. */
    public static int ringHeat(Spectrum light) {
        return FoundryHeat.needed(new ItemStack(Calling.ring(light)));
    }

    /**
     * The mixing time factor at this basin: shortened by the draught in a great foundry, unchanged
     * everywhere else.
     */
    public static float mixingTime(Level level, BlockPos basin) {
        // The block at the position must actually be a basin. Anything else mixes at full time.
        if (Edition.foundry() && level.getBlockState(basin).is(AllBlocks.BASIN.get()) && tier(level, basin) == Tier.GREAT) {
            // Example: with the default speedup 0.125 and a draught summing to 4.0, the factor is
            // 1 - 0.5 = 0.5. The floor of 0 keeps a large setting, e.g. 0.5 × 3.0, from giving a
            // negative time.
            return Math.max(0.0F, 1.0F - bellowsSpeedup() * draught(level, basin));
        }

        return 1.0F;
    }

    /** Rings and power batteries are only ever made in a foundry. */
    public static boolean isFoundryOnly(ItemStack result) {
        return result.getItem() instanceof RingItem
                || GLItems.POWER_BATTERIES.stream().anyMatch(battery -> result.is(battery.get()));
    }

    /** The foundry's own structure blocks. */
    public static boolean isFoundryPart(ItemStack stack) {
        // An empty stack is never a part.
        return !stack.isEmpty() && GLItems.FOUNDRY_PARTS.stream().anyMatch(part -> stack.is(part.get()));
    }

    /**
     * The light an item carries: a ring's own, or a power battery's. Terry carries none.
     */
    public static @Nullable Spectrum lightOf(ItemStack stack) {
        if (stack.getItem() instanceof RingItem ring) {
            return ring.spectrum();
        }

        return stack.getItem() instanceof BlockItem item && item.getBlock() instanceof PowerBatteryBlock battery
                && !TerryTheBatteryBlock.isTerry(stack)
                ? battery.spectrum() : null;
    }

    /** The light of a foundry liquid, or null for liquids without one. */
    public static @Nullable Spectrum lightOf(FluidStack stack) {
        var liquid = GLFluids.of(stack);
        // A foundry liquid without a light gives null.
        return liquid != null && liquid.light() != null ? liquid.light().get() : null;
    }

    /**
     * The tier a recipe asks for by its id alone: the crucible and great prefixes in this mod's
     * namespace, null for everything else.
     */
    public static @Nullable Tier needs(@Nullable ResourceLocation recipe) {
        // The namespace must match exactly. The crucible prefix is tested first; any other foundry
        // path gives null.
        if (recipe == null || !recipe.getNamespace().equals("createlanterns")) {
            return null;
        }

        if (recipe.getPath().startsWith(CRUCIBLE_RECIPES)) {
            return Tier.CRUCIBLE;
        }

        return recipe.getPath().startsWith(GREAT_RECIPES) ? Tier.GREAT : null;
    }

    /**
     * The ids of the foundry's recipes, by recipe instance, per recipe manager. Rebuilt whenever
     * the manager's recipe collection changes.
     */
    private static final Map<RecipeManager, Index> IDS = Collections.synchronizedMap(new WeakHashMap<>());

    private record Index(Collection<RecipeHolder<?>> of, Map<Recipe<?>, ResourceLocation> ids) {
    }

    public static @Nullable ResourceLocation foundryRecipeId(Level level, Recipe<?> recipe) {
        var manager = level.getRecipeManager();
        var recipes = manager.getRecipes();
        var index = IDS.get(manager);

        // The index is rebuilt when the manager hands out a different collection instance. This is
        // a reference comparison, so a reload that replaces the collection refreshes it, while
        // mutation in place would not.
        if (index == null || index.of() != recipes) {
            // Recipes are keyed by instance, so a lookup only finds the very objects this manager
            // holds. Only ids under the foundry prefix in this mod's namespace are indexed; any
            // other recipe maps to null.
            var ids = new IdentityHashMap<Recipe<?>, ResourceLocation>();
            for (var holder : recipes) {
                if (holder.id().getNamespace().equals("createlanterns") && holder.id().getPath().startsWith(RECIPES)) {
                    ids.put(holder.value(), holder.id());
                }
            }

            index = new Index(recipes, ids);
            IDS.put(manager, index);
        }

        return index.ids().get(recipe);
    }

    /** Memoised answers of {@link #touchesFoundry}, keyed weakly by recipe. */
    private static final Map<Recipe<?>, Boolean> TOUCHES_FOUNDRY = new MapMaker().weakKeys().makeMap();

    private static final String CHECK = "goggles.createlanterns.foundry.check.";

    public static final float DISTILLED_FLARE = 0.5F;

    public static final float MASTERWORK_FLARE = 2.5F;

    /**
     * Whether a recipe involves the foundry at all: by its id, or by making a foundry part, a
     * foundry-only item or a foundry liquid.
     */
    public static boolean touchesFoundry(Level level, Recipe<?> recipe,
                                         Function<Recipe<?>, List<ItemStack>> items,
                                         Function<Recipe<?>, List<FluidStack>> fluids) {
        var known = TOUCHES_FOUNDRY.get(recipe);
        if (known != null) {
            return known;
        }

        // needs() is null for an id outside the crucible or great prefixes, so such a recipe only
        // counts through its results.
        boolean touches = needs(foundryRecipeId(level, recipe)) != null
                || items.apply(recipe).stream().anyMatch(result -> isFoundryPart(result) || isFoundryOnly(result))
                || fluids.apply(recipe).stream().anyMatch(result -> GLFluids.of(result) != null);

        TOUCHES_FOUNDRY.put(recipe, touches);
        return touches;
    }

    /** {@link #canMake(Level, BlockPos, ResourceLocation, List, List, Predicate)} for item results only. */
    public static boolean canMake(Level level, BlockPos basin, List<ItemStack> results, Predicate<Spectrum> offered) {
        return canMake(level, basin, null, results, List.of(), offered);
    }

    /** Whether this basin can make these results, with the foundry edition as it stands. */
    public static boolean canMake(Level level, BlockPos basin, @Nullable ResourceLocation recipe,
                                  List<ItemStack> results, List<FluidStack> fluids, Predicate<Spectrum> offered) {
        return canMake(level, basin, recipe, results, fluids, offered, Edition.foundry());
    }

    /**
     * Whether this basin can make these results: every light they carry has to be offered, and the
     * foundry has to stand at the tier they need, turning fast enough and hot enough.
     */
    public static boolean canMake(Level level, BlockPos basin, @Nullable ResourceLocation recipe,
                                  List<ItemStack> results, List<FluidStack> fluids, Predicate<Spectrum> offered, boolean foundryEdition) {
        var tier = needs(recipe);
        var touches = tier != null;
        // The lights of the rings being made; each has to match the focus.
        var attuning = new ArrayList<Spectrum>();

        for (var result : results) {
            boolean part = isFoundryPart(result);

            if (!part && !isFoundryOnly(result)) {
                continue;
            }

            touches = true;

            var light = lightOf(result);
            if (light != null && !offered.test(light)) {
                return false;
            }

            // A ring always forces the great tier, even over a crucible id. Its light joins the
            // list that must match the focus.
            if (result.getItem() instanceof RingItem) {
                attuning.add(light);
                tier = Tier.GREAT;
            } else if (!part && tier == null) {
                tier = Tier.CRUCIBLE;
            }
        }

        // A foundry liquid needs at least a crucible.
        for (var fluid : fluids) {
            if (GLFluids.of(fluid) == null) {
                continue;
            }

            touches = true;

            var light = lightOf(fluid);
            if (light != null && !offered.test(light)) {
                return false;
            }

            if (tier == null) {
                tier = Tier.CRUCIBLE;
            }
        }

        // Recipes that never touch the foundry pass regardless of edition or structure.
        if (!touches) {
            return true;
        }

        // Without the foundry edition nothing of the foundry can be made.
        if (!foundryEdition) {
            return false;
        }

        // This is reached only when the results are foundry parts with no tier in the id. Those
        // can be made in any basin, as long as the edition is on.
        if (tier == null) {
            return true;
        }

        var standing = tier(level, basin);
        // This relies on the enum order CRUCIBLE < GREAT. A great foundry serves crucible recipes,
        // but never the reverse. Reordering Tier breaks this and the ranks in findBasin and
        // onFormedChanged.
        if (standing == null || standing.ordinal() < tier.ordinal()) {
            return false;
        }

        // Speed is checked against the tier that stands, not the one needed. A great foundry
        // making a crucible recipe still needs great-tier speed.
        if (!ForgeKinetics.isFastEnough(ForgeKinetics.mixerRpm(level, basin), standing)) {
            return false;
        }

        if (FoundryHeat.heat(level, basin) < FoundryHeat.needed(results, fluids)) {
            return false;
        }

        if (tier != Tier.GREAT) {
            return true;
        }

        // A great recipe without rings still needs every ring condition except light matching:
        // speed, bellows, lava, a focus and the focus ring's heat.
        if (attuning.isEmpty()) {
            return ringProblem(level, basin, null) == null;
        }

        // The stopped state only blocks recipes that attune rings.
        if (ForgeCost.stopped(level, basin)) {
            return false;
        }

        for (var light : attuning) {
            if (ringProblem(level, basin, light) != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * The basin of a begun foundry near the looked-at block, or null. The highest formed tier wins;
     * among equals, the nearest basin.
     */
    public static @Nullable BlockPos findBasin(Level level, BlockPos looked) {
        if (!Edition.foundry()) {
            return null;
        }

        var basins = new ArrayList<BlockPos>();
        // The box covers a look at any part. It reaches ±2 for the outer ring, and y from -3 to +1
        // so a basin three below is found when looking at the crown, and one above when looking at
        // the hearth.
        for (var candidate : BlockPos.betweenClosed(looked.offset(-2, -3, -2), looked.offset(2, 1, 2))) {
            if (level.getBlockState(candidate).is(AllBlocks.BASIN.get())) {
                // betweenClosed reuses one mutable position, so each hit is copied.
                basins.add(candidate.immutable());
            }
        }

        // The nearest come first. With the strict > below, the nearest basin wins among equal
        // ranks.
        basins.sort(Comparator.comparingDouble(basin -> basin.distSqr(looked)));

        BlockPos best = null;
        int bestRank = -1;

        for (var candidate : basins) {
            if (!begun(level, candidate)) {
                continue;
            }

            var tier = tier(level, candidate);
            // Rank 0 is a begun but unformed basin, 1 a crucible, 2 a great foundry. Any begun
            // basin beats the starting -1.
            int rank = tier == null ? 0 : tier.ordinal() + 1;

            if (rank > bestRank) {
                best = candidate;
                bestRank = rank;
            }
        }

        return best;
    }

    /** Whether someone has started building a foundry around this basin. */
    public static boolean begun(Level level, BlockPos basin) {
        // Any casing or pillar beside the basin, or any hearth casing beside the burner, counts.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }

                var floor = level.getBlockState(basin.offset(dx, 0, dz));
                // Ports do not count as a start. The hearth ring is checked one below, beside the
                // burner.
                if (floor.is(CASING) || floor.is(PILLAR)
                        || level.getBlockState(basin.offset(dx, -1, dz)).is(HEARTH_CASING)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The tier this basin is being built toward: great once any great-only part other than a
     * wall, outer casing, rim or port stands in place, the crucible otherwise.
     */
    public static Tier aim(Level level, BlockPos basin) {
        var great = parts(basin, Tier.GREAT);
        // This relies on parts() listing the crucible's slots first and unchanged at both tiers.
        // With the 18 crucible slots, the sublist is slots 18 to 81.
        var skirt = great.subList(parts(basin, Tier.CRUCIBLE).size(), great.size());

        for (var part : skirt) {
            var key = part.problem();

            // Walls, outer casings and rims alone do not show the great tier is wanted.
            if (key.equals(Problem.WALL) || key.equals(Problem.OUTER_CASING) || key.equals(Problem.RIM)) {
                continue;
            }

            var state = level.getBlockState(part.at());
            // A port never shows intent, even where it fits. Only reservoirs, bellows, the upper
            // pillars or crown blocks in place switch the aim to great. A bellows only counts when
            // its facing also fits.
            if (!state.is(PORT) && part.fits().test(state)) {
                return Tier.GREAT;
            }
        }

        return Tier.CRUCIBLE;
    }

    /** Goggle lines: the tier aimed at, the heat and its trend, and a warning near overheating. */
    public static List<Component> goggleLines(Level level, BlockPos looked) {
        var basin = findBasin(level, looked);
        if (basin == null) {
            return List.of();
        }

        var heat = FoundryHeat.heat(level, basin);

        String word = switch (FoundryHeat.trend(heat, FoundryHeat.target(level, basin))) {
            case HEATING -> "heat.rising";
            case COOLING -> "heat.falling";
            case STEADY -> "heat";
        };

        int colour = FoundryHeat.colour(heat);
        List<Component> lines = new ArrayList<>(List.of(
                Component.literal("    ").append(aim(level, basin).title()).withStyle(ChatFormatting.GOLD),
                Component.literal("     ")
                        .append(Component.translatable(CHECK + word, Math.round(heat)))
                        .withStyle(style -> style.withColor(colour))));

        // The warning shows only once heat is within the overheat margin.
        if (FoundryHeat.nearOverheat(heat) > 0.0F) {
            lines.add(Component.literal("     ")
                    .append(Component.translatable(CHECK + "overheating", ForgeFailure.overheat()))
                    .withStyle(ChatFormatting.RED));
        }

        return lines;
    }

    /**
     * The name of the block a problem asks for: the burner and mixer by their blocks, the rest by
     * the first block of their tag, falling back to the problem's own text.
     */
    public static Component partName(String problemKey) {
        var tag = switch (problemKey) {
            case Problem.HEARTH -> HEARTH_CASING;
            case Problem.CASING -> CASING;
            case Problem.CORNER, Problem.PILLAR -> PILLAR;
            case Problem.OUTER_CASING -> OUTER_CASING;
            case Problem.BELLOWS, Problem.BELLOWS_FACING -> BELLOWS;
            case Problem.RESERVOIR -> RESERVOIR;
            case Problem.WALL -> WALL;
            case Problem.RIM -> RIM;
            case Problem.CROWN -> CROWN;
            default -> null;
        };

        var block = problemKey.equals(Problem.BURNER) ? AllBlocks.BLAZE_BURNER.get()
                : problemKey.equals(Problem.MIXER) ? (Block) AllBlocks.MECHANICAL_MIXER.get()
                : tag == null ? null
                : BuiltInRegistries.BLOCK.getTag(tag).flatMap(set -> set.stream().findFirst()).map(Holder::value).orElse(null);

        return block == null ? Component.translatable(problemKey) : block.getName();
    }

    /** The burner's heat, as a goggle key suffix. */
    private static String burner(Level level, BlockPos basin) {
        var burner = level.getBlockState(basin.below());
        var heat = burner.is(AllBlocks.BLAZE_BURNER.get()) ? BlazeBurnerBlock.getHeatLevelOf(burner) : BlazeBurnerBlock.HeatLevel.NONE;

        // Seething reads as superheated. Fading and kindled read as heated. No blaze burner reads
        // as cold, like a burner with no heat.
        return heat.isAtLeast(BlazeBurnerBlock.HeatLevel.SEETHING) ? "superheated" : heat.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING) ? "heated" : "cold";
    }

    /**
     * The goggle line for a problem. Missing parts name their side and layer; the others carry
     * their own numbers.
     */
    public static Component describeProblem(Level level, BlockPos basin, Problem problem) {
        if (Problem.PARTS.contains(problem.key())) {
            return Component.translatable(problem.goggleKey(), side(basin, problem.at()), layer(basin, problem.at()));
        }

        var focus = focusLight(level, basin);

        return switch (problem.key()) {
            // Overstress outranks slowness: more speed cannot fix a stalled network.
            case Problem.MIXER_SLOW -> ForgeKinetics.overstressed(level, basin)
                    ? Component.translatable("goggles.createlanterns.foundry.mixer.overstressed")
                    : Component.translatable("goggles.createlanterns.foundry.mixer.slow",
                    Math.round(ForgeKinetics.mixerRpm(level, basin)), ForgeKinetics.rpmNeeded(Tier.GREAT));
            case Problem.IDLE_BELLOWS -> {
                // Backward bellows are told first, since turning them is the fix.
                int backwards = countBackwardBellows(level, basin);
                yield backwards > 0
                        ? Component.translatable("goggles.createlanterns.foundry.bellows.backwards", backwards)
                        : Component.translatable("goggles.createlanterns.foundry.bellows.needed", countBlowingBellows(level, basin),
                        BELLOWS_COUNT, bellowsNeeded());
            }
            case Problem.LAVA -> Component.translatable("goggles.createlanterns.foundry.reservoir",
                    reservoirLava(level, basin), ringLava());
            case Problem.FOCUS -> Component.translatable("goggles.createlanterns.foundry.focus.none");
            case Problem.FOCUS_LIGHT -> Component.translatable("goggles.createlanterns.foundry.focus.other",
                    focus == null ? Component.empty() : focus.colour());
            case Problem.FOCUS_CHARGE -> Component.translatable("goggles.createlanterns.foundry.focus",
                    focus == null ? Component.empty() : focus.colour(),
                    ForgeCost.percentHeld(level, basin), ForgeCost.percent(ForgeCost.share()));
            // Without a focus the plain power ring's heat is shown.
            case Problem.HEAT -> Component.translatable("goggles.createlanterns.foundry.too_cold",
                    Math.round(FoundryHeat.heat(level, basin)),
                    focus == null ? FoundryHeat.needed(new ItemStack(GLItems.POWER_RING.get())) : ringHeat(focus));
            default -> Component.translatable(problem.key());
        };
    }

    /** A heat threshold the foundry has to reach for one kind of work. */
    public record Stage(String key, int heat) {
        public Component title() {
            return Component.translatable("goggles.createlanterns.foundry.stage." + key);
        }
    }

    /**
     * The heat stages of a tier: brass, gold, the coolest liquid light, and for the great tier the
     * coolest ring. A great foundry with a focus only counts the focus' light; otherwise every
     * called light counts.
     */
    public static List<Stage> stages(Level level, BlockPos basin, Tier tier) {
        // Only a great foundry's focus narrows the stages.
        var focus = tier == Tier.GREAT ? focusLight(level, basin) : null;
        var stages = new ArrayList<Stage>();

        stages.add(new Stage("brass", FoundryHeat.needed(GLFluids.MOLTEN_BRASS.get())));
        stages.add(new Stage("gold", FoundryHeat.needed(GLFluids.MOLTEN_GOLD.get())));

        int lightHeat = Integer.MAX_VALUE;
        int ringHeat = Integer.MAX_VALUE;

        for (var holder : GLRegistries.BANDS) {
            var spectrum = holder.get();

            // With a focus, only its light counts. Without one, every called light counts.
            if (focus != null ? !spectrum.name().equals(focus.name()) : !Lights.called(spectrum)) {
                continue;
            }

            lightHeat = Math.min(lightHeat, FoundryHeat.needed(GLFluids.liquidLight(spectrum).get()));
            ringHeat = Math.min(ringHeat, ringHeat(spectrum));
        }

        // No qualifying light leaves the MAX_VALUE sentinel. It becomes 0, a stage reached at any
        // non-negative heat.
        stages.add(new Stage("light", lightHeat == Integer.MAX_VALUE ? 0 : lightHeat));

        if (tier == Tier.GREAT) {
            stages.add(new Stage("rings", ringHeat == Integer.MAX_VALUE ? 0 : ringHeat));
        }

        return stages;
    }

    /** The status line shown for a basin. */
    public static Component status(Level level, BlockPos basin) {
        if (!Edition.foundry()) {
            return Component.translatable("display.createlanterns.foundry.none");
        }

        if (!begun(level, basin)) {
            return Component.translatable("display.createlanterns.foundry.none");
        }

        // A stopped forge is told before any structure problem.
        if (ForgeCost.stopped(level, basin)) {
            return Component.translatable("display.createlanterns.foundry.stopped", ForgeCost.percent(ForgeCost.share()));
        }

        var tier = aim(level, basin);
        // The structure is checked at the aimed tier. A partly built great foundry reports its
        // next missing great part before any crucible-level speed or heat message.
        var missing = problem(level, basin, tier);
        if (missing != null) {
            return describeProblem(level, basin, missing);
        }

        float mixer = ForgeKinetics.mixerRpm(level, basin);
        if (ForgeKinetics.overstressed(level, basin)) {
            return Component.translatable("goggles.createlanterns.foundry.mixer.overstressed");
        }

        if (!ForgeKinetics.isFastEnough(mixer, tier)) {
            return Component.translatable("goggles.createlanterns.foundry.mixer.slow",
                    Math.round(mixer), ForgeKinetics.rpmNeeded(tier));
        }

        float heat = FoundryHeat.heat(level, basin);
        float entry = FoundryHeat.target(level, basin);

        if (tier == Tier.GREAT) {
            var ring = ringProblem(level, basin, null);
            var focus = focusLight(level, basin);

            // Anything but heat is told first; heat is told as a stage below.
            if (ring != null && !ring.key().equals(Problem.HEAT)) {
                return describeProblem(level, basin, ring);
            }

            // Charge is asked only with a focus, after the other ring problems but before the
            // burner.
            if (focus != null && !ForgeCost.canAffordCost(level, basin)) {
                return describeProblem(level, basin, new Problem(Problem.FOCUS_CHARGE, focusAt(basin)));
            }

            String burner = burner(level, basin);
            // Rings need a superheated burner.
            if (!burner.equals("superheated")) {
                return Component.translatable("goggles.createlanterns.foundry." + burner);
            }

            // Ready: name the quality the ring would have.
            if (ring == null && focus != null) {
                var quality = ForgeQuality.judge(level, basin, new ItemStack(Calling.ring(focus)));
                return Component.translatable("display.createlanterns.foundry.ready", focus.colour(), quality.title());
            }

            // This is reached when the only ring problem is heat.
            return describeTooCool(new Stage("rings", focus == null ? 0 : ringHeat(focus)), heat, entry);
        }

        Stage next = null;

        for (var stage : stages(level, basin, tier)) {
            // This picks the lowest stage still above the current heat. When none is left, the
            // crucible is ready.
            if (heat < stage.heat() && (next == null || stage.heat() < next.heat())) {
                next = stage;
            }
        }

        if (next == null) {
            return Component.translatable("display.createlanterns.foundry.crucible_ready");
        }

        return describeTooCool(next, heat, entry);
    }

    /** "Heating" when the target heat reaches the stage, "too cool" when it never will. */
    private static Component describeTooCool(Stage stage, float heat, float entry) {
        var toldFor = stage.heat();
        // entry is the heat being approached. If it reaches the stage, the foundry is heating
        // toward it; otherwise it will stay below.
        String key = entry >= toldFor ? "display.createlanterns.foundry.heating" : "display.createlanterns.foundry.too_cool";
        return Component.translatable(key, stage.title(), Math.round(heat), toldFor);
    }

    /** The compass side of a position relative to the basin, or "middle" above or below it. */
    public static Component side(BlockPos basin, BlockPos at) {
        int dx = Integer.signum(at.getX() - basin.getX());
        int dz = Integer.signum(at.getZ() - basin.getZ());

        // North is -z and east is +x. Example: dx -2, dz -2 gives "north_west". Equal x and z give
        // "middle".
        var ns = dz < 0 ? "north" : dz > 0 ? "south" : "";
        var ew = dx > 0 ? "east" : dx < 0 ? "west" : "";

        var side = ns.isEmpty() ? ew : ew.isEmpty() ? ns : ns + "_" + ew;
        return Component.translatable("goggles.createlanterns.foundry.side." + (side.isEmpty() ? "middle" : side));
    }

    /** The layer of a position relative to the basin, from the hearth up to the crown. */
    public static Component layer(BlockPos basin, BlockPos at) {
        // dy is clamped to -1..3, so it indexes the five words. Example: dy -1 is hearth and 2 is
        // mixer; 5 clamps to 3, the crown.
        int dy = Math.clamp(at.getY() - basin.getY(), -1, MIXER_HEIGHT + 1);
        var word = new String[]{"hearth", "crucible", "gap", "mixer", "crown"}[dy + 1];
        return Component.translatable("goggles.createlanterns.foundry.layer." + word);
    }

    /** Whether the results carry light: a foundry-only item or a liquid with a light. */
    public static boolean lit(List<ItemStack> results, List<FluidStack> fluids) {
        // A lit item is any foundry-only item, even one whose own light is null.
        return results.stream().anyMatch(Foundry::isFoundryOnly)
                || fluids.stream().anyMatch(fluid -> lightOf(fluid) != null);
    }

    /**
     * Effects of a finished forging: the first lit item result, or else the first lit liquid,
     * flares and sounds. A ring also pays its lava and charge, is judged for quality, and credits
     * nearby players.
     */
    public static void onForged(ServerLevel level, BlockPos basin, List<ItemStack> results, List<FluidStack> fluids) {
        var at = Vec3.atCenterOf(basin).add(0.0, 0.35, 0.0);

        // Only the first item result with a light gets effects, and items outrank liquids. A power
        // battery is lit but not a ring, so it pays nothing.
        for (var result : results) {
            var light = lightOf(result);
            if (light == null) {
                continue;
            }

            boolean claimed = result.getItem() instanceof RingItem;
            // Quality is judged before spend() drains the lava and charge.
            var quality = claimed ? ForgeQuality.judge(level, basin, result) : ForgeQuality.FINE;

            if (claimed) {
                spend(level, basin);
            }

            // Flare sizes: 1.0 for a battery, 2.0 for a fine ring, 2.5 for a masterwork.
            LightFx.send(level, LightFx.Kind.FORGED, at, at, light, !claimed ? 1.0F : quality == ForgeQuality.MASTERWORK ? MASTERWORK_FLARE : 2.0F);

            if (claimed) {
                var focusAt = Vec3.atCenterOf(focusAt(basin));
                LightFx.send(level, LightFx.Kind.FORGED, focusAt, focusAt, light, 1.0F);
            }

            level.playSound(null, basin, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, claimed ? 0.8F : 1.1F);

            // A ring also rings the anvil, and a masterwork chimes.
            if (claimed) {
                level.playSound(null, basin, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5F, 1.3F);

                if (quality == ForgeQuality.MASTERWORK) {
                    level.playSound(null, basin, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 1.6F);
                }
            } else {
                level.playSound(null, basin, GLSounds.BATTERY_COMPLETE.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
            }

            // Inflating the block box by 12 gives a 25-block cube, so players in its corners are
            // more than 12 away.
            for (var who : level.getEntitiesOfClass(ServerPlayer.class, new AABB(basin).inflate(WITNESS_RADIUS))) {
                GLCriteria.FOUNDRY_FORGED.get().trigger(who, claimed);
            }

            return;
        }

        for (var result : fluids) {
            var light = lightOf(result);
            if (light == null) {
                continue;
            }

            LightFx.send(level, LightFx.Kind.FORGED, at, at, light, DISTILLED_FLARE);
            level.playSound(null, basin, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.6F, 1.4F);
            return;
        }
    }

    /** Pays a ring's price: its lava from the reservoir's lava tanks and its charge from the focus. */
    private static void spend(ServerLevel level, BlockPos basin) {
        int lava = ringLava();

        for (var tank : reservoirTanks(level, basin)) {
            if (lava <= 0) {
                break;
            }

            if (!tank.getTankInventory().getFluid().is(FluidTags.LAVA)) {
                continue;
            }

            // Tanks are drained in turn until the price is met. A short reservoir pays what it
            // holds, and the rest is dropped without error.
            lava -= tank.getTankInventory().drain(lava, IFluidHandler.FluidAction.EXECUTE).getAmount();
        }

        // With no battery entity at the focus, no charge is taken.
        if (level.getBlockEntity(focusAt(basin)) instanceof PowerBatteryBlockEntity battery) {
            battery.drain(ringCharge());
        }
    }

    /** The boxes outlining a tier's structure, in world coordinates. */
    public static List<AABB> frames(BlockPos basin, Tier tier) {
        if (tier == Tier.CRUCIBLE) {
            // From the hearth up to the mixer.
            return List.of(new AABB(basin.getX() - 1, basin.getY() - 1, basin.getZ() - 1, basin.getX() + 2, basin.getY() + MIXER_HEIGHT + 1, basin.getZ() + 2));
        }

        // The outer ring from the hearth up to the rim, then the pillars and crown above it.
        return List.of(new AABB(basin.getX() - 2, basin.getY() - 1, basin.getZ() - 2, basin.getX() + 3, basin.getY() + RIM_HEIGHT + 1, basin.getZ() + 3), new AABB(basin.getX() - 1, basin.getY() + RIM_HEIGHT + 1, basin.getZ() - 1, basin.getX() + 2, basin.getY() + CROWN_HEIGHT + 1, basin.getZ() + 2));
    }

    /** One box around all of a tier's frames. */
    public static AABB frame(BlockPos basin, Tier tier) {
        AABB all = null;

        for (var box : frames(basin, tier)) {
            all = all == null ? box : all.minmax(box);
        }

        // frames() always returns at least one box, so this is never null.
        return all;
    }

    /**
     * Flashes the frame when the formed tier changes: brightly and with a chime when it grows,
     * dimly when it shrinks.
     */
    public static void onFormedChanged(ServerLevel level, BlockPos basin, @Nullable Tier now, @Nullable Tier was) {
        // Ranks: none 0, crucible 1, great 2. Only a change of rank flashes.
        int nowRank = now == null ? 0 : now.ordinal() + 1;
        int wasRank = was == null ? 0 : was.ordinal() + 1;

        // An unchanged rank flashes nothing.
        if (nowRank == wasRank) {
            return;
        }

        boolean formed = nowRank > wasRank;
        // When shrinking, the lost tier's frame is flashed. Either way the chosen tier is never
        // null.
        var tier = formed ? now : was;

        int colour = UNFORMED_GLOW;
        if (formed) {
            // A great foundry glows in its focus' light when it has one.
            var want = tier == Tier.GREAT ? focusLight(level, basin) : null;
            // The mask drops the top byte, keeping the 24-bit RGB.
            colour = want != null ? want.hardLight() & 0xFFFFFF : FORMED_GLOW;
        }

        for (var box : frames(basin, tier)) {
            LightFx.send(level, LightFx.Kind.FOUNDRY_FRAME, new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.maxY, box.maxZ), colour, formed ? 1.0F : 0.0F, false, tier == Tier.GREAT ? 24.0 : 16.0);
        }

        if (formed) {
            // A lower pitch marks the great tier.
            level.playSound(null, basin, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, tier == Tier.GREAT ? 0.5F : 0.7F);
        }
    }
}
