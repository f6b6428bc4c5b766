// Stand-in for Minecraft's JukeboxBlockEntity: holds one record item and a song player; no sound.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    private final JukeboxSongPlayer songPlayer;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.JUKEBOX, pos, state);
        this.songPlayer = new JukeboxSongPlayer(this::setChanged, pos);
    }

    public JukeboxSongPlayer getSongPlayer() { return songPlayer; }

    public ItemStack getTheItem() { return item; }

    /**
     * Only stores the stack and marks a change; Minecraft's also starts or stops the song and
     * updates the block.
     */
    public void setTheItem(ItemStack stack) {
        this.item = stack;
        setChanged();
    }
}
