// Stand-in for Sable's sub-level loading ticket type: a named kind of force-load ticket with its value codec.
package dev.ryanhcode.sable.api.sublevel.ticket;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;

public final class SubLevelLoadingTicketType<T> {
    private final ResourceLocation id;
    private final Codec<T> codec;

    private SubLevelLoadingTicketType(ResourceLocation id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public static <T> SubLevelLoadingTicketType<T> create(ResourceLocation id, Codec<T> codec) {
        return new SubLevelLoadingTicketType<>(id, codec);
    }

    public ResourceLocation getId() {
        return id;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    @Override
    public String toString() {
        return "SubLevelLoadingTicketType[" + id + "]";
    }
}
