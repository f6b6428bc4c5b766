/*
 * Ties a ring to its owner by UUID and keeps the owner's name as it was at binding. The disk codec
 * stores the name under the key "name". The network codec caps the name at 64 characters.
 * Ownership checks compare only the UUID, so a later name change keeps the bond valid.
 */
package io.github.priteto.createlanterns.ring;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;

/**
 * Привязка ядра к владельцу.
 *
 * @param owner     Владелец
 * @param ownerName Имя владельца на момент привязки
 */
public record RingBond(UUID owner, String ownerName) {
    public static final Codec<RingBond> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(RingBond::owner),
            Codec.STRING.fieldOf("name").forGetter(RingBond::ownerName)
    ).apply(i, RingBond::new));

    public static final StreamCodec<ByteBuf, RingBond> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, RingBond::owner,
            ByteBufCodecs.stringUtf8(64), RingBond::ownerName,
            RingBond::new
    );

    public static RingBond of(Player player) {
        return new RingBond(player.getUUID(), player.getGameProfile().getName());
    }

    public boolean isBearer(Player player) {
        // Only the UUID decides; the stored name is ignored.
        return owner.equals(player.getUUID());
    }
}
