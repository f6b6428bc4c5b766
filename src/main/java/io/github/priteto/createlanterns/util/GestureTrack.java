package io.github.priteto.createlanterns.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A keyframed gesture: eased keys on numbered channels, one-shot kicks and tremble windows,
 * faded in and out over the track's length in ticks.
 */
public final class GestureTrack {

    /** How a key eases in from the previous one. {@link #HOLD} keeps the previous value. */
    public enum Curve { HOLD, LINEAR, SMOOTH, IN_OUT_SINE, OUT_CUBIC, IN_CUBIC, OUT_BACK, SPRING }

    /** What a key's value is read relative to. */
    public enum From { NOTHING, START, AIM_PITCH, AIM_YAW, LOOK_PITCH, LOOK_YAW, BODY_PITCH, BODY_YAW, AIM_TURN }

    /** One authored pose: where the channel lands, at what time, and the eased way it arrives. */
    public record Key(float tick, float value, From from, Curve curve, float a, float b) {}

    /** A one-shot impulse: at {@code tick}, push {@code channel} by {@code rate}. */
    public record Kick(float tick, int channel, float rate) {}

    /** A tremble window layered additively; the amplitude eases linearly from start to end across it. */
    public record Shake(int channel, float from, float to, float hz, float startAmplitude, float endAmplitude) {}

    /** The state of the arm, mutable so it can be reused between calls. */
    public static final class Aim {
        public float pitch, yaw, lookPitch, lookYaw, turn;

        public Aim set(float pitch, float yaw, float lookPitch, float lookYaw) {
            this.pitch = pitch;
            this.yaw = yaw;
            this.lookPitch = lookPitch;
            this.lookYaw = lookYaw;
            return this;
        }
    }

    /**
     * Shared empty arrays, used only to type the toArray calls.
     */
    private static final Key[] NO_KEYS = new Key[0];
    private static final Kick[] NO_KICKS = new Kick[0];
    private static final Shake[] NO_SHAKES = new Shake[0];

    private final float length, in, out;
    /** The lanes in authoring order: {@code channels[i]} is lane i's channel. */
    private final int[] channels;
    /** Sorted by tick within a lane. */
    private final Key[][] keys;
    /** Channel → lane, or -1; sized for the largest channel in play. */
    private final int[] laneOf;
    /** Each lane's first key's tick when it is a {@link Curve#HOLD}, else 0. */
    private final float[] beginTick;
    private final Kick[] kicks;
    private final Shake[] shakes;

    private GestureTrack(float length, float in, float out, int[] channels, Key[][] keys,
            Kick[] kicks, Shake[] shakes) {
        this.length = length;
        this.in = in;
        this.out = out;
        this.channels = channels;
        this.keys = keys;
        this.kicks = kicks;
        this.shakes = shakes;
        // Starting at -1 gives an empty table for a track with no channels, kicks or shakes.
        // lane() then returns -1 for everything.
        int largest = -1;
        for (int c : channels) largest = Math.max(largest, c);
        for (Kick k : kicks) largest = Math.max(largest, k.channel());
        for (Shake s : shakes) largest = Math.max(largest, s.channel());
        // Sized to cover kick and shake channels too. Those without keys read -1 rather than
        // running out of range.
        laneOf = new int[largest + 1];
        Arrays.fill(laneOf, -1);
        beginTick = new float[channels.length];
        for (int i = 0; i < channels.length; i++) {
            // If a channel appears in two lanes, as a many-to-one mirror map can cause, it maps to
            // the later lane.
            laneOf[channels[i]] = i;
            Key first = keys[i].length > 0 ? keys[i][0] : null;
            // A hold at tick 0 also gives 0, which leaves the lane ungated.
            beginTick[i] = (first != null && first.curve() == Curve.HOLD) ? first.tick() : 0f;
        }
    }

    public static Builder of(float length) {
        return new Builder(length);
    }

    public float length() {
        return length;
    }

    public float in() {
        return in;
    }

    public float out() {
        return out;
    }

    /** The number of channels this gesture authors. */
    public int lanes() {
        return channels.length;
    }

    public int channel(int lane) {
        return channels[lane];
    }

