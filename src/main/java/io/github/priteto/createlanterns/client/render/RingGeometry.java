package io.github.priteto.createlanterns.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.priteto.createlanterns.CreateLanterns;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The worn ring's shape, read from {@code models/entity/power_ring.json},
 * every element kept as a separate part, plus the signet (the gem part)
 * and the box the rest of the band spans.
 */
public final class RingGeometry {
    /**
     * Read through the client's resource manager on first use of worn(), so it also resolves in
     * resource packs.
     */
    public static final ResourceLocation MODEL = CreateLanterns.id("models/entity/power_ring.json");

    private static final List<String> SIGNET_NAMES = List.of("logo", "signet", "emblem", "gem");

    private static @Nullable RingGeometry worn;

    private final List<Part> parts;
    private final Part signet;
    private final Vector3f signetFace = new Vector3f();
    /**
     * The band bounds start at the float extremes so the first corner counted sets both. They stay
     * there if no counted part has a face.
     */
    private final Vector3f bandMin = new Vector3f(Float.MAX_VALUE);
    private final Vector3f bandMax = new Vector3f(-Float.MAX_VALUE);
    private final Vector3f[] signetCorners = new Vector3f[4];

    /** One part: a named cuboid, its faces baked in {@link FaceInfo}'s corner order. */
    public record Part(String name, Vector3fc from, Vector3fc to, List<Quad> quads) {}

    /** One face: corner positions (model pixels, rotation applied), UV (0-1),
     *  and the face's normal. */
    public record Quad(net.minecraft.core.Direction side, float[] xyz, float[] uv,
                       float nx, float ny, float nz) {}

    /**
     * Takes at least one part; parse() never calls this with an empty list.
     */
    private RingGeometry(List<Part> parts) {
        this.parts = List.copyOf(parts);
        this.signet = signetOf(parts);

        // The signet's front is its NORTH face. With several NORTH faces, the first in the part's
        // quad order is used.
        @Nullable Quad front = signet.quads().stream()
                .filter(quad -> quad.side() == net.minecraft.core.Direction.NORTH)
                .findFirst().orElse(null);
        if (front != null) {
            for (int i = 0; i < 4; i++) {
                signetCorners[i] = new Vector3f(front.xyz()[i * 3], front.xyz()[i * 3 + 1], front.xyz()[i * 3 + 2]);
                signetFace.add(signetCorners[i]);
            }
            // The four corners averaged: corners at x 6 and 10 and y 2 and 6 give a centre at (8,
            // 4).
            signetFace.mul(0.25f);
        } else {
            // With no front face, the face centre is the box centre, and all four corners collapse
            // onto it.
            signetFace.set(signet.from()).add(signet.to()).mul(0.5f);
            for (int i = 0; i < 4; i++) signetCorners[i] = new Vector3f(signetFace);
        }

        for (Part part : parts) {
            // The band box leaves out the signet, unless it is the only part.
            if (part == signet && parts.size() > 1) continue;
            for (Quad quad : part.quads())
                for (int i = 0; i < 4; i++) {
                    Vector3f corner = new Vector3f(quad.xyz()[i * 3], quad.xyz()[i * 3 + 1], quad.xyz()[i * 3 + 2]);
                    bandMin.min(corner);
                    bandMax.max(corner);
                }
        }
    }

    // ---- Loading ----

    /** The worn ring's shape, loaded once and cached until {@link #forget}. */
    public static RingGeometry worn() {
        @Nullable RingGeometry ring = worn;
        // load() never returns null, since failures fall back to the plain band, so the model is
        // read once until forget().
        if (ring == null) worn = ring = load();
        return ring;
    }

    /**
     * Drops the cache; the next worn() reads the model again.
     */
    public static void forget() {
        worn = null;
    }

