package io.github.priteto.createlanterns.ring;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** What a grip press points at: the entity in view, the SUB-LEVEL body
 *  being looked at, or (neither) space. */
public record GripAim(Vec3 eye, BlockHitResult block, @Nullable SubLevel body,
                      @Nullable Entity entity) {
    /** Minimum pick margin around projectiles, whose own boxes are tiny. */
    private static final double PROJECTILE_SLACK = 0.5;

    /** Both halves of one aimed frame: "which block" and "grip empty" must use
     *  the same frame positions and distance clamp, so they're one aim. */
    public static GripAim of(Player player, float partialTick, double reach) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick);
        // The block ray starts from the eye position Sable interpolates, while entity distances
        // use the player's own eye.
        BlockHitResult block = RingHands.blockInSight(player,
                Sable.HELPER.getEyePositionInterpolated(player, partialTick), look, reach);
        SubLevel body = block.getType() == HitResult.Type.BLOCK
                ? Sable.HELPER.getContaining(player.level(), block.getBlockPos()) : null;
        // A miss lets the entity search use the full reach. A block hit on a body is moved through
        // the body's logical pose before it is measured from the eye.
        double blockDistance = block.getType() == HitResult.Type.MISS ? reach
                : eye.distanceTo(body != null
                        ? body.logicalPose().transformPosition(block.getLocation())
                        : block.getLocation());
        return new GripAim(eye, block, body,
                entityInView(player, eye, look, Math.min(reach, blockDistance + 0.01)));
    }

    /** The nearest holdable entity along the view ray within reach, if any. */
    private static @Nullable Entity entityInView(Player player, Vec3 eye, Vec3 look, double reach) {
        Vec3 end = eye.add(look.scale(reach));
        // The search box is swept along the view and padded by one block to catch the edges of
        // nearby boxes.
        AABB area = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        Entity best = null;
        // Starting at reach squared rejects any hit beyond reach.
        double nearest = reach * reach;
        for (Entity entity : player.level().getEntities(player, area, HeldEntities::isHoldable)) {
            // This skips the player's own mount and anything riding with them.
            if (entity.getRootVehicle() == player.getRootVehicle()) continue;
            // Narrow entities get a margin so their pick box is at least 0.6 wide.
            double slack = Math.max(entity.getPickRadius(), 0.3
                    - Math.min(entity.getBbWidth(), 0.6) / 2.0);
            if (entity instanceof Projectile) slack = Math.max(slack, PROJECTILE_SLACK);
            AABB box = entity.getBoundingBox().inflate(slack);
            // An eye already inside the box counts as distance 0, the nearest possible hit.
            Optional<Vec3> at = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (at.isEmpty()) continue;
            double distance = eye.distanceToSqr(at.get());
            if (distance < nearest) {
                nearest = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * The sub-level body under the view, or null when nothing — or a bare
     * block — is aimed at.
     */
    public @Nullable SubLevel body() { return body; }

    /** The entity in view, or null — independent of {@link #body()}. */
    public @Nullable Entity entity() { return entity; }
}