    /** The lane driving {@code channel}, or -1 when this track has none. */
    public int lane(int channel) {
        return channel >= 0 && channel < laneOf.length ? laneOf[channel] : -1;
    }

    public Key[] keys(int lane) {
        // Returns a copy so callers cannot reorder the tick-sorted keys value() walks in order.
        return keys[lane].clone();
    }

    public int kickCount() {
        return kicks.length;
    }

    public Kick kick(int i) {
        return kicks[i];
    }

    public boolean done(float t) {
        return t >= length;
    }

    /**
     * The fade envelope: rises from {@code startWeight} to one over the in ticks and falls to
     * zero over the out ticks. Past the end it is zero.
     */
    public float weight(float t, float startWeight) {
        if (t >= length) return 0f;
        float coming = startWeight + (1f - startWeight) * Ease.smootherstep(0f, in, Math.max(t, 0f));
        return coming * (1f - Ease.smootherstep(length - out, length, t));
    }

    /**
     * The per-lane envelope: a lane whose first key is a {@link Curve#HOLD} stays near
     * {@code startWeight} until that key's tick, then eases in over at least one tick.
     */
    public float weight(int lane, float t, float startWeight) {
        if (t >= length) return 0f;
        float w = Ease.smootherstep(0f, in, Math.max(t, 0f));
        float begin = beginTick[lane];
        // The gate spans at least one tick, so an in time of 0 still gives a ramp of nonzero
        // width.
        float gate = begin > 0f ? Ease.smootherstep(begin, begin + Math.max(in, 1f), t) : 1f;
        // The first term is startWeight fading as w rises. The second is the usual rise, held back
        // by the gate. With startWeight 0.5, t 0 gives 0.5. Once w is 1 and the gate is still 0,
        // the result is 0.
        w = Math.max(startWeight * (1f - w), gate * (startWeight + (1f - startWeight) * w));
        return w * (1f - Ease.smootherstep(length - out, length, t));
    }

    /** The lane's begin tick, or 0 when it does not start with a hold. */
    public float beginTick(int lane) {
        return beginTick[lane];
    }

    /**
     * Where lane {@code lane} stands at time {@code t}. It starts from {@code start}, eases
     * between keys with each key's curve, and holds after the last key.
     */
    public float value(int lane, float t, float start, Aim aim) {
        Key[] ks = keys[lane];
        // The first segment eases from start, beginning at tick 0.
        float from = start, fromTick = 0f;
        for (Key key : ks) {
            // A hold's target is the current value, so its segment stays flat.
            float to = key.curve() == Curve.HOLD ? from : resolve(key, start, aim);
            if (t < key.tick()) {
                float span = key.tick() - fromTick;
                float elapsed = Math.max(0f, t - fromTick);
                // Keys sharing a tick, or a first key at tick 0, make a zero span. That segment
                // jumps straight to its target instead of dividing by zero.
                float u = span <= 0f ? 1f : elapsed / span;
                return from + (to - from) * shape(key, u, elapsed);
            }
            // A spring may not have settled by its key's tick, so the next segment starts where it got to.
            float until = key.tick() - fromTick;
            from = key.curve() == Curve.SPRING
                    ? from + (to - from) * Ease.spring(until, key.a(), key.b()) : to;
            fromTick = key.tick();
        }
        // Past the last key the lane keeps where it landed. With no keys it stays at start.
        return from;
    }

    private static float shape(Key key, float u, float elapsedTicks) {
        return switch (key.curve()) {
            case HOLD -> 0f;
            case LINEAR -> Ease.clamp01(u);
            case SMOOTH -> Ease.smootherstep(u);
            case IN_OUT_SINE -> Ease.inOutSine(u);
            case OUT_CUBIC -> Ease.outCubic(u);
            case IN_CUBIC -> Ease.inCubic(u);
            case OUT_BACK -> Ease.outBack(u, key.a());
            // The spring runs on elapsed ticks, not u, so its motion does not stretch with the
            // segment's length.
            case SPRING -> Ease.spring(elapsedTicks, key.a(), key.b());
        };
    }

