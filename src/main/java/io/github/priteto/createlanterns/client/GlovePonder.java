/*
 * Scripts a Create Ponder scene in which a glove strip is built, turned by a creative motor and
 * switched by a lever. The strip runs along AIM: a motor, a mount, a cog, four glove cells, and a
 * lever beside the cog. glove() places every block first through place(), then reveals them one
 * section at a time while showing text. Each punch is played by punch(), which rewrites the anchor
 * cell's block-entity NBT through phase() at each step and waits out tick counts taken from the
 * glove's own pace and length rules. The first punch also moves a zombie along the arc from
 * knocked() and flashes it red through struck().
 */
package io.github.priteto.createlanterns.client;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.weapon.WeaponCogBlock;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.WeaponMountBlock;
import io.github.priteto.createlanterns.weapon.WeaponStatus;
import io.github.priteto.createlanterns.weapon.glove.BoxingGloveBlock;
import io.github.priteto.createlanterns.weapon.glove.BoxingGloveBlockEntity;
import io.github.priteto.createlanterns.weapon.glove.GlovePunch;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Boxing Glove's Ponder scene: building the glove, driving it, and
 * punching a zombie with it.
 */
public final class GlovePonder {

    private GlovePonder() { }

    public static final String PLATE_MOD = "create";

    public static final String PLATE_PATH = "train_signal/redstone";

    /**
     * Joins PLATE_MOD and PLATE_PATH into one namespaced id.
     */
    public static final ResourceLocation PLATE = ResourceLocation.fromNamespaceAndPath(PLATE_MOD, PLATE_PATH);

    /**
     * The base plate is PLATE_SIZE blocks on each side, so x and z run from 0 to 8 in
     * configureBasePlate and in the clearing box in place().
     */
    public static final int PLATE_SIZE = 9;

    /** The highest layer cleared before the strip is built. */
    public static final int PLATE_TOP = 3;

    public static final String SCENE = "boxing_glove";

    // Motor speeds, in RPM, for the slow and the fast punches.
    public static final int SLOW = 16;
    /**
     * FAST is FASTEST times SLOW, 4 × 16 = 64, which matches the scene's claim that 64 RPM punches
     * four times as fast.
     */
    public static final int FAST = 64;
    /** How many times faster than the slow pace the glove can punch at most. */
    public static final int FASTEST = 4;

    /**
     * The figure of 4 su per RPM quoted in the scene text.
     */
    public static final int LOAD = 4;

    /** Punches played at each speed. */
    public static final int SLOW_PUNCHES = 3;
    public static final int FAST_PUNCHES = 6;

    /** Ticks the zombie takes to be knocked back after the hit. */
    public static final int KNOCK_TICKS = 10;
    /** Ticks the zombie shows as hurt. */
    public static final int HURT_TICKS = 10;

    /**
     * With AIM set to south, the strip runs toward +z, from the motor at z 0 to the empty front
     * cell at z 6.
     */
    public static final Direction AIM = Direction.SOUTH;

    // The strip, back to front along AIM.
    public static final BlockPos MOTOR = new BlockPos(4, 1, 0);
    public static final BlockPos MOUNT = new BlockPos(4, 1, 1);
    public static final BlockPos COG = new BlockPos(4, 1, 2);
    public static final BlockPos BACK = new BlockPos(4, 1, 3);
    public static final BlockPos ANCHOR = new BlockPos(4, 1, 4);
    public static final BlockPos FIST = new BlockPos(4, 1, 5);
    public static final BlockPos SPACE = new BlockPos(4, 1, 6);

    /** Beside the cog, off the glove's line. */
    public static final BlockPos LEVER = new BlockPos(3, 1, 2);

    /** The glove's blocks front to back; each one's index is its CELL value. */
    public static final List<BlockPos> CELLS = List.of(SPACE, FIST, ANCHOR, BACK);

