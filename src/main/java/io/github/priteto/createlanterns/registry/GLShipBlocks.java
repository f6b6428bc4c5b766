/*
 * Registers the ship's building blocks, each paired with a plain block item, from one static
 * initialiser that walks the Hull enum and then the palette bands. Each of the thirteen hulls gets
 * four plating shapes, stored by hull. Each band outside the creative-only list gets six fittings,
 * stored by band name. A single scrap block comes last. The block helper records every block and
 * item in registration order, which blocks() and items() expose read-only. Loading the class reads
 * GLRegistries.BANDS, and register must receive the mod bus for any of the queued entries to be
 * created.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.calling.ship.FlightControllerBlock;
import io.github.priteto.createlanterns.calling.ship.LightStripBlock;
import io.github.priteto.createlanterns.calling.ship.SeveredConduitBlock;
import io.github.priteto.createlanterns.calling.ship.ShipScrapBlock;
import io.github.priteto.createlanterns.calling.ship.ThrusterBlock;
import io.github.priteto.createlanterns.calling.ship.VerticalSlabBlock;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The ship's building set: hull plating in each hull colour, the per-band fittings (light
 * strip, thruster, canopy glass, emblem, severed conduit, flight controller) and the ship
 * scrap.
 */
public final class GLShipBlocks
{
  /**
   * Both registers share one namespace, and block adds to both under the same id, so every block
   * id also names its item.
   */
  private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("createlanterns");
  private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("createlanterns");

  /** Blast resistance of the ship's metal and glass. */
  private static final float BLAST_RESISTANCE = 600.0F;

  /** One metal hull family per colour. */
  public enum Hull
  {
    /**
     * The first eleven constants are the band names in upper case, which valueOf in the fittings
     * loop and in of depend on. GUNMETAL and SILVER match no band and get plating only.
     */
    RED(MapColor.COLOR_RED),
    ORANGE(MapColor.COLOR_ORANGE),
    YELLOW(MapColor.COLOR_YELLOW),
    GREEN(MapColor.COLOR_GREEN),
    BLUE(MapColor.COLOR_BLUE),
    INDIGO(MapColor.COLOR_PURPLE),
    VIOLET(MapColor.COLOR_MAGENTA),
    ULTRAVIOLET(MapColor.TERRACOTTA_PURPLE),
    GOLD(MapColor.GOLD),
    BLACK(MapColor.COLOR_BLACK),
    WHITE(MapColor.SNOW),
    GUNMETAL(MapColor.COLOR_GRAY),
    SILVER(MapColor.COLOR_LIGHT_GRAY);

    /**
     * Map colour used for this hull's plating. For the matching band it is also used on the light
     * strip and the canopy glass.
     */
    final MapColor map;

    Hull(MapColor map)
    {
      this.map = map;
    }

    public String id()
    {
      // Lower-cased constant name used as the id prefix. For example, GUNMETAL gives "gunmetal"
      // and the plating id "gunmetal_hull_plating".
      return name().toLowerCase(Locale.ROOT);
    }

    /** The hull of a palette band. */
    public static Hull of(Spectrum band)
    {
      // Upper-cases the band name and resolves the constant. A band with no hull, such as one of
      // the creative-only lights, makes valueOf throw IllegalArgumentException.
      return valueOf(band.name().toUpperCase(Locale.ROOT));
    }
  }

  /** The hull set of one colour: full block, slab, stairs, vertical slab. */
  public record Plating(DeferredBlock<Block> full, DeferredBlock<SlabBlock> slab, DeferredBlock<StairBlock> stairs, DeferredBlock<VerticalSlabBlock> vertical) { }

  /** The fittings of one palette band. */
  public record Fittings(
      DeferredBlock<LightStripBlock> lightStrip,
      DeferredBlock<ThrusterBlock> thruster,
      DeferredBlock<TransparentBlock> canopy,
      DeferredBlock<Block> emblem,
      DeferredBlock<SeveredConduitBlock> conduit,
      DeferredBlock<FlightControllerBlock> controller)
  { }

  /**
   * The static block fills this for every Hull constant, so plating returns a set for any non-null
   * hull.
   */
  private static final Map<Hull, Plating> PLATING = new EnumMap<>(Hull.class);
  /**
   * A linked map, so iteration follows BANDS order. It ends up with eleven entries, one for each
   * band outside CREATIVE_ONLY.
   */
  private static final Map<String, Fittings> FITTINGS = new LinkedHashMap<>();
  /**
   * Kept one-to-one with BLOCKS_IN_ORDER, since block appends to both in the same call.
   */
  private static final List<DeferredItem<BlockItem>> ALL = new ArrayList<>();
  // Every block, in registration order.
  private static final List<DeferredBlock<? extends Block>> BLOCKS_IN_ORDER = new ArrayList<>();

