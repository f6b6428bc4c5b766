// Stand-in for Simulated's block index: the spring (made on first use), and the portable engine, linked typewriter and physics assembler with their block entity types and block items, registered as Simulated loads.
package dev.simulated_team.simulated.index;

import com.google.common.base.Suppliers;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity;
import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlock;
import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlock;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlock;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class SimBlocks {
    public static final Supplier<SpringBlock> SPRING = Suppliers.memoize(() -> new SpringBlock(BlockBehaviour.Properties.of()));
    public static final Supplier<PortableEngineBlock> PORTABLE_ENGINE = block("portable_engine", PortableEngineBlock::new);
    public static final Supplier<LinkedTypewriterBlock> LINKED_TYPEWRITER = block("linked_typewriter", LinkedTypewriterBlock::new);
    public static final Supplier<PhysicsAssemblerBlock> PHYSICS_ASSEMBLER = block("physics_assembler", PhysicsAssemblerBlock::new);
    public static final Supplier<BlockEntityType<PortableEngineBlockEntity>> PORTABLE_ENGINE_BE =
            type("portable_engine", (pos, state) -> new PortableEngineBlockEntity(SimBlocks.PORTABLE_ENGINE_BE.get(), pos, state), PORTABLE_ENGINE);
    public static final Supplier<BlockEntityType<LinkedTypewriterBlockEntity>> LINKED_TYPEWRITER_BE =
            type("linked_typewriter", (pos, state) -> new LinkedTypewriterBlockEntity(SimBlocks.LINKED_TYPEWRITER_BE.get(), pos, state), LINKED_TYPEWRITER);
    public static final Supplier<BlockEntityType<PhysicsAssemblerBlockEntity>> PHYSICS_ASSEMBLER_BE =
            type("physics_assembler", (pos, state) -> new PhysicsAssemblerBlockEntity(SimBlocks.PHYSICS_ASSEMBLER_BE.get(), pos, state), PHYSICS_ASSEMBLER);

    private SimBlocks() {
    }

    /** Registers the blocks, their items and block entity types, as Simulated's registration at load does. */
    public static void registerAll() {
        for (Supplier<? extends Block> block : java.util.List.of(PORTABLE_ENGINE, LINKED_TYPEWRITER, PHYSICS_ASSEMBLER))
            Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block.get()), new BlockItem(block.get(), new Item.Properties()));
        PORTABLE_ENGINE_BE.get();
        LINKED_TYPEWRITER_BE.get();
        PHYSICS_ASSEMBLER_BE.get();
    }

    private static <T extends Block> Supplier<T> block(String name, Function<BlockBehaviour.Properties, T> factory) {
        return Suppliers.memoize(() -> Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("simulated", name),
                factory.apply(BlockBehaviour.Properties.of())));
    }

    private static <T extends BlockEntity> Supplier<BlockEntityType<T>> type(String name, BlockEntityType.BlockEntitySupplier<T> make,
            Supplier<? extends Block> block) {
        return Suppliers.memoize(() -> Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("simulated", name),
                new BlockEntityType<>(make, Set.of(block.get()), null)));
    }
}
