package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.Mantle;
import io.github.priteto.createlanterns.calling.RingHoming;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.foundry.ForgeQuality;
import io.github.priteto.createlanterns.foundry.ForgedBy;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The ring as an item, held in the hand or lying on the ground.
 */
public class RingItem extends Item {

    private final Holder<Spectrum> spectrum;

    public RingItem(Holder<Spectrum> spectrum, Properties properties) {
        super(properties);
        this.spectrum = spectrum;
    }

    public Spectrum spectrum() {
        return spectrum.value();
    }

    /**
     * The stored charge.
     * A ring with no charge recorded is full.
     */
    public static float storedCharge(ItemStack stack) {
        Float charge = stack.get(GLDataComponents.CHARGE);
        // A stack with no charge component reads as full.
        return charge != null ? charge : capacity(stack);
    }

    /**
     * Stamp a charge into the item.
     * Negative charges become zero, and non-finite values become an empty ring.
     */
    public static void setStoredCharge(ItemStack stack, float charge) {
        // Example: -3 becomes 0 and NaN becomes 0; there is no upper clamp to capacity.
        stack.set(GLDataComponents.CHARGE, Math.max(0f, Float.isFinite(charge) ? charge : 0f));
    }

    /**
     * Who this ring is bound to, if anyone.
     */
    @Nullable
    public static RingBond bond(ItemStack stack) {
        return stack.get(GLDataComponents.BOND);
    }

    /**
     * How much a ring holds: the configured capacity, scaled for its
     * power and its forging quality.
     */
    public static float capacity(ItemStack stack) {
        // Example: capacity 100, a power factor of 1.5 and a quality factor of 1.2 give 180.
        return GLConfig.SERVER.ringCapacity()
                * GLConfig.SERVER.powers().capacity(spectrum(stack).name())
                * ForgeQuality.of(stack).capacity();
    }

    /**
     * Charge as a whole percentage of what a ring can hold.
     */
    public static int percent(float charge, float capacity) {
        // Example: 45 of 60 shows 75; a capacity of zero or less shows 0 rather than dividing by
        // it.
        return capacity > 0f ? Math.round(charge / capacity * 100f) : 0;
    }

    /**
     * Would these two charges be shown identically?
     * Same percentage, and on the same side of full.
     */
    public static boolean showsSameCharge(float a, float b, float capacity) {
        // Example: at capacity 100, 99.6 and 100 both round to 100 but only one is full, so they
        // differ.
        return percent(a, capacity) == percent(b, capacity)
                && (a < capacity) == (b < capacity);
    }

    /**
     * The colour a charge is shown in: the given light, pulled towards
     * grey once the charge is below twenty percent.
     */
    private static int chargeColour(int light, int percent) {
        // Below twenty percent grey is mixed in with weight 0.6; at or above it, weight 0.
        return Spectrum.Palette.mix(light, 0x888888, percent >= 20 ? 0f : 0.6f);
    }

    public static Spectrum spectrum(ItemStack stack) {
        // A stack that is not a ring falls back to green.
        return stack.getItem() instanceof RingItem ring ? ring.spectrum() : GLRegistries.GREEN.get();
    }

    /** The colours a ring of this stack glows in. */
    public static Spectrum.Palette palette(ItemStack stack) {
        return spectrum(stack).palette();
    }

    /**
     * May this player hand this ring to someone else?
     * A bound ring only by its bearer; an unbound one only by its forger.
     */
    public static boolean canPassOn(Player player, ItemStack stack) {
        if (!(stack.getItem() instanceof RingItem)) return false;
        RingBond bond = bond(stack);
        // A bound ring's forger has no say over it.
        if (bond != null) return bond.isBearer(player);
        ForgedBy forger = ForgedBy.of(stack);
        // An unbound ring with no recorded forger cannot be passed on.
        return forger != null && forger.is(player);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only players can be handed a ring; the pass itself happens on the server alone.
        if (target instanceof Player && canPassOn(player, stack)) {
            if (player instanceof ServerPlayer sender && target instanceof ServerPlayer chosen) {
                Mantle.passByHand(sender, chosen, hand);
            }
            // Both sides claim the interaction, so nothing else handles it.
            return InteractionResult.sidedSuccess(player.level().isClientSide());
        }
        return InteractionResult.PASS;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (entity instanceof ServerPlayer player && ShownRings.shown(stack)) {
            ShownRings.settleInInventory(player, stack, slot);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);

        // sneak-use on a bound ring releases its bond
        if (player.isShiftKeyDown() && bond(held) != null) {
            if (player instanceof ServerPlayer serverPlayer) {
                RingService.releaseHeldBond(serverPlayer, held);
            }
            return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // A refused wear keeps the stack in hand; otherwise the hand gets what wear left over.
            RingService.WearResult result = RingService.wear(serverPlayer, held);
            return result.outcome() == RingService.Outcome.REFUSED
                    ? InteractionResultHolder.fail(held)
                    : InteractionResultHolder.success(result.leftInHand());
        }
        // The client claims success without knowing the server's outcome.
        return InteractionResultHolder.sidedSuccess(held, true);
    }

    @Override
    public Component getName(ItemStack stack) {
        // Copied first so the colour goes on a fresh component.
        return super.getName(stack).copy().withColor(spectrum().palette().primary());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.createlanterns.power_ring.corps", spectrum().corps(), spectrum().emotion())
                .withColor(spectrum().palette().secondary()));
        // a power offered in this edition but switched off says so
        if (Edition.offers(spectrum()) && !Lights.on(spectrum())) {
            tooltip.add(Component.translatable("item.createlanterns.power_ring.off").withStyle(ChatFormatting.RED));
        }
        RingBond bond = bond(stack);
        if (bond != null) {
            tooltip.add(Component.translatable("item.createlanterns.power_ring.bearer", bond.ownerName())
                    .withStyle(ChatFormatting.GRAY));
        } else {
            // creative-only powers are marked as open to anyone
            String unbound = GLRegistries.creativeOnly(spectrum())
                    ? "item.createlanterns.power_ring.unbound.anyone"
                    : "item.createlanterns.power_ring.unbound";
            tooltip.add(Component.translatable(unbound)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        Component quality = ForgeQuality.tooltip(stack);
        if (quality != null) tooltip.add(quality);
        Component forger = ForgedBy.tooltip(stack);
        if (forger != null) tooltip.add(forger);
        int percent = percent(storedCharge(stack), capacity(stack));
        tooltip.add(Component.translatable("item.createlanterns.power_ring.charge", percent)
                .withColor(chargeColour(spectrum().palette().secondary(), percent)));
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Whether vanilla item-entity ticking goes on is left to RingHoming's answer.
        return RingHoming.itemTick(entity);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // masterwork rings glint
        return ForgeQuality.of(stack) == ForgeQuality.MASTERWORK || super.isFoil(stack);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // the bar shows only while the ring is not full
        return storedCharge(stack) < capacity(stack);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        float capacity = capacity(stack);
        // Example: half full gives 6.5, rounded to 7 of 13; the clamp covers charge above
        // capacity.
        return capacity > 0f ? Math.clamp(Math.round(storedCharge(stack) / capacity * 13f), 0, 13) : 0;
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return chargeColour(spectrum().palette().primary(), percent(storedCharge(stack), capacity(stack)));
    }
}
