// Stand-in for Create's SchematicAndQuillHandler: the client's marked corners; saving sends the box and its name to the server.
package com.simibubi.create.content.schematics.client;

import com.simibubi.create.content.schematics.packet.InstantSchematicPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class SchematicAndQuillHandler {
	@Nullable
	private static BlockPos firstPos;
	@Nullable
	private static BlockPos secondPos;

	/** Marks the first corner, then the second; a third mark starts over. */
	public static void select(BlockPos pos) {
		if (firstPos == null || secondPos != null) {
			firstPos = pos.immutable();
			secondPos = null;
		} else {
			secondPos = pos.immutable();
		}
		Minecraft.getInstance().player.displayClientMessage(Component.literal((secondPos == null ? "First" : "Second") + " position set"), true);
	}

	/** Opens the name prompt once both corners are marked. */
	public static boolean prompt() {
		if (firstPos == null || secondPos == null)
			return false;
		Minecraft.getInstance().setScreen(new SchematicPromptScreen());
		return true;
	}

	public static void saveSchematic(String name) {
		InstantSchematicPacket.send(new InstantSchematicPacket(name, firstPos, secondPos));
		firstPos = null;
		secondPos = null;
	}
}
