/*
 * Registers the mod's fluids through four deferred registers (fluid types, fluids, blocks, items)
 * and wraps each fluid's holders in a Liquid record. Two molten fluids share a lava-like config
 * and get neither block nor bucket. One liquid light is built per entry of GLRegistries.BANDS from
 * a water-like config, with a block and a bucket, and its light level is read from the lantern
 * block at the same index in GLBlocks.POWER_BATTERIES. Class loading runs the static fields, which
 * queue every entry; register then hands the four registers to the mod event bus.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Every fluid the mod adds.
 *
 * 1. Brass & gold: molten fluids, not placeable in-world.
 * 2. Liquid lights: one per band, placeable in-world with a block and a bucket, glowing like the matching lantern.
 */
public final class GLFluids {

    /**
     * All four registers use the same namespace, and liquid() adds to all of them while the static
     * fields below are initialised.
     */
    private static final DeferredRegister<FluidType> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "createlanterns");
    private static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "createlanterns");
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("createlanterns");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("createlanterns");

    /** A registered fluid set with the block+bucket for placed liquids. */
    public record Liquid(String name,
                         DeferredHolder<FluidType, FluidType> type,
                         DeferredHolder<Fluid, BaseFlowingFluid.Source> source,
                         DeferredHolder<Fluid, BaseFlowingFluid.Flowing> flowing,
                         @Nullable DeferredHolder<Spectrum, Spectrum> light,
                         int tint,
                         @Nullable DeferredBlock<LiquidBlock> block,
                         @Nullable DeferredItem<BucketItem> bucket) {
        /**
         * Only the source variant is returned; use is() to match stacks holding either variant.
         */
        public Fluid get() {
            return source.get();
        }

        public FluidStack stack(int amount) {
            return new FluidStack(source.get(), amount);
        }

        /**
         * An empty stack never matches, even if it names this fluid; a non-empty stack matches the
         * still or the flowing variant.
         */
        public boolean is(FluidStack stack) {
            return !stack.isEmpty() && (stack.is(source.get()) || stack.is(flowing.get()));
        }

        // Textures
        public ResourceLocation stillTexture() {
            // Molten fluids (no light) use the vanilla lava textures and liquid lights use the
            // vanilla water textures.
            return ResourceLocation.withDefaultNamespace(light == null ? "block/lava_still" : "block/water_still");
        }

        public ResourceLocation flowingTexture() {
            return ResourceLocation.withDefaultNamespace(light == null ? "block/lava_flow" : "block/water_flow");
        }

        @Nullable
        public ResourceLocation overlayTexture() {
            // Only liquid lights get an overlay; molten fluids return null.
            return light == null ? null : ResourceLocation.withDefaultNamespace("block/water_overlay");
        }

        /** Whether it can be placed in-world, i.e. has a block. */
        public boolean placeable() {
            // The block is only created when liquid() was called with placeable true.
            return block != null;
        }

        // Null for fluids that aren't liquid lights
        @Nullable
        public DeferredHolder<Spectrum, Spectrum> light() {
            return light;
        }

        @Nullable
        public DeferredBlock<LiquidBlock> block() {
            return block;
        }

        @Nullable
        public DeferredItem<BucketItem> bucket() {
            return bucket;
        }
    }

    // Brass & gold: molten fluids, not placeable in-world.
    public static final Liquid MOLTEN_BRASS = liquid("molten_brass", null, molten(), -1523600, null, false);
    /**
     * Both molten fluids pass a null glow, so their light comes from molten()'s level 15, and
     * placeable false, so their block and bucket stay null; gold's tint 0xFFFFFFFF equals the -1
     * that liquid lights use.
     */
    public static final Liquid MOLTEN_GOLD = liquid("molten_gold", null, molten(), 0xFFFFFFFF, null, false);

    // 2. Liquid lights: placeable, with blocks and buckets.
    public static final List<Liquid> LIQUID_LIGHTS = liquidLights();

    /**
     * Only static members, so no instances.
     */
    private GLFluids() {
    }

    /**
     * Builds a new mutable list on each call, molten fluids first and then the lights, so callers
     * can change it without touching LIQUID_LIGHTS.
     */
    public static List<Liquid> all() {
        List<Liquid> all = new ArrayList<>(List.of(MOLTEN_BRASS, MOLTEN_GOLD));
        all.addAll(LIQUID_LIGHTS);
        return all;
    }

    /**
     * Matches on Spectrum.name(), which is compared with the band's registry id path, so the two
     * must agree.
     */
    public static Liquid liquidLight(Spectrum light) {
        return liquidLight(light.name());
    }

    /** Look up a light's fluid; fails fast if it's missing. */
    public static Liquid liquidLight(String light) {
        // Linear scan comparing the id path only, not the namespace: a band registered as
        // createlanterns:x is found by "x".
        for (Liquid liquid : LIQUID_LIGHTS) {
            if (liquid.light() != null && liquid.light().getId().getPath().equals(light)) {
                return liquid;
            }
        }
        // Unlike ofBucket and of, an unknown name throws instead of returning null.
        throw new IllegalArgumentException("No liquid light for " + light);
    }

    /** The liquid light a bucket holds, or null. */
    @Nullable
    public static Liquid ofBucket(Item item) {
        for (Liquid liquid : LIQUID_LIGHTS) {
            // Compares by identity with the registered bucket item, so only the exact item
            // instance matches.
            if (liquid.bucket() != null && liquid.bucket().get() == item) {
                return liquid;
            }
        }
        return null;
    }

    /** The registered fluid a stack holds, or null. */
    @Nullable
    public static Liquid of(FluidStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // Goes through all(), which allocates a new list per call, and returns the first match,
        // molten fluids before lights.
        for (Liquid liquid : all()) {
            if (liquid.is(stack)) {
                return liquid;
            }
        }
        return null;
    }

    /** Shared molten-fluid config: light, density, viscosity, temperature and bucket sounds. */
    private static FluidType.Properties molten() {
        // Level 15 is the highest vanilla light level; density and viscosity are well above
        // swimmable()'s 800 and 400.
        return FluidType.Properties.create()
                .lightLevel(15)
                .density(3000)
                .viscosity(6000)
                .temperature(1300)
                .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL_LAVA)
                .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY_LAVA);
    }

    /** Shared water-like properties for placeable liquid lights. */
    private static FluidType.Properties swimmable() {
        // Mirrors water's behaviour so entities can swim, drown, be pushed and path around these
        // fluids as they would in water.
        return FluidType.Properties.create()
                .density(800)
                .viscosity(400)
                .canSwim(true)
                .canDrown(true)
                .canPushEntity(true)
                .canExtinguish(true)
                .canHydrate(true)
                .canConvertToSource(true)
                .supportsBoating(true)
                .fallDistanceModifier(0)
                .motionScale(0.014)
                .pathType(PathType.WATER)
                .adjacentPathType(PathType.WATER_BORDER)
                .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)
                .sound(SoundActions.FLUID_VAPORIZE, SoundEvents.FIRE_EXTINGUISH);
    }

    /** One liquid light per band, glowing as bright as the matching lantern. */
    private static List<Liquid> liquidLights() {
        List<Liquid> lights = new ArrayList<>();
        // Index i pairs BANDS with POWER_BATTERIES, so the two lists must share order and
        // POWER_BATTERIES must have at least as many entries, otherwise get(i) throws.
        for (int i = 0; i < GLRegistries.BANDS.size(); i++) {
            DeferredHolder<Spectrum, Spectrum> band = GLRegistries.BANDS.get(i);
            Supplier<? extends Block> lantern = GLBlocks.POWER_BATTERIES.get(i);
            // A band with id path "x" yields fluid "x_liquid_light", "flowing_x_liquid_light",
            // block "x_liquid_light" and item "x_liquid_light_bucket"; the glow lambda re-reads
            // the lantern's default-state light emission on every call, so fluid and block follow
            // that block's value.
            lights.add(liquid(band.getId().getPath() + "_liquid_light", band,
                    swimmable(), -1,
                    () -> lantern.get().defaultBlockState().getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO),
                    true));
        }
        // Immutable copy, so LIQUID_LIGHTS cannot be changed after class init.
        return List.copyOf(lights);
    }

    /**
     * Build one fluid set. Block & bucket are only created if {@code placeable}
     *
     * @param name   used as the registry key
     * @param light  null for a non-liquid-light
     * @param config the fluid-type config
     * @param tint   render tint
     * @param glow   light level of the fluid and its block, or null to use the config's
     */
    private static Liquid liquid(String name,
                                 @Nullable DeferredHolder<Spectrum, Spectrum> light,
                                 FluidType.Properties config,
                                 int tint,
                                 @Nullable IntSupplier glow,
                                 boolean placeable) {
        // With a glow, an anonymous subclass replaces the config's light level by asking the
        // supplier on every getLightLevel call.
        DeferredHolder<FluidType, FluidType> type = TYPES.register(name, () -> glow == null
                ? new FluidType(config)
                : new FluidType(config) {
                    @Override
                    public int getLightLevel() {
                        return glow.getAsInt();
                    }
                });
        // Fluid properties only exist once all three holders do
        BaseFlowingFluid.Properties[] fluid = new BaseFlowingFluid.Properties[1];
        // The one-element array lets both fluid suppliers capture the Properties before they
        // exist; the suppliers run only when the registry fires, after the assignment below and
        // the placeable additions.
        DeferredHolder<Fluid, BaseFlowingFluid.Source> source =
                FLUIDS.register(name, () -> new BaseFlowingFluid.Source(fluid[0]));
        DeferredHolder<Fluid, BaseFlowingFluid.Flowing> flowing =
                FLUIDS.register("flowing_" + name, () -> new BaseFlowingFluid.Flowing(fluid[0]));
        // Built from the holders themselves, not their values, so nothing is resolved yet.
        fluid[0] = new BaseFlowingFluid.Properties(type, source, flowing);

        DeferredBlock<LiquidBlock> block = null;
        DeferredItem<BucketItem> bucket = null;
        if (placeable) {
            // A placeable fluid with no glow gets a block that emits light 0.
            IntSupplier shine = glow == null ? () -> 0 : glow;
            // The block supplier resolves source only when the block registry fires.
            block = BLOCKS.registerBlock(name,
                    properties -> new LiquidBlock(source.get(), properties),
                    BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable()
                            .noCollission()
                            .strength(100.0F)
                            .pushReaction(PushReaction.DESTROY)
                            .noLootTable()
                            .liquid()
                            .instrument(NoteBlockInstrument.BASEDRUM)
                            .lightLevel(state -> shine.getAsInt()));
            // Buckets stack to 1 and leave an empty vanilla bucket as their crafting remainder.
            bucket = ITEMS.registerItem(name + "_bucket",
                    properties -> new BucketItem(source.get(), properties),
                    new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1));
            // Mutates the same Properties object the fluid suppliers hold, so the fluids created
            // later see the block, bucket and flow settings; non-placeable fluids keep the
            // defaults.
            fluid[0].block(block).bucket(bucket)
                    .slopeFindDistance(4)
                    .levelDecreasePerBlock(1)
                    .tickRate(5)
                    .explosionResistance(100.0F);
        }
        return new Liquid(name, type, source, flowing, light, tint, block, bucket);
    }

    /**
     * Call once with the mod event bus; touching GLFluids has already run the static fields, so
     * every entry is queued before the registers are attached.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
