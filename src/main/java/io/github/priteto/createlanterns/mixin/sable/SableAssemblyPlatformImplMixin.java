package io.github.priteto.createlanterns.mixin.sable;

import dev.ryanhcode.sable.neoforge.platform.SableAssemblyPlatformImpl;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks each ignore-on-place scope. When a scope ends, the snapshots
 * captured inside it are dropped and the previous capture flag is
 * restored.
 */
@Mixin(value = SableAssemblyPlatformImpl.class, remap = false)
abstract class SableAssemblyPlatformImplMixin {

    /**
     * One stack per thread with one entry per open scope: the capture flag as 1 or 0, then the
     * snapshot count at entry. Nested scopes stack up.
     */
    @Unique
    private static final ThreadLocal<Deque<int[]>> CREATELANTERNS$MOVES =
        ThreadLocal.withInitial(ArrayDeque::new);

    @Inject(method = "setIgnoreOnPlace", at = @At("HEAD"), cancellable = true)
    private void createlanterns$letGoOfWhatItTook(Level level, boolean ignore, CallbackInfo ci) {
        var moves = CREATELANTERNS$MOVES.get();

        // Opening a scope is recorded and then passed on to Sable.
        if (ignore) {
            moves.push(new int[] {
                level.captureBlockSnapshots ? 1 : 0,
                level.capturedBlockSnapshots.size()
            });
            return;
        }

        // A release without a matching scope is left to Sable.
        var begun = moves.poll();
        // poll takes the newest entry, so nested scopes close innermost first.
        if (begun == null) return;

        // Example: 3 snapshots at entry and 7 now drops entries 3 to 6 and keeps the first 3.
        if (level.capturedBlockSnapshots.size() > begun[1]) {
            level.capturedBlockSnapshots.subList(begun[1],
                level.capturedBlockSnapshots.size()).clear();
        }

        level.captureBlockSnapshots = begun[0] == 1;
        // Cancelled so Sable's release does not change the flag or list a second time.
        ci.cancel();
    }
}
