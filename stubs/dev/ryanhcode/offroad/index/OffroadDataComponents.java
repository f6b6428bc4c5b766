// Stand-in for Off-Road's data components: the tire component of a wheel item.
package dev.ryanhcode.offroad.index;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentType;

public final class OffroadDataComponents {
    public static final DataComponentType<Boolean> TIRE = DataComponentType.<Boolean>builder().persistent(Codec.BOOL).build();

    private OffroadDataComponents() {
    }
}
