package io.github.priteto.createlanterns.client;

import com.simibubi.create.content.equipment.goggles.GogglesItem;

import io.github.priteto.createlanterns.central.CentralBattery;
import io.github.priteto.createlanterns.client.fx.Fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** What the goggles add when you look at a block that belongs to a Central Battery: its
 *  readout ({@link CentralBattery#goggleLines}) appended to the goggle tooltip, and a ghost
 *  outline of every part the battery is still missing. */
public final class CentralBatteryGoggles {
    private CentralBatteryGoggles() {}

    /** The readout last read for a looked-at battery */
    public static List<Component> lastRead = List.of();
    /** The positions of the missing parts of the looked-at battery */
    public static List<BlockPos> lastGhosts = List.of();

    /** How often, in game ticks, the ghosts are rebuilt */
    private static final int GHOST_INTERVAL = 4;
    /** How long a ghost's edges last, long enough to bridge one rebuild */
    private static final int GHOST_LIFE = GHOST_INTERVAL + 5;
    /** The cap on ghosts drawn at once, nearest to the looked-at block first */
    private static final int MOST_GHOSTS = 64;

    /**
     * Adds the readout of the battery the looked-at block belongs to. Returns false, adding
     * nothing, when goggles are not worn, no core is found, the looked-at block is the core
     * itself, or the readout is empty.
     */
    public static boolean read(List<Component> tooltip, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !GogglesItem.isWearingGoggles(mc.player)) return false;
        BlockPos core = coreFor(mc, pos);
        if (core == null || core.equals(pos)) return false;
        List<Component> lines = CentralBattery.goggleLines(mc.level, core);
        // Set before the empty check, so an empty readout also replaces the last one.
        lastRead = lines;
        if (lines.isEmpty()) return false;
        // The blank separator goes only under existing lines, so a tooltip never starts with a
        // blank line.
        if (!tooltip.isEmpty()) tooltip.add(Component.empty());
        tooltip.addAll(lines);
        return true;
    }

    /** How many game ticks a found core is reused for the same looked-at block before it is
     *  searched for again */
    private static final int FIND_AGAIN = 10;

    private static BlockPos lastLooked;
    private static BlockPos lastCore;
    private static long lastFound = Long.MIN_VALUE;

    /** The core the looked-at block belongs to, or null. The answer is cached per block and
     *  searched again when the block changes, the cache is stale, or the game time went back */
    private static BlockPos coreFor(Minecraft mc, BlockPos looked) {
        long now = mc.level.getGameTime();
        // The first call always searches, since lastLooked starts null and never equals a real
        // position.
        if (!looked.equals(lastLooked) || now - lastFound >= FIND_AGAIN || now < lastFound) {
            // Kept as an immutable copy so the cached key cannot change if the caller's position
            // is mutable.
            lastLooked = looked.immutable();
            lastCore = CentralBattery.findCore(mc.level, looked);
            lastFound = now;
        }
        return lastCore;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Rebuilds only on ticks divisible by GHOST_INTERVAL. With 4, that is ticks 0, 4, 8 and so
        // on. GHOST_LIFE of 9 lets each beam outlast the gap to the next rebuild.
        if (mc.player == null || mc.level == null || mc.level.getGameTime() % GHOST_INTERVAL != 0) return;
        if (!(mc.hitResult instanceof BlockHitResult hit)
            || hit.getType() != HitResult.Type.BLOCK
            || !GogglesItem.isWearingGoggles(mc.player)) {
            lastGhosts = List.of();
            return;
        }
        BlockPos core = coreFor(mc, hit.getBlockPos());
        if (core == null) {
            lastGhosts = List.of();
            return;
        }
        List<BlockPos> ghosts = new ArrayList<>();
        // Holds every missing part, not just the ones that get drawn.
        for (CentralBattery.Problem wanted : CentralBattery.missing(mc.level, core)) ghosts.add(wanted.at());
        BlockPos looked = hit.getBlockPos();
        // Only the MOST_GHOSTS parts nearest the looked-at block are drawn, by squared distance.
        // With 100 missing parts, 64 are outlined.
        for (BlockPos at : ghosts.stream()
            .sorted(Comparator.comparingDouble(spot -> spot.distSqr(looked)))
            .limit(MOST_GHOSTS).toList()) ghost(at, 0xA8E8FF);
        // Keeps the full list, so it can be longer than what is drawn.
        lastGhosts = ghosts;
    }

    /** Outline the empty space and trace its edges. The outline's key is per position, so
     *  re-drawing the same position resets its timer. */
    private static void ghost(BlockPos at, int rgb) {
        // Inset from each face. For the block at (2,5,7) the box spans x 2.03 to 2.97, and
        // likewise on y and z.
        double in = 0.03;
        // The outline lives 7 ticks. A rebuild every 4 ticks re-shows it under the same key before
        // it runs out.
        Outliner.getInstance().showAABB("createlanterns:central_ghost:" + at.asLong(), new AABB(at).deflate(in), 7)
            .colored(rgb).lineWidth(0.0625f).disableLineNormals();

        Vec3 a = Vec3.atLowerCornerOf(at).add(in, in, in);
        Vec3 b = Vec3.atLowerCornerOf(at).add(1 - in, 1 - in, 1 - in);
        double[] xs = {a.x, b.x}, ys = {a.y, b.y}, zs = {a.z, b.z};
        // Four passes of three beams trace the 12 cube edges. Each beam runs along one axis, at
        // one of the four corner pairs of the other two axes.
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
            Fx.beam(new Vec3(xs[0], ys[i], zs[j]), new Vec3(xs[1], ys[i], zs[j]), 0.08f, GHOST_LIFE, rgb, 0.9f);
            Fx.beam(new Vec3(xs[i], ys[0], zs[j]), new Vec3(xs[i], ys[1], zs[j]), 0.08f, GHOST_LIFE, rgb, 0.9f);
            Fx.beam(new Vec3(xs[i], ys[j], zs[0]), new Vec3(xs[i], ys[j], zs[1]), 0.08f, GHOST_LIFE, rgb, 0.9f);
        }
    }
}
