package io.github.priteto.createlanterns.client.geckolib;

import com.google.common.collect.MapMaker;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.client.grip.HeldLimbs;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Swings a mob's own GeckoLib limbs to hold an offering.
 *
 * <p>This class reaches the bones themselves, so the arm it swings is the one on the screen. It
 * runs while the entity is drawn and undoes itself when the frame ends.
 *
 * <p>A failure turns the posing off for the rest of the run rather than taking the render with it.
 */
public final class HeldBones {

    /**
     * Pivots are in sixteenths of a block while cube corners are used as they are, so pivots are
     * scaled by this to match.
     */
    private static final float PIXEL = 1.0F / 16.0F;
    /** Weak keys, so a model that is no longer used is forgotten. */
    private static final Map<BakedGeoModel, List<Limb>> RIGS = new MapMaker().weakKeys().makeMap();
    /**
     * A stack of bones as they were before a swing. end() rewinds it from the top.
     */
    private static final List<Kept> KEPT = new ArrayList<>();
    /**
     * The bones the last posed frame turned, kept past the rewind that follows it, so it can be
     * checked afterwards whether a swing survived.
     */
    private static final List<Kept> LAST = new ArrayList<>();
    /** Per entity id: [frames posed, the most any limb turned]. */
    private static final Int2ObjectMap<float[]> SEEN = new Int2ObjectOpenHashMap<>();
    /**
     * Shared scratch values reused on every call, so calls to pose must never overlap.
     */
    private static final Quaternionf PARENT = new Quaternionf();
    private static final Quaternionf STEP = new Quaternionf();
    private static final Vector3f TURNS = new Vector3f();
    private static final Vector3fc DOWN = new Vector3f(0, 1, 0);
    /** How many mobs the count remembers before it starts over. */
    private static final int MOST_SEEN = 256;
    /**
     * Open begin() calls. pose() does nothing unless at least one is open.
     */
    private static int depth;
    /**
     * Once set it is never cleared here, and pose() returns at once.
     */
    private static boolean broken;

    private HeldBones() {}

    /** Mark where the bones swung from now on begin, so they can be put back. */
    public static int begin() {
        // Pairs may nest. Each end() rewinds only what was saved after its own mark.
        depth++;
        return KEPT.size();
    }

    /** Give back every bone swung since {@code mark}. */
    public static void end(int mark) {
        // Newest first, so a bone swung twice ends on its oldest saved state. A negative mark
        // rewinds all, and a mark past the top rewinds nothing.
        for (int i = KEPT.size() - 1; i >= Math.max(0, mark); i--) {
            KEPT.remove(i).putBack();
        }
        // An unmatched end() never drives the count below zero.
        if (depth > 0) depth--;
    }

    /**
     * Swing the bones of this entity's model that hold things, for one frame.
     */
    public static void pose(@Nullable Entity entity, BakedGeoModel model, float partialTick) {
        if (depth == 0 || broken) return;

        // Only where something asked to be carried.
        if (!(entity instanceof LivingEntity living) || HeldLimbs.weight(living, partialTick) <= 0) return;

        try {
            float most = 0;
            boolean posed = false;
            // Where this frame's saves start, so LAST copies only them.
            int first = KEPT.size();
            // Limbs are searched once per model, then reused.
            for (Limb limb : RIGS.computeIfAbsent(model, HeldBones::find)) {
                GeoBone bone = limb.bone();

                // The turn of every bone above this limb, root first.
                PARENT.identity();
                for (GeoBone above : limb.parents()) {
                    PARENT.mul(HeldLimbs.boneTurn(
                        above.getRotX(), above.getRotY(), above.getRotZ(), STEP));
                }

                // Swing the limb on top of the turn the model already posed, then write the result
                // back where the bone lives.
                Vector3f turns = HeldLimbs.fromBone(bone.getRotX(), bone.getRotY(), bone.getRotZ(), TURNS);
                float fromX = turns.x, fromY = turns.y, fromZ = turns.z;
                // When bend declines, the bone is neither saved nor touched.
                if (!HeldLimbs.bend(living, limb.kind(), limb.side(), PARENT, limb.axis(), partialTick, turns)) continue;

                // Saved before the bone is written, so putBack gets the values and flags from
                // before.
                KEPT.add(new Kept(
                    bone, bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.hasRotationChanged(), bone.hasPositionChanged(), bone.hasScaleChanged()));

                // The largest change on any one axis, measured in the converted frame.
                most = Math.max(most, Math.max(Math.abs(turns.x - fromX),
                    Math.max(Math.abs(turns.y - fromY), Math.abs(turns.z - fromZ))));

                // Back into the bone's own frame.
                HeldLimbs.fromBone(turns.x, turns.y, turns.z, turns);
                // The same conversion is used in both directions.
                bone.updateRotation(turns.x, turns.y, turns.z);
                posed = true;
            }
            if (posed) {
                saw(living, most);
                // Replaced only when something was posed, so a frame that posed nothing keeps the
                // previous record.
                LAST.clear();
                LAST.addAll(KEPT.subList(first, KEPT.size()));
            }
        } catch (Throwable error) {
            // One mob without a hand is acceptable, every mob without a model is not.
            broken = true;
            // Bones swung before the failure are still in KEPT, so the matching end() still puts
            // them back.
            CreateLanterns.LOGGER.warn(
                "Could not swing the limbs of a held mob drawn by GeckoLib. From now on GeckoLib alone poses them",
                error);
        }
    }

