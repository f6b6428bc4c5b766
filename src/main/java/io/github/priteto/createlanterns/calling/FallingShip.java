package io.github.priteto.createlanterns.calling;

import io.github.priteto.createlanterns.calling.ship.ShipDesign;
import io.github.priteto.createlanterns.calling.ship.ShipDesigns;
import io.github.priteto.createlanterns.network.DebrisPayload;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLEntities;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.Knockback;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A band's ship on its way down. It has no physics and no gravity; {@link #fly} places it each tick along
 * its {@link Descent}, computed from the game time it set out, so every client derives the same position.
 *
 * On the server the ship tears out the blocks it passes through and strikes living entities in its path.
 * When the descent is complete it hands over to {@link Crashes#land} and is discarded.
 */
public class FallingShip extends Entity {

	private static final EntityDataAccessor<String> BAND = SynchedEntityData
		.defineId(FallingShip.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<BlockPos> SITE = SynchedEntityData
		.defineId(FallingShip.class, EntityDataSerializers.BLOCK_POS);
	private static final EntityDataAccessor<Float> YAW = SynchedEntityData
		.defineId(FallingShip.class, EntityDataSerializers.FLOAT);
	/** The shape of the way down: horizontal run-out ({@code BACK}) and vertical drop ({@code DROP}). */
	private static final EntityDataAccessor<Float> BACK = SynchedEntityData
		.defineId(FallingShip.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DROP = SynchedEntityData
		.defineId(FallingShip.class, EntityDataSerializers.FLOAT);
	/** {@code getGameTime()} at the moment of launch — the descent is computed relative to this. */
	private static final EntityDataAccessor<Long> SET_OUT = SynchedEntityData
		.defineId(FallingShip.class, EntityDataSerializers.LONG);
	/** Ticks the way down takes. */
	private static final EntityDataAccessor<Integer> TICKS = SynchedEntityData
		.defineId(FallingShip.class, EntityDataSerializers.INT);

	@Nullable
	private Descent descent;
	@Nullable
	private AABB confineBounds;
	private boolean landed;
	/** Game tick the ship was last flown at, so it moves at most once per tick. */
	private long lastFlownTick = Long.MIN_VALUE;
	private final IntSet struck = new IntOpenHashSet();

	/** Damage dealt to each living entity the hull strikes. */
	private static final float STRIKE_DAMAGE = 30.0F;

	/** Most debris pieces sent per tear. */
	private static final int MAX_DEBRIS_PER_TICK = 18;

	/** Most blocks felled above a cut log. */
	private static final int MAX_FELLED_BLOCKS = 24;

	public FallingShip(EntityType<? extends FallingShip> type, Level level) {
		super(type, level);
		// Moved only by fly(), never by physics or gravity.
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	public static FallingShip of(ServerLevel level, Spectrum band, BlockPos site, float yaw, Descent descent) {
		FallingShip ship = new FallingShip(GLEntities.FALLING_SHIP.get(), level);
		ship.entityData.set(BAND, band.name());
		ship.entityData.set(SITE, site);
		ship.entityData.set(YAW, Mth.wrapDegrees(yaw));
		ship.entityData.set(BACK, (float) descent.back);
		ship.entityData.set(DROP, (float) descent.drop);
		ship.entityData.set(SET_OUT, level.getGameTime());
		ship.entityData.set(TICKS, descent.ticks());
		// Start where the way down begins, pitched to match.
		Vec3 start = ship.at(0);
		// Entity rotation is in degrees; pitch() returns radians.
		ship.moveTo(start.x, start.y, start.z, yaw, (float) Math.toDegrees(ship.pitch(0)));
		return ship;
	}

	/** Confine the tear to {@code bounds}. */
	public FallingShip confine(AABB bounds) {
		this.confineBounds = bounds;
		return this;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Placeholder defaults, overwritten by of() or by saved data.
		builder.define(BAND, "green");
		builder.define(SITE, BlockPos.ZERO);
		builder.define(YAW, 180F);
		builder.define(BACK, (float) Descent.FULL.back);
		builder.define(DROP, (float) Descent.FULL.drop);
		builder.define(SET_OUT, 0L);
		builder.define(TICKS, Descent.FULL.ticks());
	}

	public Spectrum band() {
		Spectrum band = Calling.band(entityData.get(BAND));
		return band != null ? band : GLRegistries.GREEN.get();
	}

	public ShipDesign design() {
		return ShipDesigns.of(band());
	}

	public BlockPos site() {
		return entityData.get(SITE);
	}

	public float yaw() {
		return entityData.get(YAW);
	}

	// ── the flight ──────────────────────────────────────────────────────────

	/** The way down, rebuilt from synced data. */
	public Descent descent() {
		float back = entityData.get(BACK);
		float drop = entityData.get(DROP);
		// Cached until the synced shape changes.
		if (descent == null || descent.back != Math.max(1, back) || descent.drop != drop) {
			descent = new Descent(back, drop);
		}
		return descent;
	}

	/** 0 at launch, 1 on landing; {@code partialTick} interpolates within a tick. */
	public double progress(float partialTick) {
		int ticks = Math.max(1, entityData.get(TICKS));
		// Example: set out at 1000, 40 ticks, game time 1020, partialTick 0.5 gives 20.5 / 40 =
		// 0.5125. Times before launch or past the end clamp to 0 or 1, and the floor of one tick
		// keeps a zero TICKS from dividing by zero.
		return Math.clamp((level().getGameTime() - entityData.get(SET_OUT) + partialTick) / ticks, 0, 1);
	}

	/** Where the ship is at the given progress, measured back along the wreck's rest frame. */
	public Vec3 at(double progress) {
		Descent way = descent();
		Wreck.Frame rest = Wreck.frame(design(), site(), yaw());
		double back = way.backDistanceAt(way.distanceTravelled(progress));

		return new Vec3(
			rest.x() - rest.fx() * back,
			rest.y() + way.height(back),
			rest.z() - rest.fz() * back
		);
	}

	/** The dive angle, in radians, at the given progress. */
	public double pitch(double progress) {
		Descent way = descent();
		return Math.atan(way.slope(way.backDistanceAt(way.distanceTravelled(progress))));
	}

	/** The unit direction of flight at the given progress. */
	public Vec3 direction(double progress) {
		double pitch = pitch(progress);
		double yaw = Math.toRadians(this.yaw());
		// At yaw 0 this is +Z. A positive pitch points the flight downward.
		return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	/** The ship's speed at the given progress. */
	public double speed(double progress) {
		return descent().speed(progress);
	}

	// ── upkeep ──────────────────────────────────────────────────────────────

	@Override
	public void tick() {
		super.tick();
		fly();
	}

	/**
	 * Fly once per game tick — whoever calls this, first. Later calls in the same tick do nothing.
	 */
	public void fly() {
		long now = level().getGameTime();
		if (now == lastFlownTick) return;
		lastFlownTick = now;

		// Record last tick's pose before moving, so clients interpolate from there to the new
		// position.
		this.setOldPosAndRot();
		Vec3 before = this.position();

		double progress = progress(0);
		Vec3 at = this.at(progress);
		this.setPos(at.x, at.y, at.z);
		this.setYRot(this.yaw());
		this.setXRot((float) Math.toDegrees(pitch(progress)));

		// Server side: take the ground out, and finish when the way down does.
		if (!(level() instanceof ServerLevel level) || landed) return;

		// If the ship jumped further than one tick of flight, tear only the last step's worth, not the gap.
		double step = speed(progress);
		// Squared lengths avoid a square root. With a step of 3 the limit is 5 blocks, so a jump
		// of more than 5 tears only the 3 blocks behind the new position.
		Vec3 from = before.distanceToSqr(at) > (step + 2) * (step + 2)
			? at.subtract(direction(progress).scale(step))
			: before;

		tearThrough(level, from, at, progress);

		if (progress >= 1) {
			// Set before landing so a later fly() before removal takes effect cannot land twice.
			landed = true;
			Crashes.land(level, band(), site(), yaw());
			this.discard();
		}
	}

	@Override
	public void onAddedToLevel() {
		super.onAddedToLevel();
		if (!level().isClientSide) Crashes.falling(this);
	}

	@Override
	public void onRemovedFromLevel() {
		super.onRemovedFromLevel();
		if (!level().isClientSide && this.isRemoved()) Crashes.removeFalling(this);
	}

	// ── the tear ────────────────────────────────────────────────────────────

	/** One sample of the flight: where the ship stood, and the attitude it held. */
	private record Sweep(Vec3 at, double fx, double fz, double rx, double rz, double cos, double sin) {
		/**
		 * Forward is the horizontal part of direction(), and the side axis is perpendicular to it.
		 * At yaw 0, forward is +Z and the side axis is -X. cos and sin are of the dive pitch.
		 */
		Sweep(Vec3 at, double pitch, float yaw) {
			this(at,
				-Math.sin(Math.toRadians(yaw)), Math.cos(Math.toRadians(yaw)),
				-Math.cos(Math.toRadians(yaw)), -Math.sin(Math.toRadians(yaw)),
				Math.cos(pitch), Math.sin(pitch));
		}
	}

	private static boolean swept(Sweep[] sweeps, ShipDesign design, double x, double y, double z) {
		for (Sweep sweep : sweeps) {
			double ox = x - sweep.at.x;
			double oy = y - sweep.at.y;
			double oz = z - sweep.at.z;
			double forward = ox * sweep.fx + oz * sweep.fz;
			double across = ox * sweep.rx + oz * sweep.rz;

			// Rotate the point into the ship's pitched frame.
			if (within(design, forward * sweep.cos - oy * sweep.sin, forward * sweep.sin + oy * sweep.cos, across)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears every replaceable block the hull passed through since the last tick, sends the debris to
	 * nearby players, and strikes the living entities in the path.
	 */
	private void tearThrough(ServerLevel level, Vec3 before, Vec3 now, double progress) {
		ShipDesign design = design();
		// tail lies behind the origin and is negated here. Example: tail -10, nose 12, halfSpan 5
		// gives a reach of 14.
		double reach = Math.max(Math.max(-design.tail, design.nose), design.halfSpan) + 2;

		AABB swept = new AABB(before, now).inflate(reach);
		if (confineBounds != null) swept = swept.intersect(confineBounds);

		BlockPos min = BlockPos.containing(swept.minX, swept.minY, swept.minZ);
		BlockPos max = BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ);

		// Only work when every chunk in the box is loaded.
		int y = Math.clamp((long) Math.floor(now.y), level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
		for (int cx = min.getX() >> 4; cx <= max.getX() >> 4; cx++) {
			for (int cz = min.getZ() >> 4; cz <= max.getZ() >> 4; cz++) {
				if (!level.isLoaded(new BlockPos(cx << 4, y, cz << 4))) return;
			}
		}

		// Nothing above the highest ground in the box, sampled every four blocks, needs checking.
		int highest = Integer.MIN_VALUE;
		// The +3 and the min() clamp put the far edge among the samples. For min 0 and max 9, x is
		// 0, 4, 8 and 9. Ground between samples can be missed.
		for (int x = min.getX(); x <= max.getX() + 3; x += 4) {
			for (int z = min.getZ(); z <= max.getZ() + 3; z += 4) {
				highest = Math.max(highest, level.getHeight(Heightmap.Types.MOTION_BLOCKING,
					Math.min(x, max.getX()), Math.min(z, max.getZ())));
			}
		}

		// When the whole box is above the ground, the tear ends here, so entities struck in open
		// air are not hit either.
		if (min.getY() > highest) return;

		// Samples of the path this tick, at most two blocks apart.
		int steps = Math.max(1, (int) Math.ceil(before.distanceTo(now) / 2));
		Sweep[] sweeps = new Sweep[steps];
		for (int i = 0; i < steps; i++) {
			sweeps[i] = new Sweep(before.lerp(now, (i + 1) / (double) steps), pitch(progress), yaw());
		}

		// Every third cleared block becomes a debris piece, up to the cap.
		List<DebrisPayload.Piece> debris = new ArrayList<>();
		int seen = 0;

		// The top of the scan stops at the highest ground found.
		for (BlockPos pos : BlockPos.betweenClosed(min, max.atY(Math.min(max.getY(), highest)))) {
			BlockState state = level.getBlockState(pos);
			if (state.isAir() || !swept(sweeps, design, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) {
				continue;
			}
			if (!Wreck.replaceable(level, pos) || Crashes.built(state)) continue;

			level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

			// Counting from the first, the 1st, 4th, 7th… cleared block becomes debris. Blocks
			// felled above a log are added to seen, which shifts this pattern.
			if (seen++ % 3 == 0 && debris.size() < MAX_DEBRIS_PER_TICK) {
				debris.add(new DebrisPayload.Piece(pos.immutable(), Block.getId(state)));
			}
			// betweenClosed reuses one mutable position, so a copy is handed on.
			if (state.is(BlockTags.LOGS)) seen += fell(level, pos.immutable(), debris);
		}

		// Debris is thrown along the flight path and upward.
		Vec3 direction = direction(progress);
		if (!debris.isEmpty()) {
			Vec3 push = direction.scale(0.55).add(0, 0.3, 0);
			PacketDistributor.sendToPlayersNear(level, null, now.x, now.y, now.z, 160,
				new DebrisPayload(debris, now, push, 0.3, true));
		}

		// Each living entity the hull touches is hurt once and flung forward and to its side of the ship.
		Sweep last = sweeps[steps - 1];
		for (Entity entity : level.getEntities(this, swept,
			e -> e instanceof LivingEntity living && living.isAlive() && !struck.contains(e.getId()))) {
			Vec3 at = entity.getBoundingBox().getCenter();
			if (!swept(sweeps, design, at.x, at.y, at.z)) continue;

			struck.add(entity.getId());
			double across = (at.x - last.at.x) * last.rx + (at.z - last.at.z) * last.rz;
			Vec3 aside = new Vec3(last.rx, 0, last.rz).scale(Math.signum(across) * 0.8);
			Vec3 flung = new Vec3(direction.x * 1.4 + aside.x, 0.7, direction.z * 1.4 + aside.z);

			// Entities that handle their own knockback are only hurt here. The damage source point
			// is set behind the entity along the fling.
			boolean steady = Knockback.handlesKnockback(entity);
			Knockback.hurt((LivingEntity) entity, GLDamageTypes.shipCrash(level), STRIKE_DAMAGE, at.subtract(flung));
			if (steady) continue;

			entity.push(flung.x, flung.y, flung.z);
			entity.hurtMarked = true;
		}
	}

	/**
	 * Fells logs and leaves straight up from a cut log, up to the cap, stopping at the confinement or at
	 * anything that is not replaceable. Returns how many blocks were felled.
	 */
	private int fell(ServerLevel level, BlockPos cut, List<DebrisPayload.Piece> debris) {
		int felled = 0;
		BlockPos.MutableBlockPos pos = cut.mutable();

		for (int i = 0; i < MAX_FELLED_BLOCKS; i++) {
			pos.move(Direction.UP);
			// The test uses the block's centre, matching how blocks are tested against the swept
			// box.
			if (confineBounds != null && !confineBounds.contains(Vec3.atCenterOf(pos))) break;

			BlockState state = level.getBlockState(pos);
			if (!state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)) break;
			if (!Wreck.replaceable(level, pos)) break;

			level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			// Every other felled block becomes debris, starting with the first, within the same
			// per-tick cap.
			if (felled++ % 2 == 0 && debris.size() < MAX_DEBRIS_PER_TICK) {
				debris.add(new DebrisPayload.Piece(pos.immutable(), Block.getId(state)));
			}
		}

		return felled;
	}

	/** Could any part of the ship — body or painted — stand here, at body proportions? */
	private static boolean within(ShipDesign design, double along, double up, double across) {
		// These cheap bounds reject points before the shape tests. The upper margin of 1.2 covers
		// the second test made 0.7 lower.
		if (along < design.tail - 0.5 || along > design.nose + 0.5) return false;
		if (up < design.low - 0.8 || up > design.high + 1.2) return false;
		if (Math.abs(across) > design.halfSpan + 0.5) return false;

		return design.inBody(along, up, across)
			|| design.paint(along, up, across, false) != null
			|| design.inBody(along, up - 0.7, across) // also checked 0.7 lower
			|| design.paint(along, up - 0.7, across, false) != null;
	}

	// Position comes from progress(), so position updates from the server are ignored.
	@Override
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
	}

	// ── inert ───────────────────────────────────────────────────────────────

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Rendered up to 384 blocks away.
		return distance < 384 * 384;
	}

	// ── persistence ─────────────────────────────────────────────────────────

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		entityData.set(BAND, tag.getString("band"));
		entityData.set(SITE, BlockPos.of(tag.getLong("site")));

		if (tag.contains("yaw")) {
			entityData.set(YAW, tag.getFloat("yaw"));
			entityData.set(BACK, tag.getFloat("back"));
			entityData.set(DROP, tag.getFloat("drop"));
		} else {
			// Older saves: a heading and a distance along the Wreck.PITCH dive.
			entityData.set(YAW, Direction.from2DDataValue(tag.getInt("heading")).toYRot());
			float from = tag.getFloat("from");
			// The old straight dive is split into its horizontal run-out and its vertical drop.
			entityData.set(BACK, from * (float) Math.cos(Wreck.PITCH));
			entityData.set(DROP, from * (float) Math.sin(Wreck.PITCH));
		}

		entityData.set(SET_OUT, tag.getLong("set_out"));
		// Kept at one tick or more, as progress() expects.
		entityData.set(TICKS, Math.max(1, tag.getInt("ticks")));
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		tag.putString("band", entityData.get(BAND));
		tag.putLong("site", entityData.get(SITE).asLong());
		tag.putFloat("yaw", entityData.get(YAW));
		tag.putFloat("back", entityData.get(BACK));
		tag.putFloat("drop", entityData.get(DROP));
		tag.putLong("set_out", entityData.get(SET_OUT));
		tag.putInt("ticks", entityData.get(TICKS));
	}
}