    private static float resolve(Key key, float start, Aim aim) {
        return switch (key.from()) {
            case NOTHING -> key.value();
            case START -> start + key.value();
            case AIM_PITCH -> aim.pitch + key.value();
            case AIM_YAW -> aim.yaw + key.value();
            case LOOK_PITCH -> aim.pitch - aim.lookPitch + key.value();
            case LOOK_YAW -> aim.yaw - aim.lookYaw + key.value();
            case BODY_PITCH -> key.value() - aim.lookPitch;
            case BODY_YAW -> key.value() - aim.lookYaw;
            case AIM_TURN -> aim.turn + key.value();
        };
    }

    /** True when lane {@code lane} has any key anchored on the aim's yaw. */
    public boolean aimsYaw(int lane) {
        for (Key key : keys[lane]) if (key.from() == From.AIM_YAW) return true;
        return false;
    }

    /**
     * The part of this track after {@code from} up to {@code to}, as a builder for a track of
     * {@code length}: keys and kicks are shifted back by {@code from}, and shakes are cut to the
     * window with their amplitudes interpolated at the cut.
     */
    public Builder slice(float from, float to, float length) {
        Builder b = new Builder(length);
        for (int i = 0; i < channels.length; i++) {
            for (Key key : keys[i]) {
                // The window is open at from and closed at to. A key exactly at from is dropped,
                // and one at to is kept.
                if (key.tick() > from && key.tick() <= to) {
                    b.key(channels[i], Math.min(length, key.tick() - from),
                            key.from(), key.value(), key.curve(), key.a(), key.b());
                }
            }
        }
        for (Kick k : kicks) {
            if (k.tick() > from && k.tick() <= to) {
                b.kick(Math.min(length, k.tick() - from), k.channel(), k.rate());
            }
        }
        for (Shake s : shakes) {
            float lo = Math.max(s.from(), from);
            float hi = Math.min(s.to(), to);
            // hi > lo also implies s.to() > s.from(), so span below is never zero.
            if (hi <= lo) continue;
            float span = s.to() - s.from();
            // The amplitudes are re-read at the cut, so the sliced tremble matches the original
            // strength at its edges.
            float a = Ease.lerp(s.startAmplitude(), s.endAmplitude(), (lo - s.from()) / span);
            float c = Ease.lerp(s.startAmplitude(), s.endAmplitude(), (hi - s.from()) / span);
            b.shake(s.channel(), lo - from, Math.min(length, hi - from), s.hz(), a, c);
        }
        return b;
    }

    /** True if any shake acts on this channel. */
    public boolean shakes(int channel) {
        for (Shake s : shakes) if (s.channel() == channel) return true;
        return false;
    }

    /**
     * The tremble on {@code channel} at time {@code t}: the sum of every shake covering it, each
     * eased in and out at its edges and varied by {@code seed}.
     */
    public float shake(int channel, float t, int seed) {
        float sum = 0f;
        for (int i = 0; i < shakes.length; i++) {
            Shake s = shakes[i];
            // The endpoints are excluded, which is where the edge fades reach zero anyway.
            if (s.channel() != channel || t <= s.from() || t >= s.to()) continue;
            float span = s.to() - s.from();
            // Fade in and out over at most two ticks, or a quarter of a short shake.
            float edge = Math.min(2f, span * 0.25f);
            float k = (t - s.from()) / span;
            float amp = Ease.lerp(s.startAmplitude(), s.endAmplitude(), k)
                    * Ease.smoothstep(s.from(), s.from() + edge, t)
                    * (1f - Ease.smoothstep(s.to() - edge, s.to(), t));
            // Ticks to seconds, times the shake's frequency.
            float cycles = t / 20f * s.hz();
            // Each shake gets its own noise stream. The same seed reproduces the same tremble.
            sum += amp * tremble(cycles, seed * 31 + i * 7);
        }
        return sum;
    }

    /** Two octaves of seeded value noise. */
    public static float tremble(float cycles, int seed) {
        // The weights sum to one, so the result stays within [-1, +1]. The 17.1 offset keeps the
        // two octaves from sharing lattice points.
        return 0.68f * valueNoise(cycles * 2f, seed)
                + 0.32f * valueNoise(cycles * 4.3f + 17.1f, seed + 101);
    }

