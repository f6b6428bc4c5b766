package io.github.priteto.createlanterns.client.construct;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.render.HologramPieces;
import io.github.priteto.createlanterns.network.ConstructsPayload;
import io.github.priteto.createlanterns.util.Steadiness;
import io.github.priteto.createlanterns.util.Waver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side display of each owner's will: eases the told steadiness,
 * samples the waver for holograms, decides when a build falls into pieces,
 * and sheds flecks off unsteady builds.
 */
public final class ConstructWaver {
    /**
     * How fast the displayed value chases the told one, per tick.
     */
    private static final float EASE = 0.35f;

    /**
     * The most cells a build's bounds may hold and still fall apart into
     * pieces.
     */
    private static final long PIECES_MAX_CELLS = 32_768;

    /**
     * Builds farther than this from the camera neither warm their pieces
     * nor shed flecks.
     */
    private static final double FLECK_RANGE = 64;

    /**
     * Below this a build is unsteady enough to keep its pieces ready.
     * Sits just above the flickering line.
     */
    private static final float READY_BELOW = Steadiness.Band.FLICKERING.from + 0.05f;

    /**
     * How long after a strong shudder lands the pieces are kept ready.
     */
    private static final int SHUDDER_KEEP_TICKS = 20;

    /**
     * The most ticks a shudder instant is carried forward to make up for
     * the packet's delay.
     */
    private static final int AHEAD_TICKS = 20;

    /** Per-construct display state. */
    private static final class Shown {
        /** What the server last told us. */
        float target;

        /** What we logically show, tick-to-tick. The render lerps between
         *  {@code previous} and {@code shown} for the partial tick. */
        float shown;

        /** Last tick's {@link #shown}, kept to interpolate the partial tick on. */
        float previous;

        /** The shudder instant last told, so a repeat of it is not re-timed. */
        long told = Long.MIN_VALUE;

        /** When we play it: the server's instant carried forward by however
         *  long its packet took to reach us. */
        long shudderAt;

        /**
         * Told shudder strength and kind, replaced on every update; kind 1 alone keeps pieces
         * ready after a strong shudder.
         */
        float shudder;
        int kind;
    }

    /** What we have already reacted to, for one construct. */
    private static final class Seen {
        /**
         * Minimum sentinels, so the first burst step and the first shudder always count as new.
         */
        int step = Integer.MIN_VALUE;
        long shudderAt = Long.MIN_VALUE;
    }

    /**
     * What the draw pass last drew for a construct.
     */
    public record Drawn(float brightness, float alpha, float tremble, boolean pieces, boolean burst) {}

    /**
     * WILLS is keyed by owner, so all of one owner's constructs share a single Shown; the other
     * maps are keyed by construct id.
     */
    private static final Map<UUID, Shown> WILLS = new HashMap<>();
    private static final Map<UUID, Seen> SEEN = new HashMap<>();
    private static final Map<UUID, Drawn> DRAWN = new HashMap<>();

    /** Scratch buffer for {@link Waver#displaced}. */
    private static final float[] SCRATCH = new float[3];

    /** Samples cached per construct for the current {@link #frameTime}. */
    private static final Map<UUID, Waver.Sample> FRAME = new HashMap<>();
    /**
     * NaN never equals any time, so the first sample call always resets the cache.
     */
    private static double frameTime = Double.NaN;

    /**
     * Running totals that only grow; clear does not reset them.
     */
    private static int partsMoved;
    private static int fleckCount;

    private ConstructWaver() {
    }

    /**
     * Takes the full list of wills and forgets any owner that was not on it.
     */
    public static void replace(List<ConstructsPayload.Will> wills) {
        // Each will is applied first, then any owner missing from the list is dropped; an empty
        // list forgets every owner. SEEN and DRAWN are keyed by construct and are pruned in tick
        // instead.
        Set<UUID> listed = new HashSet<>();
        for (ConstructsPayload.Will will : wills) {
            listed.add(will.owner());
            update(will);
        }
        WILLS.keySet().retainAll(listed);
    }

