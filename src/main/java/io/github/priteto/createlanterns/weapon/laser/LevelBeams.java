package io.github.priteto.createlanterns.weapon.laser;

import dev.ryanhcode.sable.Sable;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.WeaponSettings;
import io.github.priteto.createlanterns.network.CombinedBeamsPayload;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.ShoulderLasers;
import io.github.priteto.createlanterns.weapon.WeaponCycle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * One level's beams, together: the laser rifles and shoulder lasers
 * firing this tick, settled against one another.
 *
 * <p>It asks {@link BeamMeetings} for the relations, then carries out their
 * consequence: colliding beams fuse into a {@link BeamMeeting.CombinedBeam combined beam},
 * a beam a stronger one overpowers is beaten after a while, and a beam that
 * meets nothing stays its own beam. Each source melts and strikes from its
 * own reach; each knot has its own {@link LaserMelt}.
 *
 * @see BeamMeeting
 * @see BeamMeeting.CombinedBeam
 */
@EventBusSubscriber(modid = "createlanterns")
public final class LevelBeams {

	/** How many ticks a knot may go unseen before it is dropped. */
	public static final int KEPT_TICKS = 20;

	/** The fewest ticks between two sounds of one kind from one knot. */
	public static final int SOUND_TICKS = 20;

	/** Ticks after this level's book is made before knot sounds may play at all. */
	public static final int QUIET_TICKS = 20;

	/** How many ticks a cut rifle's beam stays on show after it stops firing. */
	public static final int ENDED_TICKS = 5;

	/**
	 * The most ticks a player's beam picture goes without being resent,
	 * when nothing about it has visibly moved.
	 */
	public static final int TELL_EVERY = 10;

	/** How far a knot's point must move before the picture is resent. */
	private static final double POINT_MOVED = 0.01;

	/** How far a knot's aim must turn before the picture is resent. */
	private static final double AIM_MOVED = 0.0005;

	/** How far a beam's length must change before the picture is resent. */
	private static final double LENGTH_MOVED = 0.05;

	/** How far a width, radius or blast must change before the picture is resent. */
	private static final double WIDTH_MOVED = 0.001;

	/** The pull above which knot sounds and sizzles grow no louder. */
	public static final float LOUDEST_PULL = 8f;

	/** The number of block destruction stages - Minecraft's own count. */
	private static final int CRACKS = 10;

	/** How close a player has to be for a heating block's cracks to be sent to them. */
	private static final double CRACKS_SEEN = 64.0;

