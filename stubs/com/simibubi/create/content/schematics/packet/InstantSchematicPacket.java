// Stand-in for Create's instant schematic packet: the server writes the box between two corners as a structure file in the player's schematics folder and hands over the written schematic.
package com.simibubi.create.content.schematics.packet;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.utility.CreatePaths;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public record InstantSchematicPacket(String name, BlockPos first, BlockPos second) {
	/** The client's packet reaches its player on the server (one process). */
	public static void send(InstantSchematicPacket packet) {
		packet.handle(NetworkRegistry.serverPlayerOfClient.get());
	}

	public void handle(ServerPlayer player) {
		BlockPos origin = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
		BlockPos bound = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
		StructureTemplate template = new StructureTemplate();
		template.fillFromWorld(player.level(), origin, bound.subtract(origin).offset(1, 1, 1), false, Blocks.AIR);
		String owner = player.getGameProfile().getName();
		String file = name.replaceAll("[^\\w\\- ]", "_") + ".nbt";
		Path path = CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve(owner).resolve(file);
		try {
			Files.createDirectories(path.getParent());
			try (OutputStream out = Files.newOutputStream(path)) {
				NbtIo.writeCompressed(template.save(new CompoundTag()), out);
			}
		} catch (IOException e) {
			return;
		}
		ItemStack schematic = AllItems.SCHEMATIC.asStack();
		schematic.set(AllDataComponents.SCHEMATIC_FILE, file);
		schematic.set(AllDataComponents.SCHEMATIC_OWNER, owner);
		player.getInventory().placeItemBackInInventory(schematic);
	}
}
