// Stand-in for Minecraft's ParticleEngine: keeps providers by particle type and the live particles; tick ages them; drawing does nothing.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    private static final int MAX_PARTICLES = 16384;
    @Nullable
    protected ClientLevel level;
    private final TextureManager textureManager;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    public ParticleEngine(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /**
     * Goes straight into the live list under one cap for all types; Minecraft queues particles
     * until the next tick and caps each render type.
     */
    public void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) particles.removeFirst();
        particles.add(particle);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xs, double ys,
                                                              double zs) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xs, ys, zs);
        if (particle != null) add(particle);
        return particle;
    }

    public void tick() {
        for (Particle p : List.copyOf(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    /**
     * These three are empty here; in Minecraft they spawn block-breaking and block-hit particles.
     */
    public void destroy(BlockPos pos, BlockState state) {
    }

    public void crack(BlockPos pos, Direction side) {
    }

    public void addBlockHitEffects(BlockPos pos, BlockHitResult hit) {
    }

    public String countParticles() {
        return String.valueOf(particles.size());
    }

    /** The live particles. */
    public List<Particle> particles() {
        return particles;
    }

    public void clearParticles() {
        particles.clear();
    }
}
