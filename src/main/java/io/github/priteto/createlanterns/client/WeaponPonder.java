package io.github.priteto.createlanterns.client;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;
import com.simibubi.create.infrastructure.ponder.AllCreatePonderTags;

import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.weapon.WeaponCogBlock;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.WeaponMountBlock;
import io.github.priteto.createlanterns.weapon.WeaponStatus;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlock;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlockEntity;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.ParticleEmitter;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.minecraft.world.phys.Vec3;

/**
 * The Ponder scenes for the laser rifle and for overcharging it.
 *
 * <p>The scenes are assembled by hand on a redstone base plate: each block
 * is dropped into place as its own section, and the cog is turned by
 * setting the speed of the drive behind it.</p>
 *
 * <p>Both scenes switch the laser off before they end.</p>
 */
public final class WeaponPonder implements PonderPlugin {

    public static final String PLATE_MOD = "create";
    public static final String PLATE_PATH = "train_signal/redstone";
    public static final ResourceLocation PLATE = ResourceLocation.fromNamespaceAndPath(PLATE_MOD, PLATE_PATH);
    /**
     * This matches the grid Line uses, 0 to 8 on x and z. The target at z = 8 and the wall's edges
     * at x = 2 and x = 6 must stay inside it.
     */
    public static final int PLATE_SIZE = 9;
    /** Air is cleared up to this height above the plate. */
    public static final int PLATE_TOP = 3;

    /** The scenes' ids. */
    public static final String RIFLE = "laser_rifle";
    public static final String POWER = "laser_power";

    public static final int RIFLE_PARTS = 11;
    public static final int POWER_PARTS = 7;

    public static final int RIFLE_CHARGING = 6;
    public static final int POWER_CHARGING = 3;

    /** How long the scenes let the rifle charge, in ticks. */
    public static final int CHARGE_TICKS = 64;
    /** How long the impact effects last, in ticks. */
    public static final int MELT_TICKS = 60;

    /** The angle the camera turns through to see the beam. */
    public static final float CAMERA_TURN = -15;

    /** How far the scene is lowered on screen. */
    private static final float SCENE_LOWER = -0.3F;

    /** The firing direction, and so the barrel's and the beam's. */
    private static final Direction AIM = Direction.SOUTH;

    /** How many times the struck block's cracks grow as it melts. */
    private static final int CRACKS = 10;

    /** Cog speeds for a single charge and for the fastest overcharge. */
    private static final float SLOW = 32;
    /**
     * FAST is four times SLOW, matching MOST, four times ONCE. The scene texts quote 32 RPM, 256
     * su, 128 RPM and "four times over", so change these values and those texts together.
     */
    private static final float FAST = 128;
    /** Beam power charged once, and at the most overcharge. */
    private static final float ONCE = 1;
    private static final float MOST = 4;

    /** How far along the beam its orb stands, charged once or overcharged. */
    private static final double ORB_ONCE = 0.5;
    private static final double ORB_OVER = 0.95;

    @Override
    public String getModId() {
        return "createlanterns";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // These three items also get the combine scene, on LaserCombinePonder's own plate.
        helper.forComponents(GLItems.WEAPON_MOUNT.getId(), GLItems.WEAPON_COG.getId(),
                GLItems.LASER_RIFLE.getId())
                .addStoryBoard(PLATE, WeaponPonder::rifle)
                .addStoryBoard(PLATE, WeaponPonder::power)
                .addStoryBoard(LaserCombinePonder.PLATE, LaserCombinePonder::combine);
        // The cell gets the power scene before the rifle scene, the reverse of the order for the
        // group above.
        helper.addStoryBoard(GLItems.LASER_CELL.getId(), PLATE, WeaponPonder::power);
        helper.addStoryBoard(GLItems.LASER_CELL.getId(), PLATE, WeaponPonder::rifle);
        helper.forComponents(GLItems.GLOVE_MOUNT.getId(), GLItems.GLOVE_COG.getId(),
                GLItems.BOXING_GLOVE.getId())
                .addStoryBoard(GlovePonder.PLATE, GlovePonder::glove);
    }

    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {
        helper.addToTag(AllCreatePonderTags.KINETIC_APPLIANCES)
                .add(GLItems.WEAPON_MOUNT.getId())
                .add(GLItems.WEAPON_COG.getId())
                .add(GLItems.LASER_RIFLE.getId())
                .add(GLItems.GLOVE_MOUNT.getId())
                .add(GLItems.GLOVE_COG.getId())
                .add(GLItems.BOXING_GLOVE.getId());
    }

