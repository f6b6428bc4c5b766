package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.battery.LanternCharge;
import io.github.priteto.createlanterns.battery.LanternLook;
import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.calling.ship.FlightControllerBlock;
import io.github.priteto.createlanterns.calling.ship.LightStripBlock;
import io.github.priteto.createlanterns.calling.ship.SeveredConduitBlock;
import io.github.priteto.createlanterns.calling.ship.ShipDesign;
import io.github.priteto.createlanterns.calling.ship.ShipDesigns;
import io.github.priteto.createlanterns.calling.ship.ShipShapes;
import io.github.priteto.createlanterns.calling.ship.ShipVoxels;
import io.github.priteto.createlanterns.calling.ship.ThrusterBlock;
import io.github.priteto.createlanterns.calling.ship.VerticalSlabBlock;
import io.github.priteto.createlanterns.network.DebrisPayload;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.registry.GLShipBlocks;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Builds a crashed craft at a site: a crater and a furrow in the ground, the hull with one side
 * torn open, the battery, a loot chest and the flight controller inside, and debris scattered
 * around it.
 */
public final class Wreck {
    /** How far the hull is pitched nose-down. */
    static final double PITCH = Math.toRadians(14.0);
    private static final double SIN = Math.sin(PITCH);
    private static final double COS = Math.cos(PITCH);
    /** How far back, against the heading, the frame's origin sits from the site. */
    private static final double BACK = 1.5;
    /** Length of the furrow ploughed behind the site. */
    static final int FURROW_LENGTH = 16;
    /** Horizontal half-extent of the box the hull is laid in. */
    static final int REACH = 23;
    private static final int LOW = -5;
    private static final int HIGH = 16;
    /**
     * Weights out of 10: coarse dirt 4, blackstone 3, gravel 2, magma 1.
     */
    private static final Block[] SCORCHED = {Blocks.COARSE_DIRT, Blocks.COARSE_DIRT, Blocks.COARSE_DIRT,
            Blocks.COARSE_DIRT, Blocks.BLACKSTONE, Blocks.BLACKSTONE, Blocks.BLACKSTONE,
            Blocks.GRAVEL, Blocks.GRAVEL, Blocks.MAGMA_BLOCK};
    /**
     * 18 is Block.UPDATE_CLIENTS (2) plus UPDATE_KNOWN_SHAPE (16). Clients are told about each
     * change, but no neighbour or shape updates run, so hull pieces don't react to each other
     * while they are laid. Digging, scorching and heaping use UPDATE_ALL instead.
     */
    static final int PLACE_FLAGS = 18;

    /** The craft's keel axis frame, yawed to the heading and tilted by {@link #PITCH}. */
    public record Frame(double x, double y, double z, double fx, double fz) {
        /**
         * The right vector is (-fz, fx), a quarter turn from the heading. Yaw 0 gives heading (0,
         * 1) and right (-1, 0).
         */
        public double rx() {
            return -fz;
        }

        public double rz() {
            return fx;
        }

        public Vec3 world(double along, double up, double across) {
            // This is a pitch rotation in the keel's vertical plane, and a positive along goes
            // down, so the nose dips. With along 10 and up 0, horizontal is 9.70 and vertical is
            // -2.42.
            double horizontal = along * COS + up * SIN;
            double vertical = -along * SIN + up * COS;
            return new Vec3(x + fx * horizontal + rx() * across, y + vertical, z + fz * horizontal + rz() * across);
        }

        /**
         * This is the exact inverse of world(), using the transposed rotation. It fills a caller's
         * array so sampling needs no allocation per point.
         */
        public void local(double px, double py, double pz, double[] out) {
            double dx = px - x;
            double dy = py - y;
            double dz = pz - z;
            double horizontal = dx * fx + dz * fz;
            out[0] = horizontal * COS - dy * SIN;
            out[1] = horizontal * SIN + dy * COS;
            out[2] = dx * rx() + dz * rz();
        }

        double[] local(int x, int y, int z) {
            double[] out = new double[3];
            // Samples the block's centre.
            local(x + 0.5, y + 0.5, z + 0.5, out);
            return out;
        }

        /** A column's offset from the site on flat ground, as {behind, right}. */
        double[] offset(BlockPos site, int x, int z) {
            double tx = x - site.getX();
            double tz = z - site.getZ();
            // Behind is measured against the heading, so a column ahead of the site gives a
            // negative first value. The tilt plays no part here.
            return new double[] {-(tx * fx + tz * fz), tx * rx() + tz * rz()};
        }

        /** The column the given distances behind and to the right of the site, at the site's height. */
        BlockPos behind(BlockPos site, double back, double right) {
            // The 0.5 moves to the column centre before rounding down.
            return BlockPos.containing(site.getX() + 0.5 - fx * back + rx() * right, site.getY(),
                    site.getZ() + 0.5 - fz * back + rz() * right);
        }

