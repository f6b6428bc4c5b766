package io.github.priteto.createlanterns.foundry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.ring.RingBond;
import io.github.priteto.createlanterns.ring.RingItem;
import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The maker's mark — who forged a ring, stored in {@link GLDataComponents#FORGED_BY}.
 * Pure provenance: shown in the tooltip, nothing more.
 */
public record ForgedBy(UUID who, String name) {
	public static final Codec<ForgedBy> CODEC = RecordCodecBuilder.create(i -> i.group(
			UUIDUtil.CODEC.fieldOf("who").forGetter(ForgedBy::who),
			Codec.STRING.fieldOf("name").forGetter(ForgedBy::name)
	).apply(i, ForgedBy::new));

	public static final StreamCodec<ByteBuf, ForgedBy> STREAM_CODEC = StreamCodec.composite(
			UUIDUtil.STREAM_CODEC, ForgedBy::who,
			ByteBufCodecs.stringUtf8(64), ForgedBy::name,
			ForgedBy::new);

	/** The reach of "nearest player" to credit for a cast with no bonded ring. */
	public static final double REACH = 12.0;

	public static ForgedBy of(Player player) {
		return new ForgedBy(player.getUUID(), player.getGameProfile().getName());
	}

	public static @Nullable ForgedBy of(ItemStack stack) {
		return stack.get(GLDataComponents.FORGED_BY);
	}

	public boolean is(Player player) {
		// Matched by UUID only, so a player who has since renamed still matches a mark whose
		// stored name is stale.
		return who.equals(player.getUUID());
	}

	/**
	 * Who is credited with this forging: the owner of the copied ring's bond if it has
	 * one, otherwise the nearest non-spectator within {@link #REACH} of the basin, if any.
	 */
	public static @Nullable ForgedBy forger(Level level, BlockPos basin, @Nullable ItemStack copied) {
		// A bonded copied ring always wins, even when its owner is nowhere near the basin.
		RingBond bond = copied == null ? null : RingItem.bond(copied);
		if (bond != null) return new ForgedBy(bond.owner(), bond.ownerName());
		Vec3 at = Vec3.atCenterOf(basin);
		// Spectators are never credited. With nobody else within 12 blocks of the basin's centre,
		// the cast gets no mark.
		var near = level.getNearestPlayer(at.x, at.y, at.z, REACH, player -> !player.isSpectator());
		return near == null ? null : of(near);
	}

	/** The tooltip line naming the maker — absent if the stack has no mark. */
	public static @Nullable Component tooltip(ItemStack stack) {
		ForgedBy maker = of(stack);
		return maker == null ? null
				: Component.translatable("item.createlanterns.power_ring.forged_by", maker.name())
						.withStyle(ChatFormatting.GRAY);
	}
}
