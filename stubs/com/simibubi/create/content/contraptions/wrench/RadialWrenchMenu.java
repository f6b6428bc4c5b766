// Stand-in for Create's RadialWrenchMenu: keeps the ids of blocks left out of the wrench menu.
package com.simibubi.create.content.contraptions.wrench;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class RadialWrenchMenu {
	private static final Set<ResourceLocation> BLOCK_BLACKLIST = new HashSet<>();

	public static void registerBlacklistedBlock(ResourceLocation location) {
		BLOCK_BLACKLIST.add(location);
	}

	public static boolean isBlacklisted(ResourceLocation location) {
		return BLOCK_BLACKLIST.contains(location);
	}
}
