package io.github.priteto.createlanterns.client.sound;

import io.github.priteto.createlanterns.calling.ship.ThrusterBlockEntity;
import io.github.priteto.createlanterns.registry.GLSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A thruster's firing loop at its nozzle, louder and higher with power.
 * It holds for a couple of ticks between reports so it does not stutter,
 * then fades out once they stop.
 */
public class ThrusterSound extends AbstractTickableSoundInstance {
    private final ThrusterBlockEntity thruster;
    private float fade;
    /**
     * Starts at 0, so unless heard() runs before the first tick, the loop counts as stale and
     * stops at once.
     */
    private long heard;

    public ThrusterSound(ThrusterBlockEntity thruster) {
        super(GLSounds.SHIP_THRUSTER.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.thruster = thruster;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.01f;
        follow();
    }

    /** Called on every report; the loop fades once these go stale. */
    public void heard(long gameTime) {
        this.heard = gameTime;
    }

    private void follow() {
        Vec3 at = thruster.nozzle();
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }

    @Override
    public void tick() {
        // Firing needs a report within the last 2 game ticks. A thruster with no level counts as
        // not firing.
        boolean firing = !thruster.isRemoved()
                && thruster.getLevel() != null
                && thruster.getLevel().getGameTime() - heard <= 2;
        // Fades in at 0.25 per tick, full in 4 ticks, and out at 0.2, gone in 5.
        fade = Math.clamp(fade + (firing ? 0.25f : -0.2f), 0f, 1f);
        if (!firing && fade <= 0f) {
            stop();
            return;
        }
        if (!thruster.isRemoved()) {
            follow();
        }
        // Power 15 gives volume 1.0 × fade and pitch 1.15. Power 0 gives 0.35 × fade and pitch
        // 0.8.
        float strength = thruster.power() / 15f;
        this.volume = (0.35f + 0.65f * strength) * fade;
        this.pitch = 0.8f + 0.35f * strength;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
