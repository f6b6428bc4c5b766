package io.github.priteto.createlanterns.ring;

import com.mojang.serialization.Codec;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;

/**
 * Which look a ring renders with. Settled once per ring and kept afterwards.
 */
public enum SuitStyle implements StringRepresentable {
    /** Drawn look, available only for the lights in the drawn set. */
    DRAWN,
    /** V4 armor, the fallback look. */
    V4;

    /**
     * Saved by lower-case name, so renaming a constant breaks stored rings.
     */
    public static final Codec<SuitStyle> CODEC = StringRepresentable.fromEnum(SuitStyle::values);

    /**
     * Out-of-range ids clamp to the ends: negative decodes to DRAWN, anything above 1 decodes to
     * V4.
     */
    public static final StreamCodec<ByteBuf, SuitStyle> STREAM_CODEC =
            ByteBufCodecs.idMapper(i -> SuitStyle.values()[Math.clamp(i, 0, 1)], SuitStyle::ordinal);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }


    /** Lights that have a V4 look. */
    private static final Set<String> V4_LIGHTS =
            Set.of("red", "orange", "yellow", "green", "blue", "indigo", "violet",
                    "ultraviolet", "gold", "black", "white", "xbox", "playstation", "steam", "whatsapp", "miku");

    /** Lights that have a drawn look. */
    private static final Set<String> SECOND_V4_LIGHTS = Set.of("xbox");

    /** Whether this style exists for the given light. */
    public boolean has(String light) {
        // DRAWN checks SECOND_V4_LIGHTS and V4 checks V4_LIGHTS.
        return (this == DRAWN ? SECOND_V4_LIGHTS : V4_LIGHTS).contains(light);
    }

    /** The other style. */
    public SuitStyle other() {
        return this == DRAWN ? V4 : DRAWN;
    }

    /** This style, or the other one when only the other exists for the given light. */
    public SuitStyle or(String light) {
        // Keeps this style unless it is missing for the light and the other style exists. If
        // neither exists, this style is returned unchanged.
        return !has(light) && other().has(light) ? other() : this;
    }

    /** Whether this edition has only the V4 suit. */
    public static boolean isV4Only() {
        return Edition.hasSingleSuit();
    }

    /**
     * Picks a style for a light: drawn only when the light has a drawn look, the edition is not
     * V4-only and the coin comes up false; V4 otherwise.
     */
    public static SuitStyle choose(String light, boolean isV4Only, boolean coin) {
        // The coin must be false for DRAWN, so an eligible light gets it about half the time when
        // the coin is random.
        return DRAWN.has(light) && !isV4Only && !coin ? DRAWN : V4;
    }

    /** The style used when a ring has none set. */
    public static SuitStyle fallback() {
        return V4;
    }

    /** The style a ring shows: its stored style adjusted by {@link #or}, or the fallback. */
    public static SuitStyle of(ItemStack ring) {
        SuitStyle given = ring.get(GLDataComponents.SUIT_STYLE);
        // A stored style is re-checked against the light each time, so an unsupported stored style
        // falls back to the other one.
        return given != null ? given.or(RingItem.spectrum(ring).name()) : fallback();
    }

    /**
     * Settles a ring's look by the {@link #choose} rule, once: a ring with a style already keeps it.
     * Returns whether a style was set.
     */
    public static boolean settle(ItemStack ring, RandomSource random) {
        // Non-rings and rings that already have a style are left untouched, which keeps the first
        // pick permanent.
        if (!(ring.getItem() instanceof RingItem item) || ring.has(GLDataComponents.SUIT_STYLE)) return false;
        ring.set(GLDataComponents.SUIT_STYLE, choose(item.spectrum().name(), isV4Only(), random.nextBoolean()));
        return true;
    }

}
