package io.github.priteto.createlanterns.mixin;

import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.client.FoundryGlow;
import io.github.priteto.createlanterns.foundry.ForgeCost;
import io.github.priteto.createlanterns.foundry.ForgeFailure;
import io.github.priteto.createlanterns.foundry.ForgeKinetics;
import io.github.priteto.createlanterns.foundry.Foundry;
import io.github.priteto.createlanterns.foundry.FoundryHeat;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a basin's heat and stopped state, and watches whether it forms a foundry.
 *
 * <p>The foundry tier is looked up every tenth tick, staggered by position; the
 * kinetics, heat and cost follow on those ticks, while failures are checked every tick.
 */
@Mixin(BasinBlockEntity.class)
abstract class BasinBlockEntityMixin implements FoundryHeat.Heated, ForgeCost.Stopped {

    @Unique private static final String createlanterns$HEAT = "createlanterns:Heat";
    @Unique private static final String createlanterns$STOPPED = "createlanterns:Stopped";

    /** Whether the tier has been looked up at least once. */
    @Unique private boolean createlanterns$seen;
    /** Null when the basin forms no foundry. */
    @Unique private Foundry.Tier createlanterns$tier;
    /**
     * Ambient heat. Saving writes only a heat that differs from it, and loading falls back to it.
     */
    @Unique private float createlanterns$heat = 25.0F;
    /** The last heat passed on through {@link #createlanterns$setToldHeat}; NaN until then. */
    @Unique private float createlanterns$toldHeat = Float.NaN;
    @Unique private boolean createlanterns$stopped;

    @Inject(method = "tick", at = @At("RETURN"))
    private void createlanterns$watchTheFoundry(CallbackInfo ci) {
        BasinBlockEntity self = (BasinBlockEntity) (Object) this;
        if (!Edition.foundry() || self.getLevel() == null)
            return;

        if (self.getLevel().isClientSide) {
            // The client only glows, and only while hotter than ambient.
            if (createlanterns$heat > 25.0F)
                FoundryGlow.tick(self, createlanterns$heat);
            return;
        }

        if (!(self.getLevel() instanceof ServerLevel level))
            return;

        // Adding the packed position staggers basins across the ten ticks. For example, time 13
        // and position 7 give 20, which is a look tick. A negative sum still reaches 0 once in
        // every ten ticks.
        boolean look = (level.getGameTime() + self.getBlockPos().asLong()) % 10 == 0;
        // This is read before the look updates the flag. The first look therefore never reports a
        // change, and failures see whether a tier was known before this tick.
        boolean seen = createlanterns$seen;

        if (look) {
            Foundry.Tier tier = Foundry.tier(level, self.getBlockPos());
            Foundry.Tier was = createlanterns$tier;
            createlanterns$tier = tier;
            createlanterns$seen = true;

            // The first look only records the tier. A change is reported only once an earlier tier
            // is known.
            if (seen && was != tier) {
                Foundry.onFormedChanged(level, self.getBlockPos(), tier, was);
                // The comparator signal depends on the tier, so neighbours are told.
                level.updateNeighbourForOutputSignal(self.getBlockPos(), self.getBlockState().getBlock());
            }

            // These run only on look ticks, after the tier is stored, and they get the tier even
            // when it is null.
            ForgeKinetics.bearLoad(level, self.getBlockPos(), tier);
            FoundryHeat.tick(level, self, tier);
            ForgeCost.look(level, self, tier);
        }

        // This runs every tick, using the seen flag from before this tick's look.
        ForgeFailure.tick(level, self, seen);
    }

    /**
     * This runs for client packets too, and the matching read is how the client gets the heat it
     * glows by.
     */
    @Inject(method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
        at = @At("RETURN"))
    private void createlanterns$saveHeat(CompoundTag tag, HolderLookup.Provider registries,
        boolean clientPacket, CallbackInfo ci) {
        // Ambient heat and an unstopped basin write nothing, so an ordinary basin's tag gains no
        // keys.
        if (createlanterns$heat != 25.0F)
            tag.putFloat(createlanterns$HEAT, createlanterns$heat);
        if (createlanterns$stopped)
            tag.putBoolean(createlanterns$STOPPED, true);
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
        at = @At("RETURN"))
    private void createlanterns$loadHeat(CompoundTag tag, HolderLookup.Provider registries,
        boolean clientPacket, CallbackInfo ci) {
        float heat = tag.contains(createlanterns$HEAT) ? tag.getFloat(createlanterns$HEAT) :
            25.0F;
        // A non-finite stored heat falls back to ambient.
        createlanterns$heat = Float.isFinite(heat) ? heat : 25.0F;
        // A missing key reads as false, leaving the basin not stopped.
        createlanterns$stopped = tag.getBoolean(createlanterns$STOPPED);
    }

    @Override public float createlanterns$heat() { return createlanterns$heat; }
    @Override public void createlanterns$setHeat(float heat) { createlanterns$heat = heat; }
    @Override public float createlanterns$toldHeat() { return createlanterns$toldHeat; }
    @Override public void createlanterns$setToldHeat(float heat) { createlanterns$toldHeat = heat; }
    @Override public boolean createlanterns$stopped() { return createlanterns$stopped; }
    @Override public void createlanterns$setStopped(boolean stopped) { createlanterns$stopped = stopped; }
}
