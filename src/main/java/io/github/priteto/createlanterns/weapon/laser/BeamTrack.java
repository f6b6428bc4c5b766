package io.github.priteto.createlanterns.weapon.laser;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The beam state of one rifle: its hit, its sweep since the last tick, its melting and its
 * strikes.
 */
public final class BeamTrack {
	private final LaserMelt melt;

	private final Mount mount;

	public record Numbers(LaserBeam.Shape shape, float power, float harm, float warmth, double blast, double range,
			int hitTicks, boolean breaks, int sweeps) {
	}

	public interface Mount {
		Vec3 muzzle();

		Vec3 aim();

		Vec3 up();
	}

	private final Set<LivingEntity> passed = new HashSet<>();

	private int untilHit;

	private double reach;
	@Nullable
	private Vec3 impact;

	private boolean lands;
	private boolean endless;
	private boolean cut;
	private boolean wasCut;
	private long wasAt = Long.MIN_VALUE;
	private List<BeamSweep.Beam> swept = List.of();
	@Nullable
	private LaserReach.Hit traced;
	@Nullable
	private LaserReach.Hit hit;
	@Nullable
	private BeamSweep.Pose was;

	public BeamTrack(LaserMelt melt, Mount mount) {
		this.melt = melt;
		this.mount = mount;
	}

	public LaserMelt melt() {
		return melt;
	}

	public Vec3 muzzle() {
		return mount.muzzle();
	}

	public Vec3 aim() {
		return mount.aim();
	}

	public Vec3 up() {
		return mount.up();
	}

	public double reach() {
		return reach;
	}

	public boolean lands() {
		return lands;
	}

	public boolean endless() {
		return endless;
	}

	public boolean cut() {
		return cut;
	}

	public Vec3 impact() {
		return impact == null ? mount.muzzle() : impact;
	}

	/**
	 * the last trace, or an empty one at the muzzle when there is none.
	 */
	public LaserReach.Hit traced() {
		return traced == null ? new LaserReach.Hit(0, null, mount.muzzle(), false) : traced;
	}

	public void traced(@Nullable LaserReach.Hit traced) {
		this.traced = traced;
	}

	@Nullable
	public LaserReach.Hit hit() {
		return hit;
	}

	/**
	 * Publishes the settled hit. A cut beam keeps its length but hits nothing; a landing beam's
	 * impact is projected out of its sub-level into the world.
	 */
	public void settled(@Nullable Level level, LaserReach.Hit drawn, boolean cut) {
		Vec3 from = mount.muzzle();
		Vec3 aim = mount.aim();
		this.cut = cut;
		// A cut beam keeps the drawn length but counts as a miss with nothing hit.
		this.hit = cut ? new LaserReach.Hit(drawn.reach(), null, from.add(aim.scale(drawn.reach())), false) : drawn;

		this.reach = hit.reach();
		this.lands = hit.blocked();
		this.endless = hit.endless();
		this.impact =
				!lands || level == null ? from.add(aim.scale(reach)) : Sable.HELPER.projectOutOfSubLevel(level, hit.inGrid());
	}

	/**
	 * traces the beams swept between last tick's pose and this one's.
	 */
	public void sweep(ServerLevel level, long now, BeamTrack.Numbers numbers) {
		BeamSweep.Pose pose = new BeamSweep.Pose(mount.muzzle(), mount.aim(), mount.up(), reach);
		// The earlier pose is swept from only if it was recorded exactly one tick ago. Any gap
		// leaves nothing swept.
		BeamSweep.Pose before = wasAt == now - 1 ? was : null;
		double longest =
				!cut && !wasCut ? Double.POSITIVE_INFINITY : Math.max(before == null ? 0d : before.reach(), reach);
		double range = numbers.range();
		// Splitting continues until neighbouring beams lie at most one full beam width apart.
		swept = before == null ? List.of() : BeamSweep.between(before, pose, 2 * numbers.shape().halfWidth(), longest,
				numbers.sweeps(), (from, aim) -> LaserReach.trace(level, from, aim, range));

		// The pose is recorded after sweeping, so the next tick sweeps from this one.
		was = pose;
		wasAt = now;
		wasCut = cut;
	}

	/**
	 * the beams passed over this tick: the swept ones plus the current beam.
	 */
	public List<BeamSweep.Beam> passing() {
		// Without a hit, the current beam is not added here.
		if (hit == null) {
			return swept;
		}
		List<BeamSweep.Beam> passing = new ArrayList<>(swept);
		passing.add(new BeamSweep.Beam(1, mount.muzzle(), mount.aim(), mount.up(), hit));
		return passing;
	}

	public Set<LivingEntity> passed() {
		return passed;
	}

	/**
	 * melts the blocks under the beam and its sweep.
	 */
	public void melt(ServerLevel level, Set<BlockPos> spared, BeamTrack.Numbers numbers, @Nullable UUID melter) {
		if (hit == null) {
			return;
		}
		melt.melter(melter);
		melt.tick(level, spared, body(numbers.shape()), hit, numbers.blast(), numbers.warmth(), mount.aim(),
				numbers.breaks(), swept, numbers.shape());
	}

	public BeamBody body(LaserBeam.Shape shape) {
		return BeamBody.of(mount.muzzle(), mount.aim(), mount.up(), reach, shape, lands);
	}

	/**
	 * the strike of this rifle alone: every tick it gathers what the beam passed; every hitTicks
	 * ticks it burns the beam's line and what it passed, and splashes at the impact.
	 */
	public void strikeAlone(ServerLevel level, BeamTrack.Numbers numbers, BeamRules rules) {
		float harm = numbers.harm();
		if (harm > 0) {
			LaserStrike.passed(level, passing(), numbers.shape(), rules, passed);
		}
		// started() sets the count to 0, so the first call after it strikes at once.
		if (--untilHit > 0) {
			return;
		}
		untilHit = numbers.hitTicks();
		// This reads as harm <= 0 || (reach <= 0 && passed.isEmpty()).
		if (harm <= 0 || reach <= 0 && passed.isEmpty()) {
			passed.clear();
			return;
		}
		if (lands) {
			LaserStrike.sizzle(level, impact(), numbers.power());
		}
		// One struck set is handed to the line, the burn and the splash in turn.
		Set<LivingEntity> struck = new HashSet<>();
		segment(level, reach, numbers, rules, struck);
		LaserStrike.burn(level, passed, harm, rules, struck);
		passed.clear();
		if (lands) {
			LaserStrike.splash(level, impact(), mount.aim(), numbers.blast(), harm, rules, struck);
		}
	}

	public void segment(ServerLevel level, double length, BeamTrack.Numbers numbers, BeamRules rules,
	                    Set<LivingEntity> struck) {
		LaserStrike.beam(level, mount.muzzle(), mount.aim(), mount.up(), length, numbers.shape(), numbers.harm(), rules,
				struck);
	}

	public void started() {
		this.untilHit = 0;
		forget();
	}

	public void nextShot() {
		melt.askAgain();
	}

	public void stopped(ServerLevel level) {
		out();
		melt.clear(level);
	}

	public void out() {
		traced = null;
		hit = null;
		reach = 0;
		lands = false;
		endless = false;
		cut = false;
		forget();
	}

	/**
	 * forgets the last tick's pose, the swept beams and what the beam passed.
	 */
	public void forget() {
		this.was = null;
		wasAt = Long.MIN_VALUE;
		swept = List.of();
		passed.clear();
	}
}