  /**
   * Assigned at the end of the static block, so it is the last entry in both blocks() and items().
   */
  public static final DeferredBlock<ShipScrapBlock> SCRAP;

  static {
    // Thirteen hulls times four shapes gives 52 blocks, all registered in enum order before any
    // fitting.
    for (Hull hull : Hull.values()) {
      String id = hull.id() + "_hull_plating";

      DeferredBlock<Block>           full     = block(id, Block::new, metal(hull));
      DeferredBlock<SlabBlock>       slab     = block(id + "_slab", SlabBlock::new, metal(hull));
      // The stairs need the full block's default state, so the factory calls full.get() only when
      // the stairs are built. By then the full block, queued just above, has already been created.
      DeferredBlock<StairBlock>      stairs   = block(id + "_stairs", p -> new StairBlock(full.get().defaultBlockState(), p), metal(hull));
      DeferredBlock<VerticalSlabBlock> vertical = block(id + "_vertical_slab", VerticalSlabBlock::new, metal(hull));

      PLATING.put(hull, new Plating(full, slab, stairs, vertical));
    }

    // Fittings for every band except the creative-only ones.
    for (DeferredHolder<Spectrum, Spectrum> holder : GLRegistries.BANDS) {
      // Skips the five creative-only lights, so eleven of the sixteen bands get fittings. It also
      // means valueOf below only sees names that have a Hull constant.
      if (GLRegistries.creativeOnly(holder.getId().getPath()))
        continue;

      String band = holder.getId().getPath();
      Hull   hull = Hull.valueOf(band.toUpperCase(Locale.ROOT));
      // Only black counts as dark, matching the dark flag GLRegistries gives its Spectrum. Dark
      // fittings glow less; the emblem and the conduit, for example, give 2 instead of 5.
      boolean dark = band.equals("black");

      // The light level is computed per block state by LightStripBlock.light from the state and
      // the dark flag. The band name is also handed to the block.
      DeferredBlock<LightStripBlock> strip = block(band + "_light_strip", p -> new LightStripBlock(p, band), BlockBehaviour.Properties.of()
                                                                                                                           .mapColor(hull.map)
                                                                                                                           .strength(2.0F, BLAST_RESISTANCE)
                                                                                                                           .requiresCorrectToolForDrops()
                                                                                                                           .sound(SoundType.METAL)
                                                                                                                           .lightLevel(s -> LightStripBlock.light(s, dark)));

      // The map colour stays grey whatever the band, unlike the strip and canopy. It breaks at
      // strength 3.0 against the strip's 2.0.
      DeferredBlock<ThrusterBlock> thruster = block(band + "_thruster", p -> new ThrusterBlock(p, band), BlockBehaviour.Properties.of()
                                                                                                                                  .mapColor(MapColor.COLOR_GRAY)
                                                                                                                                  .strength(3.0F, BLAST_RESISTANCE)
                                                                                                                                  .requiresCorrectToolForDrops()
                                                                                                                                  .sound(SoundType.METAL)
                                                                                                                                  .lightLevel(s -> ThrusterBlock.light(s, dark)));

      // Glass that spawns nothing, conducts no redstone, and neither suffocates nor blocks
      // the view.
      DeferredBlock<TransparentBlock> canopy = block(band + "_canopy_glass", TransparentBlock::new, BlockBehaviour.Properties.of()
                                                                                                                            .mapColor(hull.map)
                                                                                                                            .strength(1.5F, BLAST_RESISTANCE)
                                                                                                                            .requiresCorrectToolForDrops()
                                                                                                                            .sound(SoundType.GLASS)
                                                                                                                            .noOcclusion()
                                                                                                                            .isValidSpawn((state, level, pos, entity) -> Blocks.never(state, level, pos, entity))
                                                                                                                            .isRedstoneConductor((state, level, pos) -> false)
                                                                                                                            .isSuffocating((state, level, pos) -> false)
                                                                                                                            .isViewBlocking((state, level, pos) -> false));

      // Reuses the hull metal properties and chains a fixed glow onto them: 5, or 2 for black.
      DeferredBlock<Block> emblem = block(band + "_emblem_plating", Block::new, metal(hull).lightLevel(s -> dark ? 2 : 5));

      // No collision, and destroyed rather than pushed.
      DeferredBlock<SeveredConduitBlock> conduit = block(band + "_severed_conduit", p -> new SeveredConduitBlock(p, band), BlockBehaviour.Properties.of()
                                                                                                                                  .mapColor(MapColor.COLOR_GRAY)
                                                                                                                                  .strength(0.8F, 3.0F)
                                                                                                                                  .sound(SoundType.CHAIN)
                                                                                                                                  .noCollission()
                                                                                                                                  .noOcclusion()
                                                                                                                                  .pushReaction(PushReaction.DESTROY)
                                                                                                                                  .lightLevel(s -> dark ? 2 : 5));

      // Same strength, resistance and sound as the thruster, with its light level taken per state
      // from FlightControllerBlock.light.
      DeferredBlock<FlightControllerBlock> controller = block(band + "_flight_controller", p -> new FlightControllerBlock(p, band), BlockBehaviour.Properties.of()
                                                                                                                                    .mapColor(MapColor.COLOR_GRAY)
                                                                                                                                    .strength(3.0F, BLAST_RESISTANCE)
                                                                                                                                    .requiresCorrectToolForDrops()
                                                                                                                                    .sound(SoundType.METAL)
                                                                                                                                    .lightLevel(s -> FlightControllerBlock.light(s, dark)));

      // Keyed by band path, which band in GLRegistries also uses as the Spectrum's name, so
      // fittings(Spectrum) can find the entry through name().
      FITTINGS.put(band, new Fittings(strip, thruster, canopy, emblem, conduit, controller));
    }

    // Blast resistance is 6.0 against 600 for the ship's metal, and it carries neither a band nor
    // a hull colour.
    SCRAP = block("ship_scrap", ShipScrapBlock::new, BlockBehaviour.Properties.of()
                                                                             .mapColor(MapColor.COLOR_GRAY)
                                                                             .strength(1.5F, 6.0F)
                                                                             .requiresCorrectToolForDrops()
                                                                             .sound(SoundType.METAL)
                                                                             .noOcclusion()
                                                                             .pushReaction(PushReaction.DESTROY));
  }

