// Stand-in for Minecraft's BlockEntityType: a factory for a block entity plus the blocks it is valid for.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.types.Type;
import java.util.Set;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", Builder.of(ChestBlockEntity::new, Blocks.CHEST));
    public static final BlockEntityType<JukeboxBlockEntity> JUKEBOX = register("jukebox", Builder.of(JukeboxBlockEntity::new, Blocks.JUKEBOX));
    public static final BlockEntityType<BeehiveBlockEntity> BEEHIVE = register("beehive", Builder.of(BeehiveBlockEntity::new, Blocks.BEEHIVE));
    /**
     * This type lists no valid blocks, so isValid is false for every state. Minecraft's type lists
     * suspicious sand and suspicious gravel.
     */
    public static final BlockEntityType<BrushableBlockEntity> BRUSHABLE_BLOCK = register("brushable_block", Builder.of(BrushableBlockEntity::new));
    public static final BlockEntityType<net.minecraft.world.level.block.entity.vault.VaultBlockEntity> VAULT =
            register("vault", Builder.of(net.minecraft.world.level.block.entity.vault.VaultBlockEntity::new, Blocks.VAULT));
    /**
     * These six types create a bare block entity that holds nothing beyond the base class and
     * lists no valid blocks. Minecraft gives each its own block entity class and its own blocks.
     */
    public static final BlockEntityType<BlockEntity> SIGN = plain("sign");
    public static final BlockEntityType<BlockEntity> HANGING_SIGN = plain("hanging_sign");
    public static final BlockEntityType<BlockEntity> LECTERN = plain("lectern");
    public static final BlockEntityType<BlockEntity> MOB_SPAWNER = plain("mob_spawner");
    public static final BlockEntityType<BlockEntity> COMMAND_BLOCK = plain("command_block");
    public static final BlockEntityType<BlockEntity> TRIAL_SPAWNER = plain("trial_spawner");

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    /**
     * dataType is ignored here, whereas Minecraft stores it on the type.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Type<?> dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(null));
    }

    private static BlockEntityType<BlockEntity> plain(String name) {
        BlockEntityType<BlockEntity>[] self = new BlockEntityType[1];
        self[0] = register(name, Builder.of((pos, state) -> new PlainBlockEntity(self[0], pos, state)));
        return self[0];
    }

    @Nullable
    public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }

    @Nullable
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    public Set<Block> getValidBlocks() { return validBlocks; }

    @Nullable
    @SuppressWarnings("unchecked")
    public T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.getType() == this ? (T) be : null;
    }

    @Override
    public String toString() {
        ResourceLocation id = getKey(this);
        return "BlockEntityType{" + (id == null ? "unregistered" : id) + "}";
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // Set.of throws on a repeated or null block, whereas Minecraft's builder copies the
            // blocks into a set that merges duplicates.
            return new Builder<>(factory, Set.of(blocks));
        }

        public BlockEntityType<T> build(@Nullable Type<?> dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
    }

    private static final class PlainBlockEntity extends BlockEntity {
        PlainBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    }
}