    /** Smoothstep-blended lattice noise at lattice coordinate x, values in [-1, +1]. */
    private static float valueNoise(float x, int seed) {
        // floor, not a cast, so negative x rounds down. A cast would send -0.5 to 0.
        int i = (int) Math.floor(x);
        float f = x - i;
        f = f * f * (3f - 2f * f);
        return Ease.lerp(hash(i, seed), hash(i + 1, seed), f);
    }

    /** One hashed lattice value in [-1, +1] per integer coordinate. */
    private static float hash(int x, int seed) {
        // Int multiplication wraps, and the result still depends only on x and seed.
        int h = x * 374761393 + seed * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The low 16 bits run 0..65535. Dividing by 32767.5 gives 0..2, and subtracting 1 gives
        // [-1, +1].
        return ((h ^ (h >>> 16)) & 0xFFFF) / 32767.5f - 1f;
    }

    /**
     * This track with every channel moved to {@code mapChannel[channel]} and the values of
     * channels flagged in {@code mirror} negated.
     */
    public GestureTrack mirrored(int[] mapChannel, boolean[] mirror) {
        // mapChannel and mirror are indexed by the original channel and must cover every channel,
        // kick and shake used.
        int[] moved = new int[channels.length];
        Key[][] flipped = new Key[keys.length][];
        for (int lane = 0; lane < channels.length; lane++) {
            int channel = channels[lane];
            moved[lane] = mapChannel[channel];
            boolean flip = mirror[channel];
            Key[] keys = new Key[this.keys[lane].length];
            for (int k = 0; k < keys.length; k++) {
                Key key = this.keys[lane][k];
                // Only the value is negated and from is kept, so a relative key mirrors just its
                // offset.
                keys[k] = flip
                        ? new Key(key.tick(), -key.value(),
                                key.from(), key.curve(), key.a(), key.b()) : key;
            }
            flipped[lane] = keys;
        }
        Kick[] kicks = new Kick[this.kicks.length];
        for (int i = 0; i < this.kicks.length; i++) {
            Kick k = this.kicks[i];
            kicks[i] = new Kick(k.tick(), mapChannel[k.channel()],
                    mirror[k.channel()] ? -k.rate() : k.rate());
        }
        Shake[] shakes = new Shake[this.shakes.length];
        for (int i = 0; i < this.shakes.length; i++) {
            Shake s = this.shakes[i];
            float sign = mirror[s.channel()] ? -1f : 1f;
            shakes[i] = new Shake(mapChannel[s.channel()], s.from(), s.to(), s.hz(),
                    sign * s.startAmplitude(), sign * s.endAmplitude());
        }
        // The constructor rebuilds laneOf and beginTick for the moved channels.
        return new GestureTrack(length, in, out, moved, flipped, kicks, shakes);
    }

    public static final class Builder {
        private final float length;
        private float in = 2f, out = 6f;
        private final List<Integer> channels = new ArrayList<>();
        private final List<List<Key>> keys = new ArrayList<>();
        private final List<Kick> kicks = new ArrayList<>();
        private final List<Shake> shakes = new ArrayList<>();
        private final List<float[]> echoes = new ArrayList<>();

        private Builder(float length) {
            // Negated so NaN is rejected too.
            if (!(length > 0f)) {
                throw new IllegalArgumentException("gesture length must be above 0: " + length);
            }
            this.length = length;
        }

        public Builder in(float ticks) {
            this.in = ticks;
            return this;
        }

        public Builder out(float ticks) {
            this.out = ticks;
            return this;
        }

        public Builder key(int channel, float tick, float value, Curve curve) {
            return key(channel, tick, From.NOTHING, value, curve, 0f, 0f);
        }

        public Builder key(int channel, float tick, From from, float value, Curve curve) {
            return key(channel, tick, from, value, curve, 0f, 0f);
        }

        /** An overshoot key: {@code back} is how far it overshoots before settling. */
        public Builder back(int channel, float tick, float value, float back) {
            return key(channel, tick, From.NOTHING, value, Curve.OUT_BACK, back, 0f);
        }

        /** {@link #back} with its value read relative to {@code from}. */
        public Builder back(int channel, float tick, From from, float value, float back) {
            return key(channel, tick, from, value, Curve.OUT_BACK, back, 0f);
        }