    /** How many bones are swung and not yet given back. */
    public static int kept() {
        return KEPT.size();
    }

    /**
     * How many frames this entity had its bones swung. 0 for an entity never posed.
     */
    public static int posed(@Nullable Entity entity) {
        float[] seen = entity != null ? SEEN.get(entity.getId()) : null;
        return seen == null ? 0 : (int) seen[0];
    }

    /** The most any limb was turned at once, for the entity {@link #posed} names. */
    public static float mostMoved(@Nullable Entity entity) {
        float[] seen = entity != null ? SEEN.get(entity.getId()) : null;
        return seen == null ? 0 : seen[1];
    }

    /** Forget who was seen. IDs belong to a world and must not outlive it. */
    public static void forgetSeen() {
        // LAST goes too, since its bones belong to the old world's models.
        SEEN.clear();
        LAST.clear();
    }

    /**
     * How many bones the most recent posed frame swung.
     */
    public static int lastPosedBones() {
        return LAST.size();
    }

    /**
     * How many of the bones the last posed frame swung are no longer as they were before the swing.
     */
    public static int lastBonesLeftChanged() {
        // Run after end(), a non-zero result means a swing outlived its rewind.
        int changed = 0;
        for (Kept kept : LAST) {
            if (!kept.asItWas()) changed++;
        }
        return changed;
    }

    /**
     * What the limb finder found, one line per limb, for every model asked about.
     */
    public static List<String> limbsFound() {
        List<String> names = new ArrayList<>();
        for (List<Limb> rig : RIGS.values()) {
            for (Limb limb : rig) {
                Vector3fc axis = limb.axis();
                names.add(String.format(Locale.ROOT, "%s %s %d (%.2f %.2f %.2f)",
                    limb.bone().getName(), limb.kind(), limb.side(), axis.x(), axis.y(), axis.z()));
            }
        }
        return names;
    }

    private static void saw(Entity entity, float most) {
        // At the limit the count is cleared in one piece rather than growing without bound.
        if (SEEN.size() >= MOST_SEEN && !SEEN.containsKey(entity.getId())) {
            SEEN.clear();
        }
        float[] seen = SEEN.computeIfAbsent(entity.getId(), id -> new float[2]);
        // A float counts exactly only up to 16,777,216 frames. Past that the count stops rising.
        seen[0]++;
        seen[1] = Math.max(seen[1], most);
    }

    private static List<Limb> find(BakedGeoModel model) {
        List<Limb> limbs = new ArrayList<>();
        for (HeldLimbs.Found<GeoBone> found : HeldLimbs.limbs(model.topLevelBones(),
            GeoBone::getName, GeoBone::getChildBones, GeoBone::getPivotX)) {
            limbs.add(new Limb(found.bone(), found.kind(), found.side(), axis(found.bone()), parents(found.bone())));
        }
        // Read-only, since the cached list is shared by every frame using this model.
        return List.copyOf(limbs);
    }

    /** The bones above a limb, nearest root first, which is the order their turns multiply in. */
    private static GeoBone[] parents(GeoBone bone) {
        List<GeoBone> chain = new ArrayList<>();
        for (GeoBone above = bone.getParent(); above != null; above = above.getParent()) {
            chain.addFirst(above);
        }
        return chain.toArray(GeoBone[]::new);
    }

