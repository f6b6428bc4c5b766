/*
 * Keeps the client's short-lived ring effects: beams opened between two moving points, bolts that
 * ride a path, and flares or charging glows, each in its own capped list where the oldest entry is
 * dropped when full. tick advances every entry once per client tick and removes those that expired
 * or belong to another level. shots, flares, renderPixels and lights turn the current entries into
 * render and light data each frame, also picking up plasma entities and cage zones from the level.
 * Those frame passes refresh the counters read by the small getters, and clear empties everything
 * and stops sounds.
 */
package io.github.priteto.createlanterns.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.priteto.createlanterns.client.render.BeamRenderer;
import io.github.priteto.createlanterns.client.render.LightZoneRenderer;
import io.github.priteto.createlanterns.client.render.PixelArt;
import io.github.priteto.createlanterns.client.sound.BeamSound;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightZone;
import io.github.priteto.createlanterns.ring.RagePlasma;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.PointLights;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

public final class RingBeams {

	/**
	 * How a beam's far end meets the world: NONE never lands, and ON_BLOCKS lands only when a
	 * block collider lies on the ray up to 0.75 blocks past the end. ALWAYS and AT_RING always
	 * land, and AT_RING lands without landing sparks or cool-down.
	 */
	public enum Landing {
		NONE, ON_BLOCKS, ALWAYS, AT_RING
	}

	/**
	 * Timings are in ticks: a beam grows out over opens, stays for holds, then its back end runs
	 * to the far end over winds. strength goes to the renderer and also sets light level, sound
	 * volume and pitch, and power. A burst above zero fires an opening effect scaled by distance
	 * from the eye.
	 */
	public record Style(double halfWidth, double neck, float strength, float opens, float holds, float winds, Landing landing, boolean lit, boolean hums, float burst) {

		/**
		 * Copy with a different opening time; every other part is kept.
		 */
		public Style opening(float ticks) {
			return new Style(halfWidth, neck, strength, ticks, holds, winds, landing, lit, hums, burst);
		}

		/**
		 * Copy with a new wide half-width and narrow neck.
		 */
		public Style sized(double wide, double narrow) {
			return new Style(wide, narrow, strength, opens, holds, winds, landing, lit, hums, burst);
		}

		/**
		 * Total scheduled ticks, e.g. FIST 4 + 4 + 5 = 13; beams need at least LIT_FOR of it to
		 * light the world or hum.
		 */
		public float shows() {
			return opens + holds + winds;
		}

		public boolean lands() {
			return landing != Landing.NONE;
		}

		/**
		 * Runs from 1 at strength 0 to 4 at strength 1; FIST's 0.5 gives 2.5.
		 */
		float power() {
			return 1 + 3 * strength;
		}
	}

	/**
	 * Position of a bolt's head at a fractional tick since it began; Bolt.drawn samples it at now,
	 * at now - 0.3 and at 0.
	 */
	public interface Path {

		Vec3 at(float ticksIn);
	}

	public static final Style FIST = new Style(0.55, 0.08, 0.5f, 4, 4, 5, Landing.ON_BLOCKS, true, true, 0.4f);
	public static final Style PURGE = new Style(0.35, 0.06, 1.0f, 3, 8, 8, Landing.ON_BLOCKS, true, true, 0.45f);
	public static final Style DRAIN = new Style(0.12, 0.06, 0.3f, 4, 6, 4, Landing.AT_RING, false, true, 0);
	public static final Style REAP = new Style(0.20, 0.10, 0.5f, 4, 8, 4, Landing.AT_RING, false, true, 0);
	public static final Style WHOLE_REAP = new Style(0.30, 0.10, 0.8f, 4, 8, 4, Landing.AT_RING, false, true, 0);
	public static final Style COVET = new Style(0.05, 0.05, 0, 3, 1, 4, Landing.NONE, false, false, 0);
	public static final Style PLUNDER = new Style(0.08, 0.08, 0.3f, 3, 3, 4, Landing.NONE, false, false, 0);
	public static final Style CRYSTAL = new Style(0.10, 0.05, 0.3f, 3, 7, 4, Landing.ALWAYS, true, true, 0.25f);
	public static final Style ENTHRALL = new Style(0.07, 0.04, 0.2f, 3, 9, 4, Landing.ALWAYS, false, true, 0.2f);
	public static final Style EXPOSE = new Style(0.06, 0.03, 0.5f, 2, 6, 3, Landing.ALWAYS, false, true, 0.2f);
	public static final Style BLINK = new Style(0.22, 0.22, 0.6f, 1, 1, 3, Landing.ALWAYS, false, false, 0);
	public static final Style EXCHANGE = new Style(0.20, 0.20, 0.5f, 1, 1, 3, Landing.ALWAYS, false, false, 0);
	public static final Style SHAFT = new Style(0.25, 0.25, 1.0f, 2, 4, 3, Landing.ALWAYS, false, false, 0);

	/**
	 * Within this class, PLASMA and BAR lend only width, neck and strength, to plasma trails and
	 * cage bars.
	 */
	public static final Style BAR = new Style(0.07, 0.07, 0.2f, 0, 0, 0, Landing.NONE, false, false, 0);
	public static final Style PLASMA = new Style(0.12, 0.12, 0.6f, 0, 0, 0, Landing.NONE, false, false, 0);
	public static final Style SPURT = new Style(0.15, 0.15, 0.6f, 0, 0, 0, Landing.NONE, false, false, 0);
	public static final Style STAR = new Style(0.09, 0.09, 0.5f, 0, 0, 0, Landing.NONE, false, false, 0);

