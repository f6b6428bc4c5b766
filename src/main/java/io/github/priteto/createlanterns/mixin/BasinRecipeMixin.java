package io.github.priteto.createlanterns.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.basin.BasinRecipe;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.calling.RingCensus;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.foundry.ForgeCost;
import io.github.priteto.createlanterns.foundry.ForgeQuality;
import io.github.priteto.createlanterns.foundry.ForgedBy;
import io.github.priteto.createlanterns.foundry.Foundry;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.ring.RingItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks basin recipes that touch the foundry.
 *
 * <p>{@code apply} is refused when the foundry can't make the recipe, when the ring
 * census has no room, or, for a real (non-test) ring craft, when the forge cost can't
 * be paid. Ring outputs are judged for quality and stamped with their forger, and a ring
 * used as a catalyst is given back. A successful real craft is reported to the foundry.
 */
@Mixin(BasinRecipe.class)
abstract class BasinRecipeMixin {

    /**
     * One shared descriptor so all four injections hook the same apply overload.
     */
    private static final String createlanterns$APPLY =
        "apply(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;" +
        "Lnet/minecraft/world/item/crafting/Recipe;Z)Z";

    /** Refuses foundry recipes the foundry, the ring census or the forge cost won't allow. */
    @Inject(method = createlanterns$APPLY, at = @At("HEAD"), cancellable = true)
    private static void createlanterns$onlyInAFoundry(BasinBlockEntity basin, Recipe<?> recipe, boolean test,
        CallbackInfoReturnable<Boolean> cir) {
        Level level = basin.getLevel();
        if (level == null)
            return;
        // Recipes that don't touch the foundry are left alone. The two lambdas give it each
        // candidate's items and fluids.
        if (!Foundry.touchesFoundry(level, recipe,
            found -> results(level, found), found -> poured(found)))
            return;

        List<ItemStack> made = results(level, recipe);
        // This is checked first, so a recipe the foundry can't make is refused before the census
        // or the cost is consulted.
        if (!Foundry.canMake(level, basin.getBlockPos(), Foundry.foundryRecipeId(level, recipe),
                made, poured(recipe), Lights::on)) {
            cir.setReturnValue(false);
            return;
        }

        // No ring is made while the census has no room for its spectrum.
        if (level instanceof ServerLevel world && made.stream().anyMatch(item -> {
            Item held = item.getItem();
            return held instanceof RingItem ring && !RingCensus.room(world.getServer(), ring.spectrum());
        })) {
            cir.setReturnValue(false);
            return;
        }

        // The forge cost is only paid on a real run, with the foundry enabled, on the server.
        if (test || !Edition.foundry() || !(level instanceof ServerLevel server))
            return;
        // Only ring outputs cost anything. A failed payment refuses the whole apply.
        if (made.stream().anyMatch(item -> item.getItem() instanceof RingItem)
            && !ForgeCost.tryPay(server, basin))
            cir.setReturnValue(false);
    }

    /**
     * Remembers a ring matched by an ingredient of a ring-making recipe, so it can be given
     * back with the outputs. The ingredient test itself is left unchanged.
     */
    @WrapOperation(method = createlanterns$APPLY, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/item/crafting/Ingredient;" +
            "test(Lnet/minecraft/world/item/ItemStack;)Z"))
    private static boolean createlanterns$noteTheCatalyst(Ingredient ingredient, ItemStack stack,
        Operation<Boolean> original, @Local(argsOnly = true) BasinBlockEntity basin,
        @Local(argsOnly = true) Recipe<?> recipe, @Share("catalyst") LocalRef<ItemStack> catalyst) {
        // The original test alone decides the match; the wrapper only takes a note.
        boolean matches = original.call(ingredient, stack);
        Level level = basin.getLevel();
        // The catalyst is kept only for a recipe that outputs a ring, and only as a single copy,
        // so a stacked ring comes back as one. A later matching ring overwrites an earlier one.
        if (matches && stack.getItem() instanceof RingItem && level != null && Edition.foundry()
            && results(level, recipe).stream().anyMatch(made -> made.getItem() instanceof RingItem))
            catalyst.set(stack.copyWithCount(1));
        return matches;
    }

    /**
     * Judges and stamps ring outputs on a real server-side run, and adds the remembered
     * catalyst ring back to the outputs.
     */
    @WrapOperation(method = createlanterns$APPLY, at = @At(value = "INVOKE",
        target = "Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;acceptOutputs" +
            "(Ljava/util/List;Ljava/util/List;Z)Z"))
    private static boolean createlanterns$forgeQuality(BasinBlockEntity basin, List<ItemStack> items,
        List<FluidStack> fluids, boolean simulate, Operation<Boolean> original,
        @Share("catalyst") LocalRef<ItemStack> catalyst) {
        Level level = basin.getLevel();
        ItemStack given = catalyst.get();
        // A ref that was never set reads null, meaning no catalyst.
        boolean back = given != null && !given.isEmpty();
        // Judging happens only on a real server run. The catalyst is still added on a simulated
        // accept, so the space check counts it.
        boolean judged = !simulate && level != null && !level.isClientSide && Edition.foundry()
            && items.stream().anyMatch(item -> item.getItem() instanceof RingItem);
        // With nothing to add or judge, the original list goes through unchanged.
        if (!back && !judged)
            return original.call(basin, items, fluids, simulate);

        // One spare slot for the returned catalyst.
        List<ItemStack> out = new ArrayList<>(items.size() + 1);
        for (ItemStack item : items) {
            // Outputs are copied so stamping never alters the stacks in the list passed in.
            ItemStack made = item.copy();
            if (judged && made.getItem() instanceof RingItem ring) {
                // The census counts once per ring stack, whatever the stack's count.
                RingCensus.made(((ServerLevel) level).getServer(), ring.spectrum());
                ForgeQuality.set(made, ForgeQuality.judge(level, basin.getBlockPos(), made));
                // No forger found leaves the ring unstamped.
                ForgedBy forger = ForgedBy.forger(level, basin.getBlockPos(), given);
                if (forger != null)
                    made.set(GLDataComponents.FORGED_BY, forger);
            }
            out.add(made);
        }
        // The catalyst goes last, after every output.
        if (back)
            out.add(given.copy());
        return original.call(basin, out, fluids, simulate);
    }

    /** Reports a successful real craft with lit results to the foundry. */
    @Inject(method = createlanterns$APPLY, at = @At("RETURN"))
    private static void createlanterns$forged(BasinBlockEntity basin, Recipe<?> recipe, boolean test,
        CallbackInfoReturnable<Boolean> cir) {
        if (test || !cir.getReturnValueZ())
            return;
        if (basin.getLevel() instanceof ServerLevel level) {
            // Results are read from the recipe, not from what was accepted, so the returned
            // catalyst is not reported.
            List<ItemStack> made = results(level, recipe);
            List<FluidStack> poured = poured(recipe);
            if (Foundry.lit(made, poured))
                Foundry.onForged(level, basin.getBlockPos(), made, poured);
        }
    }

    /** The items the recipe produces. */
    private static List<ItemStack> results(Level level, Recipe<?> recipe) {
        // A non-basin recipe gives its single result item.
        return recipe instanceof BasinRecipe basinRecipe
            ? basinRecipe.getRollableResultsAsItemStacks()
            : List.of(recipe.getResultItem(level.registryAccess()));
    }

    /** The fluids the recipe produces; none for a non-basin recipe. */
    private static List<FluidStack> poured(Recipe<?> recipe) {
        return recipe instanceof BasinRecipe basinRecipe ? basinRecipe.getFluidResults() : List.of();
    }
}
