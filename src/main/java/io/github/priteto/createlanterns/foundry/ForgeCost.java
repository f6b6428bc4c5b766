package io.github.priteto.createlanterns.foundry;

import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ForgeCost {

    /** Default share of the focus's capacity one forge drains. */
    public static final float DEFAULT_FOCUS_DRAIN = 0.8f;

    /** Reach of the "starved" message. */
    public static final double MESSAGE_RADIUS = 32;

    private ForgeCost() {
    }

    /** The configured share of the battery capacity one forge drains. */
    public static float share() {
        return GLConfig.SERVER.foundryFocusDrain();
    }

    /** One forge's cost: the configured share of the battery capacity. */
    public static float charge() {
        // A share of 0.8 and a capacity of 1000 cost 800.
        return share() * GLConfig.SERVER.batteryCapacity();
    }

    /** A share of the capacity as a whole-number percent. */
    public static int percent(float share) {
        // 0.8 gives 80, and 0.125 gives 13.
        return Math.round(100 * share);
    }

    /** How much of the capacity the basin's focus currently holds - [0, 1]. */
    public static float focusShare(Level level, BlockPos basin) {
        float capacity = GLConfig.SERVER.batteryCapacity();
        // A capacity of 0 or less reads as empty, so nothing is divided by zero. The clamp keeps
        // an over-full focus at 1. For example, 250 held of 1000 gives 0.25.
        return capacity > 0 ? Math.clamp(Foundry.focusCharge(level, basin) / capacity, 0f, 1f) : 0f;
    }

    /** That share as a whole percent, floored. */
    public static int percentHeld(Level level, BlockPos basin) {
        // The 0.001 nudge stops float error from dropping a whole percent. Without it, 0.29 stored
        // as 0.28999 would read 28 instead of 29.
        return (int) Math.floor(100 * focusShare(level, basin) + 0.001f);
    }

    /** Whether the focus holds one forge's worth. */
    public static boolean canAffordCost(Level level, BlockPos basin) {
        // The 0.001 slack lets a focus filled to exactly one forge's cost pass despite float
        // rounding.
        return Foundry.focusCharge(level, basin) >= charge() - 0.001f;
    }

    /** Whether this basin has been stopped because its focus was starved. */
    public static boolean stopped(Level level, BlockPos basin) {
        return level.getBlockEntity(basin) instanceof Stopped flag && flag.createlanterns$stopped();
    }

    /**
     * Checks that the focus can pay for one forge.
     * If it can't, the focus is emptied, the basin is stopped and nearby players are told.
     * Returns whether the forge may go on.
     */
    public static boolean tryPay(ServerLevel level, BasinBlockEntity basin) {
        // This only checks the focus and takes no charge from it on success.
        if (canAffordCost(level, basin.getBlockPos())) {
            return true;
        }
        fail(level, basin);
        return false;
    }

    private static void fail(ServerLevel level, BasinBlockEntity basin) {
        var at = basin.getBlockPos();
        // The share is read before the focus is emptied below; read afterwards, the message would
        // always report 0 percent.
        float had = focusShare(level, at);
        // The charge out, whatever little there was.
        if (level.getBlockEntity(Foundry.focusAt(at)) instanceof PowerBatteryBlockEntity battery) {
            // The whole reservoir is drained, not just one forge's cost.
            battery.drain(battery.reservoir());
        }
        // The basin stays stopped until look() clears it.
        if (basin instanceof Stopped flag) {
            flag.createlanterns$setStopped(true);
        }
        basin.setChanged();
        basin.sendData();

        var light = Foundry.focusLight(level, at);
        // Without a focus light, the beam falls back to the frames' red.
        int rgb = light != null ? light.hardLight() : 0xB0402A;
        var mouth = Vec3.atCenterOf(at).add(0, 0.4, 0);
        var focusPos = Vec3.atCenterOf(Foundry.focusAt(at));
        // A beam from the basin to the focus, then the frames flash.
        LightFx.send(level, LightFx.Kind.FOUNDRY_UNSTABLE, mouth, focusPos, rgb, 0.2f, light != null && light.dark(), 48);
        var frames = Foundry.frames(at, Foundry.Tier.GREAT);
        for (var frame : frames) {
            LightFx.send(level, LightFx.Kind.FOUNDRY_FRAME,
                    new Vec3(frame.minX, frame.minY, frame.minZ),
                    new Vec3(frame.maxX, frame.maxY, frame.maxZ), 0xB0402A, 0f, false, 24);
        }
        level.playSound(null, at, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.2f, 0.6f);
        level.playSound(null, Foundry.focusAt(at), GLSounds.RING_FIZZLE.get(), SoundSource.BLOCKS, 1.2f, 0.7f);

        var why = Component.translatable("message.createlanterns.foundry.starved",
                        (int) Math.floor(100 * had + 0.001f), percent(share()))
                .withStyle(ChatFormatting.RED);
        for (var player : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(at).inflate(MESSAGE_RADIUS))) {
            player.sendSystemMessage(why);
        }
    }

    /**
     * Re-checks a stopped basin.
     * Anything but a Great Foundry is simply released; a Great Foundry is released only once its focus can pay again,
     * and then resumes crafting.
     */
    public static void look(ServerLevel level, BasinBlockEntity basin, @Nullable Foundry.Tier tier) {
        // Basins without the Stopped interface, or not stopped, are left alone.
        if (!(basin instanceof Stopped flag) || !flag.createlanterns$stopped()) {
            return;
        }
        // A null tier is also not GREAT, so a basin that is no longer a foundry is always
        // released.
        if (tier != Foundry.Tier.GREAT) {
            flag.createlanterns$setStopped(false);
            basin.setChanged();
            basin.sendData();
            return;
        }
        if (!canAffordCost(level, basin.getBlockPos())) {
            return;
        }
        flag.createlanterns$setStopped(false);
        // Signals the basin that its contents changed so it re-evaluates and the stopped recipe
        // can start again.
        basin.notifyChangeOfContents();
        basin.setChanged();
        basin.sendData();
        var at = basin.getBlockPos();
        level.playSound(null, Foundry.focusAt(at), GLSounds.BATTERY_LINK.get(), SoundSource.BLOCKS, 0.8f, 1.2f);
    }

    public interface Stopped {
        boolean createlanterns$stopped();

        void createlanterns$setStopped(boolean stopped);
    }
}
