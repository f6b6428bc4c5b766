// Stand-in for Minecraft's FluidState: one state of a fluid (amount, source or flowing, falling).
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public static final int AMOUNT_MAX = 9;
    public static final int AMOUNT_FULL = 8;

    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Fluid getType() { return owner; }

    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return owner.getFluidType(); }

    public boolean isSource() { return owner.isSource(this); }

    public boolean isSourceOfType(Fluid fluid) { return owner == fluid && owner.isSource(this); }

    public boolean isEmpty() { return owner.isEmpty(); }

    public int getAmount() { return owner.getAmount(this); }

    public float getOwnHeight() { return owner.getOwnHeight(this); }

    public float getHeight(BlockGetter level, BlockPos pos) {
        FluidState above = level.getFluidState(pos.above());
        return !above.isEmpty() && above.getType().isSame(owner) ? 1.0F : getOwnHeight();
    }

    public void tick(net.minecraft.world.level.Level level, BlockPos pos) { owner.tick(level, pos, this); }

    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }

    public boolean is(Fluid fluid) { return owner == fluid; }

    public boolean is(TagKey<Fluid> tag) { return owner.is(tag); }
}
