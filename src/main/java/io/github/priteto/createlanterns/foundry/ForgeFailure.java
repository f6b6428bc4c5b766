package io.github.priteto.createlanterns.foundry;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;
import com.simibubi.create.foundation.item.SmartInventory;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLDamageTypes;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.FlightImpact;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public final class ForgeFailure {

    private ForgeFailure() {}

    /** Default heat at which the forge overheats. */
    public static final int DEFAULT_OVERHEAT = 2100;

    /** Default time a dangerous forge gets before it blows, in ticks. Ten seconds. */
    public static final int FUSE_TICKS = 200;

    /** Warning cadence while the fuse runs, in ticks. */
    public static final int WARN_EVERY = 20;

    /** The game time each basin's fuse caught - held weakly and never saved. */
    private static final Map<BasinBlockEntity, Long> FUSES = new WeakHashMap<>();

    /** Strength of the flare a forge sends when it burns out without exploding. */
    public static final float BURNT_OUT_FLARE = 2.0f;

    /** Whether a basin stands on a blaze burner with a mechanical mixer two blocks above. */
    public static boolean core(Level level, BlockPos basin) {
        return level.getBlockState(basin).is(AllBlocks.BASIN.get())
                && level.getBlockState(basin.below()).is(AllBlocks.BLAZE_BURNER.get())
                && level.getBlockState(basin.above(2)).is(AllBlocks.MECHANICAL_MIXER.get());
    }

    /** What a cycle is made of: the light it uses and the catalyst ring. */
    public record Makings(Spectrum light, ItemStack ring) {}

    /**
     * Whether the forge is at work: a band in the basin, the core standing, the mixer turning,
     * a lit liquid of at least 250 mB and a ring as catalyst.
     * Null when the forge doesn't run.
     */
    public static @Nullable Makings started(Level level, BlockPos basin) {
        if (!Edition.foundry() || !(level.getBlockEntity(basin) instanceof BasinBlockEntity be)) {
            return null;
        }
        // A band counts in either the input or the output inventory.
        if (!holdsBand(be.getInputInventory()) && !holdsBand(be.getOutputInventory())) {
            return null;
        }
        if (!core(level, basin)) {
            return null;
        }
        var mixer = ForgeKinetics.mixer(level, basin);
        if (mixer == null || mixer.getSpeed() == 0) {
            return null;
        }
        var light = liquidLight(level, basin, 250);
        if (light == null) {
            return null;
        }
        var ring = catalyst(level, basin, light);
        return ring.isEmpty() ? null : new Makings(light, ring);
    }

    private static boolean holdsBand(SmartInventory inventory) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (inventory.getStackInSlot(slot).is(GLItems.RING_BAND.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The light a basin's liquids carry, counting only tanks holding at least {@code least}.
     * A light with a matching ring in the basin is preferred; null if there is none.
     */
    public static @Nullable Spectrum liquidLight(Level level, BlockPos basin, int least) {
        if (!(level.getBlockEntity(basin) instanceof BasinBlockEntity be)) {
            return null;
        }
        Spectrum light = null;
        for (var tank : be.getTanks()) {
            var cap = tank.getCapability();
            for (int i = 0; i < cap.getTanks(); i++) {
                var fluid = cap.getFluidInTank(i);
                var one = Foundry.lightOf(fluid);
                if (one != null && !fluid.isEmpty() && fluid.getAmount() >= least
                        && (light == null || (findRing(be, light).isEmpty() && !findRing(be, one).isEmpty()))) {
                    light = one;
                }
            }
        }
        return light;
    }

    /** A ring in the basin whose spectrum matches the light, or empty. */
    private static ItemStack findRing(BasinBlockEntity basin, Spectrum light) {
        for (var inventory : List.of(basin.getInputInventory(), basin.getOutputInventory())) {
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                var stack = inventory.getStackInSlot(slot);
                // Rings match a light by spectrum name, not by object.
                if (stack.getItem() instanceof RingItem ring && ring.spectrum().name().equals(light.name())) {
                    return stack;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /** The cycle's catalyst ring: one matching the light, else any ring in the basin. */
    public static ItemStack catalyst(Level level, BlockPos basin, @Nullable Spectrum light) {
        if (!(level.getBlockEntity(basin) instanceof BasinBlockEntity be)) {
            return ItemStack.EMPTY;
        }
        if (light != null) {
            var own = findRing(be, light);
            if (!own.isEmpty()) {
                return own;
            }
        }
        for (var inventory : List.of(be.getInputInventory(), be.getOutputInventory())) {
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                if (inventory.getStackInSlot(slot).getItem() instanceof RingItem) {
                    return inventory.getStackInSlot(slot);
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * The standing fault, or null if the forge runs clean: an incomplete Great Foundry, a ring problem,
     * or a catalyst whose light doesn't match the liquid's.
     */
    public static @Nullable Foundry.Problem fault(Level level, BlockPos basin, Makings makings) {
        var whole = Foundry.problem(level, basin, Foundry.Tier.GREAT);
        if (whole != null) {
            // The fault is reported at the spot where the Great Foundry is incomplete, under a
            // single not_whole key.
            return new Foundry.Problem("foundry.createlanterns.problem.not_whole", whole.at());
        }
        var ring = Foundry.ringProblem(level, basin, makings.light());
        if (ring != null) {
            return ring;
        }
        var catalyst = Foundry.lightOf(makings.ring());
        // A catalyst ring with no light of its own also counts as the catalyst_light fault.
        if (catalyst != null && catalyst.name().equals(makings.light().name())) {
            return null;
        }
        return new Foundry.Problem("foundry.createlanterns.problem.catalyst_light", basin);
    }

    /** The overheat point from config - at or above it the forge is a fuse; 0 switches it off. */
    public static int overheat() {
        return GLConfig.SERVER.foundry().overheatHeat();
    }

    public static boolean overheated(float heat) {
        int point = overheat();
        // A point of 0 or less switches overheating off entirely.
        return point > 0 && heat >= point;
    }

    /** The failure blast from config; a blast speed of 0 falls back to the flight top speed. */
    public static FlightImpact.Blast blast() {
        var foundry = GLConfig.SERVER.foundry();
        int speed = foundry.failureBlastSpeed();
        // A configured speed is divided by 20, so 40 becomes a top speed of 2.0. Only 0 or less
        // uses the flight setting.
        double topSpeed = speed > 0 ? speed / 20.0 : GLConfig.SERVER.flight().topSpeed();
        return FlightImpact.Blast.of(topSpeed, foundry.failureDamage(),
                foundry.failureCraterSize(), foundry.failureExplosionSize());
    }

    /** How long a fault runs before it blows, in ticks, from config. */
    public static int fuseTicks() {
        // The default of ten seconds gives 200 ticks, the same as FUSE_TICKS.
        return GLConfig.SERVER.foundry().failureFuseSeconds() * 20;
    }

    /**
     * The blast clock, run by the basin each cycle.
     * An overheated or faulty forge lights the fuse and warns until it runs out, then blows;
     * a clean forge forgets the fuse.
     * Returns whether the forge blew.
     */
    public static boolean tick(ServerLevel level, BasinBlockEntity basin, boolean seen) {
        // An unseen call leaves the fuse untouched. Because burning is measured in game time,
        // ticks spent unseen still count once it is seen again.
        if (!Edition.foundry() || !seen) {
            return false;
        }
        var at = basin.getBlockPos();
        boolean overheated = overheated(FoundryHeat.heat(level, at));
        var makings = started(level, at);
        // A clean forge clears the clock completely, so any later fault counts from zero again.
        // Overheat alone lights the fuse even when the forge isn't running.
        if (!overheated && (makings == null || fault(level, at, makings) == null)) {
            FUSES.remove(basin);
            return false;
        }
        long now = level.getGameTime();
        // The first faulty call stores now, so burning starts at 0. A fuse caught at 1000 and read
        // at 1150 has burned 150 ticks, short of the default 200.
        long burning = now - FUSES.computeIfAbsent(basin, fused -> now);
        if (burning < fuseTicks()) {
            warn(level, at, burning);
            return false;
        }
        FUSES.remove(basin);
        // Makings is null when overheat alone lit the fuse, and blow falls back to the heat colour
        // for that case.
        blow(level, basin, makings, overheated);
        return true;
    }

    /** Ticks since the basin's fuse caught, or -1 if none is burning. */
    public static long fuse(BasinBlockEntity basin) {
        var lit = FUSES.get(basin);
        // Also -1 when the basin has no level to read the time from.
        return lit == null || basin.getLevel() == null ? -1 : basin.getLevel().getGameTime() - lit;
    }

    /** The countdown: an overheat sound every second and a whistle every two, both rising as the fuse runs out. */
    private static void warn(ServerLevel level, BlockPos at, long burning) {
        // Sounds play only when burning lands exactly on a multiple of WARN_EVERY.
        if (burning % WARN_EVERY != 0) {
            return;
        }
        // Near runs from 0 toward 1. At 100 of 200 ticks it is 0.5, giving volume 1.5 and overheat
        // pitch 1.1.
        float near = (float) burning / fuseTicks();
        level.playSound(null, at, GLSounds.FOUNDRY_OVERHEAT.get(), SoundSource.BLOCKS,
                1 + near, 0.7f + 0.8f * near);
        if (burning % (2 * WARN_EVERY) == 0) {
            level.playSound(null, at, GLSounds.FOUNDRY_WHISTLE.get(), SoundSource.BLOCKS,
                    1.5f, 0.9f + 0.4f * near);
        }
    }

    private static void blow(ServerLevel level, BasinBlockEntity basin, @Nullable Makings makings, boolean overheated) {
        var at = basin.getBlockPos();
        int rgb = makings != null
                ? makings.light().hardLight()
                : FoundryHeat.colour(FoundryHeat.heat(level, at));
        boolean dark = makings != null && makings.light().dark();
        // The batch is lost whatever kind of failure this is.
        burn(basin);
        if (overheated) {
            // An overheated forge drops back to a low heat.
            FoundryHeat.set(level, at, 25);
        }

        var heart = Vec3.atCenterOf(at);
        // With explosions off in config, the forge only flares and fizzles out.
        if (!GLConfig.SERVER.foundry().failureExplodes()) {
            LightFx.send(level, LightFx.Kind.FOUNDRY_UNSTABLE, heart.add(0, 0.4, 0),
                    top(level, at), rgb, BURNT_OUT_FLARE, dark);
            level.playSound(null, at, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 2f, 0.5f);
            level.playSound(null, at, GLSounds.RING_FIZZLE.get(), SoundSource.BLOCKS, 1.5f, 0.6f);
            return;
        }

        var blast = blast();
        var explosion = new Explosion(level, null, heart.x, heart.y, heart.z,
                (float) Math.max(1, blast.crater()), false, Explosion.BlockInteraction.DESTROY);
        // A cancelled explosion event still shows the blast, but without damage.
        boolean allowed = !EventHooks.onExplosionStart(level, explosion);
        FlightImpact.explode(level, null, heart, new Vec3(0, -1, 0), blast,
                rgb, dark, allowed ? GLDamageTypes.foundryBlast(level) : null, allowed);
    }

    /** The top of the stack - where the flare ends. */
    private static Vec3 top(ServerLevel level, BlockPos at) {
        // A Great Foundry's stack is one block taller, so the flare ends three blocks up instead
        // of two.
        return Vec3.atCenterOf(at.above(Foundry.tier(level, at) == Foundry.Tier.GREAT ? 3 : 2));
    }

    /** Removes the basin's rings and bands and empties its lit liquids. */
    static void burn(BasinBlockEntity basin) {
        for (var inventory : List.of(basin.getInputInventory(), basin.getOutputInventory())) {
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                var stack = inventory.getStackInSlot(slot);
                if (stack.getItem() instanceof RingItem || stack.is(GLItems.RING_BAND.get())) {
                    // The whole stack goes, however many rings or bands it holds.
                    inventory.setStackInSlot(slot, ItemStack.EMPTY);
                }
            }
        }
        for (var tank : basin.getTanks()) {
            var cap = tank.getCapability();
            boolean burnt = false;
            for (int i = 0; i < cap.getTanks(); i++) {
                var fluid = cap.getFluidInTank(i);
                if (Foundry.lightOf(fluid) != null) {
                    fluid.setAmount(0);
                    burnt = true;
                }
            }
            // Segments are notified only when one of their fluids was actually zeroed.
            if (burnt) {
                tank.forEach(SmartFluidTankBehaviour.TankSegment::onFluidStackChanged);
            }
        }
        basin.notifyChangeOfContents();
        basin.setChanged();
        basin.sendData();
    }

    /** Whether a handler holds a ring or a band. */
    public static boolean holdsMakings(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            var stack = handler.getStackInSlot(slot);
            if (stack.getItem() instanceof RingItem || stack.is(GLItems.RING_BAND.get())) {
                return true;
            }
        }
        return false;
    }
}