        /** The direction nearest to facing back along the tilted keel. */
        Direction aft() {
            // The horizontal part has length COS (0.97) and the upward part SIN (0.24), so the
            // nearest direction is always horizontal.
            return Direction.getNearest(-fx * COS, SIN, -fz * COS);
        }
    }

    private Wreck() { }

    /** How far above the site the frame's origin is lifted: clear of the belly, and at least 2.2. */
    static double rise(ShipDesign design) {
        // A belly of 3.0 gives 3.4, and a belly of 1.0 gives 2.2.
        return Math.max(2.2, belly(design) + 0.4);
    }

    /** The depth of the hull's underside below the frame's origin at its centre. */
    private static double belly(ShipDesign design) {
        // Walks down in quarter steps, and the first sample outside the body marks the underside.
        // If the origin itself is outside the body, this gives 0. If no gap turns up above
        // design.low - 1, it falls back to -design.low.
        for (double up = 0.0; up > design.low - 1.0; up -= 0.25) {
            if (!design.inBody(0.0, up, 0.0)) {
                return -up;
            }
        }
        return -design.low;
    }

    /** The height of the roof above the frame's origin at the ring's station. */
    static double findRoofHeight(ShipDesign design) {
        double wing = design.ringAlong();
        // The same quarter-step walk, upward at the ring's station.
        for (double up = 0.0; up < design.high + 1.0; up += 0.25) {
            if (!design.inBody(wing, up, 0.0)) {
                return up;
            }
        }
        return design.high;
    }

    /** Where and how the craft lies: set back from the site, lifted by {@link #rise}, yawed to the heading. */
    public static Frame frame(ShipDesign design, BlockPos site, float yaw) {
        // Minecraft's yaw convention: yaw 0 faces +z and yaw 90 faces -x.
        double fx = -Math.sin(Math.toRadians(yaw));
        double fz = Math.cos(Math.toRadians(yaw));
        // The origin is at the site's block centre, 1.5 behind it along the heading.
        return new Frame(site.getX() + 0.5 - fx * BACK, site.getY() + rise(design), site.getZ() + 0.5 - fz * BACK, fx, fz);
    }

    /** How far a value lies outside a range, zero anywhere inside it. */
    private static double outside(double value, double low, double high) {
        return value < low ? low - value : value > high ? value - high : 0.0;
    }

    /** How far a skin point on the torn side lies from the opening in the cabin's wall; zero inside it. */
    private static double sideTearDistance(ShipDesign design, double along, double up, double across, int torn) {
        // Only skin on the torn side, at least 0.9 out from the keel, can fall in the side
        // opening. MAX_VALUE keeps torn() false.
        if (across * torn < 0.9) {
            return Double.MAX_VALUE;
        }
        // The larger overshoot is the distance, so the opening is a rectangle in (along, up) and
        // the ragged band around it has square corners.
        double fromEdge = outside(along, design.cabinFrom - 0.2, design.cabinTo + 0.6);
        double fromHeight = outside(up, -1.25, 0.95);
        return Math.max(fromEdge, fromHeight);
    }

    /** How far a roof point lies from the opening in the cabin's roof; zero inside it. */
    private static double roofTearDistance(ShipDesign design, double along, double up, double across) {
        // Skin below 0.5 up never belongs to the roof opening.
        if (up < 0.5) {
            return Double.MAX_VALUE;
        }
        double fromEdge = outside(along, design.cabinFrom + 0.4, design.cabinTo + 0.2);
        double fromRoof = outside(across, -1.45, 1.45);
        return Math.max(fromEdge, fromRoof);
    }

    /** Whether a point is torn away: always inside the opening, sometimes just past its edge. */
    private static boolean torn(double distance, RandomSource random) {
        if (distance <= 0.0) {
            return true;
        }
        // Within 0.8 past the edge, a point is torn with chance 0.4, which makes the rim ragged.
        // Beyond that, it is never torn.
        if (distance < 0.8 && random.nextFloat() < 0.4F) {
            return true;
        }
        return false;
    }

    public record Built(Vec3 ringAt, List<DebrisPayload.Piece> dug) { }