    /**
     * Which way is towards the end of this limb, in the limb's own frame, read out of where its
     * cubes stand in the rest pose. Straight down when there is nothing to read.
     */
    private static Vector3fc axis(GeoBone limb) {
        Vector3f sum = new Vector3f();
        float[] weight = {0};
        gather(limb, new Matrix4f(), sum, weight);
        // No cubes anywhere below the limb.
        if (weight[0] <= 0) return DOWN;

        // The weighted centre of the cubes minus the pivot gives the direction from the joint to
        // the limb's mass.
        Vector3f way = sum.div(weight[0]).sub(
            limb.getPivotX() * PIXEL, limb.getPivotY() * PIXEL, limb.getPivotZ() * PIXEL);
        // A centre sitting on the pivot gives no direction.
        if (way.lengthSquared() < 1e-8F) return DOWN;
        return HeldLimbs.fromBone(way.x, way.y, way.z, way).normalize();
    }

    private static void gather(GeoBone bone, Matrix4f frame, Vector3f sum, float[] weight) {
        for (GeoCube cube : bone.getCubes()) {
            Vector3f middle = middle(cube);
            if (middle == null) continue;

            // The widths of the box stand for its weight.
            Vec3 size = cube.size();
            // The 0.01 keeps a flat or empty cube from weighing nothing. Example: a 4×12×4 box
            // weighs 20.01.
            float heft = (float) (Math.abs(size.x) + Math.abs(size.y) + Math.abs(size.z)) + 0.01F;
            sum.add(frame.transformPosition(middle).mul(heft));
            weight[0] += heft;
        }
        for (GeoBone child : bone.getChildBones()) {
            // The child's rest turn where there is one, so the search is the same run to run, with
            // every turn above multiplied on the way down.
            BoneSnapshot rest = child.getInitialSnapshot();
            // Falls back to the current turn when the bone has no rest snapshot.
            float x = rest != null ? rest.getRotX() : child.getRotX();
            float y = rest != null ? rest.getRotY() : child.getRotY();
            float z = rest != null ? rest.getRotZ() : child.getRotZ();

            float px = child.getPivotX() * PIXEL, py = child.getPivotY() * PIXEL, pz = child.getPivotZ() * PIXEL;
            // The frame is copied so each sibling starts from its parent's frame. The turn is
            // applied about the child's pivot.
            gather(child, new Matrix4f(frame).translate(px, py, pz).rotateZYX(z, y, x).translate(-px, -py, -pz), sum, weight);
        }
    }

    @Nullable
    private static Vector3f middle(GeoCube cube) {
        Vector3f middle = new Vector3f();
        int corners = 0;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            for (GeoVertex corner : quad.vertices()) {
                middle.add(corner.position());
                corners++;
            }
        }
        // A cube with no corners is skipped by gather.
        if (corners == 0) return null;
        middle.div(corners);

        // The average of the corners, turned by the cube's own rotation about its pivot.
        Vec3 pivot = cube.pivot();
        Vec3 turn = cube.rotation();
        float px = (float) pivot.x * PIXEL, py = (float) pivot.y * PIXEL, pz = (float) pivot.z * PIXEL;
        return new Matrix4f()
            .translate(px, py, pz)
            .rotateZYX((float) turn.z, (float) turn.y, (float) turn.x)
            .translate(-px, -py, -pz)
            .transformPosition(middle);
    }

    /** A limb found in the model, which way it points, and the bones above it. */
    private record Limb(GeoBone bone, HeldLimbs.Kind kind, int side, Vector3fc axis,
                        GeoBone[] parents) {}

    /**
     * A bone's rotation and change flags before it was swung.
     */
    private record Kept(GeoBone bone, float xRot, float yRot, float zRot,
                        boolean turned, boolean moved, boolean scaled) {

        /** Restore the rotation and the change flags. */
        void putBack() {
            bone.updateRotation(xRot, yRot, zRot);
            // Flags are cleared, then only those that were set are raised again, so each ends as
            // it was.
            bone.resetStateChanges();
            if (turned) bone.markRotationAsChanged();
            if (moved) bone.markPositionAsChanged();
            if (scaled) bone.markScaleAsChanged();
        }

        /** Whether the bone still wears exactly what it had before the swing. */
        boolean asItWas() {
            // Exact comparison is intended, since a rewind writes back the very floats that were
            // saved.
            return bone.getRotX() == xRot && bone.getRotY() == yRot && bone.getRotZ() == zRot
                && bone.hasRotationChanged() == turned
                && bone.hasPositionChanged() == moved
                && bone.hasScaleChanged() == scaled;
        }
    }
}
