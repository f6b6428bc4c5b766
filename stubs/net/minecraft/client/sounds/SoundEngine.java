// Stand-in for Minecraft's SoundEngine: keeps the sounds being played with a channel each, ticks tickable ones and drops stopped ones; no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import org.jetbrains.annotations.Nullable;

public class SoundEngine {
    private final Options options;
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new LinkedHashMap<>();
    private final Map<SoundInstance, Integer> delayed = new LinkedHashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();
    private boolean paused;
    private int tickCount;

    /**
     * The sound manager is ignored here, whereas Minecraft's engine uses it to resolve each
     * sound's audio.
     */
    public SoundEngine(SoundManager soundManager, Options options) {
        this.options = options;
    }

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        if (sound.getVolume() <= 0f && !sound.canStartSilent()) return;
        if (sound.getSource() != SoundSource.MASTER && options.getSoundSourceVolume(sound.getSource()) <= 0f
                && !sound.canStartSilent()) return;
        if (instanceToChannel.containsKey(sound)) return;
        played.add(sound);
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle();
        handle.execute(channel -> {
            channel.setSelfPosition(new net.minecraft.world.phys.Vec3(sound.getX(), sound.getY(), sound.getZ()));
            channel.setVolume(sound.getVolume());
            channel.setPitch(sound.getPitch());
            channel.setLooping(sound.isLooping());
            channel.setRelative(sound.isRelative());
            channel.play();
        });
        instanceToChannel.put(sound, handle);
        // A sound that neither ticks nor loops has its handle released at once, so isActive turns
        // false and the next tick drops it, whereas in Minecraft it stays playing until its audio
        // ends.
        if (sound instanceof TickableSoundInstance tickable) tickingSounds.add(tickable);
        else if (!sound.isLooping()) handle.release();
    }

    public void playDelayed(SoundInstance sound, int delay) {
        delayed.put(sound, tickCount + delay);
    }

    public void queueTickingSound(TickableSoundInstance sound) {
        tickingSounds.add(sound);
    }

    public void tick(boolean paused) {
        this.paused = paused;
        if (paused) return;
        tickCount++;
        for (TickableSoundInstance sound : List.copyOf(tickingSounds)) {
            if (sound.canPlaySound()) sound.tick();
            if (sound.isStopped()) {
                stop(sound);
            } else {
                ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
                if (handle != null) {
                    handle.execute(channel -> {
                        channel.setSelfPosition(new net.minecraft.world.phys.Vec3(sound.getX(), sound.getY(), sound.getZ()));
                        channel.setVolume(sound.getVolume());
                        channel.setPitch(sound.getPitch());
                    });
                }
            }
        }
        instanceToChannel.entrySet().removeIf(e -> e.getValue().isStopped());
        for (SoundInstance sound : List.copyOf(delayed.keySet())) {
            if (delayed.get(sound) <= tickCount) {
                delayed.remove(sound);
                play(sound);
            }
        }
        channelAccess.scheduleTick();
    }

    public boolean isActive(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
        return handle != null && !handle.isStopped() || delayed.containsKey(sound);
    }

    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) handle.release();
        delayed.remove(sound);
        tickingSounds.remove(sound);
    }

    public void stop(@Nullable ResourceLocation id, @Nullable SoundSource source) {
        for (SoundInstance sound : List.copyOf(instanceToChannel.keySet())) {
            if ((id == null || id.equals(sound.getLocation())) && (source == null || source == sound.getSource())) stop(sound);
        }
    }

    public void stop() {
        for (SoundInstance sound : List.copyOf(instanceToChannel.keySet())) stop(sound);
        tickingSounds.clear();
        delayed.clear();
    }

    /**
     * Only sets the flag, whereas Minecraft's pause also pauses every channel.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** The channels of the sounds now playing. */
    public Map<SoundInstance, ChannelAccess.ChannelHandle> playing() {
        return instanceToChannel;
    }

    /** Every sound handed to play, oldest first. */
    public List<SoundInstance> played() {
        return played;
    }

    public Collection<TickableSoundInstance> ticking() {
        return tickingSounds;
    }
}
