package io.github.priteto.createlanterns.planet;

import io.github.priteto.createlanterns.registry.GLBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Tool and flower pot behaviour for the OA ground blocks.
 */
public final class OaGround {

    private OaGround() {}

    /**
     * OA grass or OA soil.
     */
    public static boolean isOaGround(BlockState state) {
        return state.is(GLBlocks.OA_GRASS_BLOCK.get()) || state.is(GLBlocks.OA_SOIL.get());
    }

    /**
     * Tools: OA ground tills to farmland with a hoe and flattens to a path with a shovel,
     * unless clicked from below or covered.
     */
    @EventBusSubscriber(modid = "createlanterns")
    public static final class Tools {

        private Tools() {}

        @SubscribeEvent
        static void onToolUse(BlockEvent.BlockToolModificationEvent event) {
            // Other blocks are left to their own tool handling.
            if (!isOaGround(event.getState())) return;
            UseOnContext context = event.getContext();
            // A click on the bottom face, or a non-air block above, leaves the event untouched, so
            // no final state is set here.
            if (context.getClickedFace() == Direction.DOWN
                    || !context.getLevel().getBlockState(context.getClickedPos().above()).isAir()) return;
            // Any other ability, such as axe stripping, also leaves the event unchanged.
            if (event.getItemAbility() == ItemAbilities.HOE_TILL) {
                event.setFinalState(Blocks.FARMLAND.defaultBlockState());
            } else if (event.getItemAbility() == ItemAbilities.SHOVEL_FLATTEN) {
                event.setFinalState(Blocks.DIRT_PATH.defaultBlockState());
            }
        }
    }

    /**
     * Flower pot: registers the potted OA flower with the vanilla flower pot.
     */
    @EventBusSubscriber(modid = "createlanterns", bus = EventBusSubscriber.Bus.MOD)
    public static final class Pots {

        private Pots() {}

        @SubscribeEvent
        static void onSetup(FMLCommonSetupEvent event) {
            // enqueueWork runs this on the main thread after parallel setup, because addPlant
            // writes into the flower pot's shared plant map.
            event.enqueueWork(() -> ((FlowerPotBlock) Blocks.FLOWER_POT).addPlant(
                    GLBlocks.OA_FLOWER.getId(), GLBlocks.POTTED_OA_FLOWER));
        }
    }
}
