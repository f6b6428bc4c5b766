package io.github.priteto.createlanterns.foundry;

import com.mojang.serialization.Codec;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The grade of a completed forging, judged from the heat, the blowing bellows and the
 * focus. Stored on the forged ring as {@link GLDataComponents#FORGE_QUALITY} — absence
 * means {@link #FINE}. The capacity each grade gives comes from the foundry config.
 */
public enum ForgeQuality implements StringRepresentable {
	/** Forged too cold or with too few bellows blowing. */
	FLAWED(ChatFormatting.GRAY),
	/** Forged at the needed heat with enough bellows — a proper ring. */
	FINE(ChatFormatting.WHITE),
	/** Forged at the masterwork heat with enough focus. */
	MASTERWORK(ChatFormatting.GOLD);

	/**
	 * Saved by the lower-case constant name ("flawed", "fine", "masterwork"), so renaming a
	 * constant orphans rings already stored with the old name.
	 */
	public static final Codec<ForgeQuality> CODEC = StringRepresentable.fromEnum(ForgeQuality::values);

	/**
	 * The wire id is the ordinal, so reordering constants changes what clients decode. An
	 * out-of-range id is clamped rather than rejected: 7 reads as MASTERWORK and -1 as FLAWED.
	 */
	public static final StreamCodec<ByteBuf, ForgeQuality> STREAM_CODEC =
			ByteBufCodecs.idMapper(id -> values()[Math.clamp(id, 0, values().length - 1)], ForgeQuality::ordinal);

	public final ChatFormatting style;

	ForgeQuality(ChatFormatting style) {
		this.style = style;
	}

	@Override
	public String getSerializedName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The grade's translated name, in its colour. */
	public Component title() {
		return Component.translatable("foundry.createlanterns.quality." + getSerializedName())
				.withStyle(style);
	}

	/** The capacity factor this grade gives the ring — from config, except FINE's full 1.0. */
	public float capacity() {
		var foundrySettings = GLConfig.SERVER.foundry();
		return switch (this) {
			case FLAWED -> foundrySettings.flawedCapacity();
			case FINE -> 1.0F;
			case MASTERWORK -> foundrySettings.masterworkCapacity();
		};
	}

	public static ForgeQuality of(ItemStack ring) {
		// With the foundry edition off, every ring reads as FINE whatever grade it stores.
		if (!Edition.foundry()) return FINE;
		var stored = ring.get(GLDataComponents.FORGE_QUALITY);
		return stored == null ? FINE : stored;
	}

	/** Set, dressing the ring to match — {@link #FINE} leaves it plain. */
	public static void set(ItemStack ring, ForgeQuality quality) {
		// FINE is kept as absence, so a FINE ring carries the same components as one never graded.
		if (quality == FINE) ring.remove(GLDataComponents.FORGE_QUALITY);
		else ring.set(GLDataComponents.FORGE_QUALITY, quality);
	}

	/**
	 * The grade from the heat against what the ring needs, the number of blowing
	 * bellows and the focus fraction. Pure — testable.
	 */
	public static ForgeQuality judge(float heat, int needs, int blowing, float focus,
									 int masterworkHeat, int flawedMargin, float masterworkFocus) {
		// Checked before MASTERWORK, so three bellows make a ring FLAWED at any heat. The heat
		// floor is relative to the ring's need: with needs 1000 and margin 50, a heat of 1049 is
		// FLAWED and 1050 passes.
		if (blowing < 4 || heat < needs + flawedMargin) return FLAWED;
		// Heat and focus must both reach their marks. masterworkHeat is absolute, not added to
		// needs.
		if (heat >= masterworkHeat && focus >= masterworkFocus) return MASTERWORK;
		return FINE;
	}

	/** The live grade, read off the basin and config — {@link #judge(float, int, int, float, int, int, float)} over what the forge answers. */
	public static ForgeQuality judge(Level level, BlockPos basin, ItemStack ring) {
		var f = GLConfig.SERVER.foundry();
		return judge(
				FoundryHeat.heat(level, basin),
				FoundryHeat.needed(ring),
				Foundry.countBlowingBellows(level, basin),
				focusFraction(level, basin),
				f.masterworkHeat(), f.flawedMargin(), f.masterworkFocus());
	}

	/** The fill fraction of the battery at the basin's focus spot — 0 if none. */
	public static float focusFraction(Level level, BlockPos basin) {
		return level.getBlockEntity(Foundry.focusAt(basin))
				instanceof PowerBatteryBlockEntity battery ? battery.reservoirFraction() : 0.0F;
	}

	/** The tooltip line for a graded ring's grade — absent for plain FINE rings. */
	public static @Nullable Component tooltip(ItemStack ring) {
		ForgeQuality q = of(ring);
		if (q == FINE) return null;
		// The capacity is shown as a whole percent, e.g. 0.85 shows as 85.
		return Component.translatable("item.createlanterns.power_ring.quality." + q.getSerializedName(),
				Math.round(q.capacity() * 100)).withStyle(q.style);
	}
}
