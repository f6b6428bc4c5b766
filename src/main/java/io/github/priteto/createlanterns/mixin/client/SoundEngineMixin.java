package io.github.priteto.createlanterns.mixin.client;

import io.github.priteto.createlanterns.client.fx.BodySounds;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps sounds played at a block entity on a moving body with that body, as {@link BodySounds} anchors them. */
@Mixin(SoundEngine.class)
abstract class SoundEngineMixin {

    @Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

    @Inject(method = "play", at = @At("TAIL"))
    private void createlanterns$anchor(SoundInstance sound, CallbackInfo ci) {
        BodySounds.onSoundPlayed(sound);
    }

    /** TAIL runs after the engine has moved its ticking sounds, so the body's position is the one kept. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void createlanterns$follow(boolean paused, CallbackInfo ci) {
        BodySounds.tick(instanceToChannel);
    }
}
