package io.github.priteto.createlanterns.planet;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The OA flower: a glowing bloom that now and then lets a mote of green light rise. Like the
 * torchflower, it stews into night vision.
 */
public class OaFlowerBlock extends FlowerBlock {

    public static final MapCodec<OaFlowerBlock> CODEC = simpleCodec(OaFlowerBlock::new);

    /** Height of the bloom above the block's floor. */
    private static final double BLOOM = 0.6;

    /** One random display tick in this many lets a mote rise. */
    private static final int MOTE_CHANCE = 4;

    /** The rising motes, set by the client; null where nothing is drawn. */
    @Nullable
    public static Glow CLIENT;

    /** Draws one mote rising from the bloom. */
    public interface Glow {
        void mote(Vec3 at, RandomSource random);
    }

    public OaFlowerBlock(BlockBehaviour.Properties properties) {
        super(MobEffects.NIGHT_VISION, 5.0F, properties);
    }

    @Override
    public MapCodec<OaFlowerBlock> codec() {
        return CODEC;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        Glow glow = CLIENT;
        if (glow == null || random.nextInt(MOTE_CHANCE) != 0) return;
        // The bloom sits where the flower's random offset puts it.
        Vec3 offset = state.getOffset(level, pos);
        glow.mote(new Vec3(pos.getX() + 0.5 + offset.x, pos.getY() + BLOOM + offset.y, pos.getZ() + 0.5 + offset.z), random);
    }
}