    static Built build(ServerLevel level, Spectrum band, BlockPos site, float yaw, RandomSource random) {
        ShipDesign design = ShipDesigns.of(band);
        ShipDesign.Livery livery = ShipDesign.livery(band);
        Frame frame = frame(design, site, yaw);
        // +1 or -1 picks the torn side. Multiplying across by it folds both sides into one case.
        int torn = random.nextBoolean() ? 1 : -1;
        List<DebrisPayload.Piece> dug = new ArrayList<>();
        // The ground is dug first so the hull is laid into the hollows. The floors map is kept to
        // fill gaps under the hull afterwards.
        Map<BlockPos, Integer> floors = crater(level, frame, design, site, random, dug);
        carveFurrow(level, frame, site, random, dug);

        // Voxels are laid only within REACH columns of the site, from LOW below to HIGH above its
        // height.
        ShipVoxels voxels = ShipVoxels.lay(design, frame::local, site.getX() - REACH, site.getY() + LOW,
                site.getZ() - REACH, site.getX() + REACH, site.getY() + HIGH, site.getZ() + REACH);
        Direction aft = frame.aft();
        // columns holds hull columns at y 0, so the wing, scrap and fires stay off them. hull
        // holds every non-air block placed, for the "hull under it" tests.
        LongSet columns = new LongOpenHashSet();
        LongSet hull = new LongOpenHashSet();
        List<BlockPos> inside = new ArrayList<>();
        // Skin cells torn out of the hull; severed conduits are hung in them later.
        List<BlockPos> rents = new ArrayList<>();
        BlockPos battery = null;
        BlockPos chest = null;

        for (ShipVoxels.Voxel voxel : voxels.voxels()) {
            BlockPos pos = new BlockPos(voxel.x(), voxel.y(), voxel.z());
            double along = voxel.along();
            double up = voxel.up();
            double across = voxel.across();
            BlockState block;
            if (voxel.kind() == ShipVoxels.Kind.INTERIOR) {
                block = Blocks.AIR.defaultBlockState();
                // Battery and chest candidates are cabin cells at least 0.4 in from each end with
                // skin directly below. The lowest wins, and on ties the first in voxel order
                // stays.
                if (along > design.cabinFrom + 0.4 && along < design.cabinTo - 0.4
                        && voxels.isSkin(voxel.x(), voxel.y() - 1, voxel.z())) {
                    if (Math.abs(across) < 0.6 && lower(battery, pos)) {
                        battery = pos;
                    }
                    // The chest goes on the side away from the tear, 0.5 to 1.6 out from the keel.
                    if (across * -torn > 0.5 && across * -torn < 1.6 && lower(chest, pos)) {
                        chest = pos;
                    }
                }
                inside.add(pos);
            } else if (voxel.kind() == ShipVoxels.Kind.SKIN) {
                double side = sideTearDistance(design, along, up, across, torn);
                double roof = roofTearDistance(design, along, up, across);
                ShipDesign.Paint paint = voxel.paint();
                if (torn(side, random) || torn(roof, random)) {
                    rents.add(pos);
                    block = Blocks.AIR.defaultBlockState();
                } else if (paint == null) {
                    block = Blocks.AIR.defaultBlockState();
                } else {
                    block = wreckState(skin(livery, voxel, design, aft, random), random);
                }
            } else {
                // Past the tear on the torn side the structure is left off, with a ragged edge.
                double cut = across * torn;
                // Beyond tearFrom + 0.6, structure is always dropped; in the 1.0 before that, half
                // the time. Dropped cells are neither placed nor recorded.
                if (cut > design.tearFrom + 0.6 || (cut > design.tearFrom - 0.4 && random.nextBoolean())) {
                    continue;
                }
                block = wreckState(livery.state(voxel.paint(), voxel.shape(), along, across, aft), random);
            }
            // Unbreakable blocks, block entities and fluids keep their place, and those cells join
            // neither columns nor hull.
            if (!replaceable(level, pos)) {
                continue;
            }
            level.setBlock(pos, block, PLACE_FLAGS);
            if (!block.isAir()) {
                columns.add(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
                hull.add(pos.asLong());
            }
        }

        // The horizontal direction nearest the torn side; the battery and chest face it.
        Direction toTear = Direction.getNearest(frame.rx() * torn, 0.0, frame.rz() * torn);

        // When the cabin yields no candidate, the battery goes one block above the site.
        if (battery == null) {
            battery = site.above();
        }
        level.setBlock(battery, LanternLook.chosen(Block.byItem(Calling.battery(band)).defaultBlockState()
                .setValue(PowerBatteryBlock.FACING, toTear), random), PLACE_FLAGS);
        if (level.getBlockEntity(battery) instanceof PowerBatteryBlockEntity lantern) {
            lantern.setReservoir(LanternCharge.found(random));
        }
        // A chest on the battery's cell would overwrite it, so the chest moves one step away from
        // the tear instead.
        if (chest == null || chest.equals(battery)) {
            chest = battery.relative(toTear.getOpposite());
        }
        level.setBlock(chest, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, toTear), PLACE_FLAGS);
        if (level.getBlockEntity(chest) instanceof ChestBlockEntity box) {
            box.setLootTable(Crashes.CRASH_LOOT, random.nextLong());
        }
        // The flight controller goes beside the battery, or failing that on the nearest free cabin floor.
        BlockPos helm = helm(level, inside, hull, battery, chest, toTear);
        if (helm != null) {
            level.setBlock(helm, GLShipBlocks.fittings(band).controller().get().defaultBlockState()
                    .setValue(FlightControllerBlock.LIT, false), PLACE_FLAGS);
        }
        litter(level, livery, inside, hull, battery, chest, random);
        placeSeveredConduits(level, livery, inside, rents, hull, random);

        // This runs after the litter and conduits are placed. PLACE_FLAGS sends no neighbour
        // updates, so POWERED is read only once everything around the controller stands.
        if (helm != null && level.getBlockState(helm).getBlock() instanceof FlightControllerBlock) {
            level.setBlock(helm, level.getBlockState(helm)
                    .setValue(FlightControllerBlock.POWERED, level.hasNeighborSignal(helm)), PLACE_FLAGS);
        }

        // Fill the gap between the crater floor and the hull above it with scorched ground.
        floors.forEach((column, floor) -> {
            // This is the first dug cell above the floor. It is filled only where hull sits
            // straight over it and the cell is still air. The map's keys are at y 0.
            BlockPos gap = column.atY(floor + 1);
            if (hull.contains(gap.above().asLong()) && level.getBlockState(gap).isAir()) {
                level.setBlock(gap, SCORCHED[random.nextInt(SCORCHED.length)].defaultBlockState(), PLACE_FLAGS);
            }
        });

        placeTornWing(level, frame, design, site, livery, torn, columns);
        scatterScrap(level, site, livery, columns, random);

        // Fires go near the tail, 12 behind the site on the furrow, and at two spots 5 blocks from
        // a point near the nose.
        burn(level, ground(level, BlockPos.containing(frame.world(design.tail - 1.6, 0.0, 0.0))).above(), columns);
        burn(level, ground(level, frame.behind(site, 12.0, 0.0)).above(), columns);
        for (int i = 0; i < 2; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            BlockPos near = BlockPos.containing(frame.world(design.nose - 2.0, 0.0, 0.0))
                    .offset((int) Math.round(Math.cos(angle) * 5.0), 0, (int) Math.round(Math.sin(angle) * 5.0));
            burn(level, ground(level, near).above(), columns);
        }

        // The ring hovers just above the roof at the ring's station.
        return new Built(frame.world(design.ringAlong(), findRoofHeight(design), 0.0).add(0.0, 1.4, 0.0), dug);
    }

