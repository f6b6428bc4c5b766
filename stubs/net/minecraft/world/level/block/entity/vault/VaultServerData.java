// Stand-in for Minecraft's VaultServerData: a vault's data record; nothing is kept here.
package net.minecraft.world.level.block.entity.vault;

public class VaultServerData {
}
