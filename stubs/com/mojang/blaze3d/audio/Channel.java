// Stand-in for Minecraft's audio Channel: keeps a source's position, volume, pitch and playing state; no audio is played.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public class Channel {
    private Vec3 position = Vec3.ZERO;
    private float volume = 1f;
    private float pitch = 1f;
    private boolean looping;
    private boolean relative;
    private boolean playing;
    private boolean stopped;

    public void setSelfPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 selfPosition() {
        return position;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float volume() {
        return volume;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float pitch() {
        return pitch;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void unpause() {
        if (!stopped) playing = true;
    }

    public void stop() {
        playing = false;
        stopped = true;
    }

    /**
     * A flag only; Minecraft's Channel asks OpenAL for the source state, so a finished sound stops
     * there but not here.
     */
    public boolean playing() {
        return playing;
    }

    public boolean stopped() {
        return stopped;
    }
}
