// Stand-in for Minecraft's CubeListBuilder: collects cube definitions with texture offsets and mirroring.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Direction;

public class CubeListBuilder {
    private static final Set<Direction> ALL = EnumSet.allOf(Direction.class);
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.xTexOffs = u;
        this.yTexOffs = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    /**
     * The comment argument is ignored in this stub, in this and every overload that takes one,
     * while Minecraft keeps it on the cube definition.
     */
    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d, CubeDeformation grow, int u, int v) {
        texOffs(u, v);
        return addBox(x, y, z, w, h, d, grow);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d, int u, int v) {
        texOffs(u, v);
        return addBox(x, y, z, w, h, d);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, Set<Direction> faces) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1f, 1f, faces));
        return this;
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        return addBox(x, y, z, w, h, d, grow);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, 1f, 1f, ALL));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, 1f, 1f, ALL));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow, float texScaleU,
                                  float texScaleV) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, texScaleU, texScaleV, ALL));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }
}