	/**
	 * Longest plasma trail in blocks; a young plasma's trail is shorter, growing with speed times
	 * age.
	 */
	public static final double PLASMA_LENGTH = 1.6;
	public static final double STAR_LENGTH = 1.2;
	public static final double SPURT_LENGTH = 1.4;

	/**
	 * List caps; when one is full the oldest entry is dropped to make room.
	 */
	private static final int MOST_BEAMS = 64;

	private static final int MOST_FLARES = 32;

	private static final int MOST_BOLTS = 48;

	/**
	 * Light budget for each lights call, spent on beams, then charges, then cage zones.
	 */
	private static final int MOST_LIGHTS = 24;

	/**
	 * Most beam hums sounding at once, counting hums still winding down.
	 */
	private static final int MOST_HUMS = 4;

	/**
	 * LIGHTS_ALONG caps the lights along one beam; SPOT_LIGHT and CHARGE_LIGHT are the numbers
	 * handed to the renderer for a landing spot and a charge light, and FLASH_LATER is added to
	 * the age given to the landing effect.
	 */
	private static final int LIGHTS_ALONG = 3;
	private static final int FLASH_LATER = 4;
	private static final int ALONG_LIGHT = 0;
	private static final int SPOT_LIGHT = 64;

	private static final int CHARGE_LIGHT = 65;

	/**
	 * A beam light's level is ALONG_LEVEL plus ALONG_HOTTER times strength, rounded: strength 0.5
	 * gives 9 + 2 = 11, strength 1 gives 13.
	 */
	private static final int ALONG_LEVEL = 9;
	private static final int ALONG_HOTTER = 4;
	private static final int SPOT_LEVEL = 13;

	private static final int CAGE_LEVEL = 10;

	/**
	 * Styles whose opens + holds + winds is below this never light the world or hum.
	 */
	private static final float LIT_FOR = 10;

	/**
	 * Flares and charges are drawn at this share of the requested size.
	 */
	private static final float FLARE_SHARE = 0.3f;

	/**
	 * Plain flares grow over at most GROW_TICKS and shrink over at most SHRINK_TICKS; a released
	 * charge shrinks away over LET_GO_TICKS.
	 */
	private static final float GROW_TICKS = 3;

	private static final float SHRINK_TICKS = 6;

	private static final float LET_GO_TICKS = 3;

	/**
	 * Small fixed value passed where a live beam passes its wound-back tail, for bolts and plasma.
	 */
	private static final float BOLT_SOFT = 0.001f;

	/**
	 * Within NEAR_EYE blocks beams drain and flares shrink; flares nearer than FLARE_HIDDEN are
	 * skipped.
	 */
	private static final float NEAR_EYE = 2.5f;
	private static final float FLARE_HIDDEN = 1.5f;
	private static final float FLARE_NEAREST = 0.25f;
	private static final float FLARE_MOST = 1.8f;
	private static final float NEAREST = 0.02f;
	private static final float POP_SHARE = 1.6f;

	/**
	 * nearEye reaches full scale at FULL_AT blocks.
	 */
	private static final double FULL_AT = 5;
	private static final double TOUCH_PAST = 0.75;
	/**
	 * Search radii around the eye: cages within SEEN, plasma within BOLTS_SEEN, cage lights within
	 * LIGHTS_SEEN.
	 */
	private static final double SEEN = 96;
	private static final double BOLTS_SEEN = 64;
	private static final double LIGHTS_SEEN = 48;
	private static final double CAGE_LIGHT_UP = 1.5;

	// High bits keep these light and beam ids apart from each other.
	private static final long BEAM_LIGHTS = 0x52494E4700000000L;
	private static final long ZONE_LIGHTS = 0x5A4F4E4500000000L;
	private static final long PLASMA_IDS = 0x0001000000000000L;
	private static final long BAR_IDS = 0x0010000000000000L;

	/**
	 * Beams in opening order, so index 0 is the oldest and lights walks from the end to favour new
	 * ones.
	 */
	private static final List<Live> BEAMS = new ArrayList<>();
	private static final List<Bolt> BOLTS = new ArrayList<>();
	private static final List<Glare> FLARES = new ArrayList<>();
	/**
	 * Hums told to wind down but still playing; they count against MOST_HUMS until stopped.
	 */
	private static final List<BeamSound> ENDING = new ArrayList<>();

	/**
	 * Body colours of the beams added in the latest shots pass.
	 */
	private static final Set<Integer> COLOURS = new HashSet<>();

	/**
	 * Shared id counter for beams, bolts and glares; it starts at 1 so open can return 0 for no
	 * beam.
	 */
	private static long next = 1;
	/**
	 * Client ticks counted by tick, handed to each new hum.
	 */
	private static long ticks;

	/**
	 * Counters rebuilt by each shots, flares, renderPixels or lights call and read back by the
	 * getters.
	 */
	private static int beamsShown;
	private static int lit;
	private static int hot;
	private static int dark;
	private static int bars;
	private static int bolts;
	private static int flared;
	private static int charges;
	private static int popped;
	private static int pixelCharges;
	private static float longest;
	private static float tail;

	private RingBeams() {
	}

	/**
	 * Opens a beam that is tied to no entity.
	 */
	public static long open(Supplier<Vec3> from, Supplier<Vec3> to, BeamRenderer.Colours colours, Style style) {
		return open(from, to, colours, style, null);
	}

