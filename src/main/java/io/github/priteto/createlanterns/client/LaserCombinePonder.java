package io.github.priteto.createlanterns.client;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.weapon.WeaponCogBlock;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.WeaponMountBlock;
import io.github.priteto.createlanterns.weapon.WeaponStatus;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlock;

import java.util.List;

import net.createmod.ponder.api.ParticleEmitter;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * The ponder scene for combining laser beams.
 */
public final class LaserCombinePonder {

    public static final String PLATE_MOD = "create";
    public static final String PLATE_PATH = "train_track/placement";
    public static final String SCENE = "laser_combine";

    public static final ResourceLocation PLATE = ResourceLocation.fromNamespaceAndPath(PLATE_MOD, PLATE_PATH);
    public static final int PLATE_SIZE = 15;
    /** Top of the space cleared above the plate. */
    public static final int PLATE_TOP = 12;

    public static final int PARTS = 7;

    /**
     * Where a laser stands and which way it faces.
     */
    public record Rig(BlockPos front, Direction facing) {
        /**
         * Steps back from the front against the facing, and cell(0) is the front itself. For
         * SOUTHWARD, with its front at (9, 1, 5), cell(5) is the motor at (9, 1, 0).
         */
        public BlockPos cell(int behind) {
            return front.relative(facing.getOpposite(), behind);
        }

        /**
         * The rifle fills cells 0 to 2, and the cog at 3 sits between the rifle's back and the
         * mount.
         */
        public BlockPos anchor() { return cell(1); }
        public BlockPos back() { return cell(2); }
        public BlockPos cog() { return cell(3); }
        public BlockPos mount() { return cell(4); }
        public BlockPos motor() { return cell(5); }

        /** The front cell's center pushed half a block out: the beam leaves the rifle here. */
        public Vec3 muzzle() { return Vec3.atCenterOf(front).relative(facing, 0.5); }

        /**
         * The facing's unit normal, for example (0, 0, 1) for SOUTH.
         */
        public Vec3 aim() { return Vec3.atLowerCornerOf(facing.getNormal()); }

        /**
         * For SOUTHWARD the muzzle is (9.5, 1.5, 6.0), so ahead(0.5) is (9.5, 1.5, 6.5).
         */
        public Vec3 ahead(double blocks) { return muzzle().add(aim().scale(blocks)); }

        /** Motor through rifle, for the blocks appearing at once. */
        Selection all(SceneBuildingUtil util) { return util.select().fromTo(motor(), front); }

        /** Motor through cog: the chain that turns. */
        Selection drive(SceneBuildingUtil util) { return util.select().fromTo(motor(), cog()); }

        /** Back through front: the rifle's three cells. */
        Selection rifle(SceneBuildingUtil util) { return util.select().fromTo(back(), front); }

        /** Just the anchor cell, where the head's phase is shown. */
        Selection head(SceneBuildingUtil util) { return util.select().position(anchor()); }
    }

    /** The laser facing south. */
    public static final Rig SOUTHWARD = new Rig(new BlockPos(9, 1, 5), Direction.SOUTH);

    /** The laser facing east, whose beam crosses the southward one. */
    public static final Rig EASTWARD = new Rig(new BlockPos(5, 1, 9), Direction.EAST);

    /** Opposite lasers on the shelf, so their beams meet head on. */
    public static final Rig HIGH_EAST = new Rig(new BlockPos(5, 3, 2), Direction.EAST);
    /**
     * This rig's motor ends at x 14, the east edge of the 15-wide plate, just as HIGH_EAST's
     * starts at x 0. Both stand at y 3 on the shelf at y 2.
     */
    public static final Rig HIGH_WEST = new Rig(new BlockPos(9, 3, 2), Direction.WEST);
    /**
     * Place builds every rig at once, and the scene reveals them later with showSection.
     */
    public static final List<Rig> RIGS = List.of(SOUTHWARD, EASTWARD, HIGH_EAST, HIGH_WEST);

    /**
     * The obsidian walls the crossing beams burn into.
     */
    public static final BoundingBox CORNER_WALL = new BoundingBox(13, 1, 13, 14, 3, 14);
    public static final BoundingBox SOUTH_WALL = new BoundingBox(8, 1, 14, 12, 3, 14);

