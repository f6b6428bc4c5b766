package io.github.priteto.createlanterns.construct;

import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** Whether hard light blocks trains at a position. */
public final class HardLightRails {
    private HardLightRails() {
    }

    public static boolean blocksTrains(LevelAccessor level, BlockPos pos) {
        // Only a full Level can be checked; any other accessor never blocks trains.
        return level instanceof Level world && SableConstructs.isHardLight(world, pos);
    }

    /**
     * Whether the station at {@code pos} is left out of every railway: it stands on hard light, or
     * the track it targets does.
     */
    public static boolean offTheRailways(Level level, BlockPos pos) {
        if (blocksTrains(level, pos)) return true;
        TrackTargetingBehaviour<?> target = BlockEntityBehaviour.get(level, pos, TrackTargetingBehaviour.TYPE);
        return target != null && blocksTrains(level, target.getGlobalPosition());
    }

    /** Tells the player that no train runs from a station on hard light. */
    public static void noTrain(ServerPlayer player) {
        player.displayClientMessage(Component.translatable("message.createlanterns.no_train_on_hard_light"), true);
    }
}
