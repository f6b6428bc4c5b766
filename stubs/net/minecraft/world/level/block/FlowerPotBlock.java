// Stand-in for Minecraft's FlowerPotBlock: a pot holding a plant; the empty pot keeps the plant-to-pot table and takes a plant that has a pot.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerPotBlock extends Block {
    private final Map<ResourceLocation, Supplier<? extends Block>> fullPots;
    @Nullable
    private final Supplier<FlowerPotBlock> emptyPot;
    private final Supplier<? extends Block> plant;

    public FlowerPotBlock(@Nullable Supplier<FlowerPotBlock> emptyPot, Supplier<? extends Block> plant, BlockBehaviour.Properties properties) {
        super(properties);
        this.emptyPot = emptyPot;
        this.plant = plant;
        this.fullPots = emptyPot == null ? new HashMap<>() : Map.of();
    }

    public FlowerPotBlock(Block plant, BlockBehaviour.Properties properties) { this(null, () -> plant, properties); }

    public Block getPotted() { return plant.get(); }

    public FlowerPotBlock getEmptyPot() { return emptyPot == null ? this : emptyPot.get(); }

    public Map<ResourceLocation, Supplier<? extends Block>> getFullPotsView() { return java.util.Collections.unmodifiableMap(fullPots); }

    /** A plant used on the empty pot goes in, when a pot for it was added. */
    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        // Minecraft also takes the plant out of a full pot when it is used without a pottable
        // plant, and hands the plant back; this stub only fills an empty pot.
        Supplier<? extends Block> full = stack.getItem() instanceof net.minecraft.world.item.BlockItem item && plant.get() == Blocks.AIR
                ? getEmptyPot().fullPots.get(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(item.getBlock())) : null;
        if (full == null) return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        level.setBlock(pos, full.get().defaultBlockState(), 3);
        stack.consume(1, player);
        return net.minecraft.world.ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    public void addPlant(ResourceLocation flower, Supplier<? extends Block> fullPot) {
        if (getEmptyPot() != this) throw new IllegalArgumentException("Cannot add plant to a non-empty pot: " + this);
        fullPots.put(flower, fullPot);
    }
}
