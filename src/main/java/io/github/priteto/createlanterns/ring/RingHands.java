package io.github.priteto.createlanterns.ring;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Where a wearer's ring hand is, and what he is aiming at.
 */
public final class RingHands {

    /** Shoulder height above the feet, before scaling. */
    public static final double SHOULDER = 1.375;

    /** How far the shoulder drops when crouching. */
    public static final double CROUCH_DROP = 0.28;

    /** How far the shoulder is to the side of the body's centre. */
    public static final double SIDE = 0.35;

    /** How far the hand is carried out in front of it. */
    public static final double ARM = 0.55;

    private RingHands() {
    }

    /**
     * The point in the air the wearer's main hand reaches out to,
     * from his main-arm shoulder along where he is looking.
     */
    public static Vec3 fist(Player player) {
        double scale = player.getScale();
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        double side = player.getMainArm() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        // Example: yaw 0 with the right arm main gives a shoulder 0.35 blocks towards negative x,
        // scaled.
        Vec3 shoulder = player.position()
                .add(-Mth.cos(yaw) * SIDE * side * scale,
                        (SHOULDER - (player.isCrouching() ? CROUCH_DROP : 0.0)) * scale,
                        -Mth.sin(yaw) * SIDE * side * scale);
        // The hand sits 0.55 blocks along the look direction, scaled.
        return shoulder.add(player.getLookAngle().scale(ARM * scale));
    }

    /**
     * The first block along the given line of sight, within reach.
     */
    public static BlockHitResult blockInSight(Player player, Vec3 eye, Vec3 look, double reach) {
        // Fluids are ignored, so the line passes through water.
        return player.level().clip(new ClipContext(
                eye, eye.add(look.scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }

    /**
     * The end of the wearer's line of sight: the first living entity
     * along it, else the first block, else the end of his reach.
     */
    public static Vec3 aimed(Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(reach));
        // the line stops at the first block, so nothing is aimed through walls
        BlockHitResult block = blockInSight(player, eye, look, reach);
        Vec3 until = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        // Entities are searched only up to the block hit, in a box swept along the line and grown
        // by 1, with each target's box grown by 0.3.
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(
                player.level(), player, eye, until,
                player.getBoundingBox().expandTowards(until.subtract(eye)).inflate(1.0),
                found -> found instanceof LivingEntity living && living.isAlive()
                        && !found.isSpectator()
                        && found != player,
                0.3f);
        return entity != null ? entity.getLocation() : until;
    }

}
