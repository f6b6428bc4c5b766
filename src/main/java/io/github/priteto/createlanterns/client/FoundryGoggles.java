package io.github.priteto.createlanterns.client;

import com.simibubi.create.content.equipment.goggles.GogglesItem;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.foundry.Foundry;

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

/**
 * Goggle readout for foundry basins, and ghost outlines of the blocks a foundry
 * under the player's crosshair is still missing (see {@link Foundry}).
 */
public final class FoundryGoggles {
    private FoundryGoggles() {
    }

    /** The foundry lines last produced by {@link #read}. */
    public static List<Component> lastRead = List.of();
    /** The positions ghosted on the last ghost tick. */
    public static List<BlockPos> lastGhosts = List.of();
    public static final int GHOST_COLOUR = 0xA8E8FF;
    /** Colour of the ghost marking where the focus light should go. */
    public static final int FOCUS_GHOST_COLOUR = 0xFFB84A;
    private static final int GHOST_INTERVAL = 4;
    private static final int GHOST_LIFE = 9;
    private static final int MAX_GHOSTS = 24;

    /**
     * Appends the foundry's goggle lines for the basin at {@code target}, separated
     * from existing lines by a blank one. Returns whether anything was added.
     */
    public static boolean read(List<Component> lines, BlockPos target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null
            || !Edition.foundry() || !GogglesItem.isWearingGoggles(mc.player)) {
            return false;
        }
        List<Component> read = Foundry.goggleLines(mc.level, target);
        // This is stored before the emptiness check, so lastRead always reflects the latest
        // lookup, even an empty one.
        lastRead = read;
        if (read.isEmpty()) {
            return false;
        }
        // A blank separator is added only when other lines are already present.
        if (!lines.isEmpty()) {
            lines.add(Component.empty());
        }
        lines.addAll(read);
        return true;
    }

    /**
     * Every {@link #GHOST_INTERVAL} ticks, while goggles are worn and a block is
     * targeted, ghosts the missing blocks of the foundry around it, or the focus
     * light spot of a complete great foundry that has none.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !Edition.foundry()) {
            return;
        }
        // Beams last 9 ticks and outlines 7, both longer than the 4-tick interval, so the ghosts
        // stay unbroken between refreshes.
        if (mc.level.getGameTime() % GHOST_INTERVAL != 0L) {
            return;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit)
            || hit.getType() != HitResult.Type.BLOCK
            || !GogglesItem.isWearingGoggles(mc.player)) {
            // The stored ghosts are cleared whenever nothing valid is targeted, so lastGhosts
            // never shows a stale foundry.
            lastGhosts = List.of();
            return;
        }
        BlockPos stand = Foundry.findBasin(mc.level, hit.getBlockPos());
        if (stand == null) {
            lastGhosts = List.of();
            return;
        }

        Foundry.Tier tier = Foundry.aim(mc.level, stand);
        List<Foundry.Problem> problems = Foundry.missing(mc.level, stand, tier);
        List<BlockPos> ghosts = new ArrayList<>();
        if (!problems.isEmpty()) {
            // the missing blocks nearest the first one, capped
            BlockPos anchor = problems.getFirst().at();
            problems.stream().map(Foundry.Problem::at)
                .sorted(Comparator.comparingDouble(b -> b.distSqr(anchor)))
                .limit(MAX_GHOSTS).forEach(ghosts::add);
            for (BlockPos b : ghosts) {
                ghost(b, GHOST_COLOUR);
            }
        } else if (tier == Foundry.Tier.GREAT && Foundry.focusLight(mc.level, stand) == null) {
            ghosts.add(Foundry.focusAt(stand));
            ghost(Foundry.focusAt(stand), FOCUS_GHOST_COLOUR);
        }
        lastGhosts = ghosts;
    }

    private static void ghost(BlockPos p, int color) {
        // Outline the slightly inset cube, then trace its twelve edges with beams.
        double inset = 0.03;
        Outliner.getInstance()
            .showAABB("createlanterns:foundry_ghost:" + p.asLong(), new AABB(p).deflate(inset), 7)
            .colored(color).lineWidth(1 / 16f).disableLineNormals();

        Vec3 lo = Vec3.atLowerCornerOf(p).add(inset, inset, inset);
        Vec3 hi = Vec3.atLowerCornerOf(p).add(1 - inset, 1 - inset, 1 - inset);
        double[] xs = {lo.x, hi.x};
        double[] ys = {lo.y, hi.y};
        double[] zs = {lo.z, hi.z};
        // Each of the 4 (a, b) pairs draws one edge along each of x, y and z, giving all 12 edges.
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                Fx.beam(new Vec3(xs[0], ys[a], zs[b]), new Vec3(xs[1], ys[a], zs[b]),
                    0.08f, GHOST_LIFE, color, 0.9f);
                Fx.beam(new Vec3(xs[a], ys[0], zs[b]), new Vec3(xs[a], ys[1], zs[b]),
                    0.08f, GHOST_LIFE, color, 0.9f);
                Fx.beam(new Vec3(xs[a], ys[b], zs[0]), new Vec3(xs[a], ys[b], zs[1]),
                    0.08f, GHOST_LIFE, color, 0.9f);
            }
        }
    }

}
