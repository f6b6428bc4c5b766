package io.github.priteto.createlanterns.power;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.construct.Pages;
import io.github.priteto.createlanterns.construct.SummonKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * One player's lantern state: willpower per Light, the grown blocks, the
 * construct blueprint slots, the summon keys, and the server's tick and
 * delta-sync bookkeeping.
 */
public final class LanternProfile {
    public static final int SLOTS = 8;

    /**
     * Upper bound for grown progress. The codec range, the constructor's clamp, grow and setGrown
     * all enforce it.
     */
    private static final float MAX_GROWN = 4096.0f;
 /** One filled construct slot; empty slots are simply absent. */
    private record Slot(int index, Blueprint blueprint) {
        /**
         * The index range 0..191 matches the blueprints array, so the constructor can index with a
         * decoded slot without its own bounds check.
         */
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 8 * 24 - 1).fieldOf("slot").forGetter(Slot::index),
            Blueprint.CODEC.fieldOf("blueprint").forGetter(Slot::blueprint)
        ).apply(i, Slot::new));
    }

    /** One summon key: digit {@code key} recalls {@code slot}. */
    private record Key(int key, int slot) {
        /**
         * Digit d is stored at keys[d - 1]. The slot range matches blueprints, so the
         * constructor's lookup by key.slot() stays in bounds.
         */
        static final Codec<Key> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 9).fieldOf("key").forGetter(Key::key),
            Codec.intRange(0, 8 * 24 - 1).fieldOf("slot").forGetter(Key::slot)
        ).apply(i, Key::new));
    }

    /**
     * A list decoder that drops elements it can't decode rather than failing
     * the whole list, so an unreadable entry costs only itself.
     */
    private static <T> Codec<List<T>> lenientList(Codec<T> codec) {
        return new Codec<>() {
            @Override
            public <O> DataResult<Pair<List<T>, O>> decode(DynamicOps<O> ops, O input) {
                // Only individual elements are forgiven. Input that isn't a list at all fails the
                // decode, and lenientOptionalFieldOf then falls back to the field's default.
                return ops.getStream(input).map(stream -> Pair.of(
                    stream.map(element -> codec.parse(ops, element).result())
                        .flatMap(Optional::stream).toList(),
                    input
                ));
            }

            @Override
            public <O> DataResult<O> encode(List<T> values, DynamicOps<O> ops, O prefix) {
                // Encoding stays strict: an element that fails to encode fails the whole list.
                return codec.listOf().encode(values, ops, prefix);
            }
        };
    }

    /**
     * The saved form: missing fields carry defaults and unreadable entries
     * are dropped rather than failing the decode.
     */
    public static final Codec<LanternProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.floatRange(0.0f, Willpower.MAX)
            .lenientOptionalFieldOf("willpower")
            .forGetter(profile -> Optional.of(profile.willpower)),
        lenientList(Slot.CODEC)
            .lenientOptionalFieldOf("constructs", List.<Slot>of())
            .forGetter(LanternProfile::slots),
        Codec.floatRange(0.0f, MAX_GROWN)
            .lenientOptionalFieldOf("grown", 0.0f)
            .forGetter(LanternProfile::grown),
        lenientList(Key.CODEC)
            .lenientOptionalFieldOf("keys", List.<Key>of())
            .forGetter(LanternProfile::keyList),
        Codec.unboundedMap(Codec.STRING, Codec.floatRange(0.0f, Willpower.MAX))
            .lenientOptionalFieldOf("strengths", Map.<String, Float>of())
            .forGetter(LanternProfile::strengths),
        Codec.STRING.lenientOptionalFieldOf("light")
            .forGetter(profile -> Optional.ofNullable(profile.light))
    ).apply(i, (willpower, slots, grown, keys, strengths, light) ->
        new LanternProfile(willpower, slots, grown, keys, strengths, light)));

    /** The lit Light's strength. */
    private float willpower;
    /** Each Light's strength, the lit one mirrored by {@link #willpower}. */
    private final Map<String, Float> strengths = new HashMap<>();
    /** The Light currently lit, or null before the player has chosen one. */
    @Nullable
    private String light;
    /**
     * Fractional progress in [0, MAX_GROWN]; grownBlocks truncates it to whole blocks.
     */
    private float grown;
    /**
     * Indexed by slot; null marks an empty slot. The length 192 (8 * 24) matches inRange and both
     * codec ranges.
     */
    private final Blueprint[] blueprints = new Blueprint[192];
    /**
     * keys[d - 1] is the slot bound to digit d, or -1 when unbound. setKey keeps each slot under
     * at most one digit.
     */
    private final int[] keys = new int[9];
    /**
     * -1 means nothing is building. setBuilding and apply both map out-of-range slots to -1.
     */
    private int building = -1;

    // ---- tick and delta tracking ------------------------------------------

    /** Ticking constructs (building + summoned), for the tick's fast paths. */
    private final BitSet active = new BitSet();

    /** The last willpower reported via {@link #told}. */
    private float told = Float.NaN;
    /**
     * Slots changed since the last unsent() call, including slots that were cleared.
     */
    private final BitSet unsent = new BitSet();

    /**
     * Null until a snapshot is applied; layout() then falls back to the server config.
     */
    @Nullable
    private Pages layout;

    /** A fresh lantern, seeded from the server's starting willpower. */
    public LanternProfile() {
        this.willpower = GLConfig.SERVER.startingWillpower();
        // -1 is required because 0 is a real slot index; a zero-filled table would bind every
        // digit to slot 0.
        Arrays.fill(keys, -1);
    }

    private LanternProfile(
        final Optional<Float> willpower,
        final List<Slot> slots,
        final float grown,
        final List<Key> keys,
        final Map<String, Float> strengths,
        final Optional<String> light
    ) {
        // A missing willpower takes the current configured start, but a lit light's stored
        // strength replaces it two lines down.
        this.willpower = willpower.orElseGet(GLConfig.SERVER::startingWillpower);
        strengths.forEach((id, value) -> {
            // Non-finite strengths are dropped and the rest are clamped, so the decoded map
            // honours the same range as setWillpower.
            if (Float.isFinite(value)) this.strengths.put(id, Math.clamp(value, 0.0f, Willpower.MAX));
        });
        // A light with no stored strength is dropped.
        this.light = light.filter(this.strengths::containsKey).orElse(null);
        // The lit light's stored strength wins over the separately saved willpower field, which
        // keeps the two in step.
        if (this.light != null) this.willpower = this.strengths.get(this.light);
        // If two entries share an index, the later one wins.
        for (final Slot slot : slots) this.blueprints[slot.index()] = slot.blueprint();
        this.grown = Float.isFinite(grown) ? Math.clamp(grown, 0.0f, MAX_GROWN) : 0.0f;
        // Keys must be reset before the loop. Keys aimed at empty slots are skipped, and because
        // setKey strips a slot's earlier digit, a slot listed twice keeps only its last digit.
        Arrays.fill(this.keys, -1);
        for (final Key key : keys) {
            if (this.blueprints[key.slot()] != null) this.setKey(key.slot(), key.key());
        }
    }

    /**
     * Slots come out in ascending order.
     */
    private List<Slot> slots() {
        final List<Slot> out = new ArrayList<>();
        for (int slot = 0; slot < this.blueprints.length; slot++) {
            if (this.blueprints[slot] != null) out.add(new Slot(slot, this.blueprints[slot]));
        }
        return out;
    }

    private List<Key> keyList() {
        final List<Key> out = new ArrayList<>();
        for (int key = 1; key <= 9; key++) {
            // Only bound digits are saved.
            if (this.keys[key - 1] >= 0) out.add(new Key(key, this.keys[key - 1]));
        }
        return out;
    }

    /** Keeps any externally supplied slot inside the storable range. */
    private static boolean inRange(final int slot) {
        return slot >= 0 && slot < 192;
    }

    // ---- willpower --------------------------------------------------------

    public float willpower() {
        return this.willpower;
    }

    /** Sets the lit lantern's strength, clamped to the willpower range. */
    public void setWillpower(final float value) {
        // A non-finite value leaves willpower unchanged. The lit light's map entry is rewritten so
        // strengths() and strength() agree.
        this.willpower = Float.isFinite(value) ? Math.clamp(value, 0.0f, Willpower.MAX) : this.willpower;
        if (this.light != null) this.strengths.put(this.light, this.willpower);
    }

    /** The lit Light's id, or null before any has been chosen. */
    @Nullable
    public String light() {
        return this.light;
    }

    /** One lantern's strength: its own, a newborn's the lit one's, else the start. */
    public float strength(final String id) {
        if (id.equals(this.light)) return this.willpower;
        final Float own = this.strengths.get(id);
        if (own != null) return own;
        // With no light and no entries (a fresh profile), the seeded willpower carries into the
        // first Light. Once anything is stored, an unentered Light gets the configured start
        // instead.
        return this.light == null && this.strengths.isEmpty() ? this.willpower : GLConfig.SERVER.startingWillpower();
    }

    /** Every entered lantern's strength, the lit one included. */
    public Map<String, Float> strengths() {
        final Map<String, Float> out = new HashMap<>(this.strengths);
        // The lit entry is overlaid because apply() writes willpower without touching the map.
        if (this.light != null) out.put(this.light, this.willpower);
        return Map.copyOf(out);
    }

    /**
     * Focuses another lantern, parking the current strength and resuming the
     * target's own — or the global start for an unentered one.
     */
    public void focus(@Nullable final String id) {
        // Refocusing the lit Light is a no-op, so its strength isn't reset.
        if (id == null || id.equals(this.light)) return;
        // This reads before light and willpower change, because strength() consults both.
        final float next = this.strength(id);
        if (this.light != null) this.strengths.put(this.light, this.willpower);
        this.light = id;
        this.willpower = next;
        // Stored so the target counts as entered from now on.
        this.strengths.put(id, next);
    }

    /**
     * Whether {@link #willpower} moved since the last report; a change
     * advances the baseline.
     */
    public boolean pollWillpowerChanged() {
        // The comparison is exact float equality. The NaN baseline makes the first poll report a
        // change, and a NaN willpower reads as changed on every poll.
        if (this.told == this.willpower) return false;
        this.told = this.willpower;
        return true;
    }

    /** Advances the {@link #pollWillpowerChanged} baseline to the current value. */
    public void told() {
        this.told = this.willpower;
    }

    // ---- grain ------------------------------------------------------------

    /** Exact grown progress (for spans and display). */
    public float grown() {
        return this.grown;
    }

    /** Whole grown blocks. */
    public int grownBlocks() {
        // grown is never negative, so the cast floors it: 3.9 gives 3.
        return (int) this.grown;
    }

    /** Adds grown blocks, capped at {@code max} and the storable maximum. */
    public void grow(final float blocks, final int max) {
        // NaN, zero and negative amounts are ignored, so grow never lowers progress.
        if (!Float.isFinite(blocks) || blocks <= 0.0f) return;
        // A negative max counts as 0, and a max of 10000 is cut to 4096.
        final float cap = (float) Math.min(Math.max(max, 0), MAX_GROWN);
        // Progress already above the cap is left as is: grown 50 with cap 40 stays 50.
        if (this.grown < cap) this.grown = Math.min(cap, this.grown + blocks);
    }

    /** Restores the synced magnitude without applying another world-growth limit. */
    public void setGrown(final float value) {
        // Non-finite values are ignored.
        this.grown = Float.isFinite(value) ? Math.clamp(value, 0.0f, MAX_GROWN) : this.grown;
    }

    // ---- slots ------------------------------------------------------------

    /** The bearer's effective part budget, from the synced magnitudes alone. */
    public int maxParts() {
        return Willpower.maxParts(this.willpower, this.grownBlocks());
    }

    /** The applied layout, or the server's configured one when none was applied. */
    public Pages layout() {
        return this.layout != null ? this.layout : GLConfig.SERVER.constructs().layout();
    }

    /** The blueprint inscribed in {@code slot}, or empty for an out-of-range or clear slot. */
    public Optional<Blueprint> blueprint(final int slot) {
        return inRange(slot) ? Optional.ofNullable(this.blueprints[slot]) : Optional.empty();
    }

    /** Indices of the filled slots. */
    public List<Integer> filled() {
        final List<Integer> out = new ArrayList<>();
        for (int slot = 0; slot < this.blueprints.length; slot++) {
            if (this.blueprints[slot] != null) out.add(slot);
        }
        return out;
    }

    /** How many pages, of the layout's size, lie past the layout and still hold blueprints. */
    public int beyondPages() {
        final Pages layout = this.layout();
        return (int) this.filled().stream().filter(slot -> !layout.holds(slot)).map(layout::page).distinct().count();
    }

    /**
     * Inscribes (or, with {@link Optional#empty()}, clears) a slot. Clearing
     * also drops any summon key aimed at it — a key must never resummon a
     * name it no longer binds. Both directions mark the slot unsent.
     */
    public void setBlueprint(final int slot, final Optional<Blueprint> blueprint) {
        if (!inRange(slot)) return;
        this.blueprints[slot] = blueprint.orElse(null);
        // Only clearing touches keys. A key on a slot that gets re-inscribed stays bound to the
        // new blueprint.
        if (blueprint.isEmpty()) this.setKey(slot, 0);
        // Marked even when the content is unchanged.
        this.unsent.set(slot);
    }

    /** Renames the build in a filled slot; an unchanged name does nothing. */
    public void rename(final int slot, final String name) {
        final Blueprint blueprint = this.blueprint(slot).orElse(null);
        // The comparison is against the cleaned name, so input that cleans to the current name
        // changes nothing.
        if (blueprint == null || blueprint.name().equals(Blueprint.cleanName(name))) return;
        this.blueprints[slot] = blueprint.withName(name);
        this.unsent.set(slot);
    }

    // ---- summon keys ------------------------------------------------------

    /** The digit bound to {@code slot}, or {@code 0}. */
    public int key(final int slot) {
        for (int key = 1; key <= 9; key++) {
            if (inRange(slot) && this.keys[key - 1] == slot) return key;
        }
        return 0;
    }

    /** The slot bound to {@code key}, or {@code -1} when the digit is invalid or unbound. */
    public int slotOf(final int key) {
        // key - 1 indexes the nine-entry table, so only digits SummonKeys.valid accepts reach it.
        return SummonKeys.valid(key) ? this.keys[key - 1] : -1;
    }

    public int[] keys() {
        // Each element is the slot bound to that digit, or -1. The clone keeps callers from
        // editing the bindings.
        return this.keys.clone();
    }

    /**
     * Binds {@code key} to {@code slot} ({@code 0} clears the digit):
     * one digit names one build, so a reassignment strips the slot's previous key.
     */
    public void setKey(final int slot, final int key) {
        // A rejected call changes nothing, including the slot's existing digit.
        if (!inRange(slot) || (key != 0 && !SummonKeys.valid(key))) return;
        for (int index = 0; index < this.keys.length; index++) {
            // The slot's old digit is stripped first. Binding digit 3 to slot 7 when 3 held slot 5
            // leaves slot 5 unbound and slot 7 with only digit 3.
            if (this.keys[index] == slot) this.keys[index] = -1;
        }
        if (SummonKeys.valid(key)) this.keys[key - 1] = slot;
    }

    // ---- tick bookkeeping -------------------------------------------------

    public int building() {
        return this.building;
    }

    public void setBuilding(final int slot) {
        this.building = inRange(slot) ? slot : -1;
    }

    public boolean isActive(final int slot) {
        return inRange(slot) && this.active.get(slot);
    }

    public boolean hasAnyActive() {
        return !this.active.isEmpty();
    }

    /** The slots whose constructs are building or summoned. */
    public List<Integer> activeSlots() {
        // Ascending slot order.
        return this.active.stream().boxed().toList();
    }

    public void setActive(final int slot, final boolean on) {
        if (inRange(slot)) this.active.set(slot, on);
    }

    // ---- delta sync -------------------------------------------------------

    /**
     * The slots to send this tick, clearing the set. With {@code all}, every
     * filled slot goes regardless of the dirty bits.
     */
    public List<Integer> unsent(final boolean all) {
        if (all) {
            // Previously dirty slots, including cleared ones, stay in the set alongside every
            // filled slot.
            for (final int slot : this.filled()) {
                this.unsent.set(slot);
            }
        }
        final List<Integer> slots = this.unsent.stream().boxed().toList();
        // The set is cleared on read, so slots the caller fails to send aren't offered again until
        // they change.
        this.unsent.clear();
        return slots;
    }

    // ---- sealing ----------------------------------------------------------

    /**
     * Applies a synced snapshot: every slot not listed in {@code filled} is
     * cleared, and the active slots and summon keys are replaced.
     */
    public void apply(
        final float willpower,
        final float grown,
        final int building,
        final List<Integer> active,
        final Pages layout,
        final List<Integer> filled,
        final List<Integer> keys
    ) {
        // Stored as given, without the clamping or strengths mirroring that setWillpower and
        // setGrown apply.
        this.willpower = willpower;
        this.grown = grown;
        this.building = inRange(building) ? building : -1;
        this.active.clear();
        // setActive drops out-of-range slots.
        for (final int slot : active) this.setActive(slot, true);
        this.layout = layout;
        final BitSet held = new BitSet();
        for (final int slot : filled) if (inRange(slot)) held.set(slot);
        // Listed slots keep whatever they hold and their contents come via apply(slot, ...);
        // unlisted slots are emptied. Nothing is marked unsent.
        for (int slot = 0; slot < this.blueprints.length; slot++) {
            if (!held.get(slot)) this.blueprints[slot] = null;
        }
        Arrays.fill(this.keys, -1);
        // Positional: entry i is digit i + 1's slot. A short list leaves the rest unbound, extra
        // entries are ignored, and negative entries stay unbound.
        for (int key = 1; key <= 9 && key <= keys.size(); key++) {
            final int slot = keys.get(key - 1);
            if (inRange(slot)) this.keys[key - 1] = slot;
        }
    }

    /** Replaces only one bearer-held slot from a server snapshot. */
    public void apply(final int slot, final Optional<Blueprint> blueprint) {
        // Keys and unsent are left alone.
        if (inRange(slot)) this.blueprints[slot] = blueprint.orElse(null);
    }
}
