package io.github.priteto.createlanterns.client.fx;

import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.IAirCurrentSource;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.mixin.client.AirFlowParticleDataAccessor;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Redraws particles spawned inside a construct's sub-level as motes of
 * the construct's spectrum band, and bursts broken spectrum blocks into
 * motes of their band.
 *
 * <p>The kind of a particle is read from its registry path, so the sets
 * below are keyed by path.
 */
public final class HardLightExhaust {
		/**
		 * Counts every particle taken over, including those the density gate then drops, so it can
		 * exceed the number of motes drawn.
		 */
		private static int replaced;
		private static int shatterCount;

	/** Smoke, ash and puffs. */
	private static final Set<String> SMOKE = Set.of("smoke", "large_smoke",
		"campfire_cosy_smoke", "campfire_signal_smoke", "white_smoke",
		"air_poof", "poof", "cloud", "ash", "white_ash", "dust_plume");

	/** Flames and lava drips. */
	private static final Set<String> FLAME = Set.of("flame", "soul_fire_flame",
		"small_flame", "lava", "dripping_lava", "falling_lava",
		"landing_lava", "hot_air_ember", "copper_fire_flame");

	/** Moving air. */
	private static final Set<String> AIR = Set.of("air_flow",
		"propeller_air_flow", "air", "gust", "gust_emitter_small");

	/** Indicator particles, which are never replaced. */
	private static final Set<String> INFORMATION = Set.of(
		"rotation_indicator", "block_marker", "vibration");

	private HardLightExhaust() {}

	/**
	 * Number of particles swallowed so far, whether or not a mote was drawn for them.
	 */
	public static int replaced() {
		return replaced;
	}

	/** Number of spectrum blocks shattered so far. */
	public static int shatterCount() {
		return shatterCount;
	}

	/**
	 * Bursts a block broken inside a construct or patch into motes of its
	 * band, scattered over the block and thrown outward.
	 *
	 * @return whether the block belonged to a construct or patch
	 */
	public static boolean tryShatterBlock(BlockPos pos, int pieces) {
		ClientLevel level = Minecraft.getInstance().level;
		// Patches count here too, unlike in tryReplaceParticle, which needs a construct.
		if (level == null || !(ClientConstructs.any() || ClientPatches.any()))
			return false;
		SubLevel sub = Sable.HELPER.getContaining(level, pos);
		ConstructsPayload.Entry real = ClientConstructs.entry(sub);
		// A patch is looked up only when some sub-level contains the block.
		if (real == null && sub != null) {
			var fake = ClientPatches.entry(level, pos);
			if (fake != null)
				real = fake;
		}
		if (real == null)
			return false;
		// Motes are placed in the sub-level's own coordinates and carried into the world through
		// its pose.
		Pose3dc pose = sub.logicalPose();
		Spectrum band = real.band();
		RandomSource random = Fx.random();
		// Counted once per shattered block, however many motes are drawn.
		shatterCount++;
		Fx.light(band);
		// The finally pairs Fx.light with Fx.dark(false) even if spawning a mote throws.
		try {
			for (int i = 0; i < Fx.count(pieces, 1); i++) {
				// Each coordinate falls in [0.15, 0.85) of the block, e.g. x 10 gives 10.15 to
				// 10.85, so motes start off the faces.
				Vec3 inside = new Vec3(pos.getX() + 0.15 + random.nextDouble() * 0.7,
					pos.getY() + 0.15 + random.nextDouble() * 0.7,
					pos.getZ() + 0.15 + random.nextDouble() * 0.7);
				// Thrown away from the block centre at 0.04 to 0.09 per tick.
				Vec3 out = inside.subtract(Vec3.atCenterOf(pos)).normalize()
					.scale(0.04 + random.nextDouble() * 0.05);
				// The 0.02 lift is added after the transform, so it is world up however the
				// sub-level is turned; one mote in three takes the hot colour.
				Fx.mote(pose.transformPosition(inside),
					pose.transformNormal(out).add(0, 0.02, 0), 12 + random.nextInt(10),
					0.05f + random.nextFloat() * 0.05f,
					random.nextInt(3) == 0 ? band.light().hot() : band.light().primary(), 0.9f)
					.sprite(random.nextBoolean() ? Fx.Sprite.GLINT : Fx.Sprite.SPARK)
					.gravity(0.01f).drag(0.94f).spin(0.3f);
			}
		} finally {
			Fx.dark(false);
		}
		return true;
	}

