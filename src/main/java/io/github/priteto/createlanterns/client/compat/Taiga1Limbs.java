package io.github.priteto.createlanterns.client.compat;

import com.google.common.collect.MapMaker;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.client.grip.HeldLimbs;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Swings the arm and leg bones of a held Taiga1 model along with the lantern, through a poser
 * registered with Taiga1 by reflection. Without that hook the model only turns and sways.
 */
public final class Taiga1Limbs {

    /**
     * Also passed to ModList to check whether Taiga1 Runtime is loaded; register() does nothing
     * unless it is.
     */
    public static final String MOD_ID = "taiga1";

    /**
     * These classes are found by name only in register(), so this class loads even when Taiga1
     * Runtime is absent.
     */
    static final String POSES = "io.github.priteto.t1.runtime.client.Taiga1Poses";
    static final String DISPLAY = "io.github.priteto.t1.runtime.entity.ModelDisplayEntity";

    /**
     * ModList.get() is checked for null first, so this evaluates to false rather than throwing
     * when no mod list exists yet.
     */
    private static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
    private static final Vector3fc DOWN = new Vector3f(0, 1, 0);

    /**
     * A limb found in a model's bones.
     *
     * @param path    the path of the limb's top bone, the key its rotation is read under
     * @param kind    which kind of limb it is
     * @param side    which side of the body it is on, as {@link HeldLimbs} reports it
     * @param parents the limb's parent bones, outermost first
     */
    record Limb(String path, HeldLimbs.Kind kind, int side, List<String> parents) {}

    /**
     * Written by saw() and read by limbsFound(); it holds the limbs of the most recently posed
     * model.
     */
    private static List<Limb> lastLimbs = List.of();

    /** Per entity id: how often its limbs were posed and the largest change a pose made. */
    private static final Int2ObjectMap<float[]> SEEN =
            new Int2ObjectOpenHashMap<>();

    /** Once this many entities are recorded, the record is cleared before a new one is added. */
    private static final int MOST_SEEN = 256;

    /**
     * The limbs found for each bone map, keyed weakly by the map's identity so the cache never
     * keeps a model's bones alive.
     */
    private static final Map<Map<String, float[]>, List<Limb>> RIGS =
            new MapMaker().weakKeys().makeMap();

    /** Scratch for the parent's turn and for the world track, so the pose runs without allocating. */
    private static final Quaternionf PARENT = new Quaternionf();
    /**
     * Shared statics that each pose overwrites, so two poses must never run at the same time.
     */
    private static final Quaternionf STEP = new Quaternionf();
    private static final Vector3f TURNS = new Vector3f();

    /**
     * broken is set on the first failure in pose() and never cleared; after that held() and pose()
     * do nothing.
     */
    private static boolean hooked;
    private static boolean broken;

    private Taiga1Limbs() {
    }

    public static boolean installed() {
        return LOADED;
    }

    public static boolean hooked() {
        return hooked;
    }

    public static void register() {
        // hooked is set only on success, so a failed call can be retried but a successful one is
        // never repeated.
        if (!LOADED || hooked) return;
        try {
            Class<?> display = Class.forName(DISPLAY);
            Class<?> poses = Class.forName(POSES);
            BiConsumer<Entity, Map<String, float[]>> poser = Taiga1Limbs::pose;
            Predicate<Entity> wanted = Taiga1Limbs::held;
            // The form with a predicate is tried first; only NoSuchMethodException falls back to
            // the bare poser.
            try {
                poses.getMethod("addPoser", Predicate.class, BiConsumer.class)
                        .invoke(null, wanted, poser);
            } catch (NoSuchMethodException e) {
                // Fall back to the form without a predicate.
                poses.getMethod("addPoser", BiConsumer.class).invoke(null, poser);
            }
            HeldLimbs.flailAlso(display::isInstance);
            hooked = true;
            CreateLanterns.LOGGER.info(
                    "Taiga1 Runtime is installed. A held Taiga1 model swings its limbs too");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            CreateLanterns.LOGGER.info(
                    "Taiga1 Runtime is installed but has no pose hooks. A held Taiga1 model only turns and sways");
        }
    }

    /** Whether this entity is held strongly enough for its limbs to be posed. */
    static boolean held(@Nullable Entity entity) {
        // broken is checked first so that no weight lookup happens after a failure.
        return !broken && entity != null
                && HeldLimbs.weight(entity, partialTick()) > 0f;
    }

