// Stand-in for Minecraft's VaultBlockEntity: a trial vault keeping its config and data; no reward logic here.
package net.minecraft.world.level.block.entity.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VaultBlockEntity extends BlockEntity {
    private final VaultConfig config = new VaultConfig();
    private final VaultServerData serverData = new VaultServerData();
    private final VaultSharedData sharedData = new VaultSharedData();

    public VaultBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.VAULT, pos, state); }

    public VaultConfig getConfig() { return config; }

    public VaultServerData getServerData() { return serverData; }

    public VaultSharedData getSharedData() { return sharedData; }

    public static final class Server {
        private Server() {
        }

        /** The vault's server tick; no reward logic here. */
        public static void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state, VaultConfig config,
                VaultServerData serverData, VaultSharedData sharedData) {
        }

        /** A key held to the vault: taken, one at a time (no reward logic here). */
        public static void tryInsertKey(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state, VaultConfig config,
                VaultServerData serverData, VaultSharedData sharedData, net.minecraft.world.entity.player.Player player,
                net.minecraft.world.item.ItemStack key) {
            key.consume(1, player);
        }
    }
}