    public static void update(ConstructsPayload.Will will) {
        Shown shown = WILLS.get(will.owner());
        float target = will.steadinessFraction();
        if (shown == null) {
            shown = new Shown();
            // A new will starts at its target, so it does not ease in from 0.
            shown.previous = target;
            shown.shown = target;
            WILLS.put(will.owner(), shown);
        }
        shown.target = target;
        // Compared against the raw told instant, not the carried-forward shudderAt, so resending
        // the same shudder never shifts it a second time.
        if (will.shudderAt() != shown.told) {
            shown.told = will.shudderAt();
            // Carry it forward: our clock already reads later than the
            // packet's time, by how long the packet took to get here.
            ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            // Shift applies only for a delay of 1..20 ticks; a negative or longer delay is
            // ignored, not clamped. E.g. packet at 100, client at 103, shudder at 105 plays at
            // 108.
            long ahead = level != null ? level.getGameTime() - will.at() : 0;
            shown.shudderAt = will.shudderAt() + (ahead > 0 && ahead <= AHEAD_TICKS ? ahead : 0);
        }
        shown.shudder = will.shudderFraction();
        shown.kind = will.kind();
        // The will changed, so cached samples are stale.
        FRAME.clear();
    }

    /** Forgets everything, so no hologram inherits the last level's
     *  instability. */
    public static void clear() {
        WILLS.clear();
        SEEN.clear();
        DRAWN.clear();
        FRAME.clear();
        frameTime = Double.NaN;
    }

    /** Called once per client tick: eases each will, then warms pieces and
     *  sheds flecks for builds near the camera. */
    public static void tick(ClientLevel level) {
        for (Shown shown : WILLS.values()) {
            // Saved before easing, so the render can interpolate between last tick and this one.
            shown.previous = shown.shown;
            float step = shown.target - shown.shown;
            // Closes 35% of the gap per tick: from 1 toward 0 it shows 0.65, then 0.4225, and so
            // on.
            shown.shown += step * EASE;
            // Snaps exactly onto the target once close, so the fully steady shortcut in sample
            // (all values >= 1) can ever be taken.
            if (Math.abs(shown.target - shown.shown) < 0.002f) {
                shown.shown = shown.target;
            }
        }
        FRAME.clear();
        // With no wills nothing can shed; SEEN is emptied, but DRAWN keeps its entries.
        if (WILLS.isEmpty()) {
            SEEN.clear();
            return;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        long now = level.getGameTime();
        Set<UUID> present = new HashSet<>();
        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            ConstructsPayload.Entry construct = subLevel.isRemoved() ? null : ClientConstructs.entry(subLevel);
            Shown shown = construct != null ? WILLS.get(construct.owner()) : null;
            if (shown == null) {
                continue;
            }
            // Recorded before the range check, so far builds keep their SEEN and DRAWN entries;
            // removed or ownerless sub-levels lose theirs below.
            present.add(construct.id());
            Pose3dc pose = subLevel.logicalPose();
            // Squared distances, so the cut-off is 64 * 64 = 4096.
            if (camera.distanceToSqr(pose.position().x(), pose.position().y(),
                    pose.position().z()) > FLECK_RANGE * FLECK_RANGE) {
                continue;
            }
            if (shouldKeepPieces(construct, subLevel, shown, now)) {
                HologramPieces.warm(level, subLevel, construct);
            }
            shed(level, subLevel, construct, shown, now);
        }
        SEEN.keySet().retainAll(present);
        DRAWN.keySet().retainAll(present);
    }

