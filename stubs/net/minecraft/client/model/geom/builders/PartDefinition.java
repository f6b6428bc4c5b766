// Stand-in for Minecraft's PartDefinition: a part's cubes, pose and named children before baking.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder builder, PartPose pose) {
        PartDefinition child = new PartDefinition(builder.getCubes(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        for (Map.Entry<String, PartDefinition> e : children.entrySet()) baked.put(e.getKey(), e.getValue().bake(texWidth, texHeight));
        List<ModelPart.Cube> bakedCubes = new ArrayList<>();
        for (CubeDefinition c : cubes) bakedCubes.add(c.bake(texWidth, texHeight));
        ModelPart part = new ModelPart(bakedCubes, baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
