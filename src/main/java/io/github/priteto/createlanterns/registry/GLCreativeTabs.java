/*
 * Defines the mod's creative-mode tabs on a DeferredRegister, which register attaches to the mod
 * bus. The main tab filters rings, batteries, fluids, dusts and plants by what the current Edition
 * offers; the weapons tab lists every weapon item unconditionally. A ship parts tab exists only
 * when Edition.ships() is true at class load. Each later tab names the earlier ones in
 * withTabsBefore, which orders the tabs main, weapons, ship parts.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.dust.DustItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

public final class GLCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "createlanterns");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
        TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.createlanterns"))
                .icon(() -> new ItemStack(GLItems.BOOK_OF_OA.get()))
                .displayItems((params, output) -> {
                    // Each ring is paired with GLRegistries.BANDS by index, so both lists must
                    // share the same order and BANDS must be at least as long, or get(i) throws.
                    for (int i = 0; i < GLItems.POWER_RINGS.size(); i++) {
                        if (Edition.offers(GLRegistries.BANDS.get(i).get())) {
                            output.accept(GLItems.POWER_RINGS.get(i).get());
                        }
                    }

                    if (Edition.offers(GLRegistries.INDIGO.get())) {
                        output.accept(GLItems.INDIGO_STAFF.get());
                    }

                    // Batteries are paired with BANDS by index in the same way as the rings above.
                    for (int i = 0; i < GLItems.POWER_BATTERIES.size(); i++) {
                        if (Edition.offers(GLRegistries.BANDS.get(i).get())) {
                            output.accept(GLItems.POWER_BATTERIES.get(i).get());
                        }
                    }

                    // These two are listed in every edition, with no offers check.
                    output.accept(GLItems.TERRY_THE_BATTERY.get());
                    output.accept(GLItems.POWER_CORE.get());

                    for (DeferredItem<BlockItem> shown : GLItems.DISPLAY_CASES) {
                        output.accept(shown.get());
                    }

                    // The incomplete ring band is left out of the listed foundry parts; it is
                    // found by comparing identity against the GLItems field.
                    if (Edition.foundry()) {
                        for (DeferredItem<? extends Item> part : GLItems.FOUNDRY_PARTS) {
                            if (part != GLItems.INCOMPLETE_RING_BAND) {
                                output.accept(part.get());
                            }
                        }
                    }

                    if (Edition.foundry() || Edition.space()) {
                        for (GLFluids.Liquid liquid : GLFluids.LIQUID_LIGHTS) {
                            // A liquid is shown only if it has a bucket item and the edition
                            // offers the path of its light's id. The null check comes first, so
                            // bucket().get() is never reached when there is no bucket.
                            if (liquid.bucket() != null && Edition.offers(liquid.light().getId().getPath())) {
                                output.accept(liquid.bucket().get());
                            }
                        }

                        for (DeferredItem<DustItem> dust : GLItems.DUSTS) {
                            // Dusts are filtered by the light name that each dust item reports.
                            if (Edition.offers(dust.get().lightName())) {
                                output.accept(dust.get());
                            }
                        }
                    }

                    if (Edition.space()) {
                        for (DeferredItem<BlockItem> plant : GLItems.OA_PLANTS) {
                            output.accept(plant.get());
                        }
                    }
                })
                .build()
        );

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> WEAPONS =
        TABS.register(
            "weapons",
            () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.createlanterns.weapons"))
                .icon(() -> new ItemStack(GLItems.LASER_RIFLE.get()))
                .withTabsBefore(MAIN.getKey())
                .displayItems((params, output) -> {
                    for (DeferredItem<BlockItem> part : GLItems.WEAPON_PARTS) {
                        output.accept(part.get());
                    }

                    output.accept(GLItems.LASER_CELL.get());

                    for (DeferredItem<Item> part : GLItems.LASER_PARTS) {
                        output.accept(part.get());
                    }

                    for (DeferredItem<BlockItem> part : GLItems.GLOVE_PARTS) {
                        output.accept(part.get());
                    }

                    output.accept(GLItems.PILE_OF_JUNK.get());
                })
                .build()
        );

    /**
     * The field is null unless Edition.ships() is true at class load, the same condition that
     * guards BURNING_WRECKAGE, so callers must check it before use.
     */
    public static final @Nullable DeferredHolder<CreativeModeTab, CreativeModeTab> SHIP_PARTS = !Edition.ships()
        ? null
        : TABS.register(
            "ship_parts",
            () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.createlanterns.ship_parts"))
                .icon(() -> new ItemStack(GLShipBlocks.fittings("green").emblem().get()))
                .withTabsBefore(MAIN.getKey(), WEAPONS.getKey())
                .displayItems((params, output) -> GLShipBlocks.items().forEach(item -> output.accept(item.get())))
                .build()
        );

    private GLCreativeTabs() {
    }

    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }
}
