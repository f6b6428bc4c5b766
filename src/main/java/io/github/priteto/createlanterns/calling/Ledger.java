package io.github.priteto.createlanterns.calling;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.GLConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.GlobalPos;

import org.jetbrains.annotations.Nullable;

/**
 * A record of the {@link #score score} built up in each band, the
 * {@linkplain #lately fatigue} that dulls repeated deeds, the
 * {@linkplain #beat beats} reached within a band, and the
 * {@linkplain #harm harm} done.
 *
 * <p>Scores can be {@linkplain #settle decayed} over in-game days.
 */
public final class Ledger {
    /** Multiple of a deed's worth that its fatigue is measured against. */
    static final float TOLERANCE = 4f;
    /** Game ticks until an unrepeated deed's fatigue cools by half. */
    static final long FATIGUE_HALF_LIFE = 12_000L;
    /**
     * The daily retention of an aged score: scores fade rather than clear
     * outright.
     */
    static final double DAILY_SCORE_RETENTION = 0.97;
    /** The loss struck against a band's true opposite, as a fraction of the gain. */
    static final float OPPOSITE_PENALTY = 0.25f;
    /** Harm beyond which redemption no longer grows. */
    static final int MAX_REDEMPTION_HARM = 10;

    /**
     * The true opposite of each band: a gain in a band costs its opposite a
     * share of it.
     */
    public static final Map<String, String> OPPOSITES = Map.of(
        "red", "violet", "violet", "red",
        "orange", "indigo", "indigo", "orange",
        "yellow", "blue", "blue", "yellow",
        "black", "white", "white", "black",
        "ultraviolet", "gold", "gold", "ultraviolet"
    );