    /** A free spot with hull under it for the flight controller: beside the battery if possible,
     * else the interior cell nearest the battery; null if there is none. */
    private static BlockPos helm(ServerLevel level, List<BlockPos> inside, LongSet hull, BlockPos battery,
            BlockPos chest, Direction toTear) {
        // The two sides across the keel are tried first, then toward the tear, then away from it.
        for (Direction side : new Direction[] {toTear.getClockWise(), toTear.getCounterClockWise(), toTear,
                toTear.getOpposite()}) {
            BlockPos pos = battery.relative(side);
            if (!pos.equals(chest) && level.getBlockState(pos).isAir()
                    && hull.contains(pos.below().asLong())) {
                return pos;
            }
        }
        BlockPos nearest = null;
        // The fallback scans every interior cell, and ties keep the earliest in voxel order.
        for (BlockPos pos : inside) {
            if (pos.equals(chest) || pos.equals(battery) || !hull.contains(pos.below().asLong())
                    || !level.getBlockState(pos).isAir()) {
                continue;
            }
            if (nearest == null || pos.distSqr(battery) < nearest.distSqr(battery)) {
                nearest = pos;
            }
        }
        return nearest;
    }

    /** Damages fittings: light strips sometimes broken or dark, thrusters dark and sometimes broken. */
    static BlockState wreckState(BlockState state, RandomSource random) {
        if (state.getBlock() instanceof LightStripBlock) {
            // One roll decides: below 0.35 the strip is broken (35%), from 0.35 to 0.5 it is dark
            // (15%), and otherwise it is unchanged (50%).
            float roll = random.nextFloat();
            if (roll < 0.35F) {
                return state.setValue(LightStripBlock.BROKEN, true);
            }
            if (roll < 0.5F) {
                return state.setValue(LightStripBlock.LIT, false);
            }
            return state;
        }
        if (state.getBlock() instanceof ThrusterBlock) {
            // Thrusters are always dark and are broken half the time.
            return state.setValue(ThrusterBlock.LIT, false).setValue(ThrusterBlock.BROKEN, random.nextBoolean());
        }
        return state;
    }

    /**
     * Strews scrap, loose plating and, on larger floors, a broken light strip over the cabin floor,
     * keeping clear of the battery and the chest.
     */
    private static void litter(ServerLevel level, ShipDesign.Livery livery, List<BlockPos> inside,
            LongSet hull, BlockPos battery, BlockPos chest, RandomSource random) {
        List<BlockPos> floor = new ArrayList<>();
        for (BlockPos pos : inside) {
            // A spot needs hull directly below and must be air now, which skips the helm. It must
            // also be at Manhattan distance 2 or more from both the battery and the chest.
            if (!hull.contains(pos.below().asLong()) || !level.getBlockState(pos).isAir()
                    || pos.distManhattan(battery) <= 1 || pos.distManhattan(chest) <= 1) {
                continue;
            }
            floor.add(pos);
        }
        Util.shuffle(floor, random);
        Iterator<BlockPos> spots = floor.iterator();
        // All three lay() calls draw from one shuffled iterator, so no spot is used twice. With 30
        // spots, that is 5 scrap, 3 plating and 1 light strip. The minimums of 2 and 1 hold only
        // as far as spots last.
        int shell = Math.max(2, floor.size() / 6);
        lay(level, spots, shell, () -> GLShipBlocks.SCRAP.get().defaultBlockState());
        int cabling = Math.max(1, floor.size() / 9);
        lay(level, spots, cabling, () -> loose(livery, random));
        int articles = floor.size() >= 12 ? 1 : 0;
        lay(level, spots, articles, () -> GLShipBlocks.fittings(livery.lights()[random.nextInt(livery.lights().length)])
                .lightStrip().get().defaultBlockState().setValue(LightStripBlock.BROKEN, true));
    }

