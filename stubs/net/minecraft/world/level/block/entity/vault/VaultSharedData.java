// Stand-in for Minecraft's VaultSharedData: a vault's data record; nothing is kept here.
package net.minecraft.world.level.block.entity.vault;

public class VaultSharedData {
}