    /** The stone shelf and its end legs the head-on pair stands on. */
    public static final BoundingBox SHELF = new BoundingBox(0, 2, 2, 14, 2, 2);
    public static final BoundingBox WEST_LEG = new BoundingBox(0, 1, 2, 0, 1, 2);
    public static final BoundingBox EAST_LEG = new BoundingBox(14, 1, 2, 14, 1, 2);

    public static final List<BoundingBox> WALLS = List.of(CORNER_WALL, SOUTH_WALL);
    public static final List<BoundingBox> LEDGE = List.of(SHELF, WEST_LEG, EAST_LEG);

    /**
     * The corner blocks the combined beam melts first, then the ones behind them.
     */
    public static final List<BlockPos> CORNER_FRONT = List.of(
            new BlockPos(13, 1, 13), new BlockPos(13, 2, 13),
            new BlockPos(14, 1, 13), new BlockPos(14, 2, 13),
            new BlockPos(13, 1, 14), new BlockPos(13, 2, 14),
            new BlockPos(12, 1, 14), new BlockPos(12, 2, 14));
    public static final List<BlockPos> CORNER_BACK = List.of(
            new BlockPos(14, 1, 14), new BlockPos(14, 2, 14));

    /** What the pulled beam melts out of the walls. */
    public static final List<BlockPos> CRATER = List.of(
            new BlockPos(10, 1, 14), new BlockPos(9, 1, 14), new BlockPos(11, 1, 14),
            new BlockPos(10, 2, 14), new BlockPos(9, 2, 14), new BlockPos(11, 2, 14),
            new BlockPos(8, 1, 14), new BlockPos(8, 2, 14),
            new BlockPos(10, 3, 14), new BlockPos(9, 3, 14), new BlockPos(11, 3, 14),
            new BlockPos(8, 3, 14), new BlockPos(12, 3, 14), new BlockPos(13, 3, 14),
            new BlockPos(13, 3, 13));

    /**
     * Where the crossing beams meet, and the spots the beams burn.
     */
    public static final Vec3 CROSSING = new Vec3(9.5, 1.5, 9.5);
    /**
     * This spot lies on the diagonal from CROSSING, which is why its burn aim is (1, 0, 1).
     */
    public static final Vec3 CORNER_SPOT = new Vec3(13, 1.5, 13);
    public static final Vec3 CORNER_BACK_SPOT = new Vec3(14, 1.5, 14);
    public static final Vec3 PULLED_SPOT = new Vec3(10.625, 1.5, 14);
    /**
     * Midway between the two high muzzles: HIGH_EAST's at x 6.0 and HIGH_WEST's at x 9.0.
     */
    public static final Vec3 CLASH = new Vec3(7.5, 3.5, 2.5);

    /**
     * Where the overcharged beam pushes past the weaker one.
     */
    public static final Vec3 OVERPOWER = new Vec3(8.4, 3.5, 2.5);

    /** Where the stronger beam burns into the weaker laser. */
    public static final Vec3 BEATEN_SPOT = new Vec3(9, 3.5, 2.5);
    /**
     * The center of HIGH_WEST's anchor cell at (10, 3, 2). The beaten laser's muzzle is at x 9.
     */
    public static final Vec3 BEATEN_MIDDLE = new Vec3(10.5, 3.5, 2.5);

    /** Where the stronger beam burns on once the weaker laser is gone. */
    public static final Vec3 COG_SPOT = new Vec3(12, 3.5, 2.5);

    /** The weaker laser's three rifle cells. */
    public static final List<BlockPos> BEATEN = List.of(
            HIGH_WEST.front(), HIGH_WEST.anchor(), HIGH_WEST.back());

    public static final int BEATEN_AFTER = 20;

    /** How long the stronger beam burns on after the weaker laser melts. */
    public static final int AFTER_BEATEN_TICKS = 40;

    /**
     * Scene zoom and lift, the drive speeds, and the fire powers.
     */
    private static final float SCALE = 0.5F;
    private static final float LOWER = -1.5F;
    private static final float SLOW = 32;
    private static final float FAST = 128;
    private static final float ONCE = 1;
    private static final float MOST = 4;

