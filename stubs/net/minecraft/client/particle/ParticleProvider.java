// Stand-in for Minecraft's ParticleProvider: makes a particle for options at a place.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import org.jetbrains.annotations.Nullable;

public interface ParticleProvider<T extends ParticleOptions> {
    @Nullable
    Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed);

    interface Sprite<T extends ParticleOptions> {
        @Nullable
        TextureSheetParticle createParticle(T options, ClientLevel level, double x, double y, double z, double xSpeed,
                                            double ySpeed, double zSpeed);
    }
}
