package io.github.priteto.createlanterns.construct;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.compat.LetItWalk;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Rules for Let It Walk walkers on hard-light constructs.
 *
 * <ul>
 *   <li>While a construct is being designed, its walker cores are folded;
 *       otherwise they are unfolded.</li>
 *   <li>Blocks that answer to their maker, and walker cores on a construct,
 *       may only be used or driven by the construct's owner.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "createlanterns")
public final class HardLightWalkers {

    /** Not-the-owner message. */
    public static final String NOT_YOURS = "message.createlanterns.walker.not_yours";

    private HardLightWalkers() {}

    /**
     * Whether {@code hull} may be split: always, unless it is a construct being
     * designed.
     */
    public static boolean maySplit(ServerSubLevel hull) {
        SableConstructs.Info info = SableConstructs.info(hull);
        // Hulls that are not constructs may always split.
        return info == null || !info.designing();
    }

    /**
     * Folds every walker core on the construct while {@code designing}, and
     * unfolds them otherwise. Does nothing without Let It Walk.
     */
    public static void designing(ServerLevel level, ServerSubLevel construct, boolean designing) {
        // Returns before any Let It Walk call when that mod is absent.
        if (!LetItWalk.installed()) return;
        for (BlockEntity be : SableConstructs.blockEntities(level, construct.getUniqueId())) {
            if (!LetItWalk.isWalkerCore(be)) continue;
            // Folding needs the level and the construct; unfolding needs only the block entity.
            if (designing) LetItWalk.fold(be, level, construct);
            else LetItWalk.unfold(be);
        }
    }

    /**
     * Whether {@code player} may right-click the block at {@code pos}. Blocks that
     * answer to their maker only answer to the construct's owner.
     */
    public static boolean mayUse(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Blocks that do not answer to their maker are open to anyone.
        if (!LetItWalk.answersToItsMaker(level.getBlockState(pos))) return true;
        return isTheirs(player, level, pos);
    }

    /**
     * Whether {@code player} may drive the walker {@code core}; tells them if not.
     */
    public static boolean mayDrive(ServerPlayer player, BlockEntity core) {
        // Outside a server level nothing is refused here.
        if (!(core.getLevel() instanceof ServerLevel level)) return true;
        if (isTheirs(player, level, core.getBlockPos())) return true;
        player.displayClientMessage(Component.translatable(NOT_YOURS), true);
        return false;
    }

    private static boolean isTheirs(ServerPlayer player, ServerLevel level, BlockPos pos) {
        SableConstructs.Info construct = SableConstructs.constructAt(level, pos);
        // A position on no construct counts as everyone's.
        return construct == null || construct.owner().equals(player.getUUID());
    }

    @SubscribeEvent
    static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!LetItWalk.installed()) return;
        // Client-side clicks pass through untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !(event.getLevel() instanceof ServerLevel level)) return;
        if (mayUse(player, level, event.getPos())) return;

        player.displayClientMessage(Component.translatable(NOT_YOURS), true);
        event.setCanceled(true);
        // CONSUME marks the click as handled, so the held item is not used on the block either.
        event.setCancellationResult(InteractionResult.CONSUME);
    }
}
