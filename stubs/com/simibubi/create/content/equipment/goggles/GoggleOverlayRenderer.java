// Stand-in for Create's GoggleOverlayRenderer: the goggle tooltip over the looked-at block, built each frame from its block entity; drawing does nothing.
package com.simibubi.create.content.equipment.goggles;

import com.simibubi.create.AllItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.equipment.goggles.IHaveHoveringInformation;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The lastTooltip and lastIcon fields keep what the latest call built; Create's renderer has no
 * such fields.
 */
public class GoggleOverlayRenderer {
	/** The lines and icon of the last tooltip built (what the game would draw). */
	public static List<Component> lastTooltip = List.of();
	public static ItemStack lastIcon = ItemStack.EMPTY;

	public static void renderOverlay(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui || mc.player == null || mc.level == null) return;
		if (!(mc.hitResult instanceof BlockHitResult result)) {
			lastTooltip = List.of();
			return;
		}
		BlockPos pos = result.getBlockPos();
		BlockEntity be = mc.level.getBlockEntity(pos);
		boolean wearingGoggles = GogglesItem.isWearingGoggles(mc.player);
		boolean isShifting = mc.player.isShiftKeyDown();
		ItemStack item = AllItems.GOGGLES.asStack();
		List<Component> tooltip = new ArrayList<>();
		if (wearingGoggles && be instanceof IHaveGoggleInformation gte) gte.addToGoggleTooltip(tooltip, isShifting);
		if (be instanceof IHaveHoveringInformation hte) {
			if (!tooltip.isEmpty()) tooltip.add(Component.empty());
			hte.addToTooltip(tooltip, isShifting);
		}
		if (tooltip.isEmpty()) {
			lastTooltip = List.of();
			return;
		}
		lastTooltip = List.copyOf(tooltip);
		int x = guiGraphics.guiWidth() / 2 + 20;
		int y = guiGraphics.guiHeight() / 2;
		guiGraphics.renderComponentTooltip(mc.font, tooltip, x, y);
		lastIcon = item;
		guiGraphics.renderItem(item, x + 10, y - 16);
	}
}
