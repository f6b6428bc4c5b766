package io.github.priteto.createlanterns.client.sound;

import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.RingState;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Power Battery's charging loop at its core: fades in while the battery
 * is in its charge phase and out after it, pitched by the charging player's
 * ring energy.
 */
public class BatteryChargeSound extends AbstractTickableSoundInstance {
    private final PowerBatteryBlockEntity battery;
    private float fade;

    public BatteryChargeSound(PowerBatteryBlockEntity battery) {
        super(GLSounds.BATTERY_CHARGE.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.battery = battery;
        this.looping = true;
        this.delay = 0;
        // Starts near silent. tick() then raises it through the fade.
        this.volume = 0.01f;
        this.pitch = 0.8f;
        // Placed now so the first play position is the core, not the origin.
        place();
    }

    private void place() {
        Vec3 core = battery.coreCenter();
        this.x = core.x;
        this.y = core.y;
        this.z = core.z;
    }

    @Override
    public void tick() {
        place();
        boolean flowing = !battery.isRemoved() && battery.phase() == PowerBatteryBlockEntity.Phase.CHARGE;
        // Fades in at 0.2 per tick, full in 5 ticks, and out at 0.25, gone in 4.
        fade = Math.clamp(fade + (flowing ? 0.2f : -0.25f), 0f, 1f);
        // Stops only once charging has ended and the fade has reached zero.
        if (!flowing && fade <= 0f) {
            stop();
            return;
        }
        // Loudest at 0.75 at full fade.
        this.volume = 0.75f * fade;
        // The ring's energy raises the key: a half-loaded ring purrs
        // low, a full one thrums high.
        float charge = 0.5f;
        // A missing level, a missing entity or a non-player all leave the charge at 0.5.
        if (battery.getLevel() != null
                && battery.getLevel().getEntity(battery.sessionEntityId()) instanceof Player player) {
            RingState state = player.getExistingDataOrNull(GLAttachments.RING);
            if (state != null) {
                charge = state.energyFraction();
            }
        }
        // A fraction of 0 gives pitch 0.75 and 1 gives 1.4. The default 0.5 gives 1.075.
        this.pitch = 0.75f + 0.65f * charge;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