    private static void lay(ServerLevel level, Iterator<BlockPos> spots, int count, Supplier<BlockState> what) {
        // A skipped spot is still consumed. Placement ends when count reaches zero or the spots
        // run out, so fewer than count may be placed.
        while (count > 0 && spots.hasNext()) {
            BlockPos pos = spots.next();
            BlockState block = what.get();
            // Spots where the block can't stand are skipped.
            if (!block.canSurvive(level, pos)) {
                continue;
            }
            level.setBlock(pos, block, PLACE_FLAGS);
            count--;
        }
    }

    private static BlockState loose(ShipDesign.Livery livery, RandomSource random) {
        // Top is listed twice, so it comes up 2 times in 6.
        GLShipBlocks.Hull[] colours = {livery.top(), livery.top(), livery.belly(), livery.accent(),
                livery.stripes()[0], GLShipBlocks.Hull.GUNMETAL};
        GLShipBlocks.Plating plating = GLShipBlocks.plating(colours[random.nextInt(colours.length)]);
        // One in three pieces is a vertical slab with a random horizontal facing.
        if (random.nextInt(3) == 0) {
            return plating.vertical().get().defaultBlockState()
                    .setValue(VerticalSlabBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(random));
        }
        return plating.slab().get().defaultBlockState();
    }

