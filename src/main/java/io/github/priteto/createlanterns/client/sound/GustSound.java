/*
 * Plays a looping gust that tracks an entity for a fixed number of ticks, starting near silent.
 * Each tick advances its age and stops the sound once the entity is removed or the age passes its
 * life. Otherwise it moves the sound to the entity and sets the volume from the age as a fraction
 * of the life.
 */
package io.github.priteto.createlanterns.client.sound;

import io.github.priteto.createlanterns.util.Ease;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * A gust that follows an entity for a fixed number of ticks. Volume
 * breathes over its life: fade in, hold, fade out.
 */
public class GustSound extends AbstractTickableSoundInstance {
    private final Entity entity;
    private final float maxVolume;
    private final int life;
    private int age;

    public GustSound(Entity entity, SoundEvent sound, float volume, float pitch, int life) {
        super(sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.entity = entity;
        this.maxVolume = volume;
        // A requested life of 0 or 1 becomes 2 ticks.
        this.life = Math.max(2, life);
        this.looping = true;
        this.delay = 0;
        this.volume = 0.01f;
        this.pitch = pitch;
        follow();
    }

    private void follow() {
        this.x = entity.getX();
        // The sound sits at 0.6 of the entity's box height above its feet.
        this.y = entity.getY() + entity.getBbHeight() * 0.6;
        this.z = entity.getZ();
    }

    @Override
    public void tick() {
        age++;
        if (entity.isRemoved() || age > life) {
            stop();
            return;
        }
        follow();
        // With life 20, k runs 0.05, 0.1 and so on up to 1.0 at age 20; age 21 stops the sound
        // before k can pass 1.
        float k = (float) age / life;
        this.volume = maxVolume
                * Ease.smoothstep(0f, 0.15f, k)
                * (1f - Ease.smoothstep(0.30f, 1f, k));
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
