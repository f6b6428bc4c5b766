// Stand-in for Minecraft's TerrainParticle: a small falling piece of a block.
package net.minecraft.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends TextureSheetParticle {
    private final BlockPos pos;
    private final BlockState state;
    private final float uo;
    private final float vo;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, BlockState state) {
        this(level, x, y, z, xd, yd, zd, state, BlockPos.containing(x, y, z));
    }

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, BlockState state,
                           BlockPos pos) {
        super(level, x, y, z, xd, yd, zd);
        this.pos = pos;
        this.state = state;
        setSprite(Minecraft.getInstance().getBlockRenderer().getBlockModel(state).getParticleIcon());
        this.gravity = 1.0F;
        // The colour stays a flat 0.6 grey here; Minecraft also multiplies it by the block's tint
        // colour, except for grass blocks.
        this.rCol = 0.6F;
        this.gCol = 0.6F;
        this.bCol = 0.6F;
        this.quadSize /= 2.0F;
        this.uo = random.nextFloat() * 3.0F;
        this.vo = random.nextFloat() * 3.0F;
    }

    public TerrainParticle updateSprite(BlockState state, BlockPos pos) {
        setSprite(Minecraft.getInstance().getBlockRenderer().getBlockModel(state).getParticleIcon());
        return this;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

    @Override
    protected float getU0() {
        return sprite.getU((uo + 1.0F) / 4.0F);
    }

    @Override
    protected float getU1() {
        return sprite.getU(uo / 4.0F);
    }

    @Override
    protected float getV0() {
        return sprite.getV(vo / 4.0F);
    }

    @Override
    protected float getV1() {
        return sprite.getV((vo + 1.0F) / 4.0F);
    }
}