	/**
	 * @return {@code true} if the particle was taken over and must not
	 *         also be drawn.
	 */
	public static boolean tryReplaceParticle(ParticleOptions type,
		double x, double y, double z, double vx, double vy, double vz) {
		ClientLevel level = Minecraft.getInstance().level;
		// Only constructs take over particles; patches alone do not.
		if (level == null || !ClientConstructs.any())
			return false;

		ResourceLocation key = BuiltInRegistries.PARTICLE_TYPE.getKey(type.getType());
		// An unregistered type gets an empty path, matches no set and is drawn as a glint.
		String path = key != null ? key.getPath() : "";
		// Indicators are left as they are.
		if (INFORMATION.contains(path))
			return false;

		// Only particles inside a construct's sub-level are replaced, and
		// not those given off by a real block or item.
		SubLevel sub = Sable.HELPER.getContaining(level,
			BlockPos.containing(x, y, z));
		ConstructsPayload.Entry real = ClientConstructs.entry(sub);
		if (real == null || isFromRealObject(level, type, x, y, z))
			return false;

		Pose3dc pose = sub.logicalPose();
		// Position and velocity are moved from the sub-level's frame into the world, the velocity
		// as a normal so it is turned but not shifted.
		Vec3 world = pose.transformPosition(new Vec3(x, y, z));
		Vec3 through = pose.transformNormal(new Vec3(vx, vy, vz));
		// A motionless air particle takes the direction of the fan's current.
		if (AIR.contains(path) && through.lengthSqr() < 1e-6)
			through = blown(level, pose, type);
		Spectrum band = real.band();
		replaced++;
		// Particles skipped by the density gate are still swallowed.
		if (Fx.random().nextFloat() < Fx.density()) {
			Fx.light(band);
			try {
				draw(path, world, through, band.light());
			} finally {
				Fx.dark(false);
			}
		}
		// True even when the density gate drew nothing, so the original particle stays hidden.
		return true;
	}

	/**
	 * Whether the particle comes from a real object: always for items, and
	 * for block particles when no block of that kind sits at or next to
	 * the spot.
	 */
	private static boolean isFromRealObject(ClientLevel level,
		ParticleOptions type, double x, double y, double z) {
		// Item particles are never replaced.
		if (type instanceof ItemParticleOption)
			return true;
		// Only the plain block particle type is checked; any other type is treated as not coming
		// from a real object.
		if (!(type instanceof BlockParticleOption block) ||
			block.getType() != ParticleTypes.BLOCK)
			return false;
		Block source = block.getState().getBlock();
		BlockPos at = BlockPos.containing(x, y, z);
		// A matching block at the spot or on one of its six faces (no diagonals) marks the
		// particle as replaceable.
		if (level.getBlockState(at).is(source))
			return false;
		for (Direction face : Direction.values())
			if (level.getBlockState(at.relative(face)).is(source))
				return false;
		return true;
	}

	/**
	 * The direction of the emitting fan's air current in world space, or
	 * zero when no current can be found.
	 */
	private static Vec3 blown(ClientLevel level, Pose3dc pose, ParticleOptions type) {
		// Only air-flow particle data carries the fan's position.
		if (!(type instanceof AirFlowParticleDataAccessor accessor))
			return Vec3.ZERO;
		BlockPos pos = new BlockPos(accessor.createlanterns$posX(),
			accessor.createlanterns$posY(), accessor.createlanterns$posZ());
		// The fan is looked up in the client level at the position stored in the particle.
		if (!(level.getBlockEntity(pos) instanceof IAirCurrentSource source)
			|| source.getAirCurrent() == null
			|| source.getAirCurrent().direction == null)
			return Vec3.ZERO;
		AirCurrent current = source.getAirCurrent();
		// 0.3 along the fan's facing when pushing, reversed when pulling; a fan facing up and
		// pushing gives (0, 0.3, 0) before the pose turns it.
		Vec3 face = Vec3.atLowerCornerOf(current.direction.getNormal())
			.scale(current.pushing ? 0.3 : -0.3);
		return pose.transformNormal(face);
	}

	private static void draw(String path, Vec3 at, Vec3 through, Spectrum.Palette light) {
		RandomSource random = Fx.random();

		// Lifetime 34 to 49 ticks, or 70 to 85 for signal smoke; negative gravity makes the wisp
		// rise.
		if (SMOKE.contains(path)) {
			// Slowly rising wisps; signal smoke lives longer and rises faster.
			boolean signal = path.equals("campfire_signal_smoke");
			Fx.mote(at, through.scale(0.6).add(0, 0.015 + random.nextDouble() * 0.01, 0),
				(signal ? 70 : 34) + random.nextInt(16),
				0.11f + random.nextFloat() * 0.08f, light.primary(), 0.45f)
				.sprite(Fx.Sprite.WISP).drag(0.95f).gravity(signal ? -0.0012f : -0.0006f)
				.grow().fadeIn(0.2f).flutter(0.0015f)
				.roll(random.nextFloat() * 6.28f).cool();
		} else if (FLAME.contains(path)) {
			// Flames live 10 to 17 ticks and drift upward.
			Fx.mote(at, through.scale(0.5).add(0, 0.01, 0), 10 + random.nextInt(8),
				0.08f + random.nextFloat() * 0.06f, light.hot(), 0.9f)
				.sprite(random.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
				.drag(0.9f).gravity(-0.0015f);
		} else if (AIR.contains(path)) {
			// Still air hangs as a wisp; moving air becomes a spark.
			if (through.lengthSqr() < 1e-6)
				Fx.mote(at, Vec3.ZERO, 14 + random.nextInt(8), 0.06f,
					light.secondary(), 0.3f)
					.sprite(Fx.Sprite.WISP).gravity(0).fadeIn(0.3f);
			else	Fx.spark(at, through, 8 + random.nextInt(6), 0.02f, light.secondary(), 0.35f)
					.gravity(0).bounce(0).drag(0.98f);
		} else {
			// Everything else becomes a brief glint.
			Fx.mote(at, through.scale(0.5), 12 + random.nextInt(8),
				0.05f + random.nextFloat() * 0.03f, light.primary(), 0.8f)
				.sprite(Fx.Sprite.GLINT).drag(0.92f);
		}
	}
}
