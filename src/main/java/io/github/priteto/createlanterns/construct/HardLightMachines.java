/*
 * Decides whether a machine is grinding on a construct block, with spark effects and a sound
 * throttled per block position, and whether a player's staff may take hold of a construct body.
 * Sub-level positions are projected to world space so the sparks appear where the block is seen,
 * and their colour is the construct's band, else a patch mark's band, else green.
 */
package io.github.priteto.createlanterns.construct;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.RingGrip;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** How machines meet construct blocks: grinding sparks and staff holding. */
public final class HardLightMachines {
    /**
     * Game time of the last spark, keyed by packed block position; once it passes 256 entries it
     * is emptied all at once, so a block may spark early.
     */
    private static final Map<Long, Long> LAST_SPARKS = new HashMap<>();

    private HardLightMachines() {
    }

    /**
     * True when the block at {@code pos} is a construct block a machine grinds
     * on; sparks and sounds at most every ten ticks per block.
     */
    public static boolean grinds(Level level, BlockPos pos, BlockPos from) {
        if (!(level instanceof ServerLevel server) || level.getBlockState(pos).isAir()
                || !SableConstructs.isConstructBlock(level, pos)) return false;
        long now = server.getGameTime();
        Long last = LAST_SPARKS.get(pos.asLong());
        // Sparks with no record, after ten or more ticks, or when game time went backwards; with
        // last at 100, now 105 stays silent and now 110 sparks.
        if (last == null || now - last >= 10L || now < last) {
            if (LAST_SPARKS.size() > 256) LAST_SPARKS.clear();
            LAST_SPARKS.put(pos.asLong(), now);
            Vec3 at = world(server, pos);
            Vec3 back = world(server, from);
            // Unit direction from the block toward the machine, or straight up when the centres
            // are under 0.01 apart; with centres at x 0.5 and 1.5 the face lands at 1.0 and the
            // end point at 2.0.
            Vec3 way = back.subtract(at).lengthSqr() > 1.0E-4 ? back.subtract(at).normalize() : new Vec3(0, 1, 0);
            Vec3 face = at.add(way.scale(0.5));
            back = face.add(way);
            Spectrum light = lightOf(server, pos);
            LightFx.send(server, LightFx.Kind.GRIND, face, back, light, 1.0F);
            server.playSound(null, face.x, face.y, face.z, GLSounds.WRECK_SPARK.get(), SoundSource.BLOCKS, 0.35F, 1.3F + server.random.nextFloat() * 0.3F);
        }
        // Grinding is reported even while the effects are throttled.
        return true;
    }

    public static boolean canStaffHold(ServerLevel level, UUID player, UUID body) {
        // A gripped body can't be held; a body with no construct info is open to anyone, while a
        // construct needs its owner and must be neither in design nor dissolving.
        if (RingGrip.holder(body) != null) return false;
        dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel = SableConstructs.subLevel(level, body);
        SableConstructs.Info info = subLevel != null ? SableConstructs.info(subLevel) : null;
        if (info == null) return true;
        return info.owner().equals(player) && !info.designing() && !SableConstructs.dissolving(body);
    }

    private static Vec3 world(ServerLevel level, BlockPos pos) {
        Vector3d at = Sable.HELPER.projectOutOfSubLevel(level, new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), new Vector3d());
        return new Vec3(at.x, at.y, at.z);
    }

    private static Spectrum lightOf(ServerLevel level, BlockPos pos) {
        ServerSubLevel subLevel = Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel server ? server : null;
        SableConstructs.Info info = subLevel != null ? SableConstructs.info(subLevel) : null;
        if (info != null) return info.band();
        HardLightPatches.Marks marks = subLevel != null ? HardLightPatches.of(subLevel.getUniqueId()) : null;
        return marks != null && marks.has(pos.asLong()) ? marks.band : GLRegistries.GREEN.get();
    }
}