    // Where the zombie stands in front of the glove, and where the punch leaves it.
    public static final Vec3 STANDING = Vec3.atBottomCenterOf(SPACE);
    /**
     * 1.9 blocks further along +z, which moves the zombie away from the glove in the AIM
     * direction.
     */
    public static final Vec3 KNOCKED = STANDING.add(0, 0, 1.9);

    // The peak height of the knock-back arc.
    public static final double HOP = 0.6;

    private static final float SCALE = 0.75f;
    // Lowers the scene view.
    private static final float LOWER = -0.3f;

    /** The zombie's yaw, facing the glove. */
    private static final float FACING_THE_GLOVE = 180f;

    static void glove(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(SCENE, "Building and Punching with a Boxing Glove");
        scene.configureBasePlate(0, 0, PLATE_SIZE);
        scene.scaleSceneView(SCALE);
        scene.setSceneOffsetY(LOWER);

        // Only the anchor cell is selected, so phase() writes the glove's whole state into that
        // one block entity. drive spans MOTOR to COG, so setKineticSpeed spins the motor, the
        // mount and the cog together.
        Selection head = util.select().position(ANCHOR);
        Selection drive = util.select().fromTo(MOTOR, COG);
        Selection lever = util.select().position(LEVER);

        // All blocks are set before the plate is shown, and each showSection below only reveals
        // blocks that already exist.
        place(scene, util);
        scene.showBasePlate();
        scene.idle(15);

        scene.world().showSection(util.select().position(MOUNT), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(70)
                .text("A Boxing Glove stands on a Glove Mount. A shaft runs through it")
                .pointAt(util.vector().blockSurface(MOUNT, Direction.WEST))
                .placeNearTarget()
                .attachKeyFrame();

        // Each 70-tick text is followed by an 80-tick idle, so there is a 10-tick gap before the
        // next text.
        scene.idle(80);
        scene.world().showSection(util.select().position(COG), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(70)
                .text("A Glove Cog goes in front of the mount, facing the same way. It turns with the mount's shaft")
                .pointAt(util.vector().topOf(COG))
                .placeNearTarget()
                .attachKeyFrame();

        scene.idle(80);
        // Reveals the glove from back to front, 6 ticks apart, which is the reverse of the CELLS
        // order.
        for (BlockPos cell : List.of(BACK, ANCHOR, FIST, SPACE)) {
            scene.world().showSection(util.select().position(cell), Direction.DOWN);
            scene.idle(6);
        }
        scene.idle(10);
        scene.overlay().showOutlineWithText(util.select().fromTo(BACK, SPACE), 70)
                .text("The Boxing Glove goes in front of the cog. It takes four blocks, and the front one stays empty for the punch")
                .colored(PonderPalette.WHITE)
                .placeNearTarget()
                .attachKeyFrame();

        scene.idle(80);
        scene.effects().indicateSuccess(COG);
        // The joint marks go on the cog's back face, toward the mount, and its front face, toward
        // the glove.
        WeaponPonder.joint(scene, util.vector().blockSurface(COG, AIM.getOpposite()));
        WeaponPonder.joint(scene, util.vector().blockSurface(COG, AIM));
        // The glove is now formed but still, so the status is NO_ROTATION, with speed 0 and a
        // neutral pace of 1.
        phase(scene, head, WeaponCycle.Phase.IDLE, WeaponStatus.NO_ROTATION, 0, 1f);
        scene.overlay().showText(70)
                .text("Set in a line, they lock together. A glove locks only onto a Glove Cog and a Glove Mount")
                .pointAt(util.vector().topOf(COG))
                .placeNearTarget()
                .attachKeyFrame();

        scene.idle(80);
        scene.world().showSection(util.select().position(MOTOR), Direction.DOWN);
        scene.idle(10);
        scene.world().setKineticSpeed(drive, SLOW);
        scene.effects().rotationSpeedIndicator(COG);
        // The glove now turns at SLOW, but the lever is still off, so the status is NO_SIGNAL.
        phase(scene, head, WeaponCycle.Phase.IDLE, WeaponStatus.NO_SIGNAL, SLOW, 1f);
        scene.overlay().showText(70)
                .text("Turn the shaft from behind. The cog has to turn at 16 RPM or more")
                .pointAt(util.vector().blockSurface(MOTOR, AIM.getOpposite()))
                .placeNearTarget()
                .attachKeyFrame();

        scene.idle(80);
        scene.overlay().showText(80)
                .text("It loads the network with 4 su for each RPM. It burns nothing, so the mount holds nothing")
                .pointAt(util.vector().topOf(MOUNT))
                .placeNearTarget();

        scene.idle(90);
        // The zombie is made here, before any punch. Only the first punch gets it as a target.
        ElementLink<EntityElement> zombie = scene.world().createEntity(GlovePonder::zombie);
        scene.world().showSection(lever, Direction.DOWN);
        scene.idle(15);
        scene.rotateCameraY(-15);
        scene.idle(25);
        scene.overlay().showControls(util.vector().topOf(LEVER), Pointing.DOWN, 20).rightClick();
        scene.idle(10);
        scene.world().toggleRedstonePower(lever);
        scene.effects().indicateRedstone(LEVER);
        // The text lasts one period at the slow pace, less one tick.
        scene.overlay().showText(lengths(SLOW).period() - 1)
                .text("Give any of its blocks a redstone signal. It winds up, then punches")
                .pointAt(util.vector().topOf(LEVER))
                .placeNearTarget()
                .attachKeyFrame();

        // The first punch knocks the zombie to KNOCKED. Later punches pass null, so the zombie
        // stays where it landed.
        punch(scene, head, SLOW, zombie);
        scene.overlay().showText(80)
                .text("Anything in front of it is hurt and knocked back. Players are spared only if the world says so")
                .pointAt(KNOCKED.add(0, 1.5, 0))
                .placeNearTarget()
                .attachKeyFrame();
        // Starts at 1 because the first slow punch has already played, which makes SLOW_PUNCHES
        // three punches in all.
        for (int i = 1; i < SLOW_PUNCHES; i++) {
            punch(scene, head, SLOW, null);
        }

        scene.world().setKineticSpeed(drive, FAST);
        scene.effects().rotationSpeedIndicator(COG);
        scene.overlay().showText(80)
                .text("Turn it faster to punch faster. At 64 RPM it punches four times as fast, the most it can")
                .pointAt(util.vector().topOf(COG))
                .placeNearTarget()
                .attachKeyFrame();
        for (int i = 0; i < FAST_PUNCHES; i++) {
            punch(scene, head, FAST, null);
        }

        scene.overlay().showControls(util.vector().topOf(LEVER), Pointing.DOWN, 20).rightClick();
        scene.idle(10);
        scene.world().toggleRedstonePower(lever);
        // The fast pace is kept on the idle head, so the state it shows still matches the 64 RPM
        // drive.
        phase(scene, head, WeaponCycle.Phase.IDLE, WeaponStatus.NO_SIGNAL, FAST, pace(FAST));
        scene.overlay().showText(60)
                .text("Take the signal away and it stops punching")
                .pointAt(util.vector().topOf(LEVER))
                .placeNearTarget()
                .attachKeyFrame();

        scene.idle(70);
        scene.overlay().showControls(util.vector().topOf(ANCHOR), Pointing.DOWN, 60).withItem(AllItems.GOGGLES.asStack());
        scene.overlay().showText(70)
                .text("Engineer's Goggles show how often it punches and how hard")
                .pointAt(util.vector().topOf(ANCHOR))
                .placeNearTarget()
                .attachKeyFrame();

        scene.idle(80);
        scene.markAsFinished();
    }

    /** Clears the plate and builds the strip, glove and lever included. */
    static void place(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Clears layers 1 to PLATE_TOP across the whole plate and leaves layer 0 for the base
        // plate.
        scene.world().setBlocks(util.select().fromTo(0, 1, 0, PLATE_SIZE - 1, PLATE_TOP, PLATE_SIZE - 1), Blocks.AIR.defaultBlockState(), false);

        scene.world().setBlock(MOTOR, AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(CreativeMotorBlock.FACING, AIM), false);
        scene.world().setBlock(MOUNT, GLBlocks.GLOVE_MOUNT.get().defaultBlockState().setValue(WeaponMountBlock.FACING, AIM), false);
        scene.world().setBlock(COG, GLBlocks.GLOVE_COG.get().defaultBlockState().setValue(WeaponCogBlock.FACING, AIM), false);
        BlockState glove = GLBlocks.BOXING_GLOVE.get().defaultBlockState().setValue(WeaponHeadBlock.FACING, AIM);
        // The CELL values run 0 for SPACE, 1 for FIST, 2 for ANCHOR and 3 for BACK, which follows
        // the order of CELLS.
        for (int cell = 0; cell < CELLS.size(); cell++) {
            scene.world().setBlock(CELLS.get(cell), glove.setValue(BoxingGloveBlock.CELL, cell), false);
        }
        scene.world().setBlock(
                LEVER,
                Blocks.LEVER.defaultBlockState()
                        .setValue(LeverBlock.FACE, AttachFace.FLOOR)
                        .setValue(LeverBlock.FACING, AIM),
                false);
    }

    /** The glove's pace at this motor speed, by the weapon's own rule. */
    public static float pace(int passes) {
        // The 16 and 4 passed here equal SLOW and FASTEST.
        return GlovePunch.pace(passes, 16.0F, 4.0F, 55);
    }

    /** The lengths at which a glove turning at this speed plays its punch. */
    public static GlovePunch.Lengths lengths(int passes) {
        // Converts the pace into the tick counts for wind, strike, back, rest and cooldown.
        return BoxingGloveBlockEntity.lengthsAt(pace(passes));
    }

    /**
     * Plays one whole punch: wind, strike, pull back, rest. A non-null target is
     * hurt and knocked back by it.
     */
    static void punch(CreateSceneBuilder scene, Selection head, int passes, @Nullable ElementLink<EntityElement> target) {
        // Pace and lengths are computed once, so every phase in this punch reports the same pace.
        float pace = pace(passes);
        GlovePunch.Lengths lengths = lengths(passes);

        phase(scene, head, WeaponCycle.Phase.CHARGING, WeaponStatus.RUNNING, passes, pace);
        // The head stays CHARGING for the wind ticks, then turns to FIRING at the moment of the
        // hit.
        scene.idle(lengths.wind());

        phase(scene, head, WeaponCycle.Phase.FIRING, WeaponStatus.RUNNING, passes, pace);
        if (target != null) struck(scene, target);

        int out = lengths.strike() + lengths.back();
        // With a target, the loop runs at least KNOCK_TICKS so the knock-back arc can finish. For
        // example, if strike plus back is 6, the loop runs 10 ticks with a target and 6 without.
        int moving = target == null ? out : Math.max(out, KNOCK_TICKS);
        for (int mark = 1; mark <= moving; mark++) {
            if (target != null && mark <= KNOCK_TICKS) {
                Vec3 to = knocked(mark);
                // The previous-position fields are set to the same point, so each tick draws the
                // zombie at its new place instead of interpolating from the old one.
                scene.world().modifyEntity(target, mob -> {
                    mob.setPos(to);
                    mob.xo = to.x;
                    mob.yo = to.y;
                    mob.zo = to.z;
                });
            }
            scene.idle(1);
            // The phase changes to COOLING right after the strike ticks have passed. Any ticks
            // left in the loop then count as the pull-back.
            if (mark == lengths.strike()) {
                phase(scene, head, WeaponCycle.Phase.COOLING, WeaponStatus.RUNNING, passes, pace);
            }
        }

        // Ends the cycle IDLE but still RUNNING, then waits out the rest ticks before the next
        // punch can begin.
        phase(scene, head, WeaponCycle.Phase.IDLE, WeaponStatus.RUNNING, passes, pace);
        scene.idle(lengths.rest());
    }

    /** Sets the glove head's state through its block entity NBT. */
    static void phase(
            CreateSceneBuilder scene, Selection head, WeaponCycle.Phase phase, WeaponStatus status, int passes, float pace) {
        // Only a cooling head carries its cooldown length.
        int cooling = phase == WeaponCycle.Phase.COOLING ? BoxingGloveBlockEntity.lengthsAt(pace).cooldown() : 0;
        // Each call resets Progress, Charging and Fired to zero. Signal is true only for RUNNING,
        // and the motor speed is stored as a float under Turning.
        scene.world().modifyBlockEntityNBT(head, BoxingGloveBlockEntity.class, tag -> {
            tag.putBoolean("Formed", true);
            tag.putInt("Phase", phase.ordinal());
            tag.putFloat("Progress", 0);
            tag.putInt("Charging", 0);
            tag.putInt("Fired", 0);
            tag.putInt("Cooling", cooling);
            tag.putFloat("Power", 1);
            tag.putFloat("Pace", pace);
            tag.putInt("Status", status.ordinal());
            tag.putBoolean("Signal", status == WeaponStatus.RUNNING);
            tag.putFloat("Turning", passes);
            tag.putBoolean("Stocked", true);
        });
    }

    /** Where the zombie is {@code dt} ticks after the hit, along an eased arc. */
    public static Vec3 knocked(int dt) {
        // t runs from 0 to 1 over KNOCK_TICKS. The ease slows the zombie as it lands, and the arc
        // adds HOP × 4t(1−t) of height. At dt 5, t is 0.5 and ease is 0.75, so the zombie is 1.425
        // blocks along and 0.6 up, the arc's peak. From dt 10 on, it sits at KNOCKED.
        double t = Math.clamp(dt / (double) KNOCK_TICKS, 0, 1);
        double ease = 1 - (1 - t) * (1 - t);
        return STANDING.lerp(KNOCKED, ease).add(0, HOP * 4 * t * (1 - t), 0);
    }

    /**
     * Shows the hit: the target flashes as hurt for HURT_TICKS, and crit particles burst where the
     * fist meets it.
     */
    static void struck(CreateSceneBuilder scene, ElementLink<EntityElement> target) {
        scene.world().modifyEntity(target, entity -> {
            if (entity instanceof LivingEntity living) {
                living.hurtTime = HURT_TICKS;
                living.hurtDuration = HURT_TICKS;
            }
        });
        // Where the fist meets the zombie.
        Vec3 hit = STANDING.add(0, 1, -0.3);
        // Particles are emitted as one burst of 8. Their motion of (0, 0.1, 0.25) carries them
        // slightly up and along +z, the direction of the punch.
        scene.effects().emitParticles(
                hit,
                scene.effects().simpleParticleEmitter(ParticleTypes.CRIT, new Vec3(0, 0.1, 0.25)),
                8.0F,
                1);
    }

    /** The silent zombie the glove punches, facing the glove. */
    static Entity zombie(Level level) {
        // Silent, so the zombie makes no sounds while the scene plays.
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setSilent(true);
        zombie.setPos(STANDING);
        // Setting the previous position to the same point keeps the first frame from interpolating
        // from the origin.
        zombie.xo = STANDING.x;
        zombie.yo = STANDING.y;
        zombie.zo = STANDING.z;
        // A yaw of 180 faces north, toward the lower-z glove. The previous rotation fields get the
        // same value for the same reason as the position.
        zombie.setYRot(FACING_THE_GLOVE);
        zombie.yRotO = FACING_THE_GLOVE;
        zombie.setYHeadRot(FACING_THE_GLOVE);
        zombie.yHeadRotO = FACING_THE_GLOVE;
        zombie.setYBodyRot(FACING_THE_GLOVE);
        zombie.yBodyRotO = FACING_THE_GLOVE;
        return zombie;
    }
}
