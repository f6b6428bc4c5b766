/*
 * Holds hair geometry for each suit design as a static table of boxes, and turns that table into a
 * model part on demand. When model is first called for a design name, it builds a part from that
 * design's boxes and caches the result in a concurrent map, including the no-hair result, so later
 * calls reuse it. Each box becomes its own child part holding one cube, placed at its pivot and
 * rotation. The children hang under a root that has no cubes. The texture path is built from the
 * same design string.
 */
package io.github.priteto.createlanterns.client.render;

import io.github.priteto.createlanterns.CreateLanterns;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class SuitHair {
    /**
     * Texture size in pixels, passed to every cube so its u and v offsets map into a 128 by 64
     * texture.
     */
    static final int WIDTH = 128;

    static final int HEIGHT = 64;

    /**
     * Each box gives a texture offset (u, v), a cube origin relative to its pivot, a size, a
     * per-axis inflation and a mirror flag. The pivot and the three rotations set the child part's
     * initial pose.
     */
    record Box(int u, int v, float x, float y, float z,
               int width, int height, int depth,
               float growX, float growY, float growZ, boolean mirror,
               float pivotX, float pivotY, float pivotZ,
               float xRot, float yRot, float zRot) {
    }

    /**
     * Only "miku" has an entry, so every other design gets an empty box list and a null model.
     * Several boxes come in pairs that share a texture offset but have opposite mirror flags,
     * negated pivot X and negated Y and Z rotations.
     */
    private static final Map<String, List<Box>> BOXES = Map.of(
            "miku", List.of(
            new Box(66, 17, -2.5f, -2.5f, -1.0f, 5, 5, 2, 0.0f, 0.0f, 0.0f, false, 4.2f, -5.9f, 4.1f, 0.41110f, 0.55500f, 0.63640f),
            new Box(66, 17, -2.5f, -2.5f, -1.0f, 5, 5, 2, 0.0f, 0.0f, 0.0f, true, -4.2f, -5.9f, 4.1f, 0.41110f, -0.55500f, -0.63640f),
            new Box(86, 50, -1.75f, -3.5f, -2.5f, 3, 8, 5, 0.25f, 0.0f, 0.0f, false, 7.2f, -3.5f, 6.1f, 0.0f, 0.0f, 0.0f),
            new Box(108, 46, -4.25f, -4.0f, -4.0f, 4, 12, 6, 0.25f, 0.0f, 0.0f, false, 9.5f, 5.0f, 7.2f, 0.0f, 0.0f, 0.0f),
            new Box(97, 42, -1.25f, -1.0f, -1.5f, 3, 2, 3, 0.25f, 0.0f, 0.0f, false, 4.7f, -7.5f, 5.7f, 0.0f, 0.0f, 0.0f),
            new Box(110, 32, -4.25f, -8.5f, -0.05f, 9, 12, 0, 0.25f, 0.0f, 0.05f, false, 7.8f, 16.5f, 5.8f, 0.0f, 0.0f, 0.0f),
            new Box(86, 50, -1.5f, -3.5f, -2.5f, 3, 8, 5, 0.0f, 0.0f, 0.0f, true, -6.7f, -3.5f, 6.1f, 0.0f, 0.0f, 0.0f),
            new Box(108, 46, 0.0f, -4.0f, -4.0f, 4, 12, 6, 0.0f, 0.0f, 0.0f, true, -9.0f, 5.0f, 7.2f, 0.0f, 0.0f, 0.0f),
            new Box(110, 32, -5.0f, -8.5f, -0.05f, 9, 12, 0, 0.0f, 0.0f, 0.05f, true, -7.3f, 16.5f, 5.8f, 0.0f, 0.0f, 0.0f),
            new Box(97, 42, -2.0f, -1.0f, -1.5f, 3, 2, 3, 0.0f, 0.0f, 0.0f, true, -4.2f, -7.5f, 5.7f, 0.0f, 0.0f, 0.0f)));

    /**
     * Values are wrapped in Optional because ConcurrentHashMap rejects null values, and this also
     * lets designs without hair be cached.
     */
    private static final Map<String, Optional<ModelPart>> MODELS = new ConcurrentHashMap<>();

    private SuitHair() {
    }

    /** Whether this design wears any. */
    public static boolean has(String light) {
        return BOXES.containsKey(light);
    }

    /** The design's hair boxes, or none. */
    static List<Box> boxes(String light) {
        return BOXES.getOrDefault(light, List.of());
    }

    /** The design's suit texture. */
    public static ResourceLocation texture(String light) {
        return CreateLanterns.id("textures/entity/hardlight_suit_v4_" + light + ".png");
    }

    /** The design's hair model, built once and cached, or null if it wears none. */
    @Nullable
    public static ModelPart model(String light) {
        // Later calls for a name return the same ModelPart instance, so any pose a caller sets on
        // it stays in place for the next caller.
        return MODELS.computeIfAbsent(light,
                name -> has(name) ? Optional.of(build(boxes(name))) : Optional.empty())
                .orElse(null);
    }

    static ModelPart build(List<Box> boxes) {
        Map<String, ModelPart> parts = new HashMap<>();
        for (int i = 0; i < boxes.size(); i++) {
            Box box = boxes.get(i);
            ModelPart.Cube cube = new ModelPart.Cube(
                    box.u(), box.v(), box.x(), box.y(), box.z(),
                    box.width(), box.height(), box.depth(),
                    box.growX(), box.growY(), box.growZ(), box.mirror(),
                    WIDTH, HEIGHT, EnumSet.allOf(Direction.class));
            ModelPart part = new ModelPart(List.of(cube), Map.of());
            part.setInitialPose(PartPose.offsetAndRotation(
                    box.pivotX(), box.pivotY(), box.pivotZ(),
                    box.xRot(), box.yRot(), box.zRot()));
            // Copies the initial pose into the current pose; without this the part would render at
            // the zero pose.
            part.resetPose();
            // Names come from the list index, so they are unique and no child overwrites another
            // in the map.
            parts.put("hair_" + i, part);
        }
        // The root keeps its default pose, so the whole group moves only with the transform the
        // caller applies.
        return new ModelPart(List.of(), parts);
    }
}