    /**
     * The parts arranged along a scene's one line, and the selections and
     * points the scene builds upon.
     *
     * <p>The beam runs due south out of the rifle and strikes the near
     * face of the wall.</p>
     *
     * @param motor    the creative motor turning the shaft
     * @param mount    the weapon mount, where ammunition is loaded
     * @param cog      the weapon cog in front of the mount
     * @param back     the rifle's rear block
     * @param anchor   the rifle's middle block
     * @param front    the rifle's front block, the end of the barrel
     * @param lever    a lever on the floor to one side, clear of the line
     * @param target   the block the beam strikes on the wall
     * @param drive    the motor, the mount and the cog
     * @param rifle    the rifle's three blocks, selected together
     * @param head     the block whose block entity the cycle is set on
     * @param wall     the wall in front of the rifle
     * @param muzzle   where the beam leaves the barrel
     * @param impact   where the beam strikes the wall
     */
    record Line(BlockPos motor, BlockPos mount, BlockPos cog, BlockPos back,
                BlockPos anchor, BlockPos front, BlockPos lever, BlockPos target,
                Selection drive, Selection rifle, Selection head, Selection wall,
                Vec3 muzzle, Vec3 impact) {

        /**
         * Everything but the lever and the wall stands on x = 4, y = 1, ordered by z: motor 0,
         * mount 1, cog 2, rifle 3 to 5. Two empty blocks follow before the wall at z = 8. The
         * lever sits at (3, 1, 3), beside the rifle's rear block.
         */
        static Line of(SceneBuildingUtil util) {
            BlockPos anchor = util.grid().at(4, 1, 4);
            BlockPos front = util.grid().at(4, 1, 5);
            BlockPos target = util.grid().at(4, 1, 8);
            return new Line(util.grid().at(4, 1, 0), util.grid().at(4, 1, 1),
                    util.grid().at(4, 1, 2), util.grid().at(4, 1, 3),
                    anchor, front, util.grid().at(3, 1, 3),
                    target,
                    util.select().fromTo(4, 1, 0, 4, 1, 2),
                    util.select().fromTo(4, 1, 3, 4, 1, 5),
                    util.select().position(anchor),
                    util.select().fromTo(2, 1, 8, 6, 3, 8),
                    util.vector().blockSurface(front, AIM),
                    util.vector().blockSurface(target, AIM.getOpposite()));
        }

        /** A point along the beam, past its muzzle for {@code blocks}. */
        Vec3 ahead(double blocks) {
            // For SOUTH the normal is (0, 0, 1), so ahead(2) reaches the wall face and larger
            // values lie behind it.
            return muzzle.add(Vec3.atLowerCornerOf(AIM.getNormal()).scale(blocks));
        }

        /** The orb hanging just past the muzzle. */
        Vec3 orb(boolean over) {
            return ahead(over ? ORB_OVER : ORB_ONCE);
        }

        /** A point half a block below the beam. */
        Vec3 below(double blocks) {
            return ahead(blocks).add(0, -0.5, 0);
        }
    }

