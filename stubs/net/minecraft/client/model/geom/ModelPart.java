// Stand-in for Minecraft's ModelPart: a posed part with cubes and named children; rendering emits each cube's quads to the VertexConsumer.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public static final float DEFAULT_SCALE = 1.0F;
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void offsetPos(Vector3f offset) {
        x += offset.x();
        y += offset.y();
        z += offset.z();
    }

    public void offsetRotation(Vector3f offset) {
        xRot += offset.x();
        yRot += offset.y();
        zRot += offset.z();
    }

    public void offsetScale(Vector3f offset) {
        xScale += offset.x();
        yScale += offset.y();
        zScale += offset.z();
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) compile(pose.last(), consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        int color = ((int) (a * 255f) & 255) << 24 | ((int) (r * 255f) & 255) << 16 | ((int) (g * 255f) & 255) << 8
                | ((int) (b * 255f) & 255);
        render(pose, consumer, light, overlay, color);
    }

    public void visit(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(last, path, i, cubes.get(i));
        String prefix = path + "/";
        for (Map.Entry<String, ModelPart> e : children.entrySet()) e.getValue().visit(pose, visitor, prefix + e.getKey());
        pose.popPose();
    }

    private void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
        for (Cube cube : cubes) cube.compile(pose, consumer, light, overlay, color);
    }

    public Cube getRandomCube(RandomSource random) {
        return cubes.get(random.nextInt(cubes.size()));
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                    Set<Direction> faces) {
            this.minX = originX;
            this.minY = originY;
            this.minZ = originZ;
            this.maxX = originX + dimX;
            this.maxY = originY + dimY;
            this.maxZ = originZ + dimZ;
            float x0 = originX - growX, y0 = originY - growY, z0 = originZ - growZ;
            float x1 = originX + dimX + growX, y1 = originY + dimY + growY, z1 = originZ + dimZ + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            Vertex a = new Vertex(x0, y0, z0, 0f, 0f), b = new Vertex(x1, y0, z0, 0f, 8f);
            Vertex c = new Vertex(x1, y1, z0, 8f, 8f), d = new Vertex(x0, y1, z0, 8f, 0f);
            Vertex e = new Vertex(x0, y0, z1, 0f, 0f), f = new Vertex(x1, y0, z1, 0f, 8f);
            Vertex g = new Vertex(x1, y1, z1, 8f, 8f), h = new Vertex(x0, y1, z1, 8f, 0f);
            float u0 = texU, u1 = texU + dimZ, u2 = texU + dimZ + dimX, u3 = texU + dimZ + dimX + dimX;
            float u4 = texU + dimZ + dimX + dimZ, u5 = texU + dimZ + dimX + dimZ + dimX;
            float v0 = texV, v1 = texV + dimZ, v2 = texV + dimZ + dimY;
            java.util.List<Polygon> list = new java.util.ArrayList<>();
            if (faces.contains(Direction.DOWN))
                list.add(new Polygon(new Vertex[]{f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight, mirror, Direction.DOWN));
            if (faces.contains(Direction.UP))
                list.add(new Polygon(new Vertex[]{c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight, mirror, Direction.UP));
            if (faces.contains(Direction.WEST))
                list.add(new Polygon(new Vertex[]{a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight, mirror, Direction.WEST));
            if (faces.contains(Direction.NORTH))
                list.add(new Polygon(new Vertex[]{b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight, mirror, Direction.NORTH));
            if (faces.contains(Direction.EAST))
                list.add(new Polygon(new Vertex[]{f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight, mirror, Direction.EAST));
            if (faces.contains(Direction.SOUTH))
                list.add(new Polygon(new Vertex[]{e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight, mirror, Direction.SOUTH));
            this.polygons = list.toArray(new Polygon[0]);
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Matrix4f m = pose.pose();
            Vector3f n = new Vector3f();
            for (Polygon p : polygons) {
                Vector3f normal = pose.transformNormal(p.normal, n);
                for (Vertex v : p.vertices) {
                    Vector4f at = m.transform(new Vector4f(v.pos.x() / 16f, v.pos.y() / 16f, v.pos.z() / 16f, 1f));
                    consumer.addVertex(at.x(), at.y(), at.z(), color, v.u, v.v, overlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    public static class Vertex {
        public final Vector3f pos;
        public final float u;
        public final float v;

        public Vertex(float x, float y, float z, float u, float v) {
            this(new Vector3f(x, y, z), u, v);
        }

        public Vertex(Vector3f pos, float u, float v) {
            this.pos = pos;
            this.u = u;
            this.v = v;
        }

        public Vertex remap(float u, float v) {
            return new Vertex(pos, u, v);
        }
    }

    public static class Polygon {
        public final Vertex[] vertices;
        public final Vector3f normal;

        public Polygon(Vertex[] vertices, float u0, float v0, float u1, float v1, float texWidth, float texHeight,
                       boolean mirror, Direction direction) {
            this.vertices = vertices;
            vertices[0] = vertices[0].remap(u1 / texWidth, v0 / texHeight);
            vertices[1] = vertices[1].remap(u0 / texWidth, v0 / texHeight);
            vertices[2] = vertices[2].remap(u0 / texWidth, v1 / texHeight);
            vertices[3] = vertices[3].remap(u1 / texWidth, v1 / texHeight);
            if (mirror) {
                for (int i = 0; i < vertices.length / 2; i++) {
                    Vertex t = vertices[i];
                    vertices[i] = vertices[vertices.length - 1 - i];
                    vertices[vertices.length - 1 - i] = t;
                }
            }
            this.normal = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
            if (mirror) normal.mul(-1f, 1f, 1f);
        }
    }
}
