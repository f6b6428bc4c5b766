// Stand-in for Sable's entry point: HELPER answers sub-level questions from the kept records of each level's container.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class Sable {
    public static final String MOD_ID = "sable";
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private Helper() {
        }

        /** The sub-level whose plot holds this block position. */
        @Nullable
        public SubLevel getContaining(@Nullable Level level, Vec3i pos) {
            return getContaining(level, pos.getX(), pos.getZ());
        }

        @Nullable
        public SubLevel getContaining(@Nullable Level level, Vec3 pos) {
            return getContaining(level, (int) Math.floor(pos.x), (int) Math.floor(pos.z));
        }

        @Nullable
        public SubLevel getContaining(@Nullable Level level, Vector3dc pos) {
            return getContaining(level, (int) Math.floor(pos.x()), (int) Math.floor(pos.z()));
        }

        @Nullable
        public SubLevel getContaining(@Nullable Level level, int blockX, int blockZ) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            return container == null ? null : container.getContaining(blockX, blockZ);
        }

        @Nullable
        public SubLevel getContaining(Entity entity) {
            return getContaining(entity.level(), entity.blockPosition());
        }

        @Nullable
        public SubLevel getContaining(BlockEntity blockEntity) {
            return getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
        }

        @Nullable
        public ClientSubLevel getContainingClient(BlockEntity blockEntity) {
            return getContaining(blockEntity) instanceof ClientSubLevel client ? client : null;
        }

        /** Sub-levels whose world box meets the given world box. */
        public Iterable<SubLevel> getAllIntersecting(@Nullable Level level, BoundingBox3dc box) {
            List<SubLevel> found = new ArrayList<>();
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return found;
            for (SubLevel subLevel : container.getAllSubLevels()) {
                if (!subLevel.isRemoved() && subLevel.boundingBox().intersects(box)) found.add(subLevel);
            }
            return found;
        }

        /** A plot position carried out to the world through its sub-level's pose; other positions stay. */
        public Vector3d projectOutOfSubLevel(@Nullable Level level, Vector3dc pos, Vector3d dest) {
            dest.set(pos);
            SubLevel subLevel = getContaining(level, pos);
            return subLevel == null ? dest : subLevel.logicalPose().transformPosition(dest);
        }

        public Vector3d projectOutOfSubLevel(@Nullable Level level, Vector3d pos) {
            return projectOutOfSubLevel(level, pos, pos);
        }

        public Vec3 projectOutOfSubLevel(@Nullable Level level, Vec3 pos) {
            SubLevel subLevel = getContaining(level, pos);
            return subLevel == null ? pos : subLevel.logicalPose().transformPosition(pos);
        }

        /** Velocity of a world point riding the body: linear plus angular cross the arm from its rotation point. */
        public Vector3d getVelocity(@Nullable Level level, SubLevel body, Vector3dc worldPoint, Vector3d dest) {
            Vector3d arm = new Vector3d(worldPoint).sub(body.logicalPose().position());
            return body.angularVelocity().cross(arm, dest).add(body.linearVelocity());
        }

        public Vec3 getVelocity(@Nullable Level level, SubLevel body, Vec3 worldPoint) {
            Vector3d v = getVelocity(level, body, new Vector3d(worldPoint.x, worldPoint.y, worldPoint.z), new Vector3d());
            return new Vec3(v.x, v.y, v.z);
        }

        /** The sub-level an entity's vehicle lies in, or the one whose block is right under its feet. */
        @Nullable
        public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
            Entity vehicle = entity.getVehicle();
            if (vehicle != null) {
                SubLevel carried = getContaining(vehicle);
                if (carried != null) return carried;
            }
            SubLevel inside = getContaining(entity);
            if (inside != null) return inside;
            Vec3 feet = entity.position();
            BoundingBox3d probe = new BoundingBox3d(feet.x - 0.5, feet.y - 0.6, feet.z - 0.5, feet.x + 0.5, feet.y + 0.1, feet.z + 0.5);
            for (SubLevel subLevel : getAllIntersecting(entity.level(), probe)) {
                Vector3d local = subLevel.logicalPose().transformPositionInverse(new Vector3d(feet.x, feet.y - 0.1, feet.z));
                BlockPos below = BlockPos.containing(local.x, local.y, local.z);
                if (!entity.level().getBlockState(below).isAir()) return subLevel;
            }
            return null;
        }

        public Vec3 getEyePositionInterpolated(Entity entity, float partialTick) {
            return entity.getEyePosition(partialTick);
        }
    }
}