    /**
     * How far ahead of the muzzle the charge gathers, normal and overcharged.
     */
    private static final double ORB_ONCE = 0.5;
    private static final double ORB_OVER = 0.95;
    /**
     * How far the burn particles sit back from the burnt spot, against the aim.
     */
    private static final double BURN_BACK = 0.25;

    /** Crack steps shown before a melted block breaks. */
    private static final int CRACKS = 7;
    /** Pause after firing before the beams' effects start. */
    private static final int OPEN_TICKS = 4;
    /** How long the first combined beam knots at the crossing. */
    private static final int KNOT_TICKS = 180;
    /**
     * How long equal beams clash.
     */
    private static final int CLASH_TICKS = 90;
    private static final int WOUND_DOWN_TICKS = 45;
    /** How long the pulled beam takes to melt through the wall. */
    private static final int PULLED_MELT_TICKS = 30;

    private LaserCombinePonder() {}

    static void combine(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(SCENE, "Beams That Meet");
        scene.configureBasePlate(0, 0, PLATE_SIZE);
        scene.scaleSceneView(SCALE);
        scene.setSceneOffsetY(LOWER);
        place(scene, util);
        scene.showBasePlate();
        scene.idle(15);

        List<Rig> crossing = List.of(SOUTHWARD, EASTWARD);
        List<Rig> headOn = List.of(HIGH_EAST, HIGH_WEST);

        /* ---- Act one: two beams cross at right angles ---------------- */
        for (Rig rig : crossing) {
            // Rig.all spans the six cells from motor to front in one line.
            scene.world().showSection(rig.all(util), Direction.DOWN);
            scene.idle(10);
        }
        scene.idle(5);
        for (Rig rig : crossing) {
            lock(scene, rig);
        }
        scene.idle(10);
        for (Rig rig : crossing) {
            turn(scene, util, rig, SLOW);
        }
        scene.overlay().showText(70)
                .text("Two lasers stand at right angles, aimed so their beams cross")
                .pointAt(CROSSING)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);

        scene.world().showSection(
                select(util, CORNER_WALL).add(select(util, SOUTH_WALL)), Direction.DOWN);
        scene.idle(15);
        scene.rotateCameraY(-15);
        scene.idle(25);

        for (Rig rig : crossing) {
            charge(scene, util, rig, SLOW);
        }
        // Charge emits gather particles for 64 cycles. Waiting as long makes the shot follow the
        // end of the charge.
        scene.idle(64);
        for (Rig rig : crossing) {
            fire(scene, util, rig, SLOW, ONCE);
        }
        scene.idle(OPEN_TICKS);

        // KNOT_TICKS of 180 spans the melt of 60, idle of 30, melt of 60 and idle of 30 that
        // follow, so the knot lasts until act two begins.
        knot(scene, CROSSING, ONCE * 2, KNOT_TICKS);
        // Pull 2 stands for two ONCE beams combined, and this burn lasts through the 60-tick melt
        // below.
        burn(scene, CORNER_SPOT, new Vec3(1, 0, 1), ONCE * 2, 60);
        scene.overlay().showText(80)
                .text("Where the beams meet, they combine into one beam. It leaves between them")
                .pointAt(CROSSING)
                .placeNearTarget()
                .attachKeyFrame();
        melt(scene, CORNER_FRONT, 60);
        // Its 90 ticks cover the 30-tick idle and the 60-tick melt of CORNER_BACK.
        burn(scene, CORNER_BACK_SPOT, new Vec3(1, 0, 1), ONCE * 2, 90);
        scene.idle(30);

        scene.overlay().showText(80)
                .text("It is as wide as both beams together and hits as hard as both."
                        + " It melts obsidian twice as fast as one beam")
                .pointAt(CROSSING.add(CORNER_SPOT).scale(0.5))
                .placeNearTarget()
                .attachKeyFrame();
        melt(scene, CORNER_BACK, 60);
        scene.idle(30);

        /* ---- Act two: overcharging one laser pulls the combined beam its way ---- */
        stop(scene, util, SOUTHWARD, SLOW);
        scene.idle(20);
        turn(scene, util, SOUTHWARD, FAST);
        scene.idle(20);
        overcharge(scene, util, SOUTHWARD);
        fire(scene, util, SOUTHWARD, FAST, MOST);
        scene.idle(OPEN_TICKS);

