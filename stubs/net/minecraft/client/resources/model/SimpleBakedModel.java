// Stand-in for Minecraft's SimpleBakedModel: quads kept per side plus unculled ones.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;
    private final boolean ambientOcclusion;
    private final boolean gui3d;
    private final boolean blockLight;
    private final TextureAtlasSprite particle;

    public SimpleBakedModel(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled, boolean ambientOcclusion,
                            boolean blockLight, boolean gui3d, TextureAtlasSprite particle) {
        this.unculled = unculled;
        this.culled = new EnumMap<>(Direction.class);
        this.culled.putAll(culled);
        this.ambientOcclusion = ambientOcclusion;
        this.blockLight = blockLight;
        this.gui3d = gui3d;
        this.particle = particle;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }

    @Override
    public boolean useAmbientOcclusion() {
        return ambientOcclusion;
    }

    @Override
    public boolean isGui3d() {
        return gui3d;
    }

    @Override
    public boolean usesBlockLight() {
        return blockLight;
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particle;
    }
}