  private GLShipBlocks() { }

  /** The ship's metal, on the hull's own map colour. */
  private static BlockBehaviour.Properties metal(Hull hull)
  {
    // Each call returns a fresh Properties, which matters because callers such as the emblem chain
    // more settings onto the result.
    return BlockBehaviour.Properties.of()
                                    .mapColor(hull.map)
                                    .strength(3.0F, BLAST_RESISTANCE)
                                    .requiresCorrectToolForDrops()
                                    .sound(SoundType.METAL);
  }

  /** Register a block and its item together. */
  private static <B extends Block> DeferredBlock<B> block(String id, Function<BlockBehaviour.Properties, ? extends B> factory, BlockBehaviour.Properties properties)
  {
    // Queues the block with its factory and properties, then records it and queues a simple block
    // item under the same id. This call order fixes the order seen by blocks() and items().
    DeferredBlock<B> block = BLOCKS.registerBlock(id, factory, properties);

    BLOCKS_IN_ORDER.add(block);
    ALL.add(ITEMS.registerSimpleBlockItem(block));

    return block;
  }

  /** The hull set of a colour. */
  public static Plating plating(Hull hull)
  {
    // Null only for a null hull, since the static block fills every constant.
    return PLATING.get(hull);
  }

  /** The fittings of a palette band, or green's for bands without their own. */
  public static Fittings fittings(Spectrum band)
  {
    // Creative-only bands have no entry of their own, so they get green's fittings.
    Fittings f = FITTINGS.get(band.name());

    return f != null ? f : FITTINGS.get("green");
  }

  /** The fittings by band name. {@code null} for bands without fittings. */
  public static Fittings fittings(String band)
  {
    // Unlike the Spectrum overload, this has no fallback: creative-only or unknown names give
    // null.
    return FITTINGS.get(band);
  }

  /** Every block item, in registration order. */
  public static List<DeferredItem<BlockItem>> items()
  {
    // A read-only view over the live list, not a copy.
    return Collections.unmodifiableList(ALL);
  }

  /** Every block, in registration order. */
  public static List<DeferredBlock<? extends Block>> blocks()
  {
    return Collections.unmodifiableList(BLOCKS_IN_ORDER);
  }

  public static void register(IEventBus modBus)
  {
    // Loading this class to call register has already run the static block, so every block and
    // item is queued before the two registers attach to the bus.
    BLOCKS.register(modBus);
    ITEMS.register(modBus);
  }
}
