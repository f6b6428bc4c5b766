// Stand-in for Minecraft's CubeDefinition: one cube of a part before baking.
package net.minecraft.client.model.geom.builders;

import java.util.Set;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeDefinition {
    final float originX, originY, originZ, dimX, dimY, dimZ;
    final CubeDeformation grow;
    final boolean mirror;
    final int texU, texV;
    final float texScaleU, texScaleV;
    final Set<Direction> visibleFaces;

    CubeDefinition(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
                   CubeDeformation grow, boolean mirror, float texScaleU, float texScaleV, Set<Direction> visibleFaces) {
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.grow = grow;
        this.mirror = mirror;
        this.texScaleU = texScaleU;
        this.texScaleV = texScaleV;
        this.visibleFaces = visibleFaces;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, dimX, dimY, dimZ, grow.growX, grow.growY, grow.growZ,
                mirror, texWidth * texScaleU, texHeight * texScaleV, visibleFaces);
    }
}