    /** Clears the stage and puts the line's blocks and the wall in place. */
    static void place(CreateSceneBuilder scene, SceneBuildingUtil util, Line line, BlockState wall) {
        // This clears x and z 0 to 8 from y = 1 up to PLATE_TOP, so only the blocks placed below
        // stand above the plate's floor. The wall's top row is y = 3.
        scene.world().setBlocks(util.select().fromTo(0, 1, 0, PLATE_SIZE - 1, PLATE_TOP, PLATE_SIZE - 1),
                Blocks.AIR.defaultBlockState(), false);

        scene.world().setBlock(line.motor(), AllBlocks.CREATIVE_MOTOR.getDefaultState()
                .setValue(CreativeMotorBlock.FACING, AIM), false);
        scene.world().setBlock(line.mount(), GLBlocks.WEAPON_MOUNT.get().defaultBlockState()
                .setValue(WeaponMountBlock.FACING, AIM), false);
        scene.world().setBlock(line.cog(), GLBlocks.WEAPON_COG.get().defaultBlockState()
                .setValue(WeaponCogBlock.FACING, AIM), false);

        BlockState rifle = GLBlocks.LASER_RIFLE.get().defaultBlockState()
                .setValue(WeaponHeadBlock.FACING, AIM);
        // CELL counts from the barrel end: 0 on the front block, 1 in the middle, 2 at the rear.
        scene.world().setBlock(line.back(), rifle.setValue(LaserRifleBlock.CELL, 2), false);
        scene.world().setBlock(line.anchor(), rifle.setValue(LaserRifleBlock.CELL, 1), false);
        scene.world().setBlock(line.front(), rifle.setValue(LaserRifleBlock.CELL, 0), false);

        scene.world().setBlock(line.lever(), Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.FLOOR)
                .setValue(LeverBlock.FACING, AIM), false);

        scene.world().setBlocks(line.wall(), wall, false);

