// Stand-in for Minecraft's ParticleTypes: the vanilla particle types the project names, registered under minecraft ids.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ParticleTypes {
    public static final SimpleParticleType FLASH = register("flash", false);
    public static final SimpleParticleType WHITE_SMOKE = register("white_smoke", false);
    public static final SimpleParticleType LAVA = register("lava", false);
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", true);
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", false);
    public static final SimpleParticleType SMOKE = register("smoke", false);
    public static final SimpleParticleType END_ROD = register("end_rod", false);
    public static final SimpleParticleType CRIT = register("crit", false);
    public static final SimpleParticleType CLOUD = register("cloud", false);
    public static final SimpleParticleType FLAME = register("flame", false);
    public static final SimpleParticleType POOF = register("poof", true);
    public static final SimpleParticleType EXPLOSION = register("explosion", true);
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", type -> new BlockParticleOption(type, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()));
    /**
     * ItemStack.EMPTY works here only because this stub's ItemParticleOption skips the empty-stack
     * check. The game's constructor rejects empty stacks with an exception.
     */
    public static final ParticleType<ItemParticleOption> ITEM = register("item", type -> new ItemParticleOption(type, ItemStack.EMPTY));

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name, boolean overrideLimiter) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType(overrideLimiter));
    }

    /** A particle type with options; the stand-in's codecs carry only the type (options are client-side looks). */
    private static <T extends ParticleOptions> ParticleType<T> register(String name, Function<ParticleType<T>, T> neutral) {
        ParticleType<T> type = new ParticleType<>(false) {
            private final T value = neutral.apply(this);

            @Override
            public MapCodec<T> codec() { return MapCodec.unit(value); }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return StreamCodec.unit(value); }
        };
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, type);
    }
}
