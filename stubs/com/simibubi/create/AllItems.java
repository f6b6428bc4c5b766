// Stand-in for Create's AllItems: the item entries the mod reads and the block items of the machines, each made and registered on first use.
package com.simibubi.create;

import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.schematics.SchematicAndQuillItem;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AllItems {
	/** Every entry, in the order made; see {@link #registerAll()}. */
	private static final java.util.List<Entry<?>> ALL = new java.util.ArrayList<>();

	public static final Entry<GogglesItem> GOGGLES = new Entry<>("goggles", GogglesItem::new);
	public static final Entry<WrenchItem> WRENCH = new Entry<>("wrench", WrenchItem::new);
	public static final Entry<Item> SCHEMATIC = new Entry<>("schematic", Item::new);
	public static final Entry<SchematicAndQuillItem> SCHEMATIC_AND_QUILL = new Entry<>("schematic_and_quill", SchematicAndQuillItem::new);
	public static final Entry<Item> BLAZE_CAKE = new Entry<>("blaze_cake", Item::new);
	public static final Entry<Item> BRASS_INGOT = new Entry<>("brass_ingot", Item::new);
	public static final Entry<Item> POLISHED_ROSE_QUARTZ = new Entry<>("polished_rose_quartz", Item::new);
	public static final Entry<BlockItem> BLAZE_BURNER = new Entry<>("blaze_burner", p -> new BlockItem(AllBlocks.BLAZE_BURNER.get(), p));
	public static final Entry<BlockItem> FLUID_TANK = new Entry<>("fluid_tank", p -> new BlockItem(AllBlocks.FLUID_TANK.get(), p));
	public static final Entry<BlockItem> WATER_WHEEL = new Entry<>("water_wheel", p -> new BlockItem(AllBlocks.WATER_WHEEL.get(), p));
	public static final Entry<BlockItem> CREATIVE_MOTOR = new Entry<>("creative_motor", p -> new BlockItem(AllBlocks.CREATIVE_MOTOR.get(), p));
	public static final Entry<BlockItem> SHAFT = new Entry<>("shaft", p -> new BlockItem(AllBlocks.SHAFT.get(), p));
	public static final Entry<BlockItem> STEAM_ENGINE = new Entry<>("steam_engine", p -> new BlockItem(AllBlocks.STEAM_ENGINE.get(), p));

	/** Create's items are registered as Create loads, before the mods built on it. */
	public static void registerAll() {
		for (Entry<?> entry : ALL) entry.get();
	}

	public static final class Entry<T extends Item> {
		private final ResourceLocation id;
		private final Function<Item.Properties, T> factory;
		private T item;

		Entry(String name, Function<Item.Properties, T> factory) {
			this.id = ResourceLocation.fromNamespaceAndPath("create", name);
			this.factory = factory;
			ALL.add(this);
		}

		/**
		 * Makes and registers the item on its first call here, while Create's entries only hand
		 * back the item that was registered at load.
		 */
		public synchronized T get() {
			if (item == null) {
				item = factory.apply(new Item.Properties());
				Registry.register(BuiltInRegistries.ITEM, id, item);
			}
			return item;
		}

		public ResourceLocation getId() {
			return id;
		}

		public ItemStack asStack() {
			return new ItemStack(get());
		}

		public ItemStack asStack(int count) {
			return new ItemStack(get(), count);
		}

		public boolean isIn(ItemStack stack) {
			return stack.is(get());
		}
	}
}