    /// The serialized form. A ledger saved without rings has them rebuilt
    /// from its beats.
    public static final Codec<Ledger> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.unboundedMap(Codec.STRING, Codec.FLOAT).lenientOptionalFieldOf("scores", Map.of()).forGetter(ledger -> ledger.scores),
        Codec.unboundedMap(Codec.STRING, Codec.FLOAT).lenientOptionalFieldOf("fatigue", Map.of()).forGetter(ledger -> ledger.fatigue),
        Codec.unboundedMap(Codec.STRING, Codec.INT).lenientOptionalFieldOf("beats", Map.of()).forGetter(ledger -> ledger.beats),
        Codec.unboundedMap(Codec.STRING, Codec.LONG).lenientOptionalFieldOf("beat_at", Map.of()).forGetter(ledger -> ledger.beatAt),
        Codec.unboundedMap(Codec.STRING, Codec.LONG).lenientOptionalFieldOf("called_at", Map.of()).forGetter(ledger -> ledger.calledAt),
        Codec.unboundedMap(Codec.STRING, Codec.INT).lenientOptionalFieldOf("refusals", Map.of()).forGetter(ledger -> ledger.refusals),
        Codec.INT.lenientOptionalFieldOf("harm", 0).forGetter(ledger -> ledger.harm),
        Codec.LONG.lenientOptionalFieldOf("settled_at", -1L).forGetter(ledger -> ledger.settledAt),
        Codec.INT.lenientOptionalFieldOf("dark_deaths", 0).forGetter(ledger -> ledger.darkDeaths),
        Codec.unboundedMap(Codec.STRING, Codec.INT).lenientOptionalFieldOf("rings").forGetter(ledger -> Optional.of(ledger.rings)),
        Codec.unboundedMap(Codec.STRING, Codec.LONG).lenientOptionalFieldOf("kept_at", Map.of()).forGetter(ledger -> ledger.keptAt),
        Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC).lenientOptionalFieldOf("stored_at", Map.of()).forGetter(ledger -> ledger.storedAt)
    ).apply(instance, (scores, fatigue, beats, beatAt, calledAt, refusals, harm, settledAt, darkDeaths, rings, keptAt, storedAt) ->
        new Ledger(scores, fatigue, beats, beatAt, calledAt, refusals, harm, settledAt, darkDeaths, rings, keptAt, storedAt)));

    /**
     * Holds only finite, positive scores; a band that is absent reads as 0.
     */
    private final Map<String, Float> scores = new HashMap<>();
    private final Map<String, Float> fatigue = new HashMap<>();
    private final Map<String, Integer> beats = new HashMap<>();
    private final Map<String, Long> beatAt = new HashMap<>();
    /** When each band was last called. */
    private final Map<String, Long> calledAt = new HashMap<>();
    private final Map<String, Integer> refusals = new HashMap<>();
    /** Rings held per band. */
    private final Map<String, Integer> rings = new HashMap<>();
    private final Map<String, Long> keptAt = new HashMap<>();
    /** Where each band's stored ring is kept. */
    private final Map<String, GlobalPos> storedAt = new HashMap<>();
    private int harm;
    /**
     * -1 marks a ledger that has never been settled; the first settle only starts the clock.
     */
    private long settledAt = -1L;
    private int darkDeaths;

    public Ledger() {
    }

    /**
     * Drops non-finite or non-positive scores and fatigue, and clamps harm
     * and dark deaths at zero.
     *
     * <p>A ledger saved without a {@code rings} field gets one ring for each
     * band it shows three or more beats in.
     */
    private Ledger(final Map<String, Float> scores,
                   final Map<String, Float> fatigue,
                   final Map<String, Integer> beats,
                   final Map<String, Long> beatAt,
                   final Map<String, Long> calledAt,
                   final Map<String, Integer> refusals,
                   final int harm,
                   final long settledAt,
                   final int darkDeaths,
                   final Optional<Map<String, Integer>> rings,
                   final Map<String, Long> keptAt,
                   final Map<String, GlobalPos> storedAt) {
        scores.forEach((band, score) -> {
            if (Float.isFinite(score) && score > 0f) {
                this.scores.put(band, score);
            }
        });
        fatigue.forEach((deed, amount) -> {
            if (Float.isFinite(amount) && amount > 0f) {
                this.fatigue.put(deed, amount);
            }
        });
        // Beats, times and refusals are copied without any checks, unlike scores and fatigue.
        this.beats.putAll(beats);
        this.beatAt.putAll(beatAt);
        this.calledAt.putAll(calledAt);
        this.refusals.putAll(refusals);
        this.harm = Math.max(0, harm);
        this.settledAt = settledAt;
        this.darkDeaths = Math.max(0, darkDeaths);
        // The writer always emits rings, so the rebuild only applies to data saved without that
        // field. Saved counts of zero or less are dropped.
        rings.ifPresentOrElse(saved -> saved.forEach((band, count) -> {
            if (count > 0) {
                this.rings.put(band, count);
            }
        }), () -> beats.forEach((band, beat) -> {
            // A band at beat three or more is granted one ring.
            if (beat >= 3) {
                this.rings.put(band, 1);
            }
        }));
        this.keptAt.putAll(keptAt);
        this.storedAt.putAll(storedAt);
    }

    /** Record a deed under the configured worth of the deed's kind. */
    public void record(final Deed deed, final float weight, final long now) {
        record(deed, GLConfig.SERVER.calling().worth(deed), weight, now);
    }

    /** As {@link #record}, with a per-band multiplier for positive gains. */
    public void record(final Deed deed, final float weight, final long now, final ToDoubleFunction<String> times) {
        record(deed, GLConfig.SERVER.calling().worth(deed), weight, now, times);
    }

    /**
     * Record a deed of the given worth, diluted by recent repetition.
     *
     * <p>Gain is logarithmic in the deed's recent fatigue, so repeating the
     * same deed returns less and less.
     */
    public void record(final Deed deed, final float worth, final float weight, final long now) {
        // A multiplier of 1 leaves every gain unscaled.
        record(deed, worth, weight, now, band -> 1D);
    }

    /**
     * As {@link #record}: {@code times} multiplies each band's positive gain
     * (never by less than one); losses are not scaled.
     */
    public void record(final Deed deed, final float worth, final float weight, final long now,
                       final ToDoubleFunction<String> times) {
        // Settle first so the fatigue read below has cooled up to now. Even a deed that returns
        // early still ages the ledger.
        settle(now);
        // A NaN or infinite weight counts as zero and a negative weight is floored at zero, so
        // done is never NaN past this line.
        final float done = worth * Math.max(0f, Float.isFinite(weight) ? weight : 0f); // NaN dies here
        // A zero or negative worth also returns here, before the fatigue is touched. This also
        // keeps tolerance from being zero in the logarithm below.
        if (done <= 0f) {
            return;
        }
        final float tolerance = worth * TOLERANCE;
        final float lately = this.fatigue.getOrDefault(deed.id(), 0f);
        // Gain is tolerance × ln((tolerance + lately + done) / (tolerance + lately)). With worth
        // 1, tolerance is 4: a fresh deed of 1 gains 4 × ln(5/4) ≈ 0.89, and a repeat with fatigue
        // 1 gains 4 × ln(6/5) ≈ 0.73. Once fatigue is large, gain tends toward done × tolerance /
        // (tolerance + lately).
        final float gain = (float) (tolerance * Math.log((tolerance + lately + done) / (tolerance + lately)));

        // Fatigue grows by the undiluted amount done, not by the diluted gain.
        this.fatigue.put(deed.id(), lately + done);

        for (final var share : deed.shares.entrySet()) {
            final String band = share.getKey();
            // The indigo redemption multiplier is applied before the band multiplier. A negative
            // share makes the amount a loss.
            final float amount = gain * share.getValue() * (band.equals("indigo") ? redemption() : 1f);
            // Only positive amounts are scaled, and the multiplier is floored at 1. With times 2
            // and amount 0.5, the band gains 1.0.
            add(band, amount > 0f ? amount * (float) Math.max(1D, times.applyAsDouble(band)) : amount);

            final String opposite = OPPOSITES.get(band);
            if (opposite != null) {
                // The penalty uses the amount before the band multiplier. A loss in a band
                // therefore raises its opposite.
                add(opposite, -amount * OPPOSITE_PENALTY);
            }
        }
    }

    /** Record a deed at the configured, undiluted worth. */
    public void record(final Deed deed, final long now) {
        record(deed, 1f, now);
    }

    /** Count one harm done. */
    public void harm() {
        this.harm++;
    }

    /** The harm done so far. */
    public int harmDone() {
        return this.harm;
    }

    /** Count one death to the Dark. */
    public void addDarkDeath() {
        this.darkDeaths++;
    }

    /** The deaths to the Dark counted so far. */
    public int darkDeaths() {
        return this.darkDeaths;
    }

    /** Multiplier on indigo gains, rising from 1 to 3 with the harm done. */
    public float redemption() {
        // Harm 0 gives 1, harm 5 gives 2, and harm 10 or more gives 3.
        return 1f + 2f * Math.min(this.harm, MAX_REDEMPTION_HARM) / MAX_REDEMPTION_HARM;
    }

    /**
     * Age the ledger to {@code now}, decaying scores if the configured
     * emotion decay is on.
     */
    public void settle(final long now) {
        settle(now, GLConfig.SERVER.calling().emotionDecay());
    }

    /** Age the ledger to {@code now} without decaying scores. */
    public void resume(final long now) {
        settle(now, false);
    }

    /** As {@link #settle(long)}; {@code decay} chosen outright. */
    public void settle(final long now, final boolean decay) {
        // A negative settledAt means the ledger has never been settled.
        if (this.settledAt < 0L || now < this.settledAt) {
            // First sight, or game time stepped back: restart the clock
            this.settledAt = now;
            return;
        }

        final long elapsed = now - this.settledAt;
        // Equal times leave the ledger as it is; a negative gap cannot reach this point.
        if (elapsed <= 0L) {
            return;
        }

        this.settledAt = now;

        // Fatigue halves every FATIGUE_HALF_LIFE ticks. After 12000 ticks fade is 0.5, and after
        // 24000 ticks it is 0.25.
        final double fade = Math.pow(0.5D, elapsed / (double) FATIGUE_HALF_LIFE);
        this.fatigue.replaceAll((deed, amount) -> (float) (amount * fade));
        // Near-zero fatigue is dropped so the map does not keep every deed ever done.
        this.fatigue.values().removeIf(amount -> amount < 0.01f);

        if (!decay) {
            return;
        }

        // One day is 24000 ticks. After 48000 ticks, keep is 0.97² ≈ 0.941. Decayed scores shrink
        // but are never removed here.
        final double keep = Math.pow(DAILY_SCORE_RETENTION, elapsed / 24000.0D);
        this.scores.replaceAll((band, score) -> (float) (score * keep));
    }

    private void add(final String band, final float amount) {
        // Scores never drop below zero, and a zero score removes the band. Together with the
        // constructor and set, this means the map only ever holds positive scores.
        final float score = Math.max(0f, this.scores.getOrDefault(band, 0f) + amount);
        if (score > 0f) {
            this.scores.put(band, score);
        } else {
            this.scores.remove(band);
        }
    }

    public float score(final String band) {
        return this.scores.getOrDefault(band, 0f);
    }

    /** Set a band's score outright; a non-finite or non-positive score removes it. */
    public void set(final String band, final float score) {
        if (Float.isFinite(score) && score > 0f) {
            this.scores.put(band, score);
        } else {
            this.scores.remove(band);
        }
    }

    /** The strongest band whose score reaches the threshold. */
    public Optional<String> strongest(final float least) {
        String best = null;
        float most = least;

        for (final Map.Entry<String, Float> entry : this.scores.entrySet()) {
            // The comparison uses >=, so a score equal to least qualifies. On a tie, whichever
            // entry HashMap iterates last wins.
            if (entry.getValue() >= most) {
                best = entry.getKey();
                most = entry.getValue();
            }
        }

        return Optional.ofNullable(best);
    }

    /** A read-only snapshot of every band's score. */
    public Map<String, Float> scores() {
        return Map.copyOf(this.scores);
    }

    /** How weary of this deed the wearer has grown. */
    public float lately(final Deed deed) {
        return this.fatigue.getOrDefault(deed.id(), 0f);
    }

    /** The beat reached in a band. */
    public int beat(final String band) {
        return this.beats.getOrDefault(band, 0);
    }

    /** Set a band's beat without recording when it was reached. */
    public void setBeat(final String band, final int beat) {
        // The beat time is left alone; fillBeatTimes can supply a missing one later.
        this.beats.put(band, beat);
    }

    /** Reach a beat in a band, keeping the moment ({@link #beatAt}). */
    public void reachBeat(final String band, final int beat, final long now) {
        this.beats.put(band, beat);
        this.beatAt.put(band, now);
    }

    /** When a band's beat was last reached, or {@link Long#MIN_VALUE}. */
    public long beatAt(final String band) {
        return this.beatAt.getOrDefault(band, Long.MIN_VALUE);
    }

    /**
     * Backfill the beat clock: any band showing beats but no recorded time
     * is remembered from this moment.
     */
    public void fillBeatTimes(final long now) {
        this.beats.forEach((band, beat) -> {
            if (beat > 0) {
                // Existing times are kept; only bands with no recorded time take now.
                this.beatAt.putIfAbsent(band, now);
            }
        });
    }

    /** When a band was last called, or {@link Long#MIN_VALUE}. */
    public long calledAt(final String band) {
        return this.calledAt.getOrDefault(band, Long.MIN_VALUE);
    }

    /** Mark a band as called at {@code now}. */
    public void markCalled(final String band, final long now) {
        this.calledAt.put(band, now);
    }

    /** How many times a band has been refused. */
    public int refusals(final String band) {
        return this.refusals.getOrDefault(band, 0);
    }

    /** Count one refusal in a band. */
    public void refused(final String band) {
        // The first refusal stores 1.
        this.refusals.merge(band, 1, Integer::sum);
    }

    /** The rings this ledger holds in a band. */
    public int ringsHad(final String band) {
        return this.rings.getOrDefault(band, 0);
    }

    /** Gain one ring in a band. */
    public void gotRing(final String band) {
        // A band with no entry goes from 0 to 1.
        this.rings.put(band, ringsHad(band) + 1);
    }

    /** Record when a band was kept. */
    public void kept(final String band, final long now) {
        this.keptAt.put(band, now);
    }

    /** When a band was kept, or {@link Long#MIN_VALUE}. */
    public long keptAt(final String band) {
        return this.keptAt.getOrDefault(band, Long.MIN_VALUE);
    }

    /** The bands whose rings are stored away. */
    public Set<String> storedBands() {
        return Set.copyOf(this.storedAt.keySet());
    }

    /** Where a band's ring is stored, or {@code null}. */
    @Nullable
    public GlobalPos storedAt(final String band) {
        return this.storedAt.get(band);
    }

    /** Set (or clear) where a band's stored ring is kept. */
    public void storedAt(final String band, @Nullable final GlobalPos at) {
        if (at == null) {
            this.storedAt.remove(band);
        } else {
            this.storedAt.put(band, at);
        }
    }

    /** Wipe the ledger, all but its settling clock. */
    public void clear() {
        this.scores.clear();
        this.fatigue.clear();
        this.beats.clear();
        this.beatAt.clear();
        this.calledAt.clear();
        this.refusals.clear();
        this.rings.clear();
        this.keptAt.clear();
        this.storedAt.clear();
        // settledAt is left as is, so the next settle measures from the last settle rather than
        // restarting the clock.
        this.harm = 0;
        this.darkDeaths = 0;
    }
}
