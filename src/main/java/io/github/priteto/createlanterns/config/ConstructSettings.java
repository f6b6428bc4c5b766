package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.construct.Pages;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Hard light constructs: their size and cost, the layout of the wheel, and what hard light may form or copy. */
public final class ConstructSettings extends Settings {

	/** Matches blocks against forbiddenBlocks. */
	private final IdList<Block> forbidden = new IdList<>(Registries.BLOCK);

	/** As {@link #forbidden}, for items against forbiddenItems. */
	private final IdList<Item> forbiddenItemIds = new IdList<>(Registries.ITEM);


	private final ModConfigSpec.BooleanValue enabled;
	private final ModConfigSpec.IntValue baseParts, maxConstructParts, maxSpan;
	private final ModConfigSpec.DoubleValue partsPerWill;
	private final ModConfigSpec.IntValue baseConstructsOut;
	private final ModConfigSpec.DoubleValue willPerExtraConstruct, formCost, upkeepCost;
	private final ModConfigSpec.IntValue pages, slotsPerPage;
	private final ModConfigSpec.ConfigValue<List<? extends String>> forbiddenBlocks;
	private final ModConfigSpec.BooleanValue ringFuelsMachines, fireSetsAlight, copyItems;
	private final ModConfigSpec.DoubleValue machineFuelCost, fireDamage, itemWearCost;
	private final ModConfigSpec.ConfigValue<List<? extends String>> forbiddenItems;


	/**
	 * Pushes two sections, constructs and hardLight, onto the given Spec and pops each one, so the
	 * spec ends at the level it started on.
	 */
	ConstructSettings (Spec spec, BooleanSupplier loaded) {
		super(loaded);
		spec.push("constructs", "Hard light constructs. You design, copy and summon them with the construct wheel.");
		enabled = spec.flag("enabled", true,
				"If true, rings make constructs of hard light. If false, none can be designed, copied or summoned, and",
				"any that are out now disappear.");
		baseParts = spec.whole("baseParts", 32, 1, 16384,
				"How many blocks one construct can hold for a new bearer.");
		partsPerWill = spec.number("partsPerWill", 10, 0, 1000,
				"How many more blocks it can hold for each point of the bearer's emotional strength (0 to 100). 32",
				"plus 10 a point makes 1032 for a master, before what time with the ring adds (ring.blockGrowthMax).");
		// The keys mostParts, baseOut and willPerMoreOut differ from their field names. The file
		// and any path built from the spec use the key.
		maxConstructParts = spec.whole("mostParts", 4096, 1, 16384,
				"The most blocks any construct can hold, however strong its bearer is (16384 is the most a design can record). A bigger construct takes longer to form and costs more to save, send and move.");
		maxSpan = spec.whole("maxSpan", 64, 1, 64,
				"The widest a construct can be along any axis, in blocks (64 is the most a design can record).");
		baseConstructsOut = spec.whole("baseOut", 1, 1, 64,
				"How many constructs a new bearer can keep out at once. Copied items don't count.");
		willPerExtraConstruct = spec.number("willPerMoreOut", 40, 0, 100,
				"How many points of emotional strength a bearer needs for each extra construct they can keep out at once (40 means one more",
				"at 40, two more at 80). 0 gives no extras.");
		formCost = spec.number("formCost", 1, 0, 100,
				"What a construct costs to form, compared to the default (1 is half an energy for each block,",
				"before a stronger bearer pays less).");
		upkeepCost = spec.number("upkeepCost", 1, 0, 100,
				"What a construct costs to keep out, compared to the default (1 is 0.005 a second for each",
				"block).");
		pages = spec.whole("pages", 4, 1, 16,
				"How many pages of constructs a bearer gets. Each page is a wheel of slotsPerPage. Constructs on pages",
				"past these are kept, but you can't reach them until the world has those pages again.");
		slotsPerPage = spec.whole("slotsPerPage", 8, 2, 12,
				"How many constructs fit on a page (the slices of the wheel). Change it and a bearer's constructs keep their",
				"order, page by page, starting from the first page.");
		spec.pop();

		spec.push("hardLight", "What hard light can be made of, and what it does.");

		forbiddenBlocks = spec.ids("forbiddenBlocks", List.of(), "minecraft:stone", IdList.validator(true),
				"Blocks hard light can never form, on top of the ones the mod already keeps out (unbreakable blocks,",
				"spawners, operator blocks and the tag createlanterns:not_in_constructs). Each entry's an id (create:mechanical_drill), a",
				"tag (#minecraft:beds), or every block of a mod (aeronautics:*).");

		ringFuelsMachines = spec.flag("ringFuelsMachines", true,
				"If true, engines, blaze burners and boilers on a construct run off the bearer's ring instead of fuel,",
				"and its water wheels turn without water. The ring pays machineFuelCost a second for each one. If false, they only burn",
				"what's put in them, and wheels only turn in water.");
		machineFuelCost = spec.number("machineFuelCost", 0.2, 0, 1000,
				"Energy a second for each engine, burner, boiler or water wheel the ring keeps going. A stronger bearer pays",
				"less.");
		fireSetsAlight = spec.flag("fireSetsAlight", true,
				"If true, a construct's fires (campfires, magma, fire, lava, hot-air burners) set fire to whatever",
				"touches them, burning in the light of the ring that made it. If false, they just burn what's in them.");
		fireDamage = spec.number("fireDamage", 1, 0, 100,
				"How much damage a second a construct's fire does to whatever it set alight.");
		copyItems = spec.flag("copyItems", true,
				"If true, an empty slot of the wheel copies a dropped item the bearer looks at. Summoned, the copy",
				"comes into their hotbar in the ring's light. If false, items can't be copied, and copies that are out now disappear.");
		itemWearCost = spec.number("itemWearCost", 0.05, 0, 1000,
				"Energy for each point of wear a copied item takes. A copy never wears out. The ring pays this instead.",
				"If the ring can't pay, the copy fades.");
		forbiddenItems = spec.ids("forbiddenItems", List.of(), "minecraft:totem_of_undying", IdList.validator(true),
				"Items hard light can never copy, on top of the ones the mod already keeps out (rings, anything that is already",
				"hard light, and the item tag createlanterns:not_in_constructs, which holds TaCZ's ammo boxes and rounds). Each",
				"entry's an id (minecraft:elytra), a tag (#minecraft:swords), or every item of a mod (create:*).");
		spec.pop();
	}