        // The beam element is added once per call, and place() runs once in each scene.
        scene.addInstruction(ponder -> ponder.addElement(new LaserBeamElement()));
    }

    /**
     * Building the rifle, loading it, and firing it.
     *
     * <p>The scene sets the head's cycle to each of its phases in turn
     * rather than running it.</p>
     */
    static void rifle(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(RIFLE, "Building and Firing a Laser Rifle");
        // Nine blocks wide from the origin, matching PLATE_SIZE and the area place() clears.
        scene.configureBasePlate(0, 0, PLATE_SIZE);
        scene.scaleSceneView(3f / 4);
        scene.setSceneOffsetY(SCENE_LOWER);

        Line line = Line.of(util);
        place(scene, util, line, Blocks.STONE.defaultBlockState());
        scene.showBasePlate();
        scene.idle(15);

        // The mount, with its shaft through it, and the ammunition on it.
        scene.world().showSection(util.select().position(line.mount()), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(70)
                .text("A Laser Rifle stands on a Weapon Mount. A shaft runs through it, "
                        + "and it holds the ammunition")
                .pointAt(util.vector().blockSurface(line.mount(), AIM.getOpposite()))
                .placeNearTarget()
                .attachKeyFrame();
        // Each text is held ten ticks longer than it shows, so it clears before the next one
        // appears.
        scene.idle(80);

        // The cog in front of it, turned by that shaft.
        scene.world().showSection(util.select().position(line.cog()), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(70)
                .text("A Weapon Cog goes in front of the mount, facing the same way. "
                        + "It turns with the mount's shaft")
                .pointAt(util.vector().topOf(line.cog()))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);

        // The rifle, a block at a time.
        for (BlockPos cell : List.of(line.back(), line.anchor(), line.front())) {
            scene.world().showSection(util.select().position(cell), Direction.DOWN);
            // The rifle's blocks drop six ticks apart, rear to front.
            scene.idle(6);
        }
        scene.idle(10);
        scene.overlay().showOutlineWithText(line.rifle(), 70)
                .text("The Laser Rifle goes in front of the cog. It is three blocks long")
                .colored(PonderPalette.WHITE)
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);

        scene.effects().indicateSuccess(line.cog());
        joint(scene, util.vector().blockSurface(line.cog(), AIM.getOpposite()));
        joint(scene, util.vector().blockSurface(line.cog(), AIM));
        scene.overlay().showText(50)
                .text("Set in a line, they lock together")
                .pointAt(util.vector().topOf(line.cog()))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(60);

        // The motor turns the shaft from behind the mount.
        scene.world().showSection(util.select().position(line.motor()), Direction.DOWN);
        scene.idle(10);
        // Only the motor, mount and cog are given a speed. The rifle's blocks stay still.
        scene.world().setKineticSpeed(line.drive(), SLOW);
        scene.effects().rotationSpeedIndicator(line.cog());

        // The 32 RPM here, and the 256 su in the next text, follow SLOW.
        scene.overlay().showText(70)
                .text("Turn the shaft from behind. The cog has to turn at 32 RPM or more")
                .pointAt(util.vector().blockSurface(line.motor(), AIM.getOpposite()))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);

        scene.overlay().showText(70)
                .text("It loads the network with 8 su for each RPM. That is 256 su at 32 RPM")
                .pointAt(util.vector().topOf(line.cog()))
                .placeNearTarget();
        scene.idle(80);

        // The ammunition goes into the mount by right-clicking it with
        // laser cells.
        scene.overlay().showControls(util.vector().topOf(line.mount()), Pointing.DOWN, 40)
                .rightClick()
                .withItem(new ItemStack(GLItems.LASER_CELL.get(), 16));
        scene.idle(10);
        scene.overlay().showText(60)
                .text("Load Laser Cells into the mount. Each one keeps the beam going for one second")
                .pointAt(util.vector().topOf(line.mount()))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(70);

        // The wall, and the lever to one side, clear of the barrel's line.
        scene.world().showSection(line.wall(), Direction.DOWN);
        scene.world().showSection(util.select().position(line.lever()), Direction.DOWN);
        scene.idle(15);
        scene.rotateCameraY(CAMERA_TURN);
        scene.idle(25);

        scene.overlay().showControls(util.vector().topOf(line.lever()), Pointing.DOWN, 20)
                .rightClick();
        scene.idle(10);
        // Only the lever's block state changes here. The rifle's response is written by charge()
        // through phase(), not driven by the signal.
        scene.world().toggleRedstonePower(util.select().position(line.lever()));
        scene.effects().indicateRedstone(line.lever());

        charge(scene, line, SLOW);
        scene.overlay().showText(60)
                .text("Give any of its blocks a redstone signal. Its coils light up and it "
                        + "charges for a little over three seconds")
                .pointAt(util.vector().topOf(line.lever()))
                .placeNearTarget()
                .attachKeyFrame();
        // 64 ticks is 3.2 seconds at 20 ticks a second, the "little over three seconds" in the
        // text. It matches the length of the motes emitted in charge().
        scene.idle(CHARGE_TICKS);

        fire(scene, line, SLOW, ONCE);
        scene.overlay().showText(56)
                .text("Then it fires, and it keeps on firing for as long as the signal stays on")
                .pointAt(line.ahead(1))
                .placeNearTarget()
                .attachKeyFrame();
        melt(scene, line);
        blast(scene, line, Blocks.STONE.defaultBlockState(), false);

        scene.overlay().showText(80)
                .text("It melts through stone. Some blocks round the hole are thrown, "
                        + "the way a blast throws sand")
                .pointAt(util.vector().blockSurface(line.target(), Direction.DOWN))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(20);
        settle(scene);
        scene.idle(70);

        scene.overlay().showText(60)
                .text("Past the wall it runs on, far out of sight")
                .pointAt(line.below(3))
                .placeNearTarget();
        scene.idle(70);

        scene.overlay().showText(60)
                .text("Anything living in the beam is hurt and set alight")
                .pointAt(line.ahead(1))
                .placeNearTarget();
        scene.idle(70);

        // Switched off before the scene ends.
        scene.overlay().showControls(util.vector().topOf(line.lever()), Pointing.DOWN, 20)
                .rightClick();
        scene.idle(10);
        scene.world().toggleRedstonePower(util.select().position(line.lever()));
        // NO_SIGNAL writes Signal false while keeping Stocked true.
        stop(scene, line, WeaponStatus.NO_SIGNAL, SLOW);
        scene.overlay().showText(70)
                .text("Take the signal away or slow the cog and it stops. The last of its "
                        + "light runs on out along the beam")
                .pointAt(util.vector().topOf(line.lever()))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);

        scene.overlay().showControls(util.vector().topOf(line.anchor()), Pointing.DOWN, 60)
                .withItem(AllItems.GOGGLES.asStack());
        scene.overlay().showText(70)
                .text("Engineer's Goggles show what it has and what it still needs")
                .pointAt(util.vector().topOf(line.anchor()))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);
        scene.markAsFinished();
    }

    /**
     * Laser cells, the hopper that feeds the mount, and overcharge.
     *
     * <p>The rifle is shown whole here, its cog turning and its lever off,
     * and the overcharged beam melts through obsidian.</p>
     */
    static void power(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(POWER, "Laser Cells and Overcharge");
        scene.configureBasePlate(0, 0, PLATE_SIZE);
        scene.scaleSceneView(3f / 4);
        scene.setSceneOffsetY(SCENE_LOWER);

        Line line = Line.of(util);
        // Up on top of the mount, where the hopper goes, and a comparator
        // beside it reading how full it is.
        BlockPos hopper = util.grid().at(4, 2, 1);
        BlockPos comparator = util.grid().at(3, 1, 1);
        BlockPos dust = util.grid().at(2, 1, 1);
        Selection reading = util.select().position(comparator).add(util.select().position(dust));

        place(scene, util, line, Blocks.OBSIDIAN.defaultBlockState());
        // The hopper faces down into the mount directly below it at (4, 1, 1).
        scene.world().setBlock(hopper, Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.DOWN), false);
        // A comparator reads from the side its FACING names and outputs the other way. Here it
        // reads the mount to the east and feeds the dust to the west.
        scene.world().setBlock(comparator, Blocks.COMPARATOR.defaultBlockState()
                .setValue(ComparatorBlock.FACING, Direction.EAST), false);
        // Dust beside the comparator, to show its reading.
        scene.world().setBlock(dust, Blocks.REDSTONE_WIRE.defaultBlockState()
                .setValue(RedStoneWireBlock.EAST, RedstoneSide.SIDE)
                .setValue(RedStoneWireBlock.WEST, RedstoneSide.SIDE), false);

        scene.showBasePlate();
        scene.idle(5);
        scene.world().showSection(line.drive().add(line.rifle()), Direction.DOWN);
        scene.world().showSection(util.select().position(line.lever()).add(line.wall()), Direction.DOWN);
        scene.idle(10);
        scene.world().setKineticSpeed(line.drive(), SLOW);
        scene.idle(10);

        // Laser cells, loaded by hand.
        scene.overlay().showControls(util.vector().topOf(line.mount()), Pointing.DOWN, 50)
                .rightClick()
                .withItem(new ItemStack(GLItems.LASER_CELL.get(), 16));
        scene.idle(10);
        scene.overlay().showText(80)
                .text("Laser Cells are the laser's ammunition. A stack of 16 fills the mount")
                .pointAt(util.vector().topOf(line.mount()))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);

        scene.world().showSection(util.select().position(hopper), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(60)
                .text("A hopper or a funnel can feed it too")
                .pointAt(util.vector().blockSurface(hopper, Direction.WEST))
                .placeNearTarget();
        scene.idle(70);

        scene.overlay().showControls(util.vector().blockSurface(line.mount(), Direction.WEST),
                        Pointing.RIGHT, 40)
                .rightClick();
        scene.overlay().showText(70)
                .text("An empty hand takes the cells back out. Nothing else can pull them out")
                .pointAt(util.vector().blockSurface(line.mount(), Direction.WEST))
                .placeNearTarget();
        scene.idle(80);

        // How full it is, on a comparator.
        scene.world().showSection(reading, Direction.DOWN);
        scene.idle(10);
        // This turns the comparator and its dust on together, as one selection.
        scene.world().toggleRedstonePower(reading);
        scene.overlay().showText(80)
                .text("A comparator reads how full the mount is. 0 means it wants feeding")
                .pointAt(util.vector().topOf(comparator))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);

        // A faster shaft, overcharging it.
        scene.world().setKineticSpeed(line.drive(), FAST);
        scene.effects().rotationSpeedIndicator(line.cog());
        scene.overlay().showText(60)
                .text("Turn the cog faster to overcharge the laser")
                .pointAt(util.vector().topOf(line.cog()))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(70);
        scene.overlay().showText(90)
                .text("At 64 RPM it charges twice over. At 128 RPM it charges four times "
                        + "over, the most it can take")
                .pointAt(util.vector().topOf(line.cog()))
                .placeNearTarget();
        scene.idle(100);

        scene.rotateCameraY(CAMERA_TURN);
        scene.idle(25);
        scene.overlay().showControls(util.vector().topOf(line.lever()), Pointing.DOWN, 20)
                .rightClick();
        scene.idle(10);
        scene.world().toggleRedstonePower(util.select().position(line.lever()));
        scene.effects().indicateRedstone(line.lever());

        // Once past a full charge the orb flashes, then crackles until it
        // fires.
        charge(scene, line, FAST);
        scene.overlay().showText(60)
                .text("Past a full charge the cube turns white hot, and arcs crack off it")
                .pointAt(line.orb(true))
                .placeNearTarget()
                .attachKeyFrame();
        // The flash comes 16 ticks into the 64-tick charge. The arcs then run for the remaining 48
        // ticks, so they and the motes from charge() both end as fire() begins.
        int full = Math.round(16f);
        scene.idle(full);
        scene.effects().emitParticles(line.orb(true), scene.effects().simpleParticleEmitter(
                ParticleTypes.FLASH, Vec3.ZERO), 1, 1);
        scene.effects().emitParticles(line.orb(true), crackle(), 2, CHARGE_TICKS - full);
        // 16 + 48 = CHARGE_TICKS, the same wait the rifle scene takes in one step.
        scene.idle(CHARGE_TICKS - full);

        fire(scene, line, FAST, MOST);
        scene.overlay().showText(56)
                .text("It hits sixteen times as hard. It melts even obsidian in about half a "
                        + "second")
                .pointAt(line.below(2))
                .placeNearTarget()
                .attachKeyFrame();
        melt(scene, line);
        blast(scene, line, Blocks.OBSIDIAN.defaultBlockState(), true);

        scene.overlay().showText(80)
                .text("The beam leaves the barrel as wide as its bore. Overcharged, it spreads "
                        + "out to four blocks across")
                .pointAt(line.below(0.5))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(20);
        settle(scene);
        scene.idle(70);

        scene.overlay().showText(60)
                .text("It burns its cells no faster than a beam charged once")
                .pointAt(util.vector().blockSurface(line.mount(), Direction.WEST))
                .placeNearTarget();
        scene.idle(70);

        // The cells run out and the beam stops.
        scene.world().toggleRedstonePower(reading);
        // The lever is left on here. EMPTY keeps Signal true while writing Stocked false.
        stop(scene, line, WeaponStatus.EMPTY, FAST);
        scene.overlay().showText(70)
                .text("When its cells run out, the beam stops. It clicks and waits")
                .pointAt(util.vector().topOf(comparator))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);
        scene.markAsFinished();
    }

    /**
     * Writes the head's cycle phase, status, shaft speed and beam power
     * into its block entity's tag.
     */
    static void phase(CreateSceneBuilder scene, Selection head, WeaponCycle.Phase phase,
                      WeaponStatus status, float turning, float power) {
        // Phase and Status are stored by ordinal, so reordering either enum's constants changes
        // what this writes. Progress and the three counters go back to zero on every call, so each
        // phase starts from its beginning.
        scene.world().modifyBlockEntityNBT(head, LaserRifleBlockEntity.class, tag -> {
            tag.putBoolean("Formed", true);
            tag.putInt("Phase", phase.ordinal());
            tag.putFloat("Progress", 0);
            tag.putInt("Charging", 0);
            tag.putInt("Fired", 0);
            tag.putInt("Cooling", 0);
            tag.putFloat("Power", power);
            tag.putInt("Status", status.ordinal());
            // RUNNING writes both Signal and Stocked true. NO_SIGNAL clears only Signal, and EMPTY
            // clears only Stocked.
            tag.putBoolean("Signal", status != WeaponStatus.NO_SIGNAL);
            tag.putFloat("Turning", turning);
            tag.putBoolean("Stocked", status != WeaponStatus.EMPTY);
        });
    }

    /**
     * Starts charging at {@code turning} RPM: the rifle's blocks light up
     * and motes gather on the orb at the end of the barrel.
     */
    static void charge(CreateSceneBuilder scene, Line line, float turning) {
        // Any speed above SLOW counts as overcharged here. At exactly 32 RPM the orb sits half a
        // block out and gathers from 1.6 blocks. Above that it sits 0.95 out, gathers from 2.2
        // blocks, and draws twice the motes.
        boolean over = turning > SLOW;
        scene.world().modifyBlocks(line.rifle(),
                state -> state.setValue(WeaponHeadBlock.LIT, true), false);
        // While charging, power is written as ONCE whatever the speed. Only fire() raises it.
        phase(scene, line.head(), WeaponCycle.Phase.CHARGING, WeaponStatus.RUNNING, turning, ONCE);
        scene.effects().emitParticles(line.orb(over),
                gather(over ? 2.2 : 1.6), over ? 2 : 1, CHARGE_TICKS);
    }

    /**
     * Firing: the head's cycle set to firing, a flash at the muzzle, and
     * lava and smoke at the impact, denser when {@code power} is above one.
     */
    static void fire(CreateSceneBuilder scene, Line line, float turning, float power) {
        phase(scene, line.head(), WeaponCycle.Phase.FIRING, WeaponStatus.RUNNING, turning, power);
        // The flash sits 0.6 blocks past the muzzle.
        scene.effects().emitParticles(line.ahead(0.6),
                scene.effects().simpleParticleEmitter(ParticleTypes.FLASH, Vec3.ZERO), 1, 1);
        scene.effects().emitParticles(line.impact(),
                scene.effects().simpleParticleEmitter(ParticleTypes.LAVA, Vec3.ZERO),
                power > ONCE ? 0.35f : 0.2f, MELT_TICKS);
        scene.effects().emitParticles(line.impact(),
                scene.effects().simpleParticleEmitter(ParticleTypes.WHITE_SMOKE, new Vec3(0, 0.03, 0)),
                0.3f, MELT_TICKS);
    }

    /**
     * Cracks the struck block a step every six ticks, and the three blocks
     * round it on every other step.
     */
    static void melt(CreateSceneBuilder scene, Line line) {
        List<BlockPos> round = List.of(line.target().above(),
                line.target().west(), line.target().east());
        // Ten steps six ticks apart take 60 ticks, the same as MELT_TICKS, so the cracking ends as
        // the lava and smoke from fire() stop.
        for (int crack = 1; crack <= CRACKS; crack++) {
            scene.idle(6);
            scene.world().incrementBlockBreakingProgress(line.target());
            // Only steps 2, 4, 6, 8 and 10 count, so the three neighbours reach five cracks while
            // the struck block reaches ten.
            if (crack % 2 == 0) {
                round.forEach(scene.world()::incrementBlockBreakingProgress);
            }
        }
    }

    /**
     * Throws the blocks above and beside the struck block out towards the
     * rifle as falling blocks, and removes the two diagonally above it.
     *
     * <p>With {@code deep}, the outer ring of a five-wide, three-high
     * patch round the strike is removed as well.</p>
     */
    static void blast(CreateSceneBuilder scene, Line line, BlockState block, boolean deep) {
        BlockPos core = line.target();
        // Every motion has a small negative z, carrying the blocks north towards the rifle. The
        // west and east blocks fly out 0.12 to either side.
        throwOne(scene, core.above(), new Vec3(0.15, 0.32, -0.04), block);
        throwOne(scene, core.west(), new Vec3(-0.12, 0.42, -0.06), block);
        throwOne(scene, core.east(), new Vec3(0.12, 0.42, -0.06), block);

        // The two diagonally above it are simply removed.
        scene.world().destroyBlock(core.above().west());
        scene.world().destroyBlock(core.above().east());

        if (!deep) {
            return;
        }
        // The outer ring goes three ticks after the throw.
        scene.idle(3);
        // Offsets run from two blocks west to two east, and from the struck row up two. Only the
        // outer columns and the top row are removed, 6 + 3 = 9 blocks. The wall spans x 2 to 6 and
        // y 1 to 3 with the struck block at its bottom centre, so with the five blocks cleared
        // above, only the struck block is left standing.
        for (int side = -2; side <= 2; side++) {
            for (int up = 0; up <= 2; up++) {
                if (Math.abs(side) == 2 || up == 2) {
                    scene.world().destroyBlock(core.offset(side, up, 0));
                }
            }
        }
    }

    /** Stops every thrown block where it is. */
    static void settle(CreateSceneBuilder scene) {
        // This acts on every falling block in the scene, not only those blast() threw, and it
        // zeroes their motion once.
        scene.world().modifyEntities(FallingBlockEntity.class,
                block -> block.setDeltaMovement(Vec3.ZERO));
    }

    /**
     * Stops the beam: the head goes idle, the rifle's blocks go dark and
     * the struck spot smokes.
     */
    static void stop(CreateSceneBuilder scene, Line line, WeaponStatus status, float turning) {
        // Power goes back to ONCE, whatever it was while firing.
        phase(scene, line.head(), WeaponCycle.Phase.IDLE, status, turning, ONCE);
        scene.world().modifyBlocks(line.rifle(),
                state -> state.setValue(WeaponHeadBlock.LIT, false), false);
        scene.effects().emitParticles(line.impact(),
                scene.effects().simpleParticleEmitter(ParticleTypes.WHITE_SMOKE, new Vec3(0, 0.03, 0)),
                0.4f, 20);
    }

    /** A crack of sparks where two parts meet. */
    static void joint(CreateSceneBuilder scene, Vec3 at) {
        // Half a block above the given face point, three sparks a tick for four ticks.
        scene.effects().emitParticles(at.add(0, 0.5, 0),
                scene.effects().simpleParticleEmitter(ParticleTypes.ELECTRIC_SPARK, new Vec3(0, 0.1, 0)),
                3, 4);
    }

    /**
     * Removes one wall block and throws a falling block of it, starting
     * one block nearer the rifle.
     */
    static void throwOne(CreateSceneBuilder scene, BlockPos spot, Vec3 motion, BlockState block) {
        // The block is cleared here and a copy is thrown, so the wall shows a hole where it stood.
        scene.world().setBlock(spot, Blocks.AIR.defaultBlockState(), false);
        // The falling block starts one block north of the removed spot. For example, spot (4, 2,
        // 8) starts at (4.5, 2, 7.5), in front of the wall face rather than inside the wall's row.
        Vec3 from = Vec3.atBottomCenterOf(spot)
                .add(Vec3.atLowerCornerOf(AIM.getOpposite().getNormal()));
        scene.world().createEntity(world -> thrown(world, from, motion, block));
    }

    static Entity thrown(Level world, Vec3 from, Vec3 motion, BlockState state) {
        FallingBlockEntity block = new FallingBlockEntity(EntityType.FALLING_BLOCK, world);
        CompoundTag tag = new CompoundTag();
        tag.put("BlockState", NbtUtils.writeBlockState(state));
        // load() also sets position and motion from the tag, which carries neither, so setPos and
        // setDeltaMovement must come after it, not before.
        tag.putInt("Time", 1);
        // With DropItem false, no item is dropped if the block cannot land as a block.
        tag.putBoolean("DropItem", false);
        block.load(tag);
        block.setPos(from);
        block.setDeltaMovement(motion);
        return block;
    }

    /** Motes drawn in to a point, as the cube gathers the beam. */
    static ParticleEmitter gather(double reach) {
        return (world, x, y, z) -> {
            Vec3 way = new Vec3(world.random.nextGaussian(), world.random.nextGaussian(),
                    world.random.nextGaussian()).normalize().scale(reach);
            world.addParticle(ParticleTypes.END_ROD,
                    x + way.x, y + way.y, z + way.z,
                    -way.x * 0.06, -way.y * 0.06, -way.z * 0.06);
        };
    }

    /** The electric arcing that crackles once past a full charge. */
    static ParticleEmitter crackle() {
        return (world, x, y, z) -> world.addParticle(ParticleTypes.ELECTRIC_SPARK,
                x + world.random.nextGaussian() * 0.4,
                y + world.random.nextGaussian() * 0.4,
                z + world.random.nextGaussian() * 0.4, 0, 0, 0);
    }
}