    /**
     * Hangs severed conduits off the hull in the cabin and in the tears, each facing away from the
     * hull block it hangs from; a shuffled share of the candidate spots gets one.
     */
    private static void placeSeveredConduits(ServerLevel level, ShipDesign.Livery livery,
            List<BlockPos> inside, List<BlockPos> rents, LongSet hull, RandomSource random) {
        BlockState conduit = GLShipBlocks.fittings(livery.band()).conduit().get().defaultBlockState();
        List<BlockState> places = new ArrayList<>();
        List<BlockPos> spots = new ArrayList<>();
        for (List<BlockPos> cells : List.of(inside, rents)) {
            for (BlockPos pos : cells) {
                if (!level.getBlockState(pos).isAir()) {
                    continue;
                }
                Direction from = null;
                // A conduit hangs from the ceiling when there is hull above and, for cabin cells,
                // air below. Tear cells may hang from above whatever is under them.
                if (hull.contains(pos.above().asLong()) && (cells == rents || level.getBlockState(pos.below()).isAir())) {
                    from = Direction.UP;
                } else {
                    // Otherwise one random horizontal side is tried, and a quarter of those with
                    // hull there are kept.
                    Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                    if (hull.contains(pos.relative(side).asLong()) && random.nextInt(4) == 0) {
                        from = side;
                    }
                }
                if (from == null) {
                    continue;
                }
                spots.add(pos);
                places.add(conduit.setValue(SeveredConduitBlock.FACING, from.getOpposite()));
            }
        }
        // Shuffling an index order keeps spots and states paired.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < spots.size(); i++) {
            order.add(i);
        }
        Util.shuffle(order, random);
        // At least 3 are attempted while candidates last; with 60 candidates, 10 are attempted.
        int count = Math.max(3, spots.size() / 6);
        for (int i : order) {
            if (count == 0) {
                return;
            }
            BlockState placed = places.get(i);
            if (!placed.canSurvive(level, spots.get(i))) {
                continue;
            }
            level.setBlock(spots.get(i), placed, PLACE_FLAGS);
            count--;
        }
    }

    /**
     * What a surviving skin cell becomes: near the nose shaped plating is sometimes blackened,
     * glass is sometimes broken out, and otherwise the livery's block.
     */
    private static BlockState skin(ShipDesign.Livery livery, ShipVoxels.Voxel voxel, ShipDesign design,
            Direction aft, RandomSource random) {
        ShipDesign.Paint paint = voxel.paint();
        // Within 5 of the nose, 22% of shaped plating is blackened.
        if (paint.shaped() && voxel.along() > design.nose - 5.0 && random.nextFloat() < 0.22F) {
            return ShipShapes.in(GLShipBlocks.plating(GLShipBlocks.Hull.BLACK), voxel.shape());
        }
        // 15% of glass panes are broken out to air.
        if (paint == ShipDesign.Paint.GLASS && random.nextFloat() < 0.15F) {
            return Blocks.AIR.defaultBlockState();
        }
        return livery.state(paint, voxel.shape(), voxel.along(), voxel.across(), aft);
    }

    private static boolean lower(BlockPos best, BlockPos pos) {
        // Only a strictly lower cell replaces the current one, so the first of equal height is
        // kept.
        return best == null || pos.getY() < best.getY();
    }

    /**
     * Clears trees over a wide circle near the nose, digs a scorched bowl at its centre and heaps
     * earth on its forward rim. Returns the floor height of each dug column.
     */
    private static Map<BlockPos, Integer> crater(ServerLevel level, Frame frame, ShipDesign design,
            BlockPos site, RandomSource random, List<DebrisPayload.Piece> dug) {
        Map<BlockPos, Integer> floors = new HashMap<>();
        Vec3 nose = frame.world(design.nose - 2.5, 0.0, 0.0);
        // The crater is centred 2.5 back from the nose, at the site's height.
        BlockPos middle = BlockPos.containing(nose.x, site.getY(), nose.z);
        double radius = 5.4;
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                // d2 is the squared distance over the radius squared. A d2 of 1.0 is 5.4 blocks,
                // 1.8 about 7.2 and 2.6 about 8.7, so the ±9 loop covers the outermost ring.
                double d2 = (dx * dx + dz * dz) / (radius * radius);
                if (d2 > 2.6) {
                    continue;
                }
                fell(level, middle.offset(dx, 0, dz), dug);
                if (d2 > 1.8) {
                    continue;
                }
                BlockPos surface = ground(level, middle.offset(dx, 0, dz));
                BlockState was = level.getBlockState(surface);
                if (d2 <= 1.0) {
                    // The bowl, deepest at its centre.
                    int depth = (int) Math.round(3.0 * (1.0 - d2));
                    for (int dy = 0; dy < depth; dy++) {
                        carve(level, surface.below(dy), dug);
                    }
                    if (random.nextFloat() < 0.85F) {
                        scorch(level, surface.below(depth), random);
                    }
                    // The floor height is stored per column, keyed at y 0. Where depth is 0, the
                    // floor is the surface itself.
                    floors.put(surface.atY(0), surface.getY() - depth);
                } else {
                    // The rim: earth heaped ahead, scorched elsewhere.
                    double ahead = (dx * frame.fx() + dz * frame.fz()) / Math.sqrt(dx * dx + dz * dz);
                    // Heaps fall only ahead, with chance 0.4 times that cosine, so at most 40%
                    // straight ahead.
                    if (ahead > 0.2 && random.nextFloat() < 0.4F * (float) ahead) {
                        heap(level, surface.above(), was, random);
                    } else if (random.nextFloat() < 0.45F) {
                        scorch(level, surface, random);
                    }
                }
            }
        }
        return floors;
    }

    /**
     * Ploughs a scorched furrow behind the site, deepest near it and fading with distance, with
     * earth heaped along its edges.
     */
    private static void carveFurrow(ServerLevel level, Frame frame, BlockPos site, RandomSource random,
            List<DebrisPayload.Piece> dug) {
        // Scans a square 4 wider than the furrow on each side. It keeps cells 2 to 16 behind the
        // site and within 3 sideways.
        for (int x = site.getX() - FURROW_LENGTH - 4; x <= site.getX() + FURROW_LENGTH + 4; x++) {
            for (int z = site.getZ() - FURROW_LENGTH - 4; z <= site.getZ() + FURROW_LENGTH + 4; z++) {
                double[] at = frame.offset(site, x, z);
                int back = (int) Math.round(at[0]);
                int side = (int) Math.round(at[1]);
                if (back < 2 || back > FURROW_LENGTH || Math.abs(side) > 3) {
                    continue;
                }
                float fade = back / (float) FURROW_LENGTH;
                BlockPos surface = ground(level, new BlockPos(x, site.getY(), z));
                BlockState was = level.getBlockState(surface);
                if (Math.abs(side) <= 1) {
                    // fade is back / 16. Lanes -1 to 1 are dug one deep up to 13 behind (13/16 =
                    // 0.81). The centre lane is dug a second deep up to 7 behind (7/16 = 0.44).
                    // Scorch chance falls from 0.95 to about 0.45 at the end.
                    if (fade < 0.85F) {
                        carve(level, surface, dug);
                        surface = surface.below();
                    }
                    if (side == 0 && fade < 0.5F) {
                        carve(level, surface, dug);
                        surface = surface.below();
                    }
                    if (random.nextFloat() < 0.95F - 0.5F * fade) {
                        scorch(level, surface, random);
                    }
                } else if (Math.abs(side) == 2) {
                    if (random.nextFloat() < 0.8F - 0.5F * fade) {
                        scorch(level, surface, random);
                    }
                } else if (random.nextFloat() < 0.35F * (1.0F - fade)) {
                    heap(level, surface.above(), was, random);
                }
            }
        }
    }

    /**
     * Lays the torn-off wing flat on the ground behind the site and out to the torn side, only on
     * open columns near the site's height.
     */
    private static void placeTornWing(ServerLevel level, Frame frame, ShipDesign design, BlockPos site,
            ShipDesign.Livery livery, int torn, LongSet columns) {
        // How far the wing stretches past the tear, in whole blocks.
        int reach = (int) Math.ceil(design.halfSpan - design.tearFrom);
        double back = 11.5;
        double right = torn * 7.0;
        int span = reach + 12;
        for (int x = site.getX() - span - 8; x <= site.getX() + span + 8; x++) {
            for (int z = site.getZ() - span - 8; z <= site.getZ() + span + 8; z++) {
                double[] at = frame.offset(site, x, z);
                // p counts from 11.5 behind the site and maps to span outward from the tear. q
                // runs sideways from a line 7 out to the torn side, is mirrored by torn, and maps
                // to along minus 2.
                double p = at[0] - back;
                double q = (at[1] - right) * torn;
                if (p < -0.5 || p > reach + 0.5 || Math.abs(q) > 7.5) {
                    continue;
                }
                double out = design.tearFrom + 0.5 + p;
                double along = q - 2.0;
                // The first paint found outside the body around the wing's height.
                ShipDesign.Paint paint = null;
                // Samples from 1 below to 1 above wingUp in half steps. Cells with no paint there
                // are skipped.
                for (double up = design.wingUp - 1.0; up <= design.wingUp + 1.0 && paint == null; up += 0.5) {
                    if (!design.inBody(along, up, out * torn)) {
                        paint = design.paint(along, up, out * torn, false);
                    }
                }
                if (paint == null || columns.contains(BlockPos.asLong(x, 0, z))) {
                    continue;
                }
                BlockPos ground = ground(level, new BlockPos(x, site.getY(), z)).above();
                // A piece is placed only within 2 of one above the site's height, and only where
                // the block can be replaced.
                if (Math.abs(ground.getY() - site.getY() - 1) > 2 || !level.getBlockState(ground).canBeReplaced()) {
                    continue;
                }
                BlockState piece = livery.state(paint, paint.shaped() ? flat(level, ground) : ShipShapes.whole(), along, out, Direction.UP);
                level.setBlock(ground, piece, PLACE_FLAGS);
                columns.add(BlockPos.asLong(x, 0, z));
            }
        }
    }

    /** A slab where the block below can hold one, else a whole block. */
    private static BlockState flat(ServerLevel level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        if (below.isFaceSturdy(level, pos.below(), Direction.UP)) {
            return GLShipBlocks.plating(GLShipBlocks.Hull.GUNMETAL).slab().get().defaultBlockState();
        }
        return ShipShapes.whole();
    }

    /**
     * Scatters scrap blocks and loose hull plating around the site, only on open columns near the
     * site's height.
     */
    private static void scatterScrap(ServerLevel level, BlockPos site, ShipDesign.Livery livery,
            LongSet columns, RandomSource random) {
        GLShipBlocks.Plating gunmetal = GLShipBlocks.plating(GLShipBlocks.Hull.GUNMETAL);
        BlockState slab = gunmetal.slab().get().defaultBlockState();
        // Six scrap blocks go 5 to 13 from the site, then fourteen plating pieces 6 to 15 away.
        // Each must be within 3 of one above the site's height and claims its column, so no two
        // share one.
        for (int i = 0; i < 6; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 5.0 + random.nextDouble() * 8.0;
            BlockPos column = site.offset((int) Math.round(Math.cos(angle) * distance), 0,
                    (int) Math.round(Math.sin(angle) * distance));
            if (columns.contains(BlockPos.asLong(column.getX(), 0, column.getZ()))) {
                continue;
            }
            BlockPos at = ground(level, column).above();
            if (Math.abs(at.getY() - site.getY() - 1) > 3 || !level.getBlockState(at).canBeReplaced()) {
                continue;
            }
            BlockState scrap = GLShipBlocks.SCRAP.get().defaultBlockState();
            if (scrap.canSurvive(level, at)) {
                level.setBlock(at, scrap, PLACE_FLAGS);
                columns.add(BlockPos.asLong(at.getX(), 0, at.getZ()));
            }
        }
        for (int i = 0; i < 14; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 6.0 + random.nextDouble() * 9.0;
            BlockPos column = site.offset((int) Math.round(Math.cos(angle) * distance), 0,
                    (int) Math.round(Math.sin(angle) * distance));
            if (columns.contains(BlockPos.asLong(column.getX(), 0, column.getZ()))) {
                continue;
            }
            BlockPos at = ground(level, column).above();
            if (Math.abs(at.getY() - site.getY() - 1) > 3 || !level.getBlockState(at).canBeReplaced()) {
                continue;
            }
            // Weights out of 9: top 3, belly 2, accent 2, stripe 1, light 1.
            ShipDesign.Paint paint = switch (random.nextInt(9)) {
                case 0, 1, 2 -> ShipDesign.Paint.TOP;
                case 3, 4 -> ShipDesign.Paint.BELLY;
                case 5, 6 -> ShipDesign.Paint.ACCENT;
                case 7 -> ShipDesign.Paint.STRIPE;
                default -> ShipDesign.Paint.LIGHT;
            };
            BlockState shape = random.nextInt(3) == 0
                    ? gunmetal.vertical().get().defaultBlockState()
                    .setValue(VerticalSlabBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(random))
                    : slab;
            double into = random.nextDouble() * 7.0;
            BlockState piece = livery.state(paint, shape, into, 0.0, Direction.UP);
            // A light strip drawn here always lands broken.
            level.setBlock(at, piece.getBlock() instanceof LightStripBlock
                    ? piece.setValue(LightStripBlock.BROKEN, true) : piece, PLACE_FLAGS);
            columns.add(BlockPos.asLong(at.getX(), 0, at.getZ()));
        }
    }

    private static void burn(ServerLevel level, BlockPos at, LongSet columns) {
        // A fire needs a replaceable spot with a sturdy top below it, and each fire claims its
        // column.
        if (!level.getBlockState(at).canBeReplaced()
                || !level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) {
            return;
        }
        level.setBlock(at, GLBlocks.BURNING_WRECKAGE.get().defaultBlockState(), PLACE_FLAGS);
        columns.add(BlockPos.asLong(at.getX(), 0, at.getZ()));
    }

    /** The solid surface block of a column, skipping logs, leaves and blocks that don't render solid. */
    static BlockPos ground(ServerLevel level, BlockPos column) {
        BlockPos.MutableBlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column)
                .below().mutable();
        // The heightmap without leaves gives the first free cell, so below() is the top block. The
        // walk goes down at most 32 cells and never below the minimum build height. If it runs
        // out, it returns wherever it stopped, solid or not.
        for (int i = 0; i < 32 && pos.getY() > level.getMinBuildHeight(); i++) {
            BlockState state = level.getBlockState(pos);
            if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || !state.isSolidRender(level, pos)) {
                pos.move(Direction.DOWN);
                continue;
            }
            break;
        }
        return pos.immutable();
    }

    /**
     * Clears logs, leaves and dry replaceable blocks above a column's ground, stopping at anything
     * else.
     */
    private static void fell(ServerLevel level, BlockPos column, List<DebrisPayload.Piece> dug) {
        BlockPos.MutableBlockPos pos = ground(level, column).above().mutable();
        // Covers up to 28 cells above the ground. Air is passed over, and anything solid or
        // holding fluid stops the clearing, leaving the rest of the column above as it is.
        for (int i = 0; i < 28; i++) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
                    carve(level, pos, dug);
                } else if (state.canBeReplaced() && state.getFluidState().isEmpty()) {
                    carve(level, pos, dug);
                } else {
                    return;
                }
            }
            pos.move(Direction.UP);
        }
    }

    private static void carve(ServerLevel level, BlockPos pos, List<DebrisPayload.Piece> dug) {
        if (!replaceable(level, pos)) {
            return;
        }
        BlockState was = level.getBlockState(pos);
        if (was.isAir()) {
            return;
        }
        // Each removed block is recorded with its state id before it is cleared, and dug goes out
        // with the Built result.
        dug.add(new DebrisPayload.Piece(pos.immutable(), Block.getId(was)));
        // This uses UPDATE_ALL, unlike hull placement, so the ground around the hole reacts.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static void scorch(ServerLevel level, BlockPos pos, RandomSource random) {
        if (!replaceable(level, pos) || !level.getBlockState(pos).isSolidRender(level, pos)) {
            return;
        }
        level.setBlock(pos, SCORCHED[random.nextInt(SCORCHED.length)].defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Piles earth at a spot: the struck block itself if it is solid, not dirt and has no block
     * entity, else grass or coarse dirt.
     */
    private static void heap(ServerLevel level, BlockPos pos, BlockState was, RandomSource random) {
        if (!level.getBlockState(pos).canBeReplaced() || !level.getFluidState(pos).isEmpty()) {
            return;
        }
        BlockState earth;
        // was came from the block below pos, hence pos.below() for the solid check.
        if (was.is(BlockTags.DIRT) || !was.isSolidRender(level, pos.below()) || was.hasBlockEntity()) {
            earth = (was.is(Blocks.GRASS_BLOCK) && random.nextFloat() < 0.6F
                    ? Blocks.GRASS_BLOCK : Blocks.COARSE_DIRT).defaultBlockState();
        } else {
            earth = was;
        }
        level.setBlock(pos, earth, Block.UPDATE_ALL);
    }

    static boolean replaceable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A destroy speed below zero marks unbreakable blocks. Block entities and fluids are left
        // alone too, so carving, scorching and hull laying never touch them.
        return state.getDestroySpeed(level, pos) >= 0.0F && level.getBlockEntity(pos) == null
                && state.getFluidState().isEmpty();
    }
}