	/** Whether rings make constructs of hard light. */
	public boolean enabled () {
		return on(enabled);
	}

	/** How many blocks a new bearer can hold in one construct. */
	public int baseParts () {
		return whole(baseParts);
	}

	/** How many more blocks each point of the bearer's emotional strength allows. */
	public float partsPerWill () {
		return (float) num(partsPerWill);
	}

	/** The most blocks any one construct can hold, whatever the bearer's will. */
	public int maxConstructParts () {
		return whole(maxConstructParts);
	}

	/** The widest a construct can be along any axis. */
	public int maxSpan () {
		return whole(maxSpan);
	}

	/** Whether any of the block limits is set below its default. */
	public boolean hasReducedParts () {
		// Only lowering counts: raising a limit, or changing maxSpan, leaves this false. The
		// defaults come back boxed as Integer and Double, hence the casts.
		return whole(baseParts) < (int) baseParts.getDefault()
				|| num(partsPerWill) < (double) partsPerWill.getDefault()
				|| whole(maxConstructParts) < (int) maxConstructParts.getDefault();
	}

	/** How many constructs a bearer of this strength can keep out at once. */
	public int maxConstructsOut (float will) {
		float rate = (float) num(willPerExtraConstruct);
		// Each full rate of will adds one more. With the defaults, a will of 85 gives 1 + (int)
		// (85 / 40) = 1 + 2 = 3. A rate of 0 adds nothing instead of dividing by zero.
		return whole(baseConstructsOut) + (rate > 0 ? (int) (will / rate) : 0);
	}

	/** What a construct costs to form, as a multiple of the default. */
	public float formCost () {
		return (float) num(formCost);
	}

	/** What a construct costs to keep out, as a multiple of the default. */
	public float upkeepCost () {
		return (float) num(upkeepCost);
	}

	/** The wheel's layout: how many pages there are and how many slots a page has. */
	public Pages layout () {
		// Builds a new Pages from the current values on every call, so a changed setting shows up
		// on the next call.
		return new Pages(whole(pages), whole(slotsPerPage));
	}


	/** Whether forbiddenBlocks names this block, by id, tag or mod. */
	public boolean isForbidden (BlockState state) {
		List<? extends String> rules = list(forbiddenBlocks);
		// An empty list answers false at once, without looking up the block's id or its tags.
		return !rules.isEmpty()
				&& forbidden.matches(rules, BuiltInRegistries.BLOCK.getKey(state.getBlock()), state::is);
	}

	/** Whether engines, burners and boilers run off the bearer's ring without fuel. */
	public boolean ringFuelsMachines () {
		return on(ringFuelsMachines);
	}

	/** The energy a second the ring asks of each machine it keeps running. */
	public float machineFuelCost () {
		return (float) num(machineFuelCost);
	}

	/** Whether a construct's fires ignite what touches them. */
	public boolean fireSetsAlight () {
		return on(fireSetsAlight);
	}

	/** The damage a second a construct's fires do to whatever they set alight. */
	public float fireDamage () {
		return (float) num(fireDamage);
	}

	/** Whether an empty slot of the wheel copies a dropped item the bearer looks at. */
	public boolean copyItems () {
		return on(copyItems);
	}

	/** The energy a copied item costs the ring for each point of wear. */
	public float itemWearCost () {
		return (float) num(itemWearCost);
	}


	/** Whether forbiddenItems names this item, by id, tag or mod. */
	public boolean isForbidden (ItemStack stack) {
		List<? extends String> rules = list(forbiddenItems);
		// As for blocks: an empty list answers false at once, and stack::is tests tag entries
		// against the stack.
		return !rules.isEmpty()
				&& forbiddenItemIds.matches(rules, BuiltInRegistries.ITEM.getKey(stack.getItem()), stack::is);
	}
}