    private static RingGeometry load() {
        // RuntimeException is caught too, so malformed JSON or a model with no parts also ends in
        // the fallback band.
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(MODEL)) {
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // A broken file must not take the ring with it.
            CreateLanterns.LOGGER.error("Could not read the worn ring's model {}. Using a plain band instead",
                    MODEL, e);
            // A 4 by 4 by 3 pixel band with no up or down faces. As the only part it is both the
            // signet and the whole band box.
            return parse("{\"elements\": [{\"name\": \"band\", \"from\": [6, 2, 6], \"to\": [10, 6, 9],"
                    + " \"faces\": {\"north\": {\"texture\": \"#9\"},\n"
                    + "  \"east\": {\"texture\": \"#9\"}, \"south\": {\"texture\": \"#9\"},"
                    + " \"west\": {\"texture\": \"#9\"}}}]}");
        }
    }

    /** Parses a model's elements into parts. */
    public static RingGeometry parse(String json) {
        // Element i here and entry i of the raw "elements" array are paired by position, so both
        // must keep the file's order.
        List<BlockElement> elements = BlockModel.fromString(json).getElements();
        // Element names ride alongside, as vanilla's unbaked model discards them.
        JsonElement named = JsonParser.parseString(json).getAsJsonObject().get("elements");

        List<Part> parts = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            BlockElement element = elements.get(i);
            List<Quad> quads = new ArrayList<>();
            // Quads follow the face map's order; readers look faces up by side, not by index.
            for (Map.Entry<net.minecraft.core.Direction, BlockElementFace> face : element.faces.entrySet())
                quads.add(bake(element, face.getKey(), face.getValue()));
            parts.add(new Part(name(named, i), new Vector3f(element.from), new Vector3f(element.to),
                    List.copyOf(quads)));
        }
        // The caller in load() turns this into the fallback band.
        if (parts.isEmpty()) throw new IllegalArgumentException("a ring model with no parts");
        return new RingGeometry(parts);
    }

    private static String name(@Nullable JsonElement elements, int index) {
        if (elements instanceof JsonArray array && index < array.size()
                && array.get(index) instanceof JsonObject element && element.has("name"))
            return element.get("name").getAsString();
        // Fallback names never contain any signet word, so an unnamed part can only become the
        // signet by UV area.
        return "part " + index;
    }

    private static Quad bake(BlockElement element, net.minecraft.core.Direction side, BlockElementFace face) {
        // Min/max planes addressed by FaceInfo's corner table, so the
        // winding is never derived by hand.
        float[] planes = new float[6];
        planes[FaceInfo.Constants.MIN_X] = element.from.x();
        planes[FaceInfo.Constants.MIN_Y] = element.from.y();
        planes[FaceInfo.Constants.MIN_Z] = element.from.z();
        planes[FaceInfo.Constants.MAX_X] = element.to.x();
        planes[FaceInfo.Constants.MAX_Y] = element.to.y();
        planes[FaceInfo.Constants.MAX_Z] = element.to.z();

        FaceInfo info = FaceInfo.fromFacing(side);
        float[] xyz = new float[12];
        float[] uv = new float[8];
        Vector3f[] corners = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            FaceInfo.VertexInfo corner = info.getVertexInfo(i);
            // Each corner picks one min or max plane per axis, following FaceInfo's table for this
            // side.
            Vector3f at = new Vector3f(planes[corner.xFace], planes[corner.yFace], planes[corner.zFace]);
            turn(at, element.rotation);
            corners[i] = at;
            xyz[i * 3] = at.x();
            xyz[i * 3 + 1] = at.y();
            xyz[i * 3 + 2] = at.z();
            // Model UVs run 0-16, so a U of 8 becomes 0.5.
            uv[i * 2] = face.uv().getU(i) / 16f;
            uv[i * 2 + 1] = face.uv().getV(i) / 16f;
        }

        // The face's plane, not the side it nominally faces; a degenerate
        // face falls back to the side's direction.
        Vector3f normal = new Vector3f(corners[2]).sub(corners[0])
                .cross(new Vector3f(corners[3]).sub(corners[1]));
        if (normal.lengthSquared() > 1e-12f) normal.normalize();
        else normal.set(side.getStepX(), side.getStepY(), side.getStepZ());
        return new Quad(side, xyz, uv, normal.x(), normal.y(), normal.z());
    }

    /** One corner through its element's rotation, about the rotation's
        origin, in pixels. */
    private static void turn(Vector3f at, @Nullable BlockElementRotation rotation) {
        // A zero angle leaves the corner untouched, and so does a missing rotation.
        if (rotation == null || rotation.angle() == 0) return;
        Vector3f axis = switch (rotation.axis()) {
            case X -> new Vector3f(1, 0, 0);
            case Y -> new Vector3f(0, 1, 0);
            case Z -> new Vector3f(0, 0, 1);
        };
        Vector3f scale = switch (rotation.axis()) {
            case X -> new Vector3f(0, 1, 1);
            case Y -> new Vector3f(1, 0, 1);
            case Z -> new Vector3f(1, 1, 0);
        };
        // Rescale stretches only the two axes across the rotation axis by 1/cos(angle). At 45
        // degrees about X the scale is (1, 1.414, 1.414).
        if (rotation.rescale())
            scale.mul(1f / (float) Math.cos(Math.toRadians(Math.abs(rotation.angle()))) - 1f).add(1, 1, 1);
        else scale.set(1, 1, 1);

        // The rotation's origin is brought back to pixels, the units the corners use.
        Vector3f origin = new Vector3f(rotation.origin()).mul(16);
        Matrix4f turn = new Matrix4f().rotation(new Quaternionf()
                .rotationAxis((float) Math.toRadians(rotation.angle()), axis));
        // The scale is applied after turning, relative to the origin, then the origin is added
        // back.
        Vector3f from = turn.transformPosition(new Vector3f(at).sub(origin)).mul(scale);
        at.set(from.add(origin));
    }

    private static Part signetOf(List<Part> parts) {
        for (Part part : parts) {
            // Name matching is case-insensitive and by substring, so "Gemstone" counts. The first
            // matching part in model order wins.
            String name = part.name().toLowerCase(Locale.ROOT);
            if (SIGNET_NAMES.stream().anyMatch(name::contains)) return part;
        }
        // Unnamed parts: the one with the largest front face UV is the gem.
        Part largest = parts.getFirst();
        float most = -1;
        for (Part part : parts) for (Quad quad : part.quads()) {
            if (quad.side() != net.minecraft.core.Direction.NORTH) continue;
            float[] uv = quad.uv();
            // UV corners 0 and 2 are opposite, so this is the face's UV box area.
            float area = Math.abs((uv[4] - uv[0]) * (uv[5] - uv[1]));
            // The strict comparison keeps the earlier part on a tie. Starting below zero lets even
            // a zero-area face win, and a model with no NORTH face keeps the first part.
            if (area > most) {
                most = area;
                largest = part;
            }
        }
        return largest;
    }

    // ---- Reading ----

    public List<Part> parts() {
        // An unmodifiable copy taken at construction.
        return parts;
    }

    /** The gem part. */
    public Part signet() {
        return signet;
    }

    /** The centre of the signet's front face, in the model's pixels. */
    public Vector3f signetFace() {
        // Every reader returns a fresh vector, so callers cannot change the cached shape.
        return new Vector3f(signetFace);
    }

    /** The signet face's four corners, in the model's pixels. */
    public Vector3f[] signetCorners() {
        Vector3f[] corners = new Vector3f[4];
        for (int i = 0; i < 4; i++) corners[i] = new Vector3f(signetCorners[i]);
        return corners;
    }

    /** The band's box, in the model's pixels: everything but the signet. */
    public Vector3f bandMin() {
        return new Vector3f(bandMin);
    }

    public Vector3f bandMax() {
        return new Vector3f(bandMax);
    }

    /** The centre of the band's box, in the model's pixels. */
    public Vector3f fingerAxis() {
        return new Vector3f(bandMin).add(bandMax).mul(0.5f);
    }

    /** The band's width along X, in pixels. */
    public float across() {
        return bandMax.x() - bandMin.x();
    }

    /** The band's extent along Y, in pixels. */
    public float along() {
        return bandMax.y() - bandMin.y();
    }
}
