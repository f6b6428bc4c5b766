// Stand-in for Minecraft's SoundManager: hands every sound on to its SoundEngine.
package net.minecraft.client.sounds;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import org.jetbrains.annotations.Nullable;

public class SoundManager {
    private final SoundEngine soundEngine;

    public SoundManager(Options options) {
        this.soundEngine = new SoundEngine(this, options);
    }

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        soundEngine.playDelayed(sound, delay);
    }

    public void queueTickingSound(TickableSoundInstance sound) {
        soundEngine.queueTickingSound(sound);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void stop(@Nullable ResourceLocation id, @Nullable SoundSource source) {
        soundEngine.stop(id, source);
    }

    public void stop() {
        soundEngine.stop();
    }

    public void pause() {
        soundEngine.pause();
    }

    public void resume() {
        soundEngine.resume();
    }

    /** The channels of the sounds now playing. */
    public Map<SoundInstance, ChannelAccess.ChannelHandle> playing() {
        return soundEngine.playing();
    }

    /** Every sound handed to play, oldest first. */
    public List<SoundInstance> played() {
        return soundEngine.played();
    }

    public Collection<TickableSoundInstance> ticking() {
        return soundEngine.ticking();
    }
}
