/*
 * Carries an achievement name, a points value and a display time in seconds as a custom network
 * payload, encoded field by field in that order.
 */
package io.github.priteto.createlanterns.network;

import io.github.priteto.createlanterns.CreateLanterns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** An Xbox-style achievement: its name, points and how many seconds to show it. */
public record XboxAchievementPayload(String achievement, int points, int seconds)
        implements CustomPacketPayload {

    public static final Type<XboxAchievementPayload> TYPE = new Type<>(CreateLanterns.id("xbox_achievement"));

    /**
     * STRING_UTF8 uses its default length cap. Both ints are VAR_INT, so small values such as 10
     * take one byte, while any negative value takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, XboxAchievementPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, XboxAchievementPayload::achievement,
                    ByteBufCodecs.VAR_INT, XboxAchievementPayload::points,
                    ByteBufCodecs.VAR_INT, XboxAchievementPayload::seconds,
                    XboxAchievementPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
