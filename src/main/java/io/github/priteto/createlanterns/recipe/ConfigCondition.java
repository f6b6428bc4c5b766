package io.github.priteto.createlanterns.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.GLConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * A data-pack condition keyed by a recipe route, so recipes can be switched on and off from
 * the mod's config:
 * {@code {"neoforge:conditions": [{"type": "createlanterns:config", "key": "<route>"}]}}.
 * The possible keys are exactly the {@link GLConfig.Common#ROUTES routes}, so a key that is
 * not one of them is rejected rather than quietly never matching.
 */
public record ConfigCondition(String key) implements ICondition {

    /**
     * validate runs when a data file is decoded. An unknown key makes that file fail to load
     * rather than quietly testing false.
     */
    public static final MapCodec<ConfigCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.validate(ConfigCondition::known)
                    .fieldOf("key")
                    .forGetter(ConfigCondition::key))
            .apply(instance, ConfigCondition::new));

    private static final DeferredRegister<MapCodec<? extends ICondition>> CONDITIONS =
            DeferredRegister.create(NeoForgeRegistries.Keys.CONDITION_CODECS, "createlanterns");

    static {
        // This runs when the class is loaded, which happens before register below can run. The
        // entry is therefore in place when the register is attached to the bus.
        CONDITIONS.register("config", () -> CODEC);
    }

    private static DataResult<String> known(String key) {
        return GLConfig.Common.ROUTES.contains(key)
                ? DataResult.success(key)
                : DataResult.error(() -> "Unknown Create: Lanterns recipe route: " + key + " (must be one of "
                        + GLConfig.Common.ROUTES + ")");
    }

    @Override
    public boolean test(IContext context) {
        // The config value is read each time the condition is tested, not cached here.
        return GLConfig.COMMON.route(key);
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }

    public static void register(IEventBus modBus) {
        CONDITIONS.register(modBus);
    }
}
