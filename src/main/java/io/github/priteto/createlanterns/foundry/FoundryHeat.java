package io.github.priteto.createlanterns.foundry;

import com.mojang.serialization.Codec;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * How hot the forge runs — the basin's heat climbs or falls toward what the burner
 * under it gives, and a great forge's bellows add to it.
 * <p>
 * A crucible turns around in seconds; a great forge takes a minute, hastened by
 * draught. The heat is read as a number by displays and as a
 * {@link #COMPARATOR_FULL_HEAT comparator} signal, and as a colour elsewhere.
 * <p>
 * These reads take the block position, not a handler, since heat is basin state.
 */
public final class FoundryHeat {
	/** Room temperature — the heat of a cold forge. */
	public static final float AMBIENT = 25.0F;
	/** The heat a heated blaze burner gives. */
	public static final float HEATED = 1000.0F;
	/** The heat a superheated blaze burner gives. */
	public static final float SUPERHEATED = 1400.0F;
	/** Heat a great forge gains per unit of draught from its bellows. */
	public static final float BELLOWS_HEAT = 75.0F;
	/** Seconds for a crucible to close the gap to its target by a factor of e. */
	public static final float CRUCIBLE_SECONDS = 12.0F;
	/** Seconds for a great forge (or no forge) to close the gap to its target by a factor of e, before draught. */
	public static final float GREAT_SECONDS = 60.0F;
	/** Each unit of draught speeds a great forge by this much. */
	public static final float DRAUGHT_SPEEDUP = 0.5F;
	/** Minimum heating, °/second at unit config speed — the heat never stalls on the asymptote. */
	public static final float MIN_HEAT_RATE = 5.0F;

	/** Ticks between heat updates. */
	public static final int EVERY = 10;

	/** 1500 °C gives a full comparator signal. */
	public static final float COMPARATOR_FULL_HEAT = 1500.0F;

	/** Less than this from target counts as steady. */
	public static final float STEADY = 1.0F;

	/** °C below {@link ForgeFailure#overheat()} at which the forge starts warning. */
	public static final float WARNING_MARGIN = 150.0F;

	/** Warning effect strength at the very start of the margin, rising to full at the overheat point. */
	public static final float WARNING_SPARKS = 0.15F;

	private FoundryHeat() {
	}

	/** Which way the heat is moving relative to its target. */
	public enum Trend {
		HEATING, COOLING, STEADY
	}

	/**
	 * Heat storage on the basin: the live value and the value last sent to clients.
	 */
	public interface Heated {
		float createlanterns$heat();

		void createlanterns$setHeat(float value);

		float createlanterns$toldHeat();

		void createlanterns$setToldHeat(float value);
	}

	/** What the burner under the forge gives, in degrees. */
	public static float burnerHeat(BlazeBurnerBlock.HeatLevel level) {
		// Ordered checks: SEETHING and above give SUPERHEATED, FADING up to it give HEATED,
		// anything below FADING is ambient.
		if (level.isAtLeast(BlazeBurnerBlock.HeatLevel.SEETHING)) return SUPERHEATED;
		if (level.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING)) return HEATED;
		return AMBIENT;
	}

	/**
	 * The heat a forge of {@code tier} on {@code burner} heads for: ambient with no forge,
	 * the burner's heat for a crucible or an unlit great forge, plus the bellows' share of
	 * {@code draught} for a lit great forge. Pure — testable.
	 */
	public static float target(@Nullable Foundry.Tier tier, float burner, float draught) {
		if (tier == null) return AMBIENT;
		// Bellows add only to a lit great forge. An unlit one stays at the burner's ambient heat.
		// Example: 1000 with draught 2 heads for 1000 + 75 × 2 = 1150.
		if (tier != Foundry.Tier.GREAT || burner <= AMBIENT) return burner;
		return burner + BELLOWS_HEAT * Math.max(0.0F, draught);
	}

	/**
	 * Seconds to close the gap by a factor of e under {@code speed} (config's heat speed) —
	 * fixed for a crucible, shortened by draught for a great forge. Pure — testable.
	 */
	public static float seconds(@Nullable Foundry.Tier tier, float draught, float speed) {
		// Example: a great forge with draught 2 takes 60 / (1 + 0.5 × 2) = 30 s, and at speed 2
		// that becomes 15 s. Negative draught counts as none.
		float seconds = tier == Foundry.Tier.CRUCIBLE ? CRUCIBLE_SECONDS
				: tier == Foundry.Tier.GREAT ? GREAT_SECONDS / (1.0F + DRAUGHT_SPEEDUP * Math.max(0.0F, draught))
				: GREAT_SECONDS;
		// Speed is floored at 0.01 so a zero or negative config speed cannot divide by zero or
		// flip the sign.
		return seconds / Math.max(0.01F, speed);
	}

	/**
	 * One step toward {@code target}: exponential, moving at least
	 * {@link #MIN_HEAT_RATE}/second so it never stalls short, and never overshooting.
	 * A non-finite heat jumps straight to the target. Pure — testable.
	 */
	public static float step(float heat, float target, float seconds, float elapsed, float speed) {
		// NaN or infinite heat cannot be stepped, since every comparison and sum with it stays
		// non-finite.
		if (!Float.isFinite(heat)) return target;
		float gap = target - heat;
		// Returning the same value lets tick see no change and skip its save and sync.
		if (gap == 0.0F) return heat;
		// Example: gap 100, elapsed 0.5, seconds 12 gives 100 × (1 − e^(−0.0417)) ≈ 4.1°. That
		// beats the 2.5° floor at speed 1. With a gap of 10 the exponential gives only 0.41°, so
		// the floor's 2.5° is used instead.
		float relaxed = gap * (1.0F - (float) Math.exp(-elapsed / Math.max(0.01F, seconds)));
		float floor = Math.copySign(MIN_HEAT_RATE * Math.max(0.01F, speed) * elapsed, gap);
		float moved = Math.abs(relaxed) >= Math.abs(floor) ? relaxed : floor;
		// Snapping to the target once the move would reach or pass it keeps the floor from
		// overshooting.
		return Math.abs(moved) >= Math.abs(gap) ? target : heat + moved;
	}

	/** Where the heat stands against its target — already there, gaining, losing. */
	public static Trend trend(float heat, float target) {
		if (Math.abs(target - heat) < STEADY) return Trend.STEADY;
		return target > heat ? Trend.HEATING : Trend.COOLING;
	}

	/**
	 * Comparator signal: 0 at or below ambient, rising to 15 at
	 * {@link #COMPARATOR_FULL_HEAT}. Pure — testable.
	 */
	public static int signal(float heat) {
		if (heat <= AMBIENT) return 0;
		// Example: 760 °C gives floor(15 × 735 / 1475) = floor(7.47) = 7. Heat past 1500 clamps to
		// 15.
		return Mth.clamp((int) Math.floor(15.0 * (heat - AMBIENT) / (COMPARATOR_FULL_HEAT - AMBIENT)), 0, 15);
	}

	/** Glow colour stops: each heat and the colour at it. */
	private static final float[] GLOW_HEATS = {AMBIENT, 500.0F, 900.0F, 1200.0F, 1500.0F, 1750.0F};
	/**
	 * Must match GLOW_HEATS one for one, and the heats must ascend, or the blend below picks the
	 * wrong pair.
	 */
	private static final int[] GLOW_COLOURS = {0xA0A0A0, 0xB0402A, 0xF06A1E, 0xFFA640, 0xFFD878, 0xFFF4D8};

	/**
	 * The forge's colour at {@code heat}, cold grey to white — grey at or below ambient,
	 * blended between the stops above it. Pure — testable.
	 */
	public static int colour(float heat) {
		// Written as !(heat > …) so NaN also falls to the first colour. Heat above the last stop
		// keeps the last colour.
		if (!(heat > GLOW_HEATS[0])) return GLOW_COLOURS[0];
		for (int i = 1; i < GLOW_HEATS.length; i++) {
			if (heat <= GLOW_HEATS[i]) {
				// Example: 700 lies halfway from 500 to 900, so t = 0.5.
				float t = (heat - GLOW_HEATS[i - 1]) / (GLOW_HEATS[i] - GLOW_HEATS[i - 1]);
				return Spectrum.Palette.mix(GLOW_COLOURS[i - 1], GLOW_COLOURS[i], t);
			}
		}
		return GLOW_COLOURS[GLOW_COLOURS.length - 1];
	}

	/** The forge's config heat speed, read fresh. */
	public static float speed() {
		return GLConfig.SERVER.foundry().heatSpeed();
	}

	/**
	 * The heat the basin holds — ambient if it stores none.
	 */
	public static float heat(Level level, BlockPos basin) {
		return level.getBlockEntity(basin) instanceof Heated h ? h.createlanterns$heat() : AMBIENT;
	}

	/**
	 * What the forge heads for right now — the burner heat, shaped by the tier.
	 */
	public static float target(Level level, BlockPos basin) {
		var tier = Foundry.tier(level, basin);
		return target(tier,
				burnerHeat(BasinBlockEntity.getHeatLevelOf(level.getBlockState(basin.below()))),
				tier == Foundry.Tier.GREAT ? Foundry.heatDraught(level, basin) : 0.0F);
	}

	/** Which way the basin's heat is moving this instant. */
	public static Trend trend(Level level, BlockPos basin) {
		return trend(heat(level, basin), target(level, basin));
	}

	/** Set the heat directly, notifying the basin and syncing it on the server. */
	public static void set(Level level, BlockPos basin, float heat) {
		// Needs both the basin type, for notify and sync, and Heated, for storage. Anything else
		// is silently ignored.
		if (!(level.getBlockEntity(basin) instanceof BasinBlockEntity be) || !(be instanceof Heated h)) return;
		h.createlanterns$setHeat(heat);
		be.notifyChangeOfContents();
		be.setChanged();
		// The told heat is recorded here so tick does not resend a value just sent.
		if (!level.isClientSide) {
			h.createlanterns$setToldHeat(heat);
			be.sendData();
		}
	}

	/**
	 * One step of the heat — called from the basin's tick. A cold basin with no forge
	 * costs nothing; anything else moves toward what its {@link Foundry.Tier forge} makes
	 * of its burner and draught.
	 */
	public static void tick(ServerLevel level, BasinBlockEntity basin, @Nullable Foundry.Tier tier) {
		if (!Edition.foundry() || !(basin instanceof Heated h)) return;
		float heat = h.createlanterns$heat();
		// A basin with no forge still cools back toward ambient once it has been heated.
		if (tier == null && heat <= AMBIENT) return;
		var at = basin.getBlockPos();
		// The pace uses draught while the target uses heatDraught. These are separate reads of the
		// bellows.
		float draught = tier == Foundry.Tier.GREAT ? Foundry.draught(level, at) : 0.0F;
		float target = target(tier,
				burnerHeat(BasinBlockEntity.getHeatLevelOf(level.getBlockState(at.below()))),
				tier == Foundry.Tier.GREAT ? Foundry.heatDraught(level, at) : 0.0F);
		float speed = speed();
		// 0.5 s is EVERY's 10 ticks at 20 ticks a second, so changing one means changing the
		// other.
		float next = step(heat, target, seconds(tier, draught, speed), 0.5F, speed);
		// Called before the no-change return, so warnings continue while the heat holds steady
		// near the overheat point.
		warn(level, at, next, tier);
		if (next == heat) return;
		h.createlanterns$setHeat(next);
		basin.setChanged();
		// Neighbours are told only when the 0–15 level changes, not on every degree.
		if (signal(next) != signal(heat)) {
			level.updateNeighbourForOutputSignal(at, basin.getBlockState().getBlock());
		}
		// Crossing a mapped heat demand changes what the basin can make.
		if (crossesThreshold(heat, next)) basin.notifyChangeOfContents();
		// Sync only once the heat has moved a degree from what clients last saw, or has
		// reached its target. NaN passes no comparison, so an untold heat is always sent.
		float told = h.createlanterns$toldHeat();
		if (Float.isNaN(told) || Math.abs(next - told) >= 1.0F || next == target) {
			h.createlanterns$setToldHeat(next);
			basin.sendData();
		}
	}

	/**
	 * How near the forge stands to overheating, 0 (more than {@link #WARNING_MARGIN} below
	 * {@link ForgeFailure#overheat()}) to 1 (at or over it); 0 if overheating is off.
	 */
	public static float nearOverheat(float heat) {
		int point = ForgeFailure.overheat();
		if (point <= 0) return 0.0F;
		// Example: overheat 1600 and heat 1525 give 1 − 75 / 150 = 0.5.
		return Mth.clamp(1.0F - (point - heat) / WARNING_MARGIN, 0.0F, 1.0F);
	}

	/** Warning effects near the overheat point, scaled by {@link #nearOverheat}; the hiss plays for half of every 20 ticks. */
	private static void warn(ServerLevel level, BlockPos at, float heat, @Nullable Foundry.Tier tier) {
		float near = nearOverheat(heat);
		if (near <= 0.0F) return;
		Vec3 mouth = Vec3.atCenterOf(at).add(0.0, 0.4, 0.0);
		Vec3 top = Vec3.atCenterOf(at.above(tier == Foundry.Tier.GREAT ? 3 : 2));
		// Strength runs from 0.15 at the margin's start up to 1 at the overheat point.
		LightFx.send(level, LightFx.Kind.FOUNDRY_UNSTABLE, mouth, top, colour(heat), WARNING_SPARKS + (1.0F - WARNING_SPARKS) * near, false, 48.0);
		// Adding the position offsets each basin's phase, so neighbouring forges do not hiss in
		// step.
		if (Math.floorMod(level.getGameTime() + at.asLong(), 20L) < 10L) {
			level.playSound(null, at, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS,
					0.4F + 0.8F * near, 0.5F + 0.5F * near);
		}
	}

	/* ---- heat demands: what a fluid or item asks of the forge ---- */

	/**
	 * The heat, in °C, a fluid or item needs — looked up by registry key in a data map.
	 */
	public static final Codec<Integer> CELSIUS = ExtraCodecs.NON_NEGATIVE_INT;

	public static final DataMapType<Fluid, Integer> FLUIDS =
			DataMapType.builder(CreateLanterns.id("foundry_heat"), Registries.FLUID, CELSIUS).synced(CELSIUS, false).build();
	public static final DataMapType<Item, Integer> ITEMS =
			DataMapType.builder(CreateLanterns.id("foundry_heat"), Registries.ITEM, CELSIUS).synced(CELSIUS, false).build();

	public static void registerDataMaps(RegisterDataMapTypesEvent event) {
		if (!Edition.foundry()) return;
		event.register(FLUIDS);
		event.register(ITEMS);
	}

	private static <T> int of(Registry<T> registry, DataMapType<T, Integer> map, T thing) {
		var key = registry.getResourceKey(thing);
		// A thing with no registry key counts as needing no heat, the same as an unmapped one.
		var heat = key.isEmpty() ? null : registry.getData(map, key.get());
		return heat == null ? 0 : heat;
	}

	/** What making {@code item} asks of the forge — zero if empty or unmapped. */
	public static int needed(ItemStack item) {
		return item.isEmpty() ? 0 : of(BuiltInRegistries.ITEM, ITEMS, item.getItem());
	}

	/** What pouring {@code liquid} asks of the forge — zero if empty or unmapped. */
	public static int needed(FluidStack liquid) {
		return liquid.isEmpty() ? 0 : of(BuiltInRegistries.FLUID, FLUIDS, liquid.getFluid());
	}

	public static int needed(Fluid fluid) {
		return of(BuiltInRegistries.FLUID, FLUIDS, fluid);
	}

	/** The highest demand among the outputs — one demand sets what the whole batch asks. */
	public static int needed(List<ItemStack> made, List<FluidStack> poured) {
		int heat = 0;
		// Empty lists give 0. The batch demand is the single highest output, not a sum.
		for (ItemStack item : made) heat = Math.max(heat, needed(item));
		for (FluidStack liquid : poured) heat = Math.max(heat, needed(liquid));
		return heat;
	}

	/**
	 * Whether the heat moved across any mapped demand — above the lower heat, at or below
	 * the higher. Pure over the data maps.
	 */
	static boolean crossesThreshold(float from, float to) {
		float low = Math.min(from, to);
		float high = Math.max(from, to);
		for (int demand : BuiltInRegistries.FLUID.getDataMap(FLUIDS).values()) {
			// Half-open range (low, high], so the check works in both directions. Going 990 → 1000
			// crosses a demand of 1000; going 1000 → 1010 does not.
			if (demand > low && demand <= high) return true;
		}
		for (int demand : BuiltInRegistries.ITEM.getDataMap(ITEMS).values()) {
			if (demand > low && demand <= high) return true;
		}
		return false;
	}
}
