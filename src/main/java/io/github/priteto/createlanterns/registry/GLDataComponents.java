/*
 * Declares item data components under the createlanterns namespace. Each entry pairs a codec used
 * when the component is saved with a stream codec used when it is sent to clients. Changing either
 * codec of a component therefore changes its saved form or its network form. The deferred register
 * holds the types until register attaches it to the mod event bus, and the holders resolve only
 * after that.
 */
package io.github.priteto.createlanterns.registry;

import com.mojang.serialization.Codec;

import io.github.priteto.createlanterns.construct.HardLightItem;
import io.github.priteto.createlanterns.foundry.ForgeQuality;
import io.github.priteto.createlanterns.foundry.ForgedBy;
import io.github.priteto.createlanterns.ring.RingBond;
import io.github.priteto.createlanterns.ring.SuitStyle;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Unit;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Data components; each is persisted and synchronized to clients. */
public final class GLDataComponents {

    /**
     * The DataComponents flavor of DeferredRegister supplies registerComponentType, which takes an
     * operator on the component builder. The three float charges go through Codec.floatRange(0,
     * Float.MAX_VALUE) when decoded from saves, so a negative stored value fails to decode; their
     * network form is a plain ByteBufCodecs.FLOAT. SHOWN stores Unit, and its stream codec writes
     * no bytes, so only the component's presence on a stack carries meaning.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "createlanterns");

    /** See {@link RingBond}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RingBond>> BOND =
            COMPONENTS.registerComponentType("bond",
                    b -> b.persistent(RingBond.CODEC).networkSynchronized(RingBond.STREAM_CODEC));

    /** Non-negative charge. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Float>> CHARGE =
            COMPONENTS.registerComponentType("charge",
                    b -> b.persistent(Codec.floatRange(0f, Float.MAX_VALUE))
                            .networkSynchronized(ByteBufCodecs.FLOAT));

    /** Non-negative battery charge. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Float>> BATTERY_CHARGE =
            COMPONENTS.registerComponentType("battery_charge",
                    b -> b.persistent(Codec.floatRange(0f, Float.MAX_VALUE))
                            .networkSynchronized(ByteBufCodecs.FLOAT));

    /** Non-negative core charge. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Float>> CORE_CHARGE =
            COMPONENTS.registerComponentType("core_charge",
                    b -> b.persistent(Codec.floatRange(0f, Float.MAX_VALUE))
                            .networkSynchronized(ByteBufCodecs.FLOAT));

    /** See {@link ForgeQuality}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ForgeQuality>> FORGE_QUALITY =
            COMPONENTS.registerComponentType("forge_quality",
                    b -> b.persistent(ForgeQuality.CODEC).networkSynchronized(ForgeQuality.STREAM_CODEC));

    /** See {@link ForgedBy}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ForgedBy>> FORGED_BY =
            COMPONENTS.registerComponentType("forged_by",
                    b -> b.persistent(ForgedBy.CODEC).networkSynchronized(ForgedBy.STREAM_CODEC));

    /** See {@link SuitStyle}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SuitStyle>> SUIT_STYLE =
            COMPONENTS.registerComponentType("suit_style",
                    b -> b.persistent(SuitStyle.CODEC).networkSynchronized(SuitStyle.STREAM_CODEC));

    /** See {@link HardLightItem}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<HardLightItem>> HARD_LIGHT =
            COMPONENTS.registerComponentType("hard_light",
                    b -> b.persistent(HardLightItem.CODEC).networkSynchronized(HardLightItem.STREAM_CODEC));

    /** A presence-only marker. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Unit>> SHOWN =
            COMPONENTS.registerComponentType("shown",
                    b -> b.persistent(Unit.CODEC).networkSynchronized(StreamCodec.unit(Unit.INSTANCE)));

    private GLDataComponents() {}

    /**
     * This must be called with the mod event bus during mod construction. Before it runs, none of
     * the holders above is bound, and get() on them cannot resolve.
     */
    public static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
    }
}