	/**
	 * Reads both ends once to check them: no level, a null end, or ends closer than 0.01 blocks
	 * returns 0 and adds nothing. A full list drops and silences the oldest beam. With a burst,
	 * the dark flag is set from the colours before the opening effect, whose size is burst times
	 * nearEye, so a beam starting 2.5 blocks from the eye gets a quarter of it. The suppliers are
	 * kept and read again each tick until the beam winds down.
	 */
	public static long open(Supplier<Vec3> from, Supplier<Vec3> to, BeamRenderer.Colours colours, Style style, @Nullable Entity source) {
		ClientLevel level = Minecraft.getInstance().level;
		Vec3 start = from.get();
		Vec3 end = to.get();
		if (level == null || start == null || end == null || end.distanceToSqr(start) < 1.0E-4)
			return 0;
		if (BEAMS.size() >= MOST_BEAMS)
			BEAMS.removeFirst().silence();

		Live beam = new Live(next++, level, from, to, start, end, colours, style, source);
		BEAMS.add(beam);
		if (style.burst() > 0) {
			Fx.dark(colours.dark());
			BeamFx.opened(start, end.subtract(start).normalize(), colours, style.power(), style.burst() * nearEye(start), false);
		}
		return beam.id;
	}

	/**
	 * No level or a life of zero or less adds nothing; when full the oldest bolt is dropped.
	 */
	public static void bolt(Path path, double length, BeamRenderer.Colours colours, Style style, int life) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || life <= 0)
			return;
		if (BOLTS.size() >= MOST_BOLTS)
			BOLTS.removeFirst();
		BOLTS.add(new Bolt(next++, level, path, length, colours, style, life));
	}

	/**
	 * A plain flare: its size is 30% of the request capped at 1.8, e.g. size 4 gives 1.2, and its
	 * life is at least 2 ticks.
	 */
	public static void flare(Supplier<Vec3> at, float size, BeamRenderer.Colours colours, float strength, int life) {
		add(new Glare(next++, at, Math.min(FLARE_MOST, size * FLARE_SHARE), colours, strength, Math.max(2, life), 0, null, false, Fx.pixeling()));
	}

	/**
	 * Square of the distance over 5 blocks, kept in [0.02, 1]: 2.5 blocks gives 0.25, 5 or more
	 * gives 1.
	 */
	public static float nearEye(Vec3 at) {
		double near = at.distanceTo(eye()) / FULL_AT;
		return (float) Mth.clamp(near * near, NEAREST, 1);
	}

	/**
	 * A charge grows over ticks, at least 1, towards most times 0.3. holds is tested with the
	 * glare's age each tick; when it fails, or with no predicate once age passes ticks + 1, the
	 * charge shrinks away. It gives a light only when asked and the colours are not dark.
	 */
	public static void charge(Supplier<Vec3> at, BeamRenderer.Colours colours, int ticks, float most, float strength, boolean lights,
			@Nullable IntPredicate holds) {
		add(new Glare(next++, at, most * FLARE_SHARE, colours, strength, 0, Math.max(1, ticks), holds, lights && !colours.dark(), Fx.pixeling()));
	}

	/**
	 * Sparks take the body colour heated halfway.
	 */
	public static void sparks(Vec3 at, Vec3 out, BeamRenderer.Colours colours, int count, double speed) {
		ShipBlockFx.sparks(at, out, colours.heated(colours.body(), 0.5f), Fx.count(count, Math.max(1, count / 3)), speed, false, false);
	}

	/**
	 * Each spark heads a random way tilted up by 0.35 before normalising, moves at 0.5 to 1.3
	 * times speed, lives 8 to 15 ticks, and falls and slows.
	 */
	public static void scatter(Vec3 at, BeamRenderer.Colours colours, int count, double speed) {
		RandomSource random = Fx.random();
		final int colour = colours.heated(colours.body(), 0.5f);
		for (int i = Fx.count(count, Math.max(1, count / 3)); i > 0; i--) {
			Vec3 way = BeamFx.away(random).add(0, 0.35, 0).normalize();
			Fx.spark(at, way.scale(speed * (0.5 + random.nextDouble() * 0.8)), 8 + random.nextInt(8), 0.04f + random.nextFloat() * 0.025f,
					colour, 0.95f).gravity(0.03f).drag(0.90f);
		}
	}

	/**
	 * A glare made while no level is loaded is dropped.
	 */
	private static void add(Glare glare) {
		if (glare.level == null)
			return;
		if (FLARES.size() >= MOST_FLARES)
			FLARES.removeFirst();
		FLARES.add(glare);
	}

	/**
	 * Ended hums are pruned first so humming counts only sounds still playing; each beam may then
	 * start a hum while fewer than four sound. The dark flag is set per beam and reset in finally
	 * even if the tick throws. A beam from another level, or one whose tick returns false, has its
	 * hum wound down and is removed. Bolts age until past their life; glares follow their own
	 * tick.
	 */
	public static void tick(ClientLevel level) {
		ticks++;
		ENDING.removeIf(AbstractTickableSoundInstance::isStopped);
		Vec3 eye = eye();
		boolean quiet = muted();
		int humming = ENDING.size();
		for (Live beam : BEAMS)
			if (beam.hum != null && !beam.hum.isStopped())
				humming++;

		for (Iterator<Live> it = BEAMS.iterator(); it.hasNext(); ) {
			Live beam = it.next();
			Fx.dark(beam.colours.dark());
			boolean keep;
			try {
				keep = beam.level == level && beam.tick(eye, quiet, humming < MOST_HUMS);
			} finally {
				Fx.dark(false);
			}
			// A hum started this tick counts at once, so later beams in the same pass see it.
			if (beam.hum != null && beam.startedHum) {
				humming++;
				beam.startedHum = false;
			}
			if (!keep) {
				beam.finish();
				it.remove();
			}
		}

		BOLTS.removeIf(bolt -> {
			if (bolt.level != level)
				return true;
			bolt.age++;
			return bolt.age > bolt.life;
		});

		FLARES.removeIf(glare -> glare.level != level || !glare.tick());
	}

	/**
	 * Builds this frame's beam shots and resets the frame counters; beams, bolts, plasma trails
	 * and cage bars that are off screen or that BeamRenderer.shot rejects are left out.
	 */
	public static List<BeamRenderer.Shot> shots(ClientLevel level, Vec3 eye, float partialTick) {
		beamsShown = hot = dark = bars = bolts = 0;
		longest = tail = 0;
		COLOURS.clear();
		List<BeamRenderer.Shot> shots = new ArrayList<>();

		for (Live beam : BEAMS) {
			if (beam.level != level)
				continue;
			BeamRenderer.Beam now = beam.drawn(partialTick, eye);
			if (now != null)
				add(shots, now, eye);
		}

		for (Bolt bolt : BOLTS) {
			if (bolt.level != level)
				continue;
			BeamRenderer.Beam now = bolt.drawn(partialTick);
			if (now != null && add(shots, now, eye))
				bolts++;
		}

		// The red colours are looked up only once a plasma is found.
		BeamRenderer.Colours red = null;
		AABB near = new AABB(eye, eye).inflate(SEEN);
		for (RagePlasma plasma : level.getEntitiesOfClass(RagePlasma.class, new AABB(eye, eye).inflate(BOLTS_SEEN))) {
			if (red == null)
				red = BeamRenderer.Colours.of(GLRegistries.RED.get());
			BeamRenderer.Beam now = plasma(plasma, red, partialTick);
			if (now != null && add(shots, now, eye))
				bolts++;
		}

		// Cage bars are skipped while pixel art is on or once nearly hidden. Each bar id is
		// BAR_IDS plus the zone id shifted six bits plus the bar index, leaving 64 ids per zone
		// before the next zone's begin.
		for (LightZone zone : level.getEntitiesOfClass(LightZone.class, near, c -> c.kind() == LightZone.Kind.CAGE)) {
			// Age in partial ticks since the zone started; a negative age means it has not started
			// yet on this client.
			float age = (level.getGameTime() - zone.start()) + partialTick;
			float left = zone.life() - age;
			if (left <= 0 || age < 0 || PixelArt.on())
				continue;
			float shown = LightZoneRenderer.cageShown(age, left);
			if (shown <= 0.01f)
				continue;
			BeamRenderer.Colours colours = BeamRenderer.Colours.of(zone.light());
			List<LightZoneRenderer.Bar> cage = LightZoneRenderer.cageBars(zone, age);
			for (int index = 0; index < cage.size(); index++) {
				LightZoneRenderer.Bar bar = cage.get(index);
				BeamRenderer.Beam now = new BeamRenderer.Beam(BAR_IDS + ((long) zone.getId() << 6) + index, bar.from(), bar.to(), bar.half(), bar.half(),
						colours, BAR.strength(), age, 0, 0, 1, 0, shown, false);
				if (add(shots, now, eye))
					bars++;
			}
		}

		return shots;
	}

	/**
	 * Non-pixel glares become flares; while pixel art is on, pixel glares are drawn by
	 * renderPixels instead. Glares within 1.5 blocks are hidden and those up to 2.5 blocks shrink
	 * by distance over 2.5, never below a quarter, e.g. 2 blocks gives 0.8.
	 */
	public static List<BeamRenderer.Flare> flares(ClientLevel level, Vec3 eye, float partialTick) {
		flared = charges = 0;
		List<BeamRenderer.Flare> flares = new ArrayList<>();
		boolean pixels = PixelArt.on();
		for (Glare glare : FLARES) {
			if (glare.level != level || glare.pixel && pixels)
				continue;
			Vec3 at = glare.at.get();
			if (at == null)
				continue;
			float size = glare.size(partialTick);
			float near = (float) at.distanceTo(eye);
			if (near < FLARE_HIDDEN)
				continue;
			if (near < NEAR_EYE)
				size *= Math.max(FLARE_NEAREST, near / NEAR_EYE);
			if (size <= 0.01f || !Fx.seen(at.x, at.y, at.z, size * 3 + 1))
				continue;
			flares.add(BeamRenderer.flare(at, eye, size, glare.strength(partialTick), glare.age + partialTick, glare.seed, glare.colours));
			flared++;
			if (glare.fills > 0)
				charges++;
		}
		return flares;
	}

	/**
	 * Draws pixel glares as camera-facing pops, only while pixel art is on. Brightness runs from
	 * 0.7 to 1 with strength, and the seed's low byte gives a phase in [0, 1).
	 */
	public static void renderPixels(VertexConsumer consumer, Camera camera, float partialTick) {
		popped = pixelCharges = 0;
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || FLARES.isEmpty() || !PixelArt.on())
			return;

		Vec3 eye = camera.getPosition();
		for (Glare glare : FLARES) {
			if (glare.level != level || !glare.pixel)
				continue;
			Vec3 at = glare.at.get();
			if (at == null)
				continue;
			float size = glare.size(partialTick);
			if (size <= 0.01f || !Fx.seen(at.x, at.y, at.z, size * 3 + 1))
				continue;
			float strength = Math.clamp(glare.strength(partialTick), 0, 1);
			PixelBits.pop(consumer, PixelBits.at(at.x, at.y, at.z, eye), camera.getLeftVector(), camera.getUpVector(), size * POP_SHARE,
					PixelArt.body(glare.colours), PixelArt.rim(glare.colours), 0.7f + 0.3f * strength, glare.colours.dark(),
					(glare.seed & 0xFF) / 256f);
			popped++;
			if (glare.fills > 0)
				pixelCharges++;
		}
	}

	public static int pops() {
		return popped;
	}

	public static int pixelCharges() {
		return pixelCharges;
	}

	/**
	 * Hands out at most 24 lights: newest beams first, then newest held charges, then cage zones
	 * near the eye. A beam whose landing spot still shows reserves a slot for it, and its lights
	 * along the beam are limited to three or to what room remains; when even the spot finds no
	 * room the loop stops. Charges light at their first-tick position only until released.
	 */
	public static Map<UUID, List<PointLights.Light>> lights(ClientLevel level) {
		Map<UUID, List<PointLights.Light>> lights = new HashMap<>();
		Vec3 eye = eye();
		int given = 0;

		for (int index = BEAMS.size() - 1; index >= 0 && given < MOST_LIGHTS; index--) {
			Live beam = BEAMS.get(index);
			if (beam.level != level || beam.litFrom == null)
				continue;
			// The spot shows while the retreating back end has not yet passed the lit length.
			boolean spot = beam.lands && beam.tail < beam.litReach;
			int room = MOST_LIGHTS - given - (spot ? 1 : 0);
			if (room < 0)
				break;
			given += BeamRenderer.lights(lights, BEAM_LIGHTS + beam.id, 0, SPOT_LIGHT, beam.litFrom, beam.litAim, beam.litReach, beam.tail, spot,
					ALONG_LEVEL + Math.round(ALONG_HOTTER * beam.style.strength()), SPOT_LEVEL, Math.min(LIGHTS_ALONG, room), eye);
		}

		for (int index = FLARES.size() - 1; index >= 0 && given < MOST_LIGHTS; index--) {
			Glare glare = FLARES.get(index);
			if (glare.level != level || !glare.lights || glare.letGo || glare.still == null)
				continue;
			BeamRenderer.light(lights, BEAM_LIGHTS + glare.id, CHARGE_LIGHT, glare.still, glare.lightLevel());
			given++;
		}

		if (given < MOST_LIGHTS)
			for (LightZone zone : level.getEntitiesOfClass(LightZone.class, new AABB(eye, eye).inflate(LIGHTS_SEEN),
					c -> c.kind() == LightZone.Kind.CAGE)) {
				float age = level.getGameTime() - zone.start();
				if (age < 0 || age >= zone.life() || zone.light().dark())
					continue;
				if (given >= MOST_LIGHTS)
					break;
				// Cage lights sit 1.5 blocks above the zone at level 10.
				BeamRenderer.light(lights, ZONE_LIGHTS + zone.getId(), 0, zone.position().add(0, CAGE_LIGHT_UP, 0), CAGE_LEVEL);
				given++;
			}

		lit = given;
		return lights;
	}

	/**
	 * Silences live hums at once and ends winding-down ones, then empties every list and counter.
	 */
	public static void clear() {
		for (Live beam : BEAMS)
			beam.silence();
		BEAMS.clear();
		BOLTS.clear();
		FLARES.clear();
		ENDING.forEach(BeamSound::end);
		ENDING.clear();
		COLOURS.clear();
		pixelCharges = popped = charges = flared = bolts = bars = dark = hot = lit = beamsShown = 0;
		tail = longest = 0;
	}

	/**
	 * These getters return figures from the latest frame passes; colours returns a copy.
	 */
	public static int shown() {
		return beamsShown;
	}

	public static int lit() {
		return lit;
	}

	public static int hot() {
		return hot;
	}

	public static int dark() {
		return dark;
	}

	public static int bars() {
		return bars;
	}

	public static int bolts() {
		return bolts;
	}

	public static int flares() {
		return flared;
	}

	public static int charges() {
		return charges;
	}

	public static float longest() {
		return longest;
	}

	public static float tail() {
		return tail;
	}

	public static Set<Integer> colours() {
		return Set.copyOf(COLOURS);
	}

	public static int live() {
		return BEAMS.size();
	}

	/**
	 * Adds a beam's shot when it is on screen with a margin of three half-widths plus two blocks.
	 * Dark beams count as dark and never as hot; longest tracks the visible length, total length
	 * less the wound-back tail.
	 */
	private static boolean add(List<BeamRenderer.Shot> shots, BeamRenderer.Beam beam, Vec3 eye) {
		Vec3 a = beam.from(), b = beam.to();
		if (!Fx.seen(a.x, a.y, a.z, b.x, b.y, b.z, beam.halfWidth() * 3 + 2))
			return false;
		BeamRenderer.Shot shot = BeamRenderer.shot(beam, eye);
		if (shot == null)
			return false;
		shots.add(shot);
		beamsShown++;
		if (beam.colours().dark())
			dark++;
		else if (beam.strength() > 0 && shot.shows())
			hot++;
		if (shot.shows())
			longest = Math.max(longest, shot.length() - shot.tail());
		tail = Math.max(tail, beam.tail());
		COLOURS.add(beam.colours().body());
		return true;
	}

	@Nullable
	private static BeamRenderer.Beam plasma(RagePlasma plasma, BeamRenderer.Colours red, float partialTick) {
		Vec3 moving = plasma.getDeltaMovement();
		double speed = moving.length();
		if (speed < 0.001)
			return null;
		double length = Math.min(PLASMA_LENGTH, speed * (plasma.tickCount + partialTick));
		if (length < 0.05)
			return null;
		Vec3 head = plasma.getPosition(partialTick).add(0, 0.12, 0);
		return new BeamRenderer.Beam(PLASMA_IDS + plasma.getId(), head.subtract(moving.scale(length / speed)), head, PLASMA.halfWidth(), PLASMA.neck(),
				red, PLASMA.strength(), plasma.tickCount + partialTick, 0, BOLT_SOFT, 1, 0, 1, false);
	}

	/**
	 * Casts against block colliders, ignoring fluids, from start to 0.75 blocks past end, so a
	 * target just short of a wall still lands.
	 */
	private static boolean touches(ClientLevel level, Vec3 start, Vec3 end) {
		Vec3 way = end.subtract(start);
		double length = way.length();
		if (length < 1.0E-4)
			return false;
		Vec3 past = end.add(way.scale(TOUCH_PAST / length));
		return level.clip(new ClipContext(start, past, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()))
				.getType() == HitResult.Type.BLOCK;
	}

	// Scrambles an id into a well-spread seed.
	private static long mixed(long value) {
		long mixed = value * 0x9E3779B97F4A7C15L;
		mixed = (mixed ^ (mixed >>> 33)) * 0xFF51AFD7ED558CCDL;
		return mixed ^ (mixed >>> 33);
	}

	private static Vec3 eye() {
		return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
	}

	/**
	 * True when the players or master volume is zero; then no hums or fade sounds start.
	 */
	public static boolean muted() {
		Options options = Minecraft.getInstance().options;
		return options.getSoundSourceVolume(SoundSource.PLAYERS) <= 0 || options.getSoundSourceVolume(SoundSource.MASTER) <= 0;
	}

	/**
	 * Blocks per tick the back end moves, at least 1, with winds below 1 counted as 1: length 10
	 * over 5 winds gives 2, length 3 gives 1.
	 */
	private static float speed(double length, float winds) {
		return (float) Math.max(1, length / Math.max(1, winds));
	}

	/**
	 * A beam from open: it follows its suppliers while it opens and holds, then freezes its ends
	 * and winds its back end forward until gone.
	 */
	private static final class Live {

		final long id;
		final ClientLevel level;
		final Supplier<Vec3> from;
		final Supplier<Vec3> to;
		final BeamRenderer.Colours colours;
		final Style style;
		@Nullable
		final Entity source;
		final boolean lands;
		final boolean sparks;
		int age;
		/**
		 * Age at which winding starts; pulled forward to now when the source entity is removed or
		 * changes level.
		 */
		float windAt;
		/**
		 * Ends captured one tick before winding, so the wind-down runs over a fixed segment.
		 */
		@Nullable
		Vec3 heldFrom;
		@Nullable
		Vec3 heldTo;
		/**
		 * Start, direction and length at first arrival, kept for lights.
		 */
		@Nullable
		Vec3 litFrom;
		@Nullable
		Vec3 litAim;
		Vec3 middle;
		double litReach;
		/**
		 * Blocks the back end has moved since winding began.
		 */
		float tail;
		@Nullable
		BeamSound hum;
		/**
		 * Set when this tick started a hum; RingBeams.tick reads and clears it.
		 */
		boolean startedHum;
		/**
		 * faded marks the fade handled once; cooled marks the cool-down effect played once.
		 */
		boolean faded;
		boolean cooled;

		Live(long id, ClientLevel level, Supplier<Vec3> from, Supplier<Vec3> to, Vec3 start, Vec3 end, BeamRenderer.Colours colours, Style style, @Nullable Entity source) {
			this.id = id;
			this.level = level;
			this.from = from;
			this.to = to;
			this.colours = colours;
			this.style = style;
			this.source = source;
			this.windAt = style.opens() + style.holds();
			this.middle = start.add(end).scale(0.5);
			// ON_BLOCKS is decided once here, from the opening ends.
			this.lands = switch (style.landing()) {
				case NONE -> false;
				case ON_BLOCKS -> touches(level, start, end);
				case ALWAYS, AT_RING -> true;
			};
			this.sparks = lands && style.landing() != Landing.AT_RING;
		}

		@Nullable
		Vec3 start() {
			return heldFrom != null ? heldFrom : from.get();
		}

		@Nullable
		Vec3 end() {
			return heldTo != null ? heldTo : to.get();
		}

		/**
		 * Returns false once done. Example, FIST over 10 blocks that lands: windAt 8, ends freeze
		 * at age 7, speed 2, runs 5, gone 10. Landing effects play at ages 4 to 13, the cool-down
		 * at age 18, and tick returns false at age 20.
		 */
		boolean tick(Vec3 eye, boolean quiet, boolean roomToHum) {
			age++;

			if (source != null && (source.isRemoved() || source.level() != level) && windAt > age)
				windAt = age;

			if (heldFrom == null && age + 1 >= windAt) {
				heldFrom = from.get();
				heldTo = to.get();
			}

			Vec3 start = start(), end = end();
			if (start == null || end == null)
				return false;

			double length = start.distanceTo(end);
			// Coincident ends aim straight down.
			Vec3 aim = length > 1.0E-4 ? end.subtract(start).scale(1 / length) : new Vec3(0, -1, 0);
			this.middle = start.add(end).scale(0.5);

			float speed = RingBeams.speed(length, style.winds());
			float winding = age - windAt;
			float runs = (float) length / speed;
			tail = winding > 0 ? winding * speed : 0;
			boolean arrived = age >= style.opens();
			float gone = runs + (lands ? 5 : 0);

			// Lighting is captured once, on the first arrived tick, and only for lit, non-dark
			// styles lasting at least 10 ticks.
			if (arrived && litFrom == null && style.lit() && !colours.dark() && style.shows() >= LIT_FOR) {
				litFrom = start;
				litAim = aim;
				litReach = length;
			}

			// Spark-landing beams flash each tick from arrival until the back end reaches the end,
			// then cool once when the spot has faded.
			if (sparks && arrived)
				if (winding <= runs)
					BeamFx.landing(end, aim, colours, style.power(), Math.max(0.3, 2 * style.halfWidth()),
							(age - Math.round(style.opens())) + FLASH_LATER, false);
				else if (!cooled && winding >= gone) {
					cooled = true;
					BeamFx.cooled(end, aim, 0, colours, false);
				}

			if (style.hums() && style.shows() >= LIT_FOR)
				sound(eye, start, quiet, roomToHum, winding);

			return winding <= gone + 1;
		}

		/**
		 * Before winding, the hum starts once, within 32 blocks of the middle and only with room
		 * and sound on, then follows the middle each tick. On the first winding tick it winds the
		 * hum down into ENDING and plays the fade within 32 blocks of the start; faded keeps both
		 * from running again.
		 */
		private void sound(Vec3 eye, Vec3 start, boolean quiet, boolean roomToHum, float winding) {
			float volume = 0.35f + 0.25f * style.strength();
			float pitch = 1.3f - 0.4f * style.strength();
			if (winding < 0) {
				if (hum == null && !faded && !quiet && roomToHum && eye.distanceToSqr(middle) < 1024) {
					// Holds the middle as it is now; heard is then given a supplier that reads the
					// current field.
					Vec3 place = middle;
					hum = new BeamSound(GLSounds.POWER_BEAM.get(), SoundSource.PLAYERS, () -> place, volume, pitch, ticks);
					Minecraft.getInstance().getSoundManager().play(hum);
					startedHum = true;
				}
				if (hum != null)
					hum.heard(() -> middle, volume, pitch);
				return;
			}
			if (faded)
				return;
			faded = true;
			if (hum != null) {
				hum.windDown();
				ENDING.add(hum);
				hum = null;
			}
			if (!quiet && eye.distanceToSqr(start) < 1024)
				Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(GLSounds.POWER_BEAM_FADE.get(), SoundSource.PLAYERS,
						0.5f + 0.5f * style.strength(), 1.2f - 0.3f * style.strength(), SoundInstance.createUnseededRandom(),
						start.x, start.y, start.z));
		}

		/**
		 * Partial-tick view: before winding, the live suppliers are used. Once winding, behind
		 * grows by speed per tick, drain ramps to full over 4 ticks, and a landing spot fades over
		 * 5 ticks after the back end reaches the end. A start within 2.5 blocks of the eye raises
		 * drain to at least 1 - (d/2.5)², e.g. 0.75 at 1.25 blocks.
		 */
		@Nullable
		BeamRenderer.Beam drawn(float partialTick, Vec3 eye) {
			float now = age + partialTick;
			float winding = now - windAt;
			Vec3 start = winding >= 0 && heldFrom != null ? heldFrom : from.get();
			Vec3 end = winding >= 0 && heldTo != null ? heldTo : to.get();
			if (start == null || end == null)
				return null;

			double length = start.distanceTo(end);
			float drain = 0;
			float spot = lands ? 1 : 0;
			float behind = 0;
			if (winding > 0) {
				float speed = RingBeams.speed(length, style.winds());
				behind = winding * speed;
				drain = Mth.clamp(winding / 4, 0, 1);
				if (lands)
					spot = 1 - Mth.clamp(((winding - (float) length / speed) / 5), 0, 1);
			}

			float near = (float) start.distanceTo(eye) / NEAR_EYE;
			if (near < 1)
				drain = Math.max(drain, 1 - near * near);

			return new BeamRenderer.Beam(id, start, end, style.halfWidth(), style.neck(), colours, style.strength(), now, style.opens(), behind,
					drain, spot, 1, lands);
		}

		/**
		 * Stops the hum at once; used when a beam is evicted or cleared.
		 */
		void silence() {
			if (hum != null)
				hum.end();
			hum = null;
		}

		/**
		 * Lets the hum wind down in ENDING instead of cutting it.
		 */
		void finish() {
			if (hum != null) {
				hum.windDown();
				ENDING.add(hum);
				hum = null;
			}
		}
	}

	/**
	 * A segment of bounded length riding a Path for life ticks, removed by tick once age passes
	 * life.
	 */
	private static final class Bolt {

		final long id;
		final ClientLevel level;
		final Path path;
		final double length;
		final BeamRenderer.Colours colours;
		final Style style;
		final int life;
		int age;

		Bolt(long id, ClientLevel level, Path path, double length, BeamRenderer.Colours colours, Style style, int life) {
			this.id = id;
			this.level = level;
			this.path = path;
			this.length = length;
			this.colours = colours;
			this.style = style;
			this.life = life;
		}

		/**
		 * The head is the path at now, capped at life, and the direction comes from the path 0.3
		 * ticks earlier. The segment runs back along that direction for the lesser of length and
		 * the head's distance from the path start, so it grows out of the start. Null when the
		 * head has not moved or the reach is under 0.05.
		 */
		@Nullable
		BeamRenderer.Beam drawn(float partialTick) {
			float now = Math.min(age + partialTick, life);
			Vec3 head = path.at(now);
			Vec3 back = path.at(Math.max(0, now - 0.3f));
			Vec3 way = head.subtract(back);
			double step = way.length();
			if (step < 1.0E-4)
				return null;
			double reach = Math.min(length, head.distanceTo(path.at(0)));
			if (reach < 0.05)
				return null;
			return new BeamRenderer.Beam(id, head.subtract(way.scale(reach / step)), head, style.halfWidth(), style.neck(), colours,
					style.strength(), now, 0, BOLT_SOFT, 1, 0, 1, false);
		}
	}

	/**
	 * A flare (fills 0, fixed life) or a charge (fills above 0) that grows while held and shrinks
	 * away when let go.
	 */
	private static final class Glare {

		final long id;
		/**
		 * Spread from the id; renderPixels uses its low byte.
		 */
		final long seed;
		@Nullable
		final ClientLevel level;
		final Supplier<Vec3> at;
		final float size;
		final float strength;
		final BeamRenderer.Colours colours;
		final int life;
		final int fills;
		@Nullable
		final IntPredicate holds;
		final boolean lights;
		final boolean pixel;
		int age;
		/**
		 * letGoAt and lastSize record when a charge was released and how big it was then, for its
		 * shrink.
		 */
		int letGoAt;
		boolean letGo;
		float lastSize;
		/**
		 * Charge position read on its first tick, used for its light.
		 */
		@Nullable
		Vec3 still;

		Glare(long id, Supplier<Vec3> at, float size, BeamRenderer.Colours colours, float strength, int life, int fills,
				@Nullable IntPredicate holds, boolean lights, boolean pixel) {
			this.id = id;
			this.seed = mixed(id);
			this.level = Minecraft.getInstance().level;
			this.at = at;
			this.size = size;
			this.colours = colours;
			this.strength = strength;
			this.life = life;
			this.fills = fills;
			this.holds = holds;
			this.lights = lights;
			this.pixel = pixel;
		}

		/**
		 * Flares live while age is below life. A charge is released when its predicate fails, or
		 * with none once age exceeds fills + 1, then lives 3 more ticks; unreleased it ends at
		 * fills + 40.
		 */
		boolean tick() {
			age++;
			if (fills <= 0)
				return age < life;

			if (still == null)
				still = at.get();
			if (!letGo && (holds != null ? !holds.test(age) : age > fills + 1)) {
				letGo = true;
				letGoAt = age;
				lastSize = grown(age);
			}
			if (letGo)
				return age - letGoAt <= LET_GO_TICKS;
			return age < fills + 40;
		}

		float filled(float time) {
			return Mth.clamp(time / fills, 0, 1);
		}

		/**
		 * Goes from 0.2 of size at the start to full when filled, with cubic ease and a 10% wobble
		 * whose rate rises from 0.5 to 1.4 as it fills.
		 */
		float grown(float time) {
			float filled = filled(time);
			return size * (0.2f + 0.8f * Ease.outCubic(filled)) * (1 + 0.1f * Mth.sin(time * (0.5f + 0.9f * filled)));
		}

		/**
		 * Plain flares grow with overshoot over min(3, life/3) ticks and shrink over the last
		 * min(6, 2·life/3), with a 12% wobble; life 6 gives 2 ticks up and 4 down. A released
		 * charge shrinks linearly from lastSize to 0 over 3 ticks.
		 */
		float size(float partialTick) {
			float time = age + partialTick;
			if (fills > 0)
				return letGo ? lastSize * (1 - Mth.clamp((time - letGoAt) / LET_GO_TICKS, 0, 1)) : grown(time);
			float grow = Math.min(GROW_TICKS, life / 3f);
			float shrink = Math.min(SHRINK_TICKS, life * 2f / 3f);
			return size * Ease.outBack(Math.min(1, (time / grow))) * (1 - Ease.smoothstep(life - shrink, life, time)) * (1 + 0.12f * Mth.sin(time * 0.9f));
		}

		/**
		 * A charge brightens from 0.15 of strength at the start to 0.4125 at three-quarters
		 * filled, reaching full strength when filled.
		 */
		float strength(float partialTick) {
			if (fills <= 0)
				return strength;
			float filled = filled(age + partialTick);
			return strength * (0.15f + 0.35f * filled + 0.5f * Ease.smoothstep(0.75f, 1, filled));
		}

		/**
		 * Light level 4, 8 or 12 by thirds of fill, e.g. half filled gives 8.
		 */
		int lightLevel() {
			float filled = filled(age);
			return filled < 1 / 3f ? 4 : filled < 2 / 3f ? 8 : 12;
		}
	}
}
