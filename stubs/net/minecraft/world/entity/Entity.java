// Stand-in for Minecraft's Entity: keeps level, position, rotation, motion, tags, persistent data, attachments, riders; moves stopped by block collision boxes (a sub-level's blocks at its pose too).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import org.jetbrains.annotations.Nullable;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder, CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected String stringUUID;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks;
    private int airSupply = 300;
    private int ticksFrozen;
    private int portalCooldown;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean glowing;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean customNameVisible;
    @Nullable private Component customName;
    private final Set<String> tags = new HashSet<>();
    @Nullable private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;
    protected boolean wasTouchingWater;
    protected boolean wasTouchingLava;
    protected boolean wasEyeInWater;
    public boolean isInPowderSnow;
    public boolean wasInPowderSnow;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = Mth.createInsecureUUID(this.random);
        this.stringUUID = uuid.toString();
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }
    public String getStringUUID() { return stringUUID; }
    public String getScoreboardName() { return stringUUID; }
    public SynchedEntityData getEntityData() { return entityData; }
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    @Override public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
    public RandomSource getRandom() { return random; }

    // ---- level
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    @Nullable public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public boolean isEffectiveAi() { return !level.isClientSide; }
    public boolean isControlledByLocalInstance() {
        return getControllingPassenger() instanceof Player player ? player.isLocalPlayer() : isEffectiveAi();
    }
    public void onAddedToLevel() {}
    public void onRemovedFromLevel() {}

    // ---- position
    public Vec3 position() { return position; }
    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return getX() + getBbWidth() * scale; }
    public double getY(double scale) { return getY() + getBbHeight() * scale; }
    public double getZ(double scale) { return getZ() + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos blockPosition() { return blockPosition; }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }
    public BlockPos getOnPos() { return BlockPos.containing(getX(), getY() - 0.2, getZ()); }
    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(getX(), getY() - 0.5000001, getZ()); }
    public BlockState getFeetBlockState() { return level.getBlockState(blockPosition); }
    public BlockState getInBlockState() { return getFeetBlockState(); }
    public BlockState getBlockStateOn() { return level.getBlockState(getOnPos()); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public float getEyeHeight() { return getEyeHeight(pose); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()) + getEyeHeight(), Mth.lerp(partial, zo, getZ()));
    }
    public final void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }
    public void setPosRaw(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
    }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        setBoundingBox(makeBoundingBox());
    }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        if (this.pose == pose) return;
        this.pose = pose;
        refreshDimensions();
    }
    public boolean hasPose(Pose pose) { return this.pose == pose; }
    public float getPickRadius() { return 0.0F; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }
    public void moveTo(Vec3 v, float yRot, float xRot) { moveTo(v.x, v.y, v.z, yRot, xRot); }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z); }
    public void moveTo(BlockPos p, float yRot, float xRot) { moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> rel, float yRot, float xRot) {
        if (level != this.level) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
            Level from = this.level;
            stopRiding();
            ejectPassengers();
            from.removeEntity(this);
            this.level = level;
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            return true;
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }
    public double lerpTargetX() { return getX(); }
    public double lerpTargetY() { return getY(); }
    public double lerpTargetZ() { return getZ(); }
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }

    /** Moves by the step as far as the blocks' collision boxes let it (up and down first, then the longer level way), landing on what it meets below. */
    public void move(MoverType type, Vec3 by) {
        // The mover type is ignored, and there is no step-up, world border, entity collision or
        // inside-block effect, all of which Minecraft's move applies.
        if (noPhysics) {
            setPos(getX() + by.x, getY() + by.y, getZ() + by.z);
            return;
        }
        List<AABB> blocks = new ArrayList<>();
        AABB box = getBoundingBox();
        AABB reach = box.expandTowards(by).inflate(1.0E-7);
        net.minecraft.world.phys.shapes.CollisionContext context = net.minecraft.world.phys.shapes.CollisionContext.of(this);
        for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(reach.minX, reach.minY - 1, reach.minZ), BlockPos.containing(reach.maxX, reach.maxY, reach.maxZ))) {
            for (AABB part : level.getBlockState(at).getCollisionShape(level, at, context).toAabbs()) blocks.add(part.move(at));
        }
        subLevelBoxes(reach, context, blocks);
        double dy = clip(blocks, box, Direction.Axis.Y, by.y);
        box = box.move(0, dy, 0);
        boolean xFirst = Math.abs(by.x) >= Math.abs(by.z);
        double dx = 0, dz = 0;
        if (xFirst) { dx = clip(blocks, box, Direction.Axis.X, by.x); box = box.move(dx, 0, 0); }
        dz = clip(blocks, box, Direction.Axis.Z, by.z);
        box = box.move(0, 0, dz);
        if (!xFirst) dx = clip(blocks, box, Direction.Axis.X, by.x);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        boolean xBlocked = dx != by.x, zBlocked = dz != by.z;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = dy != by.y;
        onGround = verticalCollision && by.y < 0;
        BlockPos on = getOnPos();
        checkFallDamage(dy, onGround, level.getBlockState(on), on);
        Vec3 v = getDeltaMovement();
        // Vertical motion is always zeroed on a vertical hit, whereas Minecraft asks the block
        // through updateEntityAfterFallOn, so slime blocks and beds bounce.
        setDeltaMovement(xBlocked ? 0 : v.x, verticalCollision ? 0 : v.y, zBlocked ? 0 : v.z);
    }

    /** Sable's blocks bear and stop entities: each sub-level's blocks in reach (the reach carried into its plot), their boxes carried out by its pose. */
    private void subLevelBoxes(AABB reach, net.minecraft.world.phys.shapes.CollisionContext context, List<AABB> blocks) {
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (dev.ryanhcode.sable.sublevel.SubLevel subLevel : container.getAllSubLevels()) {
            var pose = subLevel.logicalPose();
            AABB local = new dev.ryanhcode.sable.companion.math.BoundingBox3d(reach).transformInverse(pose).toMojang();
            for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(local.minX, local.minY - 1, local.minZ), BlockPos.containing(local.maxX, local.maxY, local.maxZ))) {
                if (!subLevel.getPlot().contains(at.getX() >> 4, at.getZ() >> 4)) continue;
                for (AABB part : level.getBlockState(at).getCollisionShape(level, at, context).toAabbs()) {
                    blocks.add(new dev.ryanhcode.sable.companion.math.BoundingBox3d(part.move(at)).transform(pose).toMojang());
                }
            }
        }
    }

    /** How far the box may go along the axis, up to d, before it meets one of the boxes in its way. */
    private static double clip(List<AABB> blocks, AABB box, Direction.Axis axis, double d) {
        for (AABB b : blocks) {
            if (d == 0) break;
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis && (b.max(other) <= box.min(other) + 1.0E-7 || b.min(other) >= box.max(other) - 1.0E-7)) across = false;
            }
            if (!across) continue;
            if (d > 0 && b.min(axis) >= box.max(axis) - 1.0E-7) d = Math.min(d, b.min(axis) - box.max(axis));
            else if (d < 0 && b.max(axis) <= box.min(axis) + 1.0E-7) d = Math.max(d, b.max(axis) - box.min(axis));
        }
        return d;
    }

    /** Falling adds to the fall distance; landing hands it to the block fallen on, which hurts the faller. */
    protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0.0F) state.getBlock().fallOn(level, state, pos, this, fallDistance);
            resetFallDistance();
        } else if (dy < 0.0) {
            fallDistance -= (float) dy;
        }
    }

    /** Walking or flying input turned by the yaw and added to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 v = (length > 1.0 ? input.normalize() : input).scale(speed);
        float sin = Mth.sin(getYRot() * ((float) Math.PI / 180F)), cos = Mth.cos(getYRot() * ((float) Math.PI / 180F));
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    public double distanceTo(Entity e) { return Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // ---- rotation
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    /**
     * Unlike Minecraft's turn, the old rotations are left unchanged and the vehicle is not told of
     * the turn.
     */
    public void turn(double yRot, double xRot) { setYRot(getYRot() + (float) yRot * 0.15F); setXRot(Mth.clamp(getXRot() + (float) xRot * 0.15F, -90.0F, 90.0F)); }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}
    public float getYHeadRot(float partial) { return getYHeadRot(); }
    public void setYBodyRot(float rot) {}
    public float getViewYRot(float partial) { return partial == 1.0F ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1.0F ? xRot : Mth.lerp(partial, xRotO, xRot); }
    public Vec2 getRotationVector() { return new Vec2(xRot, yRot); }
    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }
    public Vec3 getForward() { return Vec3.directionFromRotation(getXRot(), getYRot()); }
    public Vec3 getUpVector(float partial) { return calculateViewVector(getViewXRot(partial) - 90.0F, getViewYRot(partial)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float x = xRot * ((float) Math.PI / 180F);
        float y = -yRot * ((float) Math.PI / 180F);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y), cx = (float) Math.cos(x), sx = (float) Math.sin(x);
        return new Vec3(sy * cx, -sx, cy * cx);
    }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }
    public Direction getMotionDirection() { return getDirection(); }

    // ---- motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); hasImpulse = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    /**
     * This does nothing here, whereas Minecraft pushes two overlapping entities apart.
     */
    public void push(Entity other) {}
    public void markHurt() { hurtMarked = true; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0.0F; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }
    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -g, 0.0));
    }
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    // ---- ticking
    public void tick() { baseTick(); }
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        updateFluidState();
        // Lava neither calls lavaHurt nor halves the fall distance here, and portals are not
        // handled; Minecraft's baseTick does both.
        if (remainingFireTicks > 0 && level != null && !level.isClientSide) {
            if (fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (remainingFireTicks % 20 == 0 && !isInLava()) hurt(damageSources().onFire(), 1.0F);
                remainingFireTicks--;
            }
        }
        if (portalCooldown > 0) portalCooldown--;
        if (level != null && getY() < level.getMinBuildHeight() - 64) onBelowWorld();
    }
    protected void onBelowWorld() { discard(); }
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // ---- states
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isSuppressingBounce() { return isShiftKeyDown(); }
    public boolean isDescending() { return isShiftKeyDown(); }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean b) { swimming = b; }
    public boolean isVisuallySwimming() { return pose == Pose.SWIMMING; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isUnderWater() { return wasEyeInWater; }
    /**
     * These three report only water contact, where Minecraft's also count rain or a bubble column
     * at the entity.
     */
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isInWaterRainOrBubble() { return isInWater(); }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInLava() { return wasTouchingLava; }

    /** Reads the fluids the bounding box and the eyes are in from the level (no fluid pushing). */
    protected void updateFluidState() {
        if (level == null) return;
        boolean water = false, lava = false;
        AABB box = getBoundingBox().deflate(0.001);
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY), z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.ceil(box.maxX), y1 = (int) Math.ceil(box.maxY), z1 = (int) Math.ceil(box.maxZ);
        if ((long) (x1 - x0) * (y1 - y0) * (z1 - z0) <= 512) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) {
                at.set(x, y, z);
                net.minecraft.world.level.material.FluidState fluid = level.getFluidState(at);
                if (fluid.isEmpty() || y + fluid.getHeight(level, at) < box.minY) continue;
                if (fluid.getType().isSame(net.minecraft.world.level.material.Fluids.WATER)) water = true;
                if (fluid.getType().isSame(net.minecraft.world.level.material.Fluids.LAVA)) lava = true;
            }
        }
        wasTouchingWater = water;
        wasTouchingLava = lava;
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        net.minecraft.world.level.material.FluidState atEye = level.getFluidState(eye);
        wasEyeInWater = atEye.getType().isSame(net.minecraft.world.level.material.Fluids.WATER) && getEyeY() < eye.getY() + atEye.getHeight(level, eye) + 0.11111111;
        if (water) { fallDistance = 0.0F; clearFire(); }
    }
    /**
     * This is always false here, whereas Minecraft's checks for suffocating blocks around the
     * eyes.
     */
    public boolean isInWall() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public boolean fireImmune() { return type.fireImmune(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int a) { airSupply = a; }
    public int getMaxAirSupply() { return 300; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int t) { ticksFrozen = t; }
    public boolean isFullyFrozen() { return ticksFrozen >= 140; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }
    public void setPortalCooldown() { portalCooldown = 300; }
    public void setPortalCooldown(int t) { portalCooldown = t; }
    public int getPortalCooldown() { return portalCooldown; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    /**
     * Teams are ignored here, whereas in Minecraft a teammate with see-friendly-invisibles on
     * still sees the entity.
     */
    public boolean isInvisibleTo(Player player) { return isInvisible() && !player.isSpectator(); }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean b) { silent = b; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean b) { glowing = b; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isIgnoringBlockTriggers() { return false; }
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    /**
     * This uses a fixed 64-block range, whereas Minecraft scales the range by the bounding box
     * size and the view scale.
     */
    public boolean shouldRenderAtSqrDistance(double d) { return d < 4096.0; }
    public boolean canChangeDimensions(Level from, Level to) { return isAlive() && isPassenger() == false; }
    public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }
    public boolean dismountsUnderwater() { return false; }
    /**
     * This is always false here, whereas Minecraft's compares the two entities' teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Vec3 at, InteractionHand hand) { return InteractionResult.PASS; }
    /**
     * This plays nothing, whereas Minecraft's plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    public void playSound(SoundEvent sound) {}
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    /**
     * This does nothing, whereas Minecraft's sets a non-fire-immune entity alight and deals lava
     * damage.
     */
    public void lavaHurt() {}
    /**
     * This is always true, whereas Minecraft's checks the box moved by the offset against blocks
     * and liquid.
     */
    public boolean isFree(double x, double y, double z) { return true; }
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** What the eyes look at within the distance (blocks only, as the game's pick does). */
    public net.minecraft.world.phys.HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 eye = getEyePosition(partial);
        Vec3 to = eye.add(getViewVector(partial).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    // ---- fluids (NeoForge's entity extension), read from the level at the eyes and feet
    public net.neoforged.neoforge.fluids.FluidType getEyeInFluidType() {
        // This reads the fluid at the eye block now, without checking that the eyes are below its
        // surface, whereas NeoForge reports the type found at the eyes in the last fluid update.
        return level.getFluidState(BlockPos.containing(getEyePosition())).getFluidType();
    }
    public boolean isEyeInFluidType(net.neoforged.neoforge.fluids.FluidType type) { return getEyeInFluidType() == type; }
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        // This reads only the block at the feet, whereas Minecraft keeps the deepest height of
        // that fluid over the whole box from its last fluid update.
        BlockPos feet = blockPosition();
        net.minecraft.world.level.material.FluidState state = level.getFluidState(feet);
        if (!state.is(tag)) return 0.0;
        return Math.max(0.0, feet.getY() + state.getHeight(level, feet) - getY());
    }

    // ---- damage
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean isInvulnerableTo(DamageSource source) {
        // Fire is matched by four damage type ids and invulnerability is bypassed by two, where
        // Minecraft uses the is_fire and bypasses_invulnerability tags; fall-damage-immune entity
        // types are not checked.
        boolean fire = source.is(net.minecraft.world.damagesource.DamageTypes.ON_FIRE) || source.is(net.minecraft.world.damagesource.DamageTypes.IN_FIRE)
                || source.is(net.minecraft.world.damagesource.DamageTypes.LAVA) || source.is(net.minecraft.world.damagesource.DamageTypes.HOT_FLOOR);
        return isRemoved() || invulnerable && !source.isCreativePlayer() && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL) || fire && fireImmune();
    }
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }
    public void kill() { remove(RemovalReason.KILLED); }

    // ---- removal
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        getPassengers().forEach(Entity::stopRiding);
    }
    public void unsetRemoved() { removalReason = null; }

    // ---- naming
    public Component getName() { Component c = getCustomName(); return c != null ? c : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public boolean isCustomNameVisible() { return customNameVisible; }

    @Override public void sendSystemMessage(Component message) {}
    @Override public boolean acceptsSuccess() { return false; }
    @Override public boolean acceptsFailure() { return false; }
    @Override public boolean shouldInformAdmins() { return false; }

    // ---- tags and data
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The name is stored and loaded as plain text, losing styling, whereas Minecraft stores it
        // as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (silent) tag.putBoolean("Silent", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments(level == null ? null : level.registryAccess());
        if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        // Passengers, ticks frozen, portal cooldown, visual fire and custom name visibility are
        // not saved, unlike Minecraft.
        addAdditionalSaveData(tag);
        return tag;
    }

    public boolean save(CompoundTag tag) {
        if (isPassenger() || !shouldBeSaved()) return false;
        return saveAsPassenger(tag);
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Motion and position are taken as given, whereas Minecraft zeroes any motion part above
        // 10 in size, clamps the position to the world limits and rejects non-finite values.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        noGravity = tag.getBoolean("NoGravity");
        silent = tag.getBoolean("Silent");
        glowing = tag.getBoolean("Glowing");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        // There is no cap here, whereas Minecraft loads at most 1024 tags, the same limit addTag
        // keeps.
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains(ATTACHMENTS_NBT_KEY)) deserializeAttachments(level == null ? null : level.registryAccess(), tag.getCompound(ATTACHMENTS_NBT_KEY));
        readAdditionalSaveData(tag);
    }

    protected ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    // ---- riding
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public boolean hasControllingPassenger() { return getControllingPassenger() != null; }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    @Nullable public Entity getControlledVehicle() { return vehicle != null && vehicle.getControllingPassenger() == this ? vehicle : null; }
    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }
    public boolean isPassengerOfSameVehicle(Entity e) { return getRootVehicle() == e.getRootVehicle(); }
    public Stream<Entity> getSelfAndPassengers() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }
    public Stream<Entity> getPassengersAndSelf() { return getSelfAndPassengers(); }
    public Iterable<Entity> getIndirectPassengers() { return getSelfAndPassengers().skip(1).toList(); }
    public boolean startRiding(Entity e) { return startRiding(e, false); }
    public boolean startRiding(Entity e, boolean force) {
        // force is ignored, and there is no canRide, canAddPassenger or mount event check, all of
        // which Minecraft's startRiding applies.
        if (e == this || e.getRootVehicle() == this || vehicle == e) return false;
        if (isPassenger()) stopRiding();
        vehicle = e;
        e.passengers.add(this);
        e.positionRider(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.passengers.remove(this);
        }
    }
    public void removeVehicle() { stopRiding(); }
    public void ejectPassengers() {
        for (Entity p : getPassengers()) p.stopRiding();
    }
    public void positionRider(Entity passenger) {
        passenger.setPos(getX(), getY() + getBbHeight(), getZ());
    }
    public Vec3 getPassengerRidingPosition(Entity passenger) { return new Vec3(getX(), getY() + getBbHeight(), getZ()); }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    // ---- dimensions
    @Nullable
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        // This only swaps the level and moves this entity, whereas Minecraft removes it from the
        // old level, adds a copy to the new one and returns the copy.
        ServerLevel to = transition.newLevel();
        this.level = to;
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        return this;
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

}