	/** Mixed into every {@link #crackId(BlockPos)}; "overp" in ASCII. */
	private static final long CRACK_SEED = 0x6f76657270L;

	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
	private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);

	/** One book per loaded dimension. */
	private static final Map<ResourceKey<Level>, LevelBeams> LEVELS = new HashMap<>();

	/**
	 * Compared by identity in of() and the level events, not by dimension alone.
	 */
	private final ServerLevel level;
	/** The tick this book was opened on; knot sounds wait {@link #QUIET_TICKS} after it. */
	private final long born;
	/** The sources registered for the next settle, by id - shoulder lasers register themselves. */
	private final Map<Long, BeamSource> fired = new TreeMap<>();
	/** Rifles waiting to tell a change - see {@link #tellLater}. */
	private final Map<LaserRifleBlockEntity, WeaponCycle.Change> tells = new LinkedHashMap<>();
	/** Every knot's state, by family. */
	private final Map<Long, KnotState> knots = new HashMap<>();
	/** The rifles cut short by a knot at the last settle, by rifle. */
	private final Map<Long, RifleCut> cuts = new TreeMap<>();
	/** Cut beams that have stopped, kept on show a little longer. */
	private final Map<Long, Ended> ended = new TreeMap<>();
	/** The beam picture each player was last sent, and the tick it was. */
	private final Map<ServerPlayer, Picture> pictures = new HashMap<>();
	/** Which beams are overpowering which, and for how long - see {@link Overpowering}. */
	private final Overpowering overpowering = new Overpowering();
	/** The blocks our crack packets are on, by the laser that set them. */
	private Map<Long, List<BlockPos>> cracked = Map.of();
	/** What {@link #settle} found last time. */
	private BeamMeetings.Result last = BeamMeetings.Result.EMPTY;
	/** What the last resolve remembered, handed to the next one. */
	private BeamMeetings.Memory memory = BeamMeetings.Memory.EMPTY;
	/** The tick the last {@link #settle} ran, and so the tick its knots may have been seen on. */
	private long settledAt = Long.MIN_VALUE;

	/**
	 * A rifle's beam, cut short where it meets a knot.
	 *
	 * @param length how far the drawn beam reaches from the muzzle
	 * @param traced how far the beam would have run uncut, and at least {@code length}
	 * @param knot   the family of the knot it feeds
	 * @param ended  whether the beam has stopped firing
	 */
	public record RifleCut(long rifle, Vec3 muzzle, Vec3 aim, double length, double traced, long knot, boolean ended) {}

	/** A stopped cut, and the tick it stops being shown. */
	private record Ended(RifleCut cut, long until) {}

	/** A knot's pull, harm, heat and blast radius. */
	private record Sum(float pull, float harm, float heat, double blast) {}

	/** A combined beam's knot on its way out, and what it still exerted. */
	private record Ending(KnotState state, Vec3 point, float pull) {}

	/** The picture a player was last sent, and the tick it was. */
	private record Picture(CombinedBeamsPayload payload, long at) {}

	/** What one knot carries from tick to tick. */
	private static final class KnotState {
		/**
		 * Each knot owns one melt, made for its family and carried along if the knot continues
		 * under a new family.
		 */
		private final LaserMelt melt;

		/** The highest harm each entity took passing through this knot's beams, since it last struck. */
		private final Map<LivingEntity, Float> passed = new HashMap<>();

		/** Ticks until this knot may strike again. */
		private int untilHit;

		/** The tick this knot formed. */
		private long formed;
		/**
		 * The tick this knot was last part of a settle. knots() compares it with settledAt, and
		 * cool() with the current tick.
		 */
		private long seen;

		/** The last tick a combine or clash sound was played for this knot. */
		private long soundAt;

		/** The last tick a winding-down sound was played for this knot. */
		private long windAt;

		/** The family of the knot this one continues, or 0. */
		private long continues;

		/** The tick {@link #swung} is from; it is compared only on the tick after. */
		private long swungAt = Long.MIN_VALUE;

		/** The knot's point last tick. */
		private Vec3 point = Vec3.ZERO;

		/** The aim its melt last burned along. */
		private Vec3 aim = DOWN;

		/** Where it was burning. */
		private Vec3 end = Vec3.ZERO;

		/** The knot's radius last tick. */
		private double radius;

		/** What it pulled last tick, so its wind-down knows how loud to be. */
		private float pull;

		/** Whether last tick's combined beam was cut. */
		private boolean swungCut;

		/** What the combined beam swept between last tick and this one. */
		private List<BeamSweep.Beam> swept = List.of();

		/** Last tick's pose of the combined beam. */
		@Nullable
		private BeamSweep.Pose swung;

		/** What kind of meeting it was last tick. */
		@Nullable
		private BeamMeetings.Kind kind;

		private KnotState(long family, long now) {
			melt = new LaserMelt(family);
			// Backdated so a new knot may sound at once.
			formed = now;
			// Backdated by exactly SOUND_TICKS: at tick 100 soundAt is 80, and 100 - 80 = 20 is
			// not below SOUND_TICKS, so the first sound passes.
			soundAt = now - SOUND_TICKS;
			windAt = now - SOUND_TICKS;
		}

		/** Drops last tick's sweep. */
		private void forget() {
			// Long.MIN_VALUE never equals now - 1, so the next melt does not sweep from this pose.
			swung = null;
			swungAt = Long.MIN_VALUE;
			swept = List.of();
		}
	}

	private LevelBeams(ServerLevel level) {
		this.level = level;
		this.born = level.getGameTime();
	}

	/** This level's book; made on first use. */
	public static LevelBeams of(ServerLevel level) {
		LevelBeams existing = LEVELS.get(level.dimension());
		// A book is reused only for the same ServerLevel object. A new level object for the same
		// dimension gets a fresh book, which replaces the old one.
		if (existing != null && existing.level == level) return existing;
		LevelBeams fresh = new LevelBeams(level);
		LEVELS.put(level.dimension(), fresh);
		return fresh;
	}

	/** Registers one firing source for the next settle. */
	public void fired(BeamSource source) {
		// A second registration under the same id replaces the first. The TreeMap settles sources
		// in ascending id order.
		fired.put(source.id(), source);
	}

	/** Asks, after the sources are settled, for {@code rifle} to tell what changed. */
	public void tellLater(LaserRifleBlockEntity rifle, WeaponCycle.Change change) {
		// A NONE never overwrites a change already waiting.
		tells.merge(rifle, change, (had, now) -> now == WeaponCycle.Change.NONE ? had : now);
	}

	/** What the last settle worked out - empty before the first. */
	public BeamMeetings.Result last() {
		return last;
	}

	/** The last settle's status of {@code rifle}'s beam. */
	public BeamMeetings.Status status(LaserRifleBlockEntity rifle) {
		// A rifle's source id is its block position as a long.
		return last.status(rifle.getBlockPos().asLong());
	}

	/** As {@link #status(LaserRifleBlockEntity)}, keyed by source id. */
	public BeamMeetings.Status status(long source) {
		return last.status(source);
	}

	/**
	 * The rifles cut short by a knot.
	 *
	 * <p>Includes those still firing into a knot and those whose beam has
	 * stopped within the last {@link #ENDED_TICKS}.
	 */
	public List<RifleCut> cuts() {
		List<RifleCut> out = new ArrayList<>(cuts.values());
		for (Ended tail : ended.values()) out.add(tail.cut());
		return List.copyOf(out);
	}

	/** Whether a knot of {@code family} is being kept. */
	public boolean keeps(long family) {
		return knots.containsKey(family);
	}

	/** The knot {@code family} continues - 0 if none, or if it is not kept. */
	public long continues(long family) {
		KnotState state = knots.get(family);
		return state == null ? 0L : state.continues;
	}

	/** How many ticks {@code family} had been formed at the last settle - -1 if it is not kept. */
	public int age(long family) {
		KnotState state = knots.get(family);
		// Clamped so a difference beyond int range caps at Integer.MAX_VALUE and a negative one
		// reads as 0.
		return state == null ? -1 : (int) Math.clamp(settledAt - state.formed, 0, Integer.MAX_VALUE);
	}

	// ---- The settle ----

	@SubscribeEvent
	static void onLevelTick(LevelTickEvent.Post event) {
		if (event.getLevel() instanceof ServerLevel level) {
			LevelBeams book = LEVELS.get(level.dimension());
			// A tick never makes a book; books come from load or from of().
			if (book != null && book.level == level) book.settle();
		}
	}

	@SubscribeEvent
	static void onLevelLoad(LevelEvent.Load event) {
		if (event.getLevel() instanceof ServerLevel level) of(level);
	}

	@SubscribeEvent
	static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			// Only the book of this exact level object is removed, so a newer book for the same
			// dimension survives a late unload of the old level.
			LEVELS.computeIfPresent(level.dimension(), (dim, book) -> book.level == level ? null : book);
		}
	}

	@SubscribeEvent
	static void onServerStopped(ServerStoppedEvent event) {
		// No book outlives its server.
		LEVELS.clear();
	}

	@SubscribeEvent
	static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// The player may sit in any book's pictures, so every book drops them.
		for (LevelBeams book : LEVELS.values()) book.pictures.remove(event.getEntity());
	}

	@SubscribeEvent
	static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		for (LevelBeams book : LEVELS.values()) book.pictures.remove(event.getEntity());
	}

	/** Traces for the meeting resolver, never beyond {@code reach}. */
	private BeamMeetings.Tracer tracer(double reach) {
		return new BeamMeetings.Tracer() {

			@Override
			public LaserReach.Hit trace(Vec3 from, Vec3 aim) {
				return LaserReach.trace(level, from, aim, reach);
			}

			@Override
			public LaserReach.Hit trace(Vec3 from, Vec3 aim, double range) {
				// A shorter trace, never beyond the firing reach.
				return LaserReach.trace(level, from, aim, Math.min(reach, range));
			}

			@Override
			public boolean clear(Vec3 from, Vec3 to) {
				return LaserReach.clear(level, from, to);
			}
		};
	}

	/**
	 * The whole of this level's beams, settled together.
	 *
	 * <p>It tells each source what its beam came to, and the source melts
	 * and strikes by its own numbers.
	 */
	private void settle() {
		boolean running = level.tickRateManager().runsNormally();
		// A frozen level polls no shoulder lasers, but still settles sources registered anyway.
		if (running) for (BeamSource dome : ShoulderLasers.firing(level)) fired.put(dome.id(), dome);
		// A running level goes through the whole settle even with no sources. That lets knots
		// cool, stopped cuts expire and players' pictures clear. A frozen level with nothing
		// registered leaves everything as it stands.
		if (!running && fired.isEmpty()) return;
		long now = level.getGameTime();
		WeaponSettings.Laser tuning = GLConfig.SERVER.weapons().laser();
		Map<Long, BeamSource> sources = new TreeMap<>();
		fired.forEach((id, source) -> {
			if (source.firing(level)) sources.put(id, source);
		});
		// Sources must register again before every settle; nothing stays fired from one tick to
		// the next.
		fired.clear();
		// A source that cannot aim this tick drops out.
		sources.values().removeIf(source -> !source.aim(level));

		BeamMeetings.Limits limits = BeamMeetings.Limits.of(tuning);
		Map<Long, BeamMeeting.Beam> beams = new TreeMap<>();
		Map<Long, BeamTrack.Numbers> numbers = new HashMap<>();
		Map<Long, BeamRules> rules = new HashMap<>();
		List<BeamMeeting.Beam> given = new ArrayList<>();
		sources.forEach((id, source) -> {
			BeamMeeting.Beam beam = source.beam();
			beams.put(id, beam);
			numbers.put(id, source.numbers());
			rules.put(id, source.rules());
			// With combining off, only beams already joined take part.
			if (tuning.combineBeams() || beam.maker().joined()) given.add(beam);
		});
		// Fewer than two beams cannot meet.
		BeamMeetings.Result result = given.size() >= 2
			? BeamMeetings.resolve(given, tracer(tuning.reach()), limits, memory)
			: BeamMeetings.Result.EMPTY;
		// memory always comes from this result, so a tick with fewer than two beams hands on the
		// empty result's memory.
		last = result;
		memory = result.memory();
		List<BeamMeetings.Meeting> meetings = result.meetings();

		// The combined beams made this tick, by family.
		Map<Long, BeamMeeting.CombinedBeam> made = new HashMap<>();
		for (BeamMeetings.Meeting meeting : meetings) {
			if (meeting.out() != null) made.put(meeting.out().family(), meeting.out());
		}

		// The beams each winner has overpowered, by winner.
		Map<Long, Set<Long>> beaten = beaten(meetings);

		// Each source's own beam settles, sweeps and melts from its own reach.
		for (Map.Entry<Long, BeamSource> style : sources.entrySet()) {
			long id = style.getKey();
			BeamSource source = style.getValue();
			// Firing is checked again in each pass rather than taken from the gathering.
			if (!source.firing(level)) continue;
			BeamTrack track = source.track();
			BeamTrack.Numbers each = numbers.get(id);
			BeamMeetings.Cut cut = result.cut(id);
			// What it reached: its own trace when clear, the cut length when cut.
			track.settled(level, cut == null ? track.traced()
					: new LaserReach.Hit(cut.length(), null, beams.get(id).from(), false), cut != null);
			track.sweep(level, now, each);
			// Spared: its own blocks, and those of every laser in the knot tree it feeds.
			Set<BlockPos> spared = new HashSet<>(source.own());
			if (cut != null) {
				spared.addAll(own(lasers(meetings.get(cut.knot()), meetings, made), sources));
			}
			// And those of the lasers it has overpowered.
			spared.addAll(own(beaten.getOrDefault(id, Set.of()), sources));
			track.melt(level, spared, each, rules.get(id).melter());
		}

		// Sums and states are arrays indexed by meeting.index(), while cut.knot() and out.feeds()
		// are looked up by list position in meetings. Each meeting's index must therefore equal
		// its position in the list, or sums, states and roots go to the wrong knot.
		Sum[] sums = new Sum[meetings.size()];
		for (BeamMeetings.Meeting meeting : meetings) sums[meeting.index()] = sum(meeting, beams, made, limits);
		KnotState[] states = knots(meetings, sums, now);

		boolean breaks = tuning.breakBlocks() && GLConfig.SERVER.world().mayChangeBlocks(level);

		// Each knot melts where it met.
		for (BeamMeetings.Meeting meeting : meetings) {
			KnotState state = states[meeting.index()];
			// Spared: the lasers of this knot's tree, and those its combined beam overpowered.
			Set<BlockPos> own = own(lasers(meeting, meetings, made), sources);
			if (meeting.out() != null) own.addAll(own(beaten.getOrDefault(meeting.out().family(), Set.of()), sources));
			// A knot melts by the rules of all its sources together.
			state.melt.melter(rules(meeting.sources(), rules).melter());
			melt(meeting, state, sums[meeting.index()], own, tuning, breaks(meeting.sources(), numbers, breaks), now);
		}

		// A lone beam strikes on its own; a cut beam hands what it passed to its knot's root.
		for (Map.Entry<Long, BeamSource> style : sources.entrySet()) {
			long id = style.getKey();
			BeamSource source = style.getValue();
			if (!source.firing(level)) continue;
			BeamTrack track = source.track();
			BeamTrack.Numbers each = numbers.get(id);
			BeamMeetings.Cut cut = result.cut(id);
			if (cut == null) {
				track.strikeAlone(level, each, rules.get(id));
				continue;
			}
			passedTo(states[root(meetings, cut.knot())], track.passing(), each.shape(), each.harm(),
					track.passed(), rules.get(id));
		}

		// What a combined beam swept since last tick is handed to its root too.
		for (BeamMeetings.Meeting meeting : meetings) {
			BeamMeeting.CombinedBeam out = meeting.out();
			KnotState state = states[meeting.index()];
			if (out == null) continue;
			// The sweep list is copied so the current beam can be added without changing
			// state.swept.
			List<BeamSweep.Beam> passing = new ArrayList<>(state.swept);
			passing.add(new BeamSweep.Beam(1.0, out.from(), out.aim(), UP,
					new LaserReach.Hit(out.length(), null, out.end(), false)));
			passedTo(states[root(meetings, meeting.index())], passing, out.shape(), out.harm(),
				new java.util.HashSet<>(), rules(meeting.sources(), rules));
		}

		// Each root strikes for its whole tree, on its own cadence.
		for (BeamMeetings.Meeting root : meetings) {
			// Only roots strike here. A knot whose combined beam is cut feeds another, and its
			// root's strike reaches it through tree().
			if (root.out() != null && root.out().cut()) continue;
			KnotState state = states[root.index()];
			// A fresh knot starts at untilHit 0, so the decrement takes it to -1 and it strikes at
			// once. After that it strikes every hitTicks settles: with hitTicks 4, on ticks t,
			// t+4, t+8.
			if (--state.untilHit > 0) continue;
			state.untilHit = tuning.hitTicks();
			strike(root, meetings, sums, sources, numbers, rules(root.sources(), rules), state.passed);
			// Harm passed on is struck once, at the root's next strike, and then forgotten.
			state.passed.clear();
		}

		cool(now);
		Set<Long> told = cuts(sources, beams, result, now);

		// Rifles asked to tell a change do so now, knowing whether their cut state turned over.
		Map<LaserRifleBlockEntity, WeaponCycle.Change> due = new LinkedHashMap<>(tells);
		tells.clear();
		due.forEach((rifle, change) -> {
			// A rifle that was removed or now sits in another level is not told.
			if (!rifle.isRemoved() && rifle.getLevel() == level) BeamWatchers.tell(level, rifle, change, told.contains(rifle.getBlockPos().asLong()));
		});

		// Then the picture for the players, and the overpower clock.
		List<CombinedBeamsPayload.Knot> shown = payloadKnots(meetings, sums, states, beams, made, now);
		show(shown, now);
		beat(meetings, made, beams, sources, numbers, rules, tuning, now);
		// Written last, so every step of this settle, and age() until the next one, compares
		// against this tick.
		settledAt = now;
	}

	/**
	 * This tick, for the overpowered beams.
	 *
	 * <p>Counts how long each losing beam has been held, shows the cracks
	 * on its blocks, and beats the ones whose time is up.
	 */
	private void beat(List<BeamMeetings.Meeting> meetings, Map<Long, BeamMeeting.CombinedBeam> made, Map<Long, BeamMeeting.Beam> beams,
		Map<Long, BeamSource> sources, Map<Long, BeamTrack.Numbers> numbers, Map<Long, BeamRules> rules, WeaponSettings.Laser tuning, long now) {
		List<Overpowering.Loss> losing = Overpowering.losses(meetings, made, beams);
		int ticks = tuning.overpowerTicks();
		List<Overpowering.Loss> beaten = overpowering.tick(losing, now, ticks);
		// Cracks follow every loss this tick, not only the beaten ones.
		crack(losing, sources, ticks, now);
		boolean breaks = tuning.breakBlocks() && GLConfig.SERVER.world().mayChangeBlocks(level);
		for (Overpowering.Loss loss : beaten) {
			BeamSource laser = sources.get(loss.laser());
			BeamMeeting.Beam winner = beamOf(loss.winner(), beams, made);
			// Only a loser still firing against a known winner is beaten.
			if (laser == null || winner == null || !laser.firing(level)) continue;
			Overpowering.Winner by = new Overpowering.Winner(loss.aim(), winner.maker().shade(),
				breaks(loss.winners(), numbers, breaks), rules(loss.winners(), rules).melter());
			// The loss is forgotten only when the loser accepts the beating; otherwise its clock
			// keeps running.
			if (laser.beaten(level, by)) overpowering.forget(loss.laser());
		}
	}

	/**
	 * Shows destruction cracks on the cells of each overpowered rifle,
	 * staged by how long it has been held against the time it may hold,
	 * and clears them from rifles no longer losing.
	 */
	private void crack(List<Overpowering.Loss> losing, Map<Long, BeamSource> sources, int ticks, long now) {
		Map<Long, List<BlockPos>> heating = new HashMap<>();
		for (Overpowering.Loss loss : losing) {
			if (!(sources.get(loss.laser()) instanceof LaserRifleBlockEntity rifle)) continue;
			int held = overpowering.held(loss.laser(), now);
			// With no wait at all, the last stage is shown.
			int stage = ticks <= 0 ? CRACKS - 1 : (int) Math.clamp((long) held * CRACKS / ticks, 0, CRACKS - 1);
			List<BlockPos> cells = rifle.cells();
			for (BlockPos pos : cells) showCrack(pos, stage);
			heating.put(loss.laser(), cells);
		}
		// Rifles no longer losing have their cracks cleared.
		cracked.forEach((source, old) -> {
			// Rifles still losing this tick were just sent a new stage, so they are not cleared.
			if (heating.containsKey(source)) return;
			for (BlockPos pos : old) showCrack(pos, -1);
		});
		cracked = heating;
	}

	/**
	 * One block's cracks, sent to the players near enough to see them;
	 * {@code -1} clears them and is sent to everyone in the level.
	 */
	private void showCrack(BlockPos pos, int stage) {
		Vec3 at = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
		ClientboundBlockDestructionPacket packet = new ClientboundBlockDestructionPacket(crackId(pos), pos, stage);
		for (ServerPlayer player : level.players()) {
			// Clearing goes to every player, so one who walked out of range after seeing a stage
			// still has it removed.
			if (stage >= 0 && player.distanceToSqr(at) >= CRACKS_SEEN * CRACKS_SEEN) continue;
			player.connection.send(packet);
		}
	}

	/**
	 * The crack packet id of a block position: a hash of the position alone,
	 * with the top bit set so it is always negative.
	 */
	private static int crackId(BlockPos pos) {
		// The id depends on the position alone, so each new stage replaces the last one on that
		// block and -1 clears it. The top bit keeps the id negative, apart from the non-negative
		// entity ids the game uses for its own breaking progress.
		return Long.hashCode(pos.asLong() * -7046029254386353131L ^ CRACK_SEED) | 0x8000_0000;
	}

	/** Strikes what a beam swept past, and records the harm on its root knot. */
	private void passedTo(KnotState root, List<BeamSweep.Beam> swept, LaserBeam.Shape shape, float harm, Set<LivingEntity> touched, BeamRules rules) {
		// Entities touched are recorded on the root even when harm is 0, merged as the highest
		// harm each has taken.
		if (harm > 0f) LaserStrike.passed(level, swept, shape, rules, touched);
		for (LivingEntity living : touched) root.passed.merge(living, harm, Math::max);
		// The caller's set is emptied once its entities are recorded on the root.
		touched.clear();
	}

	/** The combined rules of these sources, or the weapon default if none is known. */
	private static BeamRules rules(long[] sources, Map<Long, BeamRules> rules) {
		BeamRules rule = null;
		for (long id : sources) {
			BeamRules mine = rules.get(id);
			if (mine != null) rule = rule == null ? mine : rule.and(mine);
		}
		// The default applies only when none of the ids has known rules.
		return rule == null ? BeamRules.weapon(GLConfig.SERVER.weapons().hurtPlayers()) : rule;
	}

	/**
	 * Whether blocks may break for these sources: not if any known one may
	 * not, yes if every known one may, and {@code impact} if none is known.
	 */
	private static boolean breaks(long[] sources, Map<Long, BeamTrack.Numbers> numbers, boolean impact) {
		boolean any = false;
		for (long id : sources) {
			BeamTrack.Numbers mine = numbers.get(id);
			if (mine == null) continue;
			// One known source that may not break is enough to forbid breaking. With any known
			// source allowing it, impact is not consulted.
			if (!mine.breaks()) return false;
			any = true;
		}
		return any || impact;
	}

	/**
	 * The losers the strong beams have beaten, keyed by who beat them.
	 *
	 * <p>Only an OVERPOWERED meeting beats anyone.
	 */
	private static Map<Long, Set<Long>> beaten(List<BeamMeetings.Meeting> meetings) {
		Map<Long, Set<Long>> beaten = new HashMap<>();
		for (BeamMeetings.Meeting meeting : meetings) {
			if (meeting.kind() != BeamMeetings.Kind.OVERPOWERED) continue;
			// stoppedBy may be a source id or a combined beam's family. Each losing source is
			// listed under it.
			Set<Long> lost = beaten.computeIfAbsent(meeting.stoppedBy(), won -> new HashSet<>());
			for (long loser : meeting.sources()) lost.add(loser);
		}
		return beaten;
	}

	/** The beam behind an id: a source's own, or a combined beam's. */
	@Nullable
	private static BeamMeeting.Beam beamOf(long id, Map<Long, BeamMeeting.Beam> beams, Map<Long, BeamMeeting.CombinedBeam> made) {
		BeamMeeting.Beam raw = beams.get(id);
		// Source ids are looked up before families, so an id found in both resolves to the
		// source's beam.
		if (raw != null) return raw;
		BeamMeeting.CombinedBeam knot = made.get(id);
		return knot == null ? null : knot.beam();
	}

	/** The root of the tree a knot feeds into. */
	private static int root(List<BeamMeetings.Meeting> meetings, int knot) {
		// At most meetings.size() + 1 hops are taken, so feeds that looped could not hang the
		// settle. A feeds index outside the list counts as a root.
		int at = knot;
		for (int i = 0; i <= meetings.size(); i++) {
			BeamMeeting.CombinedBeam out = meetings.get(at).out();
			if (out == null || !out.cut() || out.feeds() >= meetings.size()) return at;
			at = out.feeds();
		}
		return at;
	}

	private BeamSweep.Tracer sweeper(double reach) {
		return (from, aim) -> LaserReach.trace(level, from, aim, reach);
	}

	/** Every knot, for the picture. */
	private List<CombinedBeamsPayload.Knot> payloadKnots(List<BeamMeetings.Meeting> meetings, Sum[] sums,
		KnotState[] states, Map<Long, BeamMeeting.Beam> beams, Map<Long, BeamMeeting.CombinedBeam> made, long now) {
		List<CombinedBeamsPayload.Knot> out = new ArrayList<>();
		for (BeamMeetings.Meeting meeting : meetings) {
			BeamMeeting.CombinedBeam combined = meeting.out();
			KnotState state = states[meeting.index()];
			Sum sum = sums[meeting.index()];
			List<Long> members = new ArrayList<>();
			// At most 16 members and 16 sides are sent, while the count still gives the full
			// number of sources.
			for (long id : meeting.sources()) if (members.size() < 16) members.add(id);

			// One side per beam that decided this knot.
			List<CombinedBeamsPayload.Side> sides = new ArrayList<>();
			List<BeamLights.Pick> mixed = new ArrayList<>();
			for (BeamMeetings.Member member : meeting.members()) {
				side(sides, mixed, member.id(), beamOf(member.id(), beams, made), false);
			}
			// A meeting that stops beams also shows the beam that stopped them.
			BeamMeeting.Beam beaten = meeting.kind().stops() ? beamOf(meeting.stoppedBy(), beams, made) : null;
			if (beaten != null) side(sides, mixed, meeting.stoppedBy(), beaten, true);

			// A combined beam has its own shade; otherwise the sides' lights are blended.
			BeamLights.Shade shade = combined != null ? combined.shade() : BeamLights.blend(mixed);
			// Only a combined beam, or the winner of an overpower, gives the knot an aim.
			Vec3 ahead = combined != null ? combined.aim()
				: beaten != null && meeting.kind() == BeamMeetings.Kind.OVERPOWERED ? beaten.aim() : Vec3.ZERO;
			long countersFamily = combined != null && combined.cut() ? meetings.get(combined.feeds()).family() : 0L;
			out.add(new CombinedBeamsPayload.Knot(
				meeting.family(), state.continues, countersFamily, meeting.kind(), meeting.sources().length,
				List.copyOf(members), meeting.point(), (float) meeting.radius(),
				ahead,
				combined == null ? 0f : (float) combined.length(),
				combined == null ? 0f : (float) combined.halfWidth(),
				(float) (combined == null ? meeting.neck() : combined.neck()),
				sum.pull(), (float) sum.blast(),
				combined != null && combined.lands(), combined != null && combined.endless(),
				(int) Math.clamp(now - state.formed, 0L, Integer.MAX_VALUE),
				shade,
				List.copyOf(sides)));
		}
		return out;
	}

	/** One deciding beam, and the light it brought in. */
	private static void side(List<CombinedBeamsPayload.Side> sides, List<BeamLights.Pick> picks, long id, @Nullable BeamMeeting.Beam beam, boolean stops) {
		if (beam == null) return;
		// Every side's picks are blended, even those past the 16 sides sent.
		picks.addAll(beam.maker().picks());
		if (sides.size() < 16) {
			sides.add(new CombinedBeamsPayload.Side(id, BeamStrength.of(beam), beam.maker().shade(), stops));
		}
	}

	/**
	 * Sends each player the cuts and knots near enough to see.
	 *
	 * <p>A picture is sent only when it differs visibly from the last one
	 * that player got, or {@link #TELL_EVERY} ticks have passed; an empty
	 * picture is sent once, to clear what the player held.
	 */
	private void show(List<CombinedBeamsPayload.Knot> knots, long now) {
		List<ServerPlayer> players = level.players();
		// Nothing held by anyone, and nothing to show or nobody to show it to.
		if (pictures.isEmpty() && (players.isEmpty() || (knots.isEmpty() && cuts.isEmpty() && ended.isEmpty()))) return;
		// A player who has gone does not stay in the picture.
		pictures.keySet().retainAll(new java.util.HashSet<>(players));
		List<RifleCut> alive = cuts();
		Map<Long, CombinedBeamsPayload.Knot> byFamily = new HashMap<>();
		for (CombinedBeamsPayload.Knot knot : knots) byFamily.put(knot.family(), knot);
		// 65536 is 256 squared, so cuts and knots are sent to players within 256 blocks of the
		// beam's nearest point.
		double range2 = 65536.0;
		for (ServerPlayer player : players) {
			Vec3 eye = player.getEyePosition();
			// A cut is sent if its beam passes near; a knot if it is near,
			// or if a sent cut feeds it, directly or through other knots.
			List<CombinedBeamsPayload.Cut> cut = new ArrayList<>();
			Set<Long> keep = new HashSet<>();
			for (RifleCut one : alive) {
				// Nearness is measured along the full uncut length, so a player near where the
				// beam would have run still gets its cut.
				Vec3 near = LaserBeam.nearest(one.muzzle(), one.aim(), one.traced(), eye);
				if (near.distanceToSqr(eye) > range2) continue;
				cut.add(new CombinedBeamsPayload.Cut(one.rifle(), (float) one.length(), one.knot(), one.ended()));
				long family = one.knot();
				// keep.add fails on a family already kept, which ends the walk even if feeds ever
				// lead back around.
				while (family != 0L && keep.add(family)) {
					CombinedBeamsPayload.Knot of = byFamily.get(family);
					family = of == null ? 0L : of.feeds();
				}
			}
			List<CombinedBeamsPayload.Knot> knot = new ArrayList<>();
			for (CombinedBeamsPayload.Knot one : knots) {
				if (keep.contains(one.family()) || LaserBeam.nearest(one.point(), one.aim(), one.length(), eye).distanceToSqr(eye) <= range2) {
					knot.add(one);
				}
			}
			CombinedBeamsPayload fresh = new CombinedBeamsPayload(List.copyOf(cut), List.copyOf(knot));
			Picture sent = pictures.get(player);
			// Nothing to say and nothing said before: nothing to clear either.
			if (fresh.empty()) {
				if (sent == null) continue;
				pictures.remove(player);
			} else {
				// An unchanged picture is resent only every TELL_EVERY ticks.
				if (sent != null && now - sent.at() < TELL_EVERY && !differs(sent.payload(), fresh)) continue;
				pictures.put(player, new Picture(fresh, now));
			}
			PacketDistributor.sendToPlayer(player, fresh);
		}
	}

	/** Whether {@code now} shows something visibly different from {@code was}. */
	private static boolean differs(CombinedBeamsPayload was, CombinedBeamsPayload now) {
		// A beam born or gone is always news.
		if (was.cuts().size() != now.cuts().size() || was.knots().size() != now.knots().size()) return true;
		// Cuts are matched by rifle.
		Map<Long, CombinedBeamsPayload.Cut> before = new HashMap<>();
		for (CombinedBeamsPayload.Cut at : was.cuts()) before.put(at.rifle(), at);
		for (CombinedBeamsPayload.Cut at : now.cuts()) {
			CombinedBeamsPayload.Cut past = before.get(at.rifle());
			if (past == null || past.knot() != at.knot() || past.ended() != at.ended()
				|| Math.abs(past.length() - at.length()) > LENGTH_MOVED) {
				return true;
			}
		}
		// Knots are matched by family.
		Map<Long, CombinedBeamsPayload.Knot> prior = new HashMap<>();
		for (CombinedBeamsPayload.Knot at : was.knots()) prior.put(at.family(), at);
		for (CombinedBeamsPayload.Knot at : now.knots()) {
			CombinedBeamsPayload.Knot past = prior.get(at.family());
			if (past == null || moved(past, at)) return true;
		}
		return false;
	}

	/** Whether one knot looks different now from when {@code past} was sent. */
	private static boolean moved(CombinedBeamsPayload.Knot past, CombinedBeamsPayload.Knot at) {
		// Anything that names a different thing is told at once.
		if (past.continues() != at.continues() || past.feeds() != at.feeds() || past.kind() != at.kind()
			|| past.count() != at.count() || !past.sources().equals(at.sources()) || past.lands() != at.lands() || past.endless() != at.endless()
			|| past.pull() != at.pull()) return true;
		// Only steps past the thresholds are told.
		return past.point().distanceTo(at.point()) > POINT_MOVED
			|| past.aim().distanceTo(at.aim()) > AIM_MOVED
			|| Math.abs(past.length() - at.length()) > LENGTH_MOVED
			|| Math.abs(past.radius() - at.radius()) > WIDTH_MOVED
			|| Math.abs(past.halfWidth() - at.halfWidth()) > WIDTH_MOVED
			|| Math.abs(past.neck() - at.neck()) > WIDTH_MOVED
			|| Math.abs(past.blast() - at.blast()) > WIDTH_MOVED
			|| !past.shade().equals(at.shade())
			|| !past.sides().equals(at.sides());
	}

	private static Sum sum(BeamMeetings.Meeting meeting, Map<Long, BeamMeeting.Beam> raws, Map<Long, BeamMeeting.CombinedBeam> made,
		BeamMeetings.Limits limit) {
		BeamMeeting.CombinedBeam out = meeting.out();
		if (out != null) return new Sum(out.pull(), out.harm(), out.heat(), out.blast());
		float pull = 0f;
		float harm = 0f;
		float heat = 0f;
		double blast = 0;
		for (BeamMeetings.Member member : meeting.members()) {
			BeamMeeting.CombinedBeam inner = member.rifle() ? null : made.get(member.id());
			BeamMeeting.Beam beam = member.rifle() ? raws.get(member.id()) : inner == null ? null : inner.beam();
			if (beam == null) continue;
			pull += beam.pull();
			harm += beam.harm();
			heat += beam.heat();
			blast = Math.max(blast, beam.blast());
		}
		// The largest member blast, or the capped blast of the summed pull if that is bigger.
		blast = Math.max(blast, Math.min(LaserBeam.blastRadius(limit.blastBase(), pull), limit.blastCap()));
		return new Sum(pull, harm, heat, blast);
	}

	private KnotState[] knots(List<BeamMeetings.Meeting> meetings, Sum[] sums, long now) {
		Set<Long> seen = new HashSet<>();
		for (BeamMeetings.Meeting meeting : meetings) seen.add(meeting.family());
		List<Long> vanished = new ArrayList<>();
		List<Ending> endings = new ArrayList<>();
		knots.forEach((family, state) -> {
			// Only knots the last settle saw can vanish or end now.
			if (state.seen != settledAt) return;
			if (!seen.contains(family)) vanished.add(family);
			// A knot that was combined last settle is listed even if it is still here. The
			// wind-down loop skips it if it is still combined.
			if (state.kind == BeamMeetings.Kind.COMBINED) endings.add(new Ending(state, state.point, state.pull));
		});
		// Sorted, so a new knot claims the lowest matching vanished family.
		Collections.sort(vanished);
		KnotState[] per = new KnotState[meetings.size()];
		for (BeamMeetings.Meeting meeting : meetings) {
			long family = meeting.family();
			KnotState state = knots.get(family);
			// A knot that missed the last settle counts as having no previous kind. Its return is
			// then sounded like a new knot, unless it takes over a vanished family below.
			BeamMeetings.Kind last = state != null && state.seen == settledAt ? state.kind : null;
			if (state == null || state.seen != settledAt) {
				// A knot of the same kind at the same place under a new family
				// continues the vanished one.
				Long continuing = taken(vanished, meeting);
				if (continuing != null) {
					vanished.remove(continuing);
					KnotState continued = knots.remove(continuing);
					// A stale state that was still kept under this family has its melt cleared
					// before the continued state takes the family's place.
					if (state != null) state.melt.clear(level);
					state = continued;
					state.continues = continuing;
					state.forget();
					// taken() only matches a vanished knot of the same kind, so last equals the
					// meeting's kind. A knot carried over under a new family therefore plays no
					// combine or clash sound.
					last = state.kind;
					knots.put(family, state);
				} else if (state == null) {
					state = new KnotState(family, now);
					knots.put(family, state);
				} else {
					// Gone for a while and back in place: it forms anew.
					state.formed = now;
					state.continues = 0;
					state.forget();
				}
			} else if (last != meeting.kind()) {
				// A change of kind forms the knot anew.
				state.formed = now;
				state.continues = 0;
				state.forget();
			}
			// A knot continues no family that is itself still live.
			if (seen.contains(state.continues)) state.continues = 0;
			Sum sum = sums[meeting.index()];
			// Only a change of kind is sounded.
			BeamMeetings.Kind kind = meeting.kind();
			if (kind == BeamMeetings.Kind.COMBINED && last != kind) {
				sound(state, GLSounds.LASER_COMBINE.get(), meeting.point(), sum, now);
			}
			if ((kind == BeamMeetings.Kind.CLASH || kind == BeamMeetings.Kind.OVERPOWERED) && last != kind) {
				sound(state, GLSounds.LASER_CLASH.get(), meeting.point(), sum, now);
			}
			state.seen = now;
			state.kind = kind;
			state.point = meeting.point();
			state.radius = meeting.radius();
			state.pull = sum.pull();
			per[meeting.index()] = state;
		}
		// Every knot that was combined last settle and is not any more winds down.
		for (Ending ending : endings) {
			KnotState state = ending.state();
			if (state.seen == now && state.kind == BeamMeetings.Kind.COMBINED) continue;
			// The wind-down has its own clock, so it is not held back by a recent combine or clash
			// sound.
			if (now - state.windAt < SOUND_TICKS) continue;
			state.windAt = now;
			Vec3 at = ending.point();
			level.playSound(null, at.x, at.y, at.z, GLSounds.LASER_WIND_DOWN.get(), SoundSource.BLOCKS,
				LaserBeam.windDownVolume(ending.pull()), LaserBeam.windDownPitch(ending.pull()));
		}
		return per;
	}

	/** The vanished knot this meeting continues, if any. */
	@Nullable
	private Long taken(List<Long> vanished, BeamMeetings.Meeting meeting) {
		for (Long family : vanished) {
			KnotState from = knots.get(family);
			// With the vanished knot's radius 1.5 and the new one's 2.0, points up to 2.0 apart
			// count as the same place.
			if (from != null && from.kind == meeting.kind()
				&& from.point.distanceTo(meeting.point()) <= Math.max(from.radius, meeting.radius())) return family;
		}
		return null;
	}

	private void sound(KnotState state, SoundEvent sound, Vec3 at, Sum sum, long now) {
		// Quiet at first, and never more often than SOUND_TICKS.
		if (now - born < QUIET_TICKS || now - state.soundAt < SOUND_TICKS) return;
		state.soundAt = now;
		// Louder and lower with pull, up to LOUDEST_PULL.
		float power = Math.min(sum.pull(), LOUDEST_PULL);
		// With pull 4 the volume is 2.5 and the pitch 1.0. At LOUDEST_PULL or more they stay at
		// 3.5 and 0.8.
		level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS,
			1.5f + 0.25f * power, 1.2f - 0.05f * power);
	}

	private void melt(BeamMeetings.Meeting meeting, KnotState state, Sum sum, Set<BlockPos> own,
		WeaponSettings.Laser tuning, boolean breaks, long now) {
		BeamMeeting.CombinedBeam out = meeting.out();
		if (out != null) {
			// A cut combined beam ends at its own end point with no block hit, not at what its
			// trace found.
			LaserReach.Hit hit = out.cut() ? new LaserReach.Hit(out.length(), null, out.end(), false) : out.hit();
			// The melt asks again on the shot clock, counted from when the knot formed.
			long lived = now - state.formed;
			// max(1, ...) keeps a zero or negative shotTicks from dividing by zero. With shotTicks
			// 10 and formed at 100, it asks again at 110, 120 and so on.
			if (lived > 0 && lived % Math.max(1, tuning.shotTicks()) == 0) state.melt.askAgain();
			state.aim = out.aim();
			state.end = hit.inGrid();
			// Sweep between last tick's pose and this one, only if last tick's is from the tick before.
			BeamSweep.Pose pose = new BeamSweep.Pose(out.from(), out.aim(), null, out.length());
			// A pose older than the tick before is not swept from, so a knot that skipped a tick
			// does not sweep across the gap.
			BeamSweep.Pose before = state.swungAt == now - 1 ? state.swung : null;
			// When the beam is cut now or was cut last tick, the sweep reaches no further than the
			// longer of the two lengths. Otherwise the sweep tracer alone limits it.
			double reach = out.cut() || state.swungCut
				? Math.max(before == null ? 0 : before.reach(), out.length()) : Double.POSITIVE_INFINITY;
			state.swept = before == null ? List.of() : BeamSweep.between(before, pose,
				2 * out.halfWidth(), reach,
				64, sweeper(tuning.reach()));
			state.swung = pose;
			state.swungAt = now;
			state.swungCut = out.cut();
			BeamBody body = BeamBody.of(out.from(), out.aim(), UP, out.length(), out.shape(), out.lands())
				.withKnot(meeting.point(), meeting.radius());
			state.melt.tick(level, own, body, hit, out.blast(), out.heat(), out.aim(), breaks, state.swept, out.shape());
		} else {
			// No combined beam: the knot melts only its own ball.
			state.forget();
			Vec3 knot = meeting.point();
			state.aim = DOWN;
			state.end = knot;
			state.melt.tick(level, own, BeamBody.knot(knot, meeting.radius()),
				new LaserReach.Hit(0, BlockPos.containing(knot), knot, false),
				sum.blast(), sum.heat(), DOWN, breaks);
		}
	}

	/** The source ids of this meeting and of every knot it feeds, stoppers included. */
	private static Set<Long> lasers(BeamMeetings.Meeting from, List<BeamMeetings.Meeting> meetings, Map<Long, BeamMeeting.CombinedBeam> made) {
		Set<Long> out = new HashSet<>();
		BeamMeetings.Meeting meeting = from;
		// The same hop bound as root(): the walk ends after meetings.size() + 1 knots even if
		// feeds looped.
		for (int hop = 0; meeting != null && hop <= meetings.size(); hop++) {
			for (long id : spared(meeting, made)) out.add(id);
			BeamMeeting.CombinedBeam combined = meeting.out();
			meeting = combined == null || !combined.cut() || combined.feeds() >= meetings.size()
				? null : meetings.get(combined.feeds());
		}
		return out;
	}

	/** The blocks of these lasers' own sources. */
	private static Set<BlockPos> own(Set<Long> lasers, Map<Long, BeamSource> sources) {
		Set<BlockPos> out = new HashSet<>();
		for (long id : lasers) {
			BeamSource source = sources.get(id);
			if (source != null) out.addAll(source.own());
		}
		return out;
	}

	/**
	 * A meeting's sources, plus, when it stops beams, the sources of the
	 * beam that stopped them.
	 */
	private static long[] spared(BeamMeetings.Meeting meeting, Map<Long, BeamMeeting.CombinedBeam> made) {
		if (!meeting.kind().stops()) return meeting.sources();
		BeamMeeting.CombinedBeam stopped = made.get(meeting.stoppedBy());
		long[] shadow = stopped == null ? new long[] { meeting.stoppedBy() } : stopped.sources();
		return LongStream.concat(
			LongStream.of(meeting.sources()),
			LongStream.of(shadow)).toArray();
	}

	/** Strikes for a whole knot tree, from its root. */
	private void strike(BeamMeetings.Meeting meeting, List<BeamMeetings.Meeting> meetings, Sum[] sums,
		Map<Long, BeamSource> sources, Map<Long, BeamTrack.Numbers> numbers, BeamRules rules, Map<LivingEntity, Float> passed) {
		Sum sum = sums[meeting.index()];
		// With no harm the tree is not struck, and the caller still clears what was passed in.
		if (sum.harm() <= 0f) return;

		Set<LivingEntity> burned = new HashSet<>();
		List<BeamMeetings.Meeting> beams = tree(meeting, meetings);
		for (BeamMeetings.Meeting beam : beams) {
			BeamMeeting.CombinedBeam out = beam.out();
			if (out != null) {
				// A cut combined beam is struck only up to the edge of the knot it feeds. With
				// length 10 and that knot's radius 1.5, 8.5 is struck, and the ball strike covers
				// the rest.
				double length = out.cut() ? Math.max(0, out.length() - meetings.get(out.feeds()).radius()) : out.length();
				LaserStrike.beam(level, out.from(), out.aim(), UP, length, out.shape(), out.harm(), rules, burned);
			}
			LaserStrike.ball(level, beam.point(), beam.radius(), sums[beam.index()].harm(), rules, burned);
		}
		for (BeamMeetings.Meeting beam : beams) {
			for (BeamMeetings.Member member : beam.members()) {
				BeamSource source = member.rifle() ? sources.get(member.id()) : null;
				BeamTrack.Numbers each = source == null ? null : numbers.get(member.id());
				if (each != null && source.firing(level)) {
					// A rifle's segment likewise stops at this knot's edge, never below zero.
					source.track().segment(level, Math.max(0, member.cut() - beam.radius()), each, rules, burned);
				}
			}
		}
		// One burned set is shared by every strike in this call and by this burn.
		LaserStrike.burn(level, passed, rules, burned);

		BeamMeeting.CombinedBeam out = meeting.out();
		// 8 is the same cap as LOUDEST_PULL.
		float power = Math.min(sum.pull(), 8f);
		if (out == null) {
			LaserStrike.sizzle(level, meeting.point(), power);
			LaserStrike.splash(level, meeting.point(), DOWN, sum.blast(), sum.harm(), rules, burned);
		} else if (out.lands()) {
			// The landing point is projected out of its sub-level before the sizzle and splash.
			Vec3 hit = Sable.HELPER.projectOutOfSubLevel(level, out.hit().inGrid());
			LaserStrike.sizzle(level, hit, power);
			LaserStrike.splash(level, hit, out.aim(), out.blast(), out.harm(), rules, burned);
		}
	}

	/** The meetings feeding {@code root}, root first, each once. */
	private static List<BeamMeetings.Meeting> tree(BeamMeetings.Meeting root, List<BeamMeetings.Meeting> meetings) {
		Map<Long, BeamMeetings.Meeting> makers = new HashMap<>();
		for (BeamMeetings.Meeting meeting : meetings) if (meeting.out() != null) makers.put(meeting.out().family(), meeting);
		List<BeamMeetings.Meeting> out = new ArrayList<>();
		java.util.Set<Integer> seen = new HashSet<>();
		Deque<BeamMeetings.Meeting> queue = new ArrayDeque<>(List.of(root));
		while (!queue.isEmpty()) {
			BeamMeetings.Meeting meeting = queue.removeFirst();
			// Each meeting is taken once by index, so a knot reached twice, or a loop, adds
			// nothing.
			if (!seen.add(meeting.index())) continue;
			out.add(meeting);
			for (BeamMeetings.Member member : meeting.members()) {
				BeamMeetings.Meeting maker = member.rifle() ? null : makers.get(member.id());
				if (maker != null) queue.addLast(maker);
			}
		}
		return out;
	}

	private void cool(long now) {
		for (Iterator<KnotState> iterator = knots.values().iterator(); iterator.hasNext(); ) {
			KnotState state = iterator.next();
			if (state.seen == now) continue;
			// A knot not seen this tick keeps no harm waiting to be struck.
			state.passed.clear();
			// 20 matches KEPT_TICKS. A knot last seen at tick 100 is still kept at 120 and dropped
			// at 121.
			if (now - state.seen > 20) {
				state.melt.clear(level);
				iterator.remove();
			} else {
				// Unseen for a moment: its melt ticks on with no body.
				state.melt.tick(level, Set.of(), BeamBody.NONE, new LaserReach.Hit(0, null, state.end, false),
					0, 0f, state.aim, false);
			}
		}
	}

	/** Rebuilds the cut rifles; returns the rifles whose cut state turned over this tick. */
	private Set<Long> cuts(Map<Long, BeamSource> sources, Map<Long, BeamMeeting.Beam> raws, BeamMeetings.Result result, long now) {
		Map<Long, RifleCut> before = new TreeMap<>(cuts);
		cuts.clear();
		Set<Long> changed = new HashSet<>();
		for (Map.Entry<Long, BeamSource> entry : sources.entrySet()) {
			long id = entry.getKey();
			BeamSource source = entry.getValue();
			if (!source.firing(level)) continue;
			// A firing rifle loses any ended tail it had, so it never appears both as a live cut
			// and as an ended one.
			ended.remove(id);
			BeamMeetings.Cut made = result.cut(id);
			boolean hit = made != null;
			if (hit) {
				BeamMeeting.Beam raw = raws.get(id);
				cuts.put(id, new RifleCut(id, raw.from(), raw.aim(), made.length(),
					Math.max(made.length(), source.track().traced().reach()),
					result.meetings().get(made.knot()).family(), false));
			}
			// Changed means the rifle went from uncut to cut or back. A rifle still cut, even into
			// another knot, is not counted.
			if (hit != before.containsKey(id)) changed.add(id);
		}
		// A cut whose rifle stopped firing stays on show, ended, for ENDED_TICKS.
		for (RifleCut was : before.values()) {
			// A rifle that still fires but is no longer cut gets no ended tail. Only a rifle that
			// stopped firing keeps its cut on show.
			if (cuts.containsKey(was.rifle()) || (sources.containsKey(was.rifle()) && sources.get(was.rifle()).firing(level))) continue;
			ended.put(was.rifle(),
				new Ended(new RifleCut(was.rifle(), was.muzzle(), was.aim(), was.length(), was.traced(), was.knot(), true),
				now + ENDED_TICKS));
		}
		// A cut that ends at tick 100 gets until 105 and is dropped at the settle of tick 105. It
		// is shown, ended, on ticks 100 to 104.
		ended.values().removeIf(tail -> tail.until() <= now);
		return changed;
	}
}
