package io.github.priteto.createlanterns.client.sound;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A looping beam voice kept alive by reports. Its source follows a
 * supplier, its loudness falls off with distance out to {@link #HEARD},
 * and it fades out once reports stop. After {@link #windDown()} a
 * voice that was audible winds down instead of cutting off.
 */
public class BeamSound extends AbstractTickableSoundInstance {
    /** The beam's hearing radius, blocks. */
    public static final double HEARD = 32.0;

    /** Ticks after starting before the voice counts as due. */
    private static final long ACQUIRE_GRACE_TICKS = 20L;

    private final long acquiredAt;
    private final WindDown wind;
    private Supplier<Vec3> place;
    private float loudest;
    private float highest;
    private float fade;
    private float loud;
    private float high;
    private boolean ending;
    // Ticks since the last report.
    private int unheard;

    public BeamSound(SoundEvent sound, SoundSource source, Supplier<Vec3> place, float volume, float pitch,
            long acquiredAt) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.wind = new WindDown();
        this.place = place;
        this.loudest = volume;
        this.highest = pitch;
        this.acquiredAt = acquiredAt;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.01f;
        // The engine applies no falloff. tick() scales the volume by distance itself.
        this.attenuation = SoundInstance.Attenuation.NONE;
        Vec3 at = place.get();
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }

    /** Re-reports the beam from a fixed spot at a new level. */
    public void heard(Vec3 at, float volume, float pitch) {
        // Wraps the fixed spot as a supplier, so both overloads share one path.
        heard(() -> at, volume, pitch);
    }

    /** As {@link #heard(Vec3, float, float)} from a moving source. */
    public void heard(Supplier<Vec3> place, float volume, float pitch) {
        // Resetting the count keeps the voice live for the next few ticks.
        unheard = 0;
        this.place = place;
        loudest = volume;
        highest = pitch;
    }

    public void windDown() {
        ending = true;
    }

    public void end() {
        stop();
    }

    public boolean winding() {
        return wind.started();
    }

    public boolean due(long gameTime) {
        // Strictly more than 20 ticks: at acquiredAt + 20 it is not due yet, and at + 21 it is.
        return gameTime - acquiredAt > ACQUIRE_GRACE_TICKS;
    }

    @Override
    public void tick() {
        if (isStopped()) {
            return;
        }
        Vec3 at = place.get();
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
        // Loudness rides distance against the hearing radius; the sound
        // itself has no attenuation.
        double away = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(at);
        // Linear falloff: 1 at the camera, 0.5 at 16 blocks, 0 from 32 blocks out.
        float near = (float) Math.clamp(1.0 - away / HEARD, 0.0, 1.0);
        // Once started, the wind-down keeps going on later ticks. A requested end with loud still
        // 0 skips it and fades out instead.
        if (wind.started() || ending && loud > 0f) {
            if (!wind.next() || near <= 0f) {
                stop();
                return;
            }
            // Winds from the last undistanced loudness, scaled by the current distance.
            this.volume = wind.volume(loud, near);
            this.pitch = wind.pitch(high);
            return;
        }
        // unheard goes 0, 1, 2 over the ticks after a report, so the voice stays live for three
        // ticks and starts fading on the fourth.
        boolean fresh = unheard <= 2;
        unheard++;
        boolean live = fresh && !ending && away <= HEARD;
        // Fades in at 0.34 per tick, full in 3 ticks, and out at 0.25, gone in 4.
        fade = Math.clamp(fade + (live ? 0.34f : -0.25f), 0f, 1f);
        if (!live && fade <= 0f) {
            stop();
            return;
        }
        // loud and high are kept without distance, so a later wind-down can start from them.
        loud = loudest * fade;
        high = highest;
        this.volume = loud * near;
        this.pitch = high;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