        // Pull 5 is the overcharged beam's MOST of 4 plus the other beam's ONCE of 1. The 90 ticks
        // cover the 30-tick melt and the 60-tick idle after it.
        knot(scene, CROSSING, ONCE * 5, PULLED_MELT_TICKS * 3);
        // The direction is (1, 4) normalized. From CROSSING at (9.5, 9.5) to PULLED_SPOT at
        // (10.625, 14) the step is (1.125, 4.5), a 1 to 4 ratio.
        burn(scene, PULLED_SPOT, new Vec3(0.2425, 0, 0.9701), ONCE * 5,
                PULLED_MELT_TICKS);
        scene.overlay().showText(80)
                .text("Overcharge one laser and it pulls the combined beam its way")
                .pointAt(CROSSING.add(PULLED_SPOT).scale(0.5))
                .placeNearTarget()
                .attachKeyFrame();
        melt(scene, CRATER, PULLED_MELT_TICKS);
        scene.idle(60);

        /* ---- Act three: equal beams meet head on; the stronger one wins ---- */
        for (Rig rig : crossing) {
            // SOUTHWARD is still driven at FAST from act two. Stop only hands that speed to the
            // head's phase and leaves the drive as it is.
            stop(scene, util, rig, rig == SOUTHWARD ? FAST : SLOW);
        }
        scene.idle(20);
        scene.world().showSection(ledge(util), Direction.DOWN);
        scene.idle(10);
        for (Rig rig : headOn) {
            scene.world().showSection(rig.all(util), Direction.DOWN);
            scene.idle(10);
        }
        for (Rig rig : headOn) {
            lock(scene, rig);
        }
        scene.idle(10);
        for (Rig rig : headOn) {
            turn(scene, util, rig, SLOW);
        }
        scene.idle(10);
        for (Rig rig : headOn) {
            charge(scene, util, rig, SLOW);
        }
        scene.idle(64);
        for (Rig rig : headOn) {
            fire(scene, util, rig, SLOW, ONCE);
        }
        scene.idle(OPEN_TICKS);

