package io.github.priteto.createlanterns;

import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.battery.TerryTheBatteryBlock;
import io.github.priteto.createlanterns.dust.DustItem;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLFluids;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Enforces an Edition's stage in play: strips withheld items from the player's inventory, cursor
 * and worn rings, refuses commands that name them, and keeps withheld item entities from joining
 * a level. Nothing here acts when the build offers every light and the foundry.
 */
@EventBusSubscriber(modid = CreateLanterns.MOD_ID)
public final class EditionGuard {
    private EditionGuard() {}

    private static boolean isEditionRestricted() {
        // Lights are a filtered subset of ALL_LIGHTS, so a smaller size means at least one light
        // is missing.
        return !Edition.foundry() || Edition.lights().size() < Edition.ALL_LIGHTS.size();
    }

    /** Whether the stack is a foundry part in a build without the foundry. */
    public static boolean isFoundryItemDisabled(ItemStack stack) {
        return isFoundryItemDisabled(stack, Edition.foundry());
    }

    static boolean isFoundryItemDisabled(ItemStack stack, boolean foundry) {
        return !foundry && !stack.isEmpty()
                && GLItems.FOUNDRY_PARTS.stream().anyMatch(part -> stack.is(part.get()));
    }

    /** True when this build does not offer the item to its player: a foundry part without the
     * foundry, or an item of a light the build does not sell. */
    public static boolean isItemWithheld(ItemStack stack) {
        return isItemWithheld(stack, Edition::offers, Edition.foundry());
    }

    static boolean isItemWithheld(ItemStack stack, Predicate<String> offered, boolean foundry) {
        if (stack.isEmpty()) {
            return false;
        }
        if (isFoundryItemDisabled(stack, foundry)) {
            return true;
        }
        // Each kind of item names its light its own way.
        if (stack.getItem() instanceof RingItem ring) {
            return !offered.test(ring.spectrum().name());
        }
        GLFluids.Liquid liquid = GLFluids.ofBucket(stack.getItem());
        if (liquid != null) {
            // Liquids are matched by the path of their light's id.
            return !offered.test(liquid.light().getId().getPath());
        }
        if (stack.getItem() instanceof DustItem dust) {
            return !offered.test(dust.lightName());
        }
        if (stack.is(GLItems.MIKU_LEEK.get())) {
            return !offered.test("miku");
        }
        // Power batteries follow their spectrum's light; Terry is never withheld for it.
        if (stack.getItem() instanceof BlockItem block
                && block.getBlock() instanceof PowerBatteryBlock battery) {
            // A Terry stack is exempt even when its battery's spectrum is not offered.
            return !TerryTheBatteryBlock.isTerry(stack)
                    && !offered.test(battery.spectrum().name());
        }
        return false;
    }

    // Sweeps every ten ticks.
    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!isEditionRestricted()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // tickCount belongs to each player, so players are swept on their own tenth ticks, not all
        // together.
        if (player.tickCount % 10 != 0) return;

        var inventory = player.getInventory();
        // The vanilla inventory size covers main slots, armour and offhand.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (isItemWithheld(inventory.getItem(i))) {
                // Withheld stacks are deleted outright, not dropped.
                inventory.setItem(i, ItemStack.EMPTY);
            }
        }

        // The cursor stack is checked too, so an item held mid-drag is not missed.
        if (isItemWithheld(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }

        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        // Rings are stripped through RingService, not cleared in place, and the other ring is
        // handled first.
        if (state != null && state.isWorn() && (isItemWithheld(state.other()) || isItemWithheld(state.ring()))) {
            if (isItemWithheld(state.other())) {
                RingService.stripOther(player);
            }
            if (state.isWorn() && isItemWithheld(state.ring())) {
                // isWorn is checked again since stripping the other ring may have changed it.
                RingService.strip(player);
            }
        }
    }

    /**
     * Refusal lang keys by withheld item id, built on the first command.
     */
    @Nullable private static Map<String, String> refusals;

    @SubscribeEvent
    static void onCommand(CommandEvent event) {
        if (!isEditionRestricted()) {
            return;
        }
        // The map is built once, on the first command after registries are filled, and cached from
        // then on.
        if (refusals == null) {
            DefaultedRegistry<Item> items = BuiltInRegistries.ITEM;
            // Each id is tested through a fresh single stack of its item.
            refusals = refusals(items.keySet(),
                    id -> isItemWithheld(new ItemStack(items.get(id))),
                    id -> isFoundryItemDisabled(new ItemStack(items.get(id))));
        }
        // The raw command text is searched by substring. An id therefore also matches inside a
        // longer id, and the first entry in registry order wins.
        String refused = refusal(event.getParseResults().getReader().getString(), refusals);
        if (refused == null) {
            return;
        }
        event.setCanceled(true);
        event.getParseResults().getContext().getSource()
                .sendFailure(Component.translatable(refused));
    }

    /** Maps each withheld item id of this mod to the lang key its refusal shows. */
    static Map<String, String> refusals(Iterable<ResourceLocation> ids,
                                        Predicate<ResourceLocation> isItemWithheld,
                                        Predicate<ResourceLocation> foundry) {
        Map<String, String> refusals = new LinkedHashMap<>();
        for (ResourceLocation id : ids) {
            // Only ids in this mod's namespace can be refused.
            if (id.getNamespace().equals(CreateLanterns.MOD_ID) && isItemWithheld.test(id)) {
                // Foundry parts get the no-foundry message. Every other withheld item gets the
                // generic one.
                refusals.put(id.toString(), foundry.test(id)
                        ? "message.createlanterns.edition.no_foundry"
                        : "message.createlanterns.edition.withheld");
            }
        }
        return refusals;
    }

    /** The refusal for the first listed id the command line contains, or null. */
    @Nullable
    static String refusal(String line, Map<String, String> refusals) {
        for (Map.Entry<String, String> refusal : refusals.entrySet()) {
            if (line.contains(refusal.getKey())) {
                return refusal.getValue();
            }
        }
        return null;
    }

    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        if (!isEditionRestricted()) return;
        // Only the server side is guarded, and the client follows the server's entities.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        if (isItemWithheld(item.getItem())) {
            // Cancelling the join stops the item entity from joining the level, so dropped or
            // spawned withheld items never appear.
            event.setCanceled(true);
        }
    }
}