    private static float partialTick() {
        return Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false);
    }

    /**
     * Bends the arm and leg bones of a held model along the lantern's swing. Bones that are not
     * limbs are neither read nor written.
     */
    static void pose(@Nullable Entity entity, Map<String, float[]> bones) {
        if (broken || entity == null) return;
        float partialTick = partialTick();
        float weight = HeldLimbs.weight(entity, partialTick);
        if (weight <= 0f) return;

        try {
            // The cache is keyed by map identity, so a map's keys must not change after its first
            // pose or its cached limbs go stale.
            List<Limb> limbs = RIGS.computeIfAbsent(bones, Taiga1Limbs::limbs);
            float most = 0f;
            boolean posed = false;
            for (Limb limb : limbs) {
                float[] turn = bones.get(limb.path());
                // Bones with fewer than three angles are left alone.
                if (turn == null || turn.length < 3) continue;

                parentTurn(bones, limb, PARENT);
                // The angles are copied before bend() writes into TURNS, so the size of the change
                // can be measured.
                float x = turn[0], y = turn[1], z = turn[2];
                Vector3f into = TURNS.set(x, y, z);
                // When bend() returns false, the bone keeps Taiga1's angles untouched.
                if (!HeldLimbs.bend(entity, limb.kind(), limb.side(), PARENT, DOWN, partialTick, into)) {
                    continue;
                }

                // This is the largest single-axis change over all limbs: (0.1, 0, 0) bent to (0.4,
                // 0, -0.2) gives 0.3.
                most = Math.max(most, Math.max(Math.abs(into.x - x),
                        Math.max(Math.abs(into.y - y), Math.abs(into.z - z))));
                turn[0] = into.x;
                turn[1] = into.y;
                turn[2] = into.z;
                posed = true;
            }

            // Only poses that changed at least one limb are counted.
            if (posed) saw(entity, most, limbs);
        } catch (RuntimeException | LinkageError e) {
            broken = true;
            CreateLanterns.LOGGER.warn(
                    "Could not swing the limbs of a held Taiga1 model. From now on Taiga1 alone poses them", e);
        }
    }

    /** Finds the limbs in a bone map, rebuilding the bone tree from the slash-separated paths. */
    static List<Limb> limbs(Map<String, float[]> bones) {
        // The keys are copied once, so the tree is built from one fixed snapshot of the map.
        List<String> order = List.copyOf(bones.keySet());
        Set<String> paths = Set.copyOf(order);
        Map<String, List<String>> children = new HashMap<>();
        List<String> top = new ArrayList<>();
        for (String path : order) {
            String parent = parent(path);
            // "body/arm" is filed under "body" only when "body" is itself a key.
            if (parent != null && paths.contains(parent)) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(path);
            } else {
                // Root bones and bones whose parent is not in the map are both tops.
                top.add(path);
            }
        }

        List<Limb> limbs = new ArrayList<>();
        for (HeldLimbs.Found<String> found : HeldLimbs.limbs(top, Taiga1Limbs::name,
                path -> children.getOrDefault(path, List.of()),
                path -> pivotX(bones.get(path)))) {
            List<String> parents = new ArrayList<>();
            // Walks up until an ancestor is missing from the map: "root/body/arm" gives [root,
            // body], outermost first because of addFirst.
            for (String p = parent(found.bone()); p != null && paths.contains(p); p = parent(p)) {
                parents.addFirst(p);
            }
            limbs.add(new Limb(found.bone(), found.kind(), found.side(), List.copyOf(parents)));
        }
        return List.copyOf(limbs);
    }

    /** The bone's pivot X, used to tell left from right; 0 when the bone has none. */
    static double pivotX(@Nullable float[] bone) {
        // Index 3 holds the pivot X, after the three angles at 0 to 2.
        return bone != null && bone.length >= 4 ? bone[3] : 0.0;
    }

    /** The rotation a limb's parents build up, applied outermost first. */
    static Quaternionf parentTurn(Map<String, float[]> bones, Limb limb,
                                  Quaternionf out) {
        out.identity();
        for (String parent : limb.parents()) {
            float[] bone = bones.get(parent);
            if (bone == null || bone.length < 3) continue;
            // Angles are stored as x, y, z and applied in Z, Y, X order; each parent is multiplied
            // on after the ones above it.
            out.mul(STEP.rotationZYX(bone[2], bone[1], bone[0]));
        }
        return out;
    }

    /** The parent's path, or {@code null} for a path without a slash. */
    @Nullable
    static String parent(String path) {
        // "a/b/c" gives "a/b".
        int cut = path.lastIndexOf('/');
        return cut < 0 ? null : path.substring(0, cut);
    }

    /** The last path segment, without anything from a {@code '#'} on. */
    static String name(String path) {
        // With no slash, lastIndexOf gives -1, so the whole path is kept; "body/arm#2" gives
        // "arm".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int copy = name.indexOf('#');
        return copy < 0 ? name : name.substring(0, copy);
    }

    /** How many times this entity's limbs were posed, or 0 if never. */
    public static int posed(@Nullable Entity entity) {
        float[] seen = entity != null ? SEEN.get(entity.getId()) : null;
        // The count is kept as a float, so it stops growing at 16,777,216, where adding 1 no
        // longer changes the value.
        return seen == null ? 0 : (int) seen[0];
    }

    /** The largest change any pose made to one of this entity's limb angles, or 0 if never posed. */
    public static float mostMoved(@Nullable Entity entity) {
        float[] seen = entity != null ? SEEN.get(entity.getId()) : null;
        return seen == null ? 0f : seen[1];
    }

    public static void forgetSeen() {
        SEEN.clear();
    }

    /** The limbs found on the last model posed, one line each. */
    public static List<String> limbsFound() {
        List<String> names = new ArrayList<>();
        for (Limb limb : lastLimbs) {
            names.add(String.format(Locale.ROOT, "%s %s %d",
                    limb.path(), limb.kind(), limb.side()));
        }
        return names;
    }

    private static void saw(Entity entity, float most, List<Limb> limbs) {
        // Clears only when a new entity would go past the limit.
        if (SEEN.size() >= MOST_SEEN && !SEEN.containsKey(entity.getId())) SEEN.clear();
        float[] seen = SEEN.computeIfAbsent(entity.getId(), id -> new float[2]);
        seen[0]++;
        seen[1] = Math.max(seen[1], most);
        lastLimbs = limbs;
    }
}
