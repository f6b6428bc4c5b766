package io.github.priteto.createlanterns.client.fx;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.priteto.createlanterns.network.DebrisPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

/**
 * Client-side block chunks thrown by a blast. The server names which blocks flew and how hard; each
 * chunk is simulated and drawn here.
 * <p>
 * A chunk is the <em>same block</em> it came from, rendered as a small tumbling copy of the real
 * block through the block render dispatcher each frame the chunk lives.
 * <p>
 * At most {@link #MAX} chunks fly at once; the oldest is dropped to make room for a new one.
 */
public final class FlyingDebris {
    private FlyingDebris() {}

    /**
     * Oldest chunk first, because new chunks are only appended; play() evicts from the front when
     * the list is full.
     */
    private static final List<Chunk> DEBRIS_PIECES = new ArrayList<>();
    private static final int MAX = 400;
    /**
     * One shared immediate buffer for every chunk; render() flushes it once, after all chunks are
     * drawn.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.immediate(new ByteBufferBuilder(65536));

    public static void play(DebrisPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        RandomSource r = Fx.random();

        // Show only a share of the pieces, scaled by particle density, but always at least one.
        int shown = Math.max(1, Math.round(payload.pieces().size() * Math.max(0.25F, Fx.density())));
        // Worked example: 20 pieces at density 0.1 hit the 0.25 floor, so round(5.0) = 5 are
        // shown, taken in payload order.
        int taken = 0;
        for (DebrisPayload.Piece piece : payload.pieces()) {
            // Pieces skipped below still count towards the share.
            if (taken++ >= shown) break;
            // Room is made before the state is checked, so a piece skipped below can still evict
            // the oldest chunk.
            if (DEBRIS_PIECES.size() >= MAX) DEBRIS_PIECES.removeFirst();

            BlockState state = Block.stateById(piece.state());
            // Only model-shaped states go through the block render dispatcher as a model.
            if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;

            Vec3 at = Vec3.atCenterOf(piece.pos());
            Vec3 out = at.subtract(payload.from());
            // A piece at the blast origin has no outward direction, so it gets only the push and
            // the scatter. Otherwise the burst is scaled by 0.5 to 1.5.
            out = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO
                    : out.normalize().scale(payload.burst() * (0.5 + r.nextDouble()));

            // The blast's push plus the outward burst, with a little random scatter and lift.
            Vec3 velocity = payload.push().add(out).add((r.nextDouble() - 0.5) * 0.5, r.nextDouble() * 0.45, (r.nextDouble() - 0.5) * 0.5);
            // One chunk in five is large (0.55 to 0.80); the rest are 0.22 to 0.44.
            float size = r.nextInt(5) == 0 ? 0.55F + r.nextFloat() * 0.25F : 0.22F + r.nextFloat() * 0.22F;
            // Lives last 50 to 89 ticks. A burning blast sets one chunk in three alight.
            DEBRIS_PIECES.add(new Chunk(state, at, velocity, size,
                    50 + r.nextInt(40), payload.burning() && r.nextInt(3) == 0, r));
        }
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || DEBRIS_PIECES.isEmpty()) return;
        RandomSource r = Fx.random();
        Iterator<Chunk> it = DEBRIS_PIECES.iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            // The previous state is kept for interpolation in render().
            c.px = c.x;
            c.py = c.y;
            c.pz = c.z;
            c.prevAngle = c.angle;

            // Gravity is applied before the 1.5% drag, so a free fall settles near -0.04 * 0.985 /
            // 0.015, about -2.6 per tick.
            c.vy -= 0.04;
            c.vx *= 0.985;
            c.vy *= 0.985;
            c.vz *= 0.985;

            double nx = c.x + c.vx;
            double ny = c.y + c.vy;
            double nz = c.z + c.vz;

            // A piece landing on solid ground bounces once if it falls fast enough, then comes to
            // rest on top of the block.
            BlockPos below = BlockPos.containing(nx, ny - c.size * 0.5, nz);
            // Only a falling chunk is tested, at the point half its size below the new centre.
            if (c.vy < 0.0 && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                // This puts the chunk's lower edge on top of the block it hit.
                ny = below.getY() + 1.0 + c.size * 0.5;
                // Every landing tick counts, so at most the first landing bounces. For example, vy
                // -0.4 comes back up as 0.14.
                if (c.bounces++ < 1 && c.vy < -0.15) {
                    c.vy = -c.vy * 0.35;
                    c.vx *= 0.5;
                    c.vz *= 0.5;
                    c.spin *= 0.5F;
                } else {
                    // A resting chunk still gains gravity each tick and lands again. Its spin
                    // decays by 0.6 every tick on the ground.
                    c.vy = c.vx = c.vz = 0.0;
                    c.spin *= 0.6F;
                }
            }
            c.x = nx;
            c.y = ny;
            c.z = nz;
            c.angle += c.spin;

            // Burning pieces trail smoke and the odd flame for most of their life.
            if (c.burning && c.age % 3 == 0 && c.age < c.life * 0.7) {
                Vec3 at = new Vec3(c.x, c.y, c.z);
                Fx.smoke(at, new Vec3(0, 0.02, 0), 40 + r.nextInt(30), 0.25F + c.size * 0.5F,
                        0x2A2622, 0.6F)
                        .rise(0.001F).grow(2.6F).glow(0xFF7A2A, 0.2F);
                if (r.nextBoolean())
                    Fx.mote(at, new Vec3(0, 0.03, 0), 10, 0.12F + c.size * 0.3F, 0xFF9A40, 0.85F)
                            .sprite(Fx.Sprite.FLAME);
            }

            // Age advances after the smoke check, so age 0 is included and the chunk is removed on
            // the tick age reaches life.
            if (++c.age >= c.life) it.remove();
        }
    }

    public static void render(Camera camera, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || DEBRIS_PIECES.isEmpty()) return;

        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        Vec3 cam = camera.getPosition();
        PoseStack pose = new PoseStack();

        for (Chunk c : DEBRIS_PIECES) {
            double x = Mth.lerp(partialTick, c.px, c.x);
            double y = Mth.lerp(partialTick, c.py, c.y);
            double z = Mth.lerp(partialTick, c.pz, c.z);

            // Shrink to nothing over the last quarter of the chunk's life, rather than vanishing
            // mid-tumble at the end of it.
            float shrink = 1.0F - Math.max(0.0F, (c.age + partialTick - c.life * 0.75F) / (c.life * 0.25F));
            // Worked example: with life 80, shrinking starts at age 60 and size reaches 0 at age
            // 80.
            float s = c.size * Math.max(0.0F, shrink);
            // Chunks this small are skipped instead of drawn.
            if (s <= 0.01F) continue;

            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);
            pose.mulPose(Axis.of(c.axis).rotation(Mth.lerp(partialTick, c.prevAngle, c.angle)));
            pose.scale(s, s, s);
            // The block model spans 0 to 1. Centring it here means it scales and tumbles about its
            // own middle.
            pose.translate(-0.5F, -0.5F, -0.5F);

            // Each chunk takes the light of wherever it has got to.
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
            blocks.renderSingleBlock(c.state, pose, BUFFERS, light, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            pose.popPose();
        }
        BUFFERS.endBatch();
    }

    public static void clear() {
        DEBRIS_PIECES.clear();
    }

    public static int flying() {
        return DEBRIS_PIECES.size();
    }

    // --------------------------------------------------------------------- state

    private static final class Chunk {
        final BlockState state;
        double x, y, z, px, py, pz;
        double vx, vy, vz;
        final Vector3f axis;
        float angle, prevAngle, spin;
        final float size;
        final int life;
        int age;
        int bounces;
        final boolean burning;

        /**
         * Previous values start equal to current ones, so the first frame does not interpolate
         * from the origin. Spin is up to ±0.3 radians per tick about a random axis.
         */
        Chunk(BlockState state, Vec3 at, Vec3 velocity, float size, int life, boolean burning, RandomSource r) {
            this.state = state;
            this.x = this.px = at.x;
            this.y = this.py = at.y;
            this.z = this.pz = at.z;
            this.vx = velocity.x;
            this.vy = velocity.y;
            this.vz = velocity.z;
            this.axis = new Vector3f(r.nextFloat() - 0.5F, r.nextFloat() - 0.5F, r.nextFloat() - 0.5F).normalize();
            this.spin = (r.nextFloat() - 0.5F) * 0.6F;
            this.size = size;
            this.life = life;
            this.burning = burning;
        }
    }
}