        // CLASH_TICKS of 90 matches the idle after the text.
        clash(scene, CLASH, Vec3.ZERO, ONCE * 2, CLASH_TICKS);
        scene.overlay().showText(80)
                .text("Equal beams that meet head on stop each other. They burn where they meet")
                .pointAt(CLASH)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);

        /* Neither laser can win when they're equal: both let go. */
        for (Rig rig : headOn) {
            stop(scene, util, rig, SLOW);
        }
        scene.idle(20);
        turn(scene, util, HIGH_EAST, FAST);
        scene.idle(20);
        // Overcharge idles its 64 ticks. The weaker laser's normal charge, started first, finishes
        // alongside it, so both fire on the same tick.
        charge(scene, util, HIGH_WEST, SLOW);
        overcharge(scene, util, HIGH_EAST);
        fire(scene, util, HIGH_EAST, FAST, MOST);
        fire(scene, util, HIGH_WEST, SLOW, ONCE);
        scene.idle(OPEN_TICKS);

        // Pull 5 again, MOST plus ONCE. The clash, the burn and the melt below all run 16 ticks.
        clash(scene, OVERPOWER, HIGH_EAST.aim(), ONCE * 5, 16);
        burn(scene, BEATEN_SPOT, HIGH_EAST.aim(), MOST, 16);
        scene.overlay().showText(90)
                .text("The stronger beam overpowers the weaker one and runs on."
                        + " After a second it melts the weaker laser away")
                .pointAt(OVERPOWER)
                .placeNearTarget()
                .attachKeyFrame();
        // Melt idles its 16 ticks, so the clash and burn started above play while the weaker rifle
        // cracks.
        melt(scene, BEATEN, 16);
        /* The weaker laser bursts, and the stronger beam burns on past it. */
        beaten(scene, BEATEN_MIDDLE, HIGH_EAST.aim());
        // 30 * 4 / 3 is 40 ticks, the same as the AFTER_BEATEN_TICKS idle that follows.
        burn(scene, COG_SPOT, HIGH_EAST.aim(), MOST, PULLED_MELT_TICKS * 4 / 3);
        scene.idle(AFTER_BEATEN_TICKS);

        /* The winning laser switches off. */
        stop(scene, util, HIGH_EAST, FAST);

        /*
         * ---- Last act: the crossing pair fires again, then one laser switches off ----
         */
        scene.idle(10);
        // The drive has stayed at FAST since act two. This brings it back to the SLOW passed to
        // charge and fire below.
        turn(scene, util, SOUTHWARD, SLOW);
        scene.idle(10);
        for (Rig rig : crossing) {
            charge(scene, util, rig, SLOW);
        }
        scene.idle(45);
        /* The head-on pair and its ledge leave while the crossing pair charges. */
        scene.world().hideSection(
                ledge(util).add(HIGH_EAST.all(util)).add(HIGH_WEST.all(util)), Direction.UP);
        // With the 45 above this makes the 64-tick charge, so the crossing pair fires as its
        // charge ends.
        scene.idle(19);

        for (Rig rig : crossing) {
            fire(scene, util, rig, SLOW, ONCE);
        }
        scene.idle(OPEN_TICKS);
        // The knot runs through the 36-tick idle that follows, and then the east laser stops.
        knot(scene, CROSSING, ONCE * 2, 36);
        scene.idle(36);

        stop(scene, util, EASTWARD, SLOW);
        scene.overlay().showText(80)
                .text("Switch a laser off and the combined beam fades. The other beam runs on")
                .pointAt(CROSSING)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);
        scene.markAsFinished();
    }

    /**
     * Clears the space above the plate and sets up the rigs, the walls and the ledge.
     */
    static void place(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Clears x and z 0 to 14 from y 1 up to PLATE_TOP, so only the blocks placed below stand
        // above the plate.
        scene.world().setBlocks(util.select().fromTo(0, 1, 0, 14, PLATE_TOP, 14), Blocks.AIR.defaultBlockState(), false);
        for (Rig rig : RIGS) {
            Direction facing = rig.facing();
            scene.world().setBlock(rig.motor(),
                    AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, facing), false);
            scene.world().setBlock(rig.mount(),
                    GLBlocks.WEAPON_MOUNT.get().defaultBlockState().setValue(WeaponMountBlock.FACING, facing), false);
            scene.world().setBlock(rig.cog(),
                    GLBlocks.WEAPON_COG.get().defaultBlockState().setValue(WeaponCogBlock.FACING, facing), false);
            BlockState rifle = GLBlocks.LASER_RIFLE.get().defaultBlockState().setValue(WeaponHeadBlock.FACING, facing);
            // CELL counts back from the front, matching the rig's cell distance: front 0, anchor
            // 1, back 2.
            scene.world().setBlock(rig.back(), rifle.setValue(LaserRifleBlock.CELL, 2), false);
            scene.world().setBlock(rig.anchor(), rifle.setValue(LaserRifleBlock.CELL, 1), false);
            scene.world().setBlock(rig.front(), rifle.setValue(LaserRifleBlock.CELL, 0), false);
        }
        for (BoundingBox box : WALLS) {
            scene.world().setBlocks(select(util, box), Blocks.OBSIDIAN.defaultBlockState(), false);
        }
        for (BoundingBox box : LEDGE) {
            scene.world().setBlocks(select(util, box), Blocks.STONE.defaultBlockState(), false);
        }
        // The beam element is added once, before anything fires.
        scene.addInstruction(ponder -> ponder.addElement(new LaserBeamElement()));
    }

    /** Selects every block in the box, both corners included. */
    static Selection select(SceneBuildingUtil util, BoundingBox box) {
        return util.select().fromTo(
                new BlockPos(box.minX(), box.minY(), box.minZ()),
                new BlockPos(box.maxX(), box.maxY(), box.maxZ()));
    }

    static Selection ledge(SceneBuildingUtil util) {
        return select(util, SHELF).add(select(util, WEST_LEG)).add(select(util, EAST_LEG));
    }

    /** Marks the cog as locked in, with a joint on either side of it. */
    static void lock(CreateSceneBuilder scene, Rig rig) {
        Vec3 cog = Vec3.atCenterOf(rig.cog());
        scene.effects().indicateSuccess(rig.cog());
        // The joints sit on the cog's two faces along the facing, one toward the mount and one
        // toward the rifle's back cell.
        WeaponPonder.joint(scene, cog.relative(rig.facing(), -0.5));
        WeaponPonder.joint(scene, cog.relative(rig.facing(), 0.5));
    }

    /** Sets the whole drive chain turning at the given speed. */
    static void turn(CreateSceneBuilder scene, SceneBuildingUtil util, Rig rig, float turning) {
        // Only motor through cog is given a speed. The rifle cells are not.
        scene.world().setKineticSpeed(rig.drive(util), turning);
        scene.effects().rotationSpeedIndicator(rig.cog());
    }

    /** Lights the rifle and shows the head charging, with particles gathering at the muzzle. */
    static void charge(CreateSceneBuilder scene, SceneBuildingUtil util, Rig rig, float turning) {
        // FAST is the only speed above SLOW passed here, so over marks an overcharge.
        boolean over = turning > SLOW;
        scene.world().modifyBlocks(rig.rifle(util),
                state -> state.setValue(WeaponHeadBlock.LIT, true), false);
        WeaponPonder.phase(scene, rig.head(util), WeaponCycle.Phase.CHARGING, WeaponStatus.RUNNING, turning, ONCE);
        scene.effects().emitParticles(rig.ahead(over ? ORB_OVER : ORB_ONCE),
                WeaponPonder.gather(over ? 2.2 : 1.6), over ? 2 : 1, 64);
    }

    /** A full charge, a flash, then crackling for the rest of the charge time. */
    static void overcharge(CreateSceneBuilder scene, SceneBuildingUtil util, Rig rig) {
        charge(scene, util, rig, FAST);
        // MOST of 4 gives 16 ticks of full charge and the crackle fills the other 48, so an
        // overcharge takes the same 64 ticks as the wait after a normal charge. MOST * 4 must stay
        // at most 64 or the remaining count goes negative.
        int full = Math.round(MOST * 4);
        scene.idle(full);
        scene.effects().emitParticles(rig.ahead(ORB_OVER),
                scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.FLASH, Vec3.ZERO),
                1, 1);
        scene.effects().emitParticles(rig.ahead(ORB_OVER), WeaponPonder.crackle(), 2, 64 - full);
        scene.idle(64 - full);
    }

    /** Shows the head firing at the given power, with a flash at the muzzle. */
    static void fire(CreateSceneBuilder scene, SceneBuildingUtil util, Rig rig,
                             float turning, float power) {
        WeaponPonder.phase(scene, rig.head(util), WeaponCycle.Phase.FIRING, WeaponStatus.RUNNING, turning, power);
        scene.effects().emitParticles(rig.ahead(0.6),
                scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.FLASH, Vec3.ZERO),
                1, 1);
    }

    /** Returns the head to idle with no signal and puts the rifle out. */
    static void stop(CreateSceneBuilder scene, SceneBuildingUtil util, Rig rig, float turning) {
        WeaponPonder.phase(scene, rig.head(util), WeaponCycle.Phase.IDLE, WeaponStatus.NO_SIGNAL, turning, ONCE);
        scene.world().modifyBlocks(rig.rifle(util),
                state -> state.setValue(WeaponHeadBlock.LIT, false), false);
    }

    /**
     * Where beams combine: a flash, then particles gathering there for the given ticks,
     * more of them the harder the pull.
     */
    static void knot(CreateSceneBuilder scene, Vec3 at, float pull, int ticks) {
        scene.effects().emitParticles(at,
                scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.FLASH, Vec3.ZERO),
                1, 1);
        // Pull 2 gives gather(1.6) at 1.0 per cycle, and pull 5 gives gather(2.2) at 1.75.
        scene.effects().emitParticles(at, WeaponPonder.gather(1.2 + 0.2 * pull),
                0.5f + 0.25f * pull, ticks);
    }

    /**
     * A beam burning a spot: lava and rising white smoke, set back from the spot against
     * the aim.
     */
    static void burn(CreateSceneBuilder scene, Vec3 spot, Vec3 aim, float pull, int ticks) {
        // The aim is normalized first, so a diagonal aim of (1, 0, 1) still sets the particles
        // back 0.25 toward the laser, not about 0.35.
        Vec3 face = spot.subtract(aim.normalize().scale(BURN_BACK));
        scene.effects().emitParticles(face,
                scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.LAVA, Vec3.ZERO),
                0.15f + 0.05f * pull, ticks);
        scene.effects().emitParticles(face, scene.effects().simpleParticleEmitter(
                        net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE, new Vec3(0, 0.03, 0)),
                0.3f, ticks);
    }

    /**
     * Melts the blocks over the given ticks: crack steps spread over the time, then all
     * the blocks break.
     */
    static void melt(CreateSceneBuilder scene, List<BlockPos> blocks, int ticks) {
        // Melt idles the scene, so effects emitted before it play while the blocks crack. For
        // example, 60 ticks gives seven 8-tick steps and a 4-tick remainder.
        for (int crack = 1; crack <= CRACKS; crack++) {
            scene.idle(ticks / CRACKS);
            /* The first block cracks every step, the rest every other step. */
            for (int block = 0; block < blocks.size(); block++) {
                // Over the seven steps the first block takes seven crack increments and the others
                // take three, on steps 2, 4 and 6.
                if (block == 0 || crack % 2 == 0) {
                    scene.world().incrementBlockBreakingProgress(blocks.get(block));
                }
            }
        }
        // Waits out the remainder of the division so the melt lasts exactly the given ticks.
        scene.idle(ticks - (ticks / CRACKS) * CRACKS);
        for (BlockPos block : blocks) {
            scene.world().destroyBlock(block);
        }
    }

    /**
     * Beams clashing: flashes, crackle, lava and sparks thrown toward the onward
     * direction, more of them the harder the pull.
     */
    static void clash(CreateSceneBuilder scene, Vec3 at, Vec3 onward, float pull, int ticks) {
        scene.effects().emitParticles(at,
                scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.FLASH, Vec3.ZERO),
                0.125f, ticks);
        scene.effects().emitParticles(at, WeaponPonder.crackle(), ONCE + 0.25f * pull, ticks);
        scene.effects().emitParticles(at,
                scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.LAVA, Vec3.ZERO),
                0.2f, ticks);
        // The onward length scales the spark count. A zero onward keeps the factor at 1 and a unit
        // aim gives 1.5, so pull 5 with a unit aim gives 1.5 times 1.5, which is 2.25.
        scene.effects().emitParticles(at, sparks(onward),
                (0.5f + 0.2f * pull) * (float) (1 + 0.5 * onward.length()), ticks);
    }

    /** The weaker laser bursting: a flash, crackle, sparks thrown back, lava and smoke. */
    static void beaten(CreateSceneBuilder scene, Vec3 at, Vec3 aim) {
        scene.effects().emitParticles(at,
                scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.FLASH, Vec3.ZERO),
                1, 1);
        scene.effects().emitParticles(at, WeaponPonder.crackle(), 3, 4);
        // The sparks fly against the stronger beam's aim.
        scene.effects().emitParticles(at, sparks(aim.scale(-1)), 6, 3);
        scene.effects().emitParticles(at,
                scene.effects().simpleParticleEmitter(net.minecraft.core.particles.ParticleTypes.LAVA, Vec3.ZERO),
                4, 3);
        scene.effects().emitParticles(at, scene.effects().simpleParticleEmitter(
                        net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE, new Vec3(0, 0.04, 0)),
                1, 12);
    }

    /** Sparks flying out at random, biased upward and toward the onward direction. */
    static ParticleEmitter sparks(Vec3 onward) {
        return (world, x, y, z) -> {
            // Adding 0.6 to y tilts the random direction upward. Adding 1.4 times onward and
            // normalizing again makes the sparks lean along onward, and they leave at speed 0.25.
            Vec3 way = new Vec3(world.random.nextGaussian(), world.random.nextGaussian() + 0.6,
                    world.random.nextGaussian()).normalize().add(onward.scale(1.4)).normalize().scale(0.25);
            world.addParticle(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, x, y, z, way.x, way.y, way.z);
        };
    }
}