    /**
     * Spawns flecks off a build: a trickle while it is below the wavering
     * line, plus a handful for each new burst step and each shudder as it
     * lands.
     */
    private static void shed(ClientLevel level, ClientSubLevel subLevel,
            ConstructsPayload.Entry construct, Shown shown, long now) {
        net.minecraft.util.RandomSource random = Fx.random();
        Seen seen = SEEN.computeIfAbsent(construct.id(), k -> new Seen());

        float count = 0;
        // The trickle grows the further the told value sits below the
        // wavering line.
        float wavering = Steadiness.Band.WAVERING.from;
        if (shown.target < wavering) {
            // E.g. with the told value at 0, gone equals the density, giving 0.3 flecks per tick,
            // or 6 per second at density 1.
            float gone = Fx.density() * (wavering - shown.target) / wavering;
            count += gone * 6.0f / 20.0f;
        }
        Waver.Sample sample = sample(construct, now);
        // One handful per burst step, not per tick.
        if (sample.burst() && sample.step() != seen.step) {
            seen.step = sample.step();
            count += 8 * Fx.density();
        }
        // A shudder sheds once, in the first few ticks after it lands.
        if (shown.shudderAt != seen.shudderAt && now - shown.shudderAt >= 0
                && now - shown.shudderAt < 3) {
            seen.shudderAt = shown.shudderAt;
            count += (4 + 8 * shown.shudder) * Fx.density();
        }

        // The fractional part becomes a chance of one more fleck.
        int n = (int) count + (random.nextFloat() < count % 1 ? 1 : 0);
        if (n <= 0) {
            return;
        }
        net.minecraft.core.BlockPos block;
        Fx.light(construct.band());
        for (int i = 0; i < n; i++) {
            block = pickRandomBlock(level, subLevel, random);
            // The first failed pick ends the whole batch; only flecks actually spawned are
            // counted.
            if (block == null) {
                return;
            }
            Vec3 out = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5,
                    random.nextDouble() - 0.5).normalize();
            // 0.55 from the block centre puts the fleck just past the face of a unit block.
            Vec3 local = Vec3.atCenterOf(block).add(out.scale(0.55));
            Pose3dc pose = subLevel.renderPose();
            HologramPieces.spawnFleck(pose.transformPosition(local),
                    pose.transformNormal(out).scale(0.015 + random.nextDouble() * 0.030),
                    construct.color(), random);
            fleckCount++;
        }
    }

    /** A random non-air block within the plot's bounds, or {@code null}
     *  when a few tries find none. */
    @Nullable
    private static net.minecraft.core.BlockPos pickRandomBlock(ClientLevel level,
            ClientSubLevel subLevel, RandomSource random) {
        net.minecraft.core.BlockPos pos = null;
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        // Identity check against the shared empty box.
        if (box == null || box == BoundingBox3i.EMPTY) {
            return pos;
        }
        for (int tries = 0; tries < 6; tries++) {
            pos = new net.minecraft.core.BlockPos(
                    box.minX() + random.nextInt(box.maxX() - box.minX() + 1),
                    box.minY() + random.nextInt(box.maxY() - box.minY() + 1),
                    box.minZ() + random.nextInt(box.maxZ() - box.minZ() + 1));
            if (!level.getBlockState(pos).isAir()) {
                return pos;
            }
        }
        return null;
    }

    /**
     * The shown steadiness, interpolated for the partial tick; 1 with no will.
     */
    public static float steadiness(UUID owner, float partialTick) {
        Shown shown = WILLS.get(owner);
        return shown == null ? 1 : Mth.lerp(partialTick, shown.previous, shown.shown);
    }

    /**
     * The waver sample for a construct at {@code time}, cached for as long
     * as the time stays the same.
     */
    public static Waver.Sample sample(ConstructsPayload.Entry construct, double time) {
        Shown shown = WILLS.get(construct.owner());
        if (shown == null) {
            return Waver.Sample.STEADY;
        }
        // The cache is tied to one exact time; any other time empties it for every construct.
        // Settings read by gentle and effectScale are picked up only on a fresh sample.
        if (time != frameTime) {
            FRAME.clear();
            frameTime = time;
        }
        Waver.Sample shared = FRAME.get(construct.id());
        if (shared != null) {
            return shared;
        }

        // Negative while the shudder has not landed yet.
        double since = time - shown.shudderAt;

        Waver.Sample sample;
        if (shown.target >= 1 && shown.shown >= 1 && shown.previous >= 1
                && Waver.envelope(shown.kind, shown.shudder, since) <= 0) {
            // Fully steady with no shudder left: skip the full sample.
            sample = Waver.Sample.STEADY;
        } else {
            // Of what we show, eased across the fraction of the tick.
            float eased = Mth.lerp((float) (time - Math.floor(time)),
                    shown.previous, shown.shown);
            sample = Waver.sample(shown.target, eased, shown.kind, shown.shudder, since,
                    time, seed(construct.id()), gentle(), effectScale());
        }
        FRAME.put(construct.id(), sample);
        return sample;
    }

    /**
     * Where the tear sits during a burst, or {@code -1} when there is no
     * burst or effects are gentle.
     */
    public static float tear(ConstructsPayload.Entry construct, Waver.Sample sample) {
        return sample.burst() && !gentle()
                ? Waver.tear(seed(construct.id()), sample)
                : -1f;
    }

    /**
     * Tremble for the whole hologram, as a translation of the view.
     */
    public static Matrix4f withTremble(Matrix4f view, Waver.Sample sample) {
        // Translates a copy, so the caller's matrix is left untouched; with no tremble the same
        // instance is returned.
        return sample.isTrembling()
                ? new Matrix4f(view).translate(sample.tx(), sample.ty(), sample.tz())
                : view;
    }

    /**
     * Whether a burst draws this build as separate pieces rather than whole.
     */
    public static boolean isInPieces(
            ConstructsPayload.Entry construct, ClientSubLevel subLevel, double time) {
        if (construct.designing() || !sample(construct, time).burst()) {
            return false;
        }
        // While the light is changing, a burst always goes to pieces.
        if (construct.light().changing(time)) {
            return true;
        }
        // Otherwise only when the pieces are ready, within budget and small
        // enough.
        return HologramPieces.ready(construct.id())
                && !HologramPieces.isOverBudget(construct.id())
                && fitsInPieces(subLevel);
    }

    /** Whether {@code subLevel}'s bounding box is small enough for the
     *  piecewise approach. */
    private static boolean fitsInPieces(ClientSubLevel subLevel) {
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box == null || box == BoundingBox3i.EMPTY) {
            return false;
        }
        // The cast on the first factor keeps the product in long. 32 x 32 x 32 = 32768 fits
        // exactly; 33 x 32 x 32 does not.
        long cells = (long) (box.maxX() - box.minX() + 1)
                * (box.maxY() - box.minY() + 1)
                * (box.maxZ() - box.minZ() + 1);
        return cells <= PIECES_MAX_CELLS;
    }

    /**
     * Whether the pieces should be kept ready for this build now.
     */
    public static boolean shouldKeepPieces(ConstructsPayload.Entry construct, ClientSubLevel subLevel,
            long now) {
        Shown shown = WILLS.get(construct.owner());
        return shown != null && shouldKeepPieces(construct, subLevel, shown, now);
    }

    /** The one implementation, shared with {@link #tick}'s warm-up. */
    private static boolean shouldKeepPieces(ConstructsPayload.Entry construct, ClientSubLevel subLevel,
            Shown shown, long now) {
        if (construct.designing() || HologramPieces.isOverBudget(construct.id())
                || !fitsInPieces(subLevel)) {
            return false;
        }
        // Gated on the told value: an unsteady build keeps its pieces ready.
        if (shown.target < READY_BELOW) {
            return true;
        }
        // A strong shudder of kind 1 keeps them ready for a short while
        // after it lands.
        long since = now - shown.shudderAt;
        // Kept ready for ticks 0..20 inclusive after landing.
        return shown.kind == 1 && shown.shudder > 0.25f && since >= 0 && since <= SHUDDER_KEEP_TICKS;
    }

    // -- per-piece --

    /**
     * Writes the part's offset into {@code out} and returns whether it moved.
     */
    public static boolean getPartOffset(ConstructsPayload.Entry construct, ClientSubLevel subLevel,
            BlockPos pos, double time, float[] out) {
        Waver.Sample sample = sample(construct, time);
        // Identity check against the shared steady sample; nothing moves then and out is left as
        // it was.
        if (sample == Waver.Sample.STEADY) {
            return false;
        }

        float x = 0, y = 0, z = 0;
        boolean moved = false;

        // The tremble is in world space, so re-express it in the
        // sub-level's frame.
        if (sample.isTrembling()) {
            Vec3 local = subLevel.renderPose().transformNormalInverse(
                    new Vec3(sample.tx(), sample.ty(), sample.tz()));
            x += (float) local.x;
            y += (float) local.y;
            z += (float) local.z;
            moved = true;
        }

        // SCRATCH is shared, so its values are read straight after displaced fills it.
        if (isInPieces(construct, subLevel, time)
                && Waver.displaced(seed(construct.id()), sample, pos.asLong(), SCRATCH)) {
            x += SCRATCH[0];
            y += SCRATCH[1];
            z += SCRATCH[2];
            moved = true;
        }

        // out is written only when something moved; callers must check the return value before
        // reading it.
        if (moved) {
            out[0] = x;
            out[1] = y;
            out[2] = z;
            partsMoved++;
        }
        return moved;
    }


    /** Whether this block has fallen off entirely. */
    public static boolean isPartDropped(
            ConstructsPayload.Entry construct, ClientSubLevel subLevel, BlockPos pos, double time) {
        Waver.Sample sample = sample(construct, time);
        return sample.burst() && isInPieces(construct, subLevel, time)
                && Waver.dropped(seed(construct.id()), sample, pos.asLong());
    }

    /** Stable per build: both halves of the UUID folded together. */
    public static long seed(UUID id) {
        // The same UUID always gives the same seed, so the tear and displacement patterns hold
        // steady from frame to frame.
        return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    }

    /**
     * The {@code hideLightningFlash} accessibility setting, read live.
     */
    private static boolean gentle() {
        Options options = Minecraft.getInstance().options;
        return options.hideLightningFlash().get();
    }

    /**
     * The screen effect scale video setting, read live.
     */
    private static float effectScale() {
        return net.minecraft.client.Minecraft.getInstance().options.screenEffectScale().get().floatValue();
    }

    /** Recorded by the draw pass, to be read back through {@link #lastDrawn}. */
    public static void drawn(UUID id, Waver.Sample sample, boolean pieces) {
        DRAWN.put(id, new Drawn(sample.brightness(), sample.alpha(),
                (float) Math.sqrt(sample.tx() * sample.tx()
                        + sample.ty() * sample.ty()
                        + sample.tz() * sample.tz()),
                pieces, sample.burst()));
    }

    @Nullable
    public static Drawn lastDrawn(UUID id) {
        return DRAWN.get(id);
    }

    /** The band of the told steadiness, or steady with no will. */
    public static Steadiness.Band band(UUID owner) {
        Shown shown = WILLS.get(owner);
        return shown == null ? Steadiness.Band.STEADY : Steadiness.band(shown.target, null);
    }

    /** Which shudder kind this owner's will has, or 0 with no will. */
    public static int shudderKind(UUID owner) {
        Shown shown = WILLS.get(owner);
        return shown == null ? 0 : shown.kind;
    }

    /**
     * The game time this owner's shudder plays at, or {@code null} with no will.
     */
    @org.jetbrains.annotations.Nullable
    public static Long shudderAt(UUID owner) {
        Shown shown = WILLS.get(owner);
        return shown == null ? null : shown.shudderAt;
    }

    /** The told steadiness, or 1 with no will. */
    public static float told(UUID owner) {
        Shown shown = WILLS.get(owner);
        return shown == null ? 1 : shown.target;
    }

    /** How many part offsets have moved a part so far. */
    public static int partsMoved() {
        return partsMoved;
    }

    /** How many flecks have been spawned so far. */
    public static int fleckCount() {
        return fleckCount;
    }
}
