package io.github.priteto.createlanterns.client.sound;

import io.github.priteto.createlanterns.calling.FallingShip;
import io.github.priteto.createlanterns.registry.GLSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * The falling ship's descent loop: follows the ship, growing louder and
 * lower in pitch as the descent progresses, and stops when the ship is
 * removed.
 */
public class ShipDescentSound extends AbstractTickableSoundInstance {
    private final FallingShip ship;

    public ShipDescentSound(FallingShip ship) {
        super(GLSounds.SHIP_DESCENT.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.ship = ship;
        this.looping = true;
        this.delay = 0;
        // The volume and pitch are set before the first play. There is no fade-in.
        follow();
    }

    private void follow() {
        // Progress is read at partial tick 0. From 0 to 1 the volume goes 0.45 to 1.0 and the
        // pitch 1.3 to 0.8.
        double p = ship.progress(0f);
        this.x = ship.getX();
        this.y = ship.getY();
        this.z = ship.getZ();
        this.volume = (float) (0.45 + 0.55 * p);
        this.pitch = (float) (1.3 - 0.5 * p);
    }

    @Override
    public void tick() {
        // Stops at once on removal, with no fade-out.
        if (ship.isRemoved()) {
            stop();
            return;
        }
        follow();
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
