// Stand-in for Create's ScrollValueHandler: the mouse wheel over a creative motor (the block in the crosshair) changes its set speed, a step a notch, on the server.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ScrollValueHandler {
	public static void onScroll(InputEvent.MouseScrollingEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK
				|| !AllBlocks.CREATIVE_MOTOR.has(mc.level.getBlockState(hit.getBlockPos())))
			return;
		event.setCanceled(true);
		// The value packet reaches the client's player on the server (one process).
		ServerPlayer player = NetworkRegistry.serverPlayerOfClient.get();
		if (player.level().getBlockEntity(hit.getBlockPos()) instanceof CreativeMotorBlockEntity motor)
			motor.scroll((int) Math.signum(event.getScrollDeltaY()) * (int) Math.ceil(Math.abs(event.getScrollDeltaY())));
	}
}
