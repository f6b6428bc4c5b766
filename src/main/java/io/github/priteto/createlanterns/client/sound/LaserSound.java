package io.github.priteto.createlanterns.client.sound;

import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserRifleBlockEntity;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The rifle's voice from the muzzle: the charge's whine or the beam's
 * loop, one instance per phase. It fades out once the rifle leaves its
 * phase or reports stop; a firing voice that was audible winds down.
 */
public class LaserSound extends AbstractTickableSoundInstance {
    /** The beam's hearing radius, blocks. */
    public static final double HEARD = 32.0;

    /** Ticks a firing voice takes to wind down. */
    public static final int WIND_TICKS = 24;

    /** Ticks after starting before the voice counts as due. */
    private static final long RETRY_AFTER = 20L;

    /** Ticks the voice stays live without a report. */
    private static final int QUIET_FOR = 2;

    private final LaserRifleBlockEntity rifle;
    private final WeaponCycle.Phase phase;
    private final long started;
    private final WindDown wind;
    private float fade;
    private float loud;
    private float high;
    private int unheard;

    public LaserSound(LaserRifleBlockEntity rifle, WeaponCycle.Phase phase, long started) {
        // The sound is fixed at construction by the phase, so a change of phase needs a new
        // instance.
        super(phase == WeaponCycle.Phase.CHARGING ? GLSounds.LASER_CHARGE.get() : GLSounds.LASER_BEAM.get(),
                SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.wind = new WindDown();
        this.rifle = rifle;
        this.phase = phase;
        this.started = started;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.01f;
        // Loudness comes from the hearing radius alone.
        this.attenuation = SoundInstance.Attenuation.NONE;
        follow();
    }

    public WeaponCycle.Phase phase() {
        return phase;
    }

    /** The rifle was reported again: the voice stays live. */
    public void heard() {
        unheard = 0;
    }

    public boolean winding() {
        return wind.started();
    }

    public void end() {
        stop();
    }

    public boolean due(long gameTime) {
        // Strictly more than 20 ticks after the start.
        return gameTime - started > RETRY_AFTER;
    }

    /** True once the rifle is removed or no longer in the given level. */
    public boolean gone(Level playing) {
        // A rifle in any level other than the one given counts as gone, as does one with no level.
        return rifle.isRemoved() || rifle.getLevel() == null || rifle.getLevel() != playing;
    }

    private void follow() {
        Vec3 at = rifle.muzzle();
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }

    /**
     * A firing voice that was audible winds down once its rifle, still in
     * the client's level, is removed or has left the firing phase.
     */
    private boolean windsDown() {
        return phase == WeaponCycle.Phase.FIRING
                && loud > 0f
                && rifle.getLevel() == net.minecraft.client.Minecraft.getInstance().level
                && (rifle.isRemoved() || rifle.phase() != WeaponCycle.Phase.FIRING);
    }

    @Override
    public void tick() {
        if (isStopped()) {
            return;
        }
        // A removed rifle keeps the voice at its last muzzle position.
        if (!rifle.isRemoved()) {
            follow();
        }
        // Loudness rides distance against the hearing radius.
        double away = net.minecraft.client.Minecraft.getInstance()
                .gameRenderer
                .getMainCamera()
                .getPosition()
                .distanceTo(new Vec3(x, y, z));
        // Linear falloff: 0.5 at 16 blocks, 0 from 32 blocks out.
        float near = (float) Math.clamp(1.0 - away / HEARD, 0.0, 1.0);
        if (wind.started() || windsDown()) {
            if (!wind.next() || near <= 0f) {
                stop();
                return;
            }
            this.volume = wind.volume(loud, near);
            this.pitch = wind.pitch(high);
            return;
        }
        // With QUIET_FOR = 2, the voice stays live for three ticks after a report and fades from
        // the fourth.
        boolean fresh = unheard <= QUIET_FOR;
        unheard++;
        // Live only while reported, still present, in the phase this voice was made for, and
        // within hearing range.
        boolean live = fresh
                && !gone(net.minecraft.client.Minecraft.getInstance().level)
                && rifle.phase() == phase
                && away <= HEARD;
        // Fades in at 0.34 per tick, full in 3 ticks, and out at 0.25, gone in 4.
        fade = Math.clamp(fade + (live ? 0.34f : -0.25f), 0f, 1f);
        if (!live && fade <= 0f) {
            stop();
            return;
        }
        if (phase == WeaponCycle.Phase.CHARGING) {
            // The whine grows louder and higher as the charge fills,
            // and a little more past full.
            float charged = rifle.charged();
            // filled is capped at 1. Anything past that comes in only through the overcharge.
            float filled = Math.min(1f, charged);
            float over = LaserBeam.overcharge(charged);
            // With no overcharge, half charge gives 0.4375 × fade and pitch 1.0, and full charge
            // gives 1.0 and pitch 1.3. Loudness is capped at 1 and pitch at 2.0.
            loud = Math.min(1f, 0.25f + 0.75f * filled * filled + 0.20f * over) * fade;
            high = Math.min(2.0f, 0.7f + 0.6f * filled + 0.5f * over);
        } else {
            // The beam sings louder and lower the more it is overcharged.
            float over = LaserBeam.overcharge(rifle.power());
            loud = Math.min(1f, 0.75f + 0.25f * over) * fade;
            // The pitch has no cap. An overcharge of 1 gives 0.7.
            high = 1.1f - 0.4f * over;
        }
        this.volume = loud * near;
        this.pitch = high;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