        /** A spring key with the given stiffness and damping ratio. */
        public Builder spring(int channel, float tick, float value, float stiffness, float dampingRatio) {
            return key(channel, tick, From.NOTHING, value, Curve.SPRING, stiffness, dampingRatio);
        }

        /** {@link #spring} with its value read relative to {@code from}. */
        public Builder spring(int channel, float tick, From from, float value, float stiffness, float dampingRatio) {
            return key(channel, tick, from, value, Curve.SPRING, stiffness, dampingRatio);
        }

        /**
         * A {@link Curve#HOLD} key: keeps the channel's previous value, and as a lane's first key
         * delays that lane's fade-in to {@code tick}.
         */
        public Builder hold(int channel, float tick) {
            return key(channel, tick, From.NOTHING, 0f, Curve.HOLD, 0f, 0f);
        }

        public Builder key(int channel, float tick, From from, float value,
                Curve curve, float a, float b) {
            if (channel < 0) throw new IllegalArgumentException("no such channel: " + channel);
            // Only keys are range-checked. Kicks and shakes are stored as given.
            if (tick < 0f || tick > length) {
                throw new IllegalArgumentException("key tick " + tick
                        + " is outside the gesture length of " + length + " ticks");
            }
            // Lanes are numbered in the order their channels first appear.
            int lane = channels.indexOf(channel);
            if (lane < 0) {
                lane = channels.size();
                channels.add(channel);
                keys.add(new ArrayList<>());
            }
            keys.get(lane).add(new Key(tick, value, from, curve, a, b));
            return this;
        }

        public Builder kick(float tick, int channel, float rate) {
            kicks.add(new Kick(tick, channel, rate));
            return this;
        }

        public Builder shake(int channel, float from, float to, float hz,
                float startAmplitude, float endAmplitude) {
            shakes.add(new Shake(channel, from, to, hz, startAmplitude, endAmplitude));
            return this;
        }

        /** At build time, copies the keys of channel {@code from} onto {@code to}, delayed and scaled. */
        public Builder echo(int from, int to, float delay, float gain) {
            // Channels are stored as floats and cast back at build. This is exact for any channel
            // up to 2^24.
            echoes.add(new float[] { from, to, delay, gain });
            return this;
        }

        public GestureTrack build() {
            for (float[] pair : echoes) {
                int source = channels.indexOf((int) pair[0]);
                // Echoes run in order, so one echo can copy keys an earlier echo added. An unknown
                // source is ignored.
                if (source < 0) continue;
                // Copied first because key() appends to this same list when from and to are the
                // same channel.
                for (Key key : List.copyOf(keys.get(source))) {
                    // Delayed keys that would pass the end pile up at the final tick.
                    float tick = Math.min(length, key.tick() + pair[2]);
                    key((int) pair[1], tick, key.from(), key.value() * pair[3], key.curve(), key.a(), key.b());
                }
            }
            // Checked after echoes. The small tolerance lets in + out equal the length despite
            // float rounding.
            if (in < 0f || out < 1f || in + out > length + 1e-4f) {
                throw new IllegalArgumentException("gesture in and out times must fit within its "
                        + length + " ticks. in " + in + ", out " + out);
            }
            int[] lanes = new int[channels.size()];
            Key[][] sorted = new Key[channels.size()][];
            for (int i = 0; i < lanes.length; i++) {
                lanes[i] = channels.get(i);
                List<Key> lane = new ArrayList<>(keys.get(i));
                // The sort is stable, so keys on the same tick keep their authoring order.
                lane.sort(Comparator.comparingDouble(Key::tick));
                sorted[i] = lane.toArray(NO_KEYS);
            }
            // Kicks are sorted by tick. Shakes keep their authoring order, which seeds shake().
            List<Kick> orderedKicks = new ArrayList<>(kicks);
            orderedKicks.sort(Comparator.comparingDouble(Kick::tick));
            return new GestureTrack(length, in, out, lanes, sorted,
                    orderedKicks.toArray(NO_KICKS), shakes.toArray(NO_SHAKES));
        }
    }
}
