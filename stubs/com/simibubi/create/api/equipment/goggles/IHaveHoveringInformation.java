// Stand-in for Create's IHaveHoveringInformation: a block entity that adds lines when looked at.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;
import net.minecraft.network.chat.Component;

public interface IHaveHoveringInformation {
	default boolean addToTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
		return false;
	}
}
