/*
 * Holds the dust's rules as static methods, most read from the server config on every call, so
 * changed settings apply to the next use. take gives the heightened effect for the spectrum, plays
 * a snort or burp, sends a burst of light particles and shows the taker a message. deedTimes and
 * willTimes return the multiplier that heightening brings, or 1 when it does not apply.
 */
package io.github.priteto.createlanterns.dust;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLEffects;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The dust's rules: how it is taken, how long its heightening lasts, and how
 * much it multiplies deeds and the will of worn rings of the same light.
 */
public final class EmotionDust {

    /**
     * Fixed use length in ticks, not taken from config.
     */
    public static final int USE_TICKS = 32;
    /**
     * Passed with every burst sent to LightFx.
     */
    static final float PUFF = 10.0F;

    private EmotionDust() {}

    public static boolean snorted() {
        return GLConfig.SERVER.dust().snortIt();
    }

    public static int ticks() {
        // Config seconds turned into ticks, e.g. 30 seconds gives 600.
        return GLConfig.SERVER.dust().seconds() * 20;
    }

    public static float times() {
        return GLConfig.SERVER.dust().times();
    }

    /**
     * There is one effect per spectrum, looked up by the spectrum's name.
     */
    public static boolean heightened(LivingEntity entity, String spectrumName) {
        return entity.hasEffect(GLEffects.heightened(spectrumName));
    }

    /** The multiplier for an entity's deeds of the given light. */
    public static float deedTimes(LivingEntity entity, String spectrumName) {
        return heightened(entity, spectrumName) ? times() : 1.0F;
    }

    /** The multiplier a worn ring gets when its wearer is heightened in its light. */
    public static float willTimes(LivingEntity entity) {
        RingState ringState = entity.getExistingDataOrNull(GLAttachments.RING);

        if (ringState == null || !ringState.isWorn()) return 1.0F;

        // Both ring slots are checked and the first heightened one returns; with times at 2 and
        // both slots heightened the result is still 2, not 4.
        for (ItemStack ring : List.of(ringState.ring(), ringState.other()))
            if (ring.getItem() instanceof RingItem ringItem && heightened(entity, ringItem.spectrum().name()))
                return times();

        return 1.0F;
    }

    public static void take(LivingEntity taker, Spectrum spectrum) {
        // Amplifier 0, not ambient and without particles, but with its icon shown; the duration is
        // the configured ticks.
        taker.addEffect(new MobEffectInstance(GLEffects.heightened(spectrum.name()),
                ticks(), 0, false, false, true));

        // Read once so the sound, its volume and pitch, and the message all agree.
        boolean snorted = snorted();
        // A null player means the sound also reaches the taker; a snort plays at full volume with
        // pitch 0.8 to 1.0, a burp at half volume with pitch 0.9 to 1.0.
        taker.level().playSound(null, taker.getX(), taker.getEyeY(), taker.getZ(),
                snorted ? GLSounds.DUST_SNORT.get() : SoundEvents.PLAYER_BURP, SoundSource.PLAYERS,
                snorted ? 1.0F : 0.5F,
                snorted ? 0.8F + (taker.getRandom().nextFloat() * 0.2F) : 0.9F + (taker.getRandom().nextFloat() * 0.1F));

        if (taker instanceof ServerPlayer ? taker.level() instanceof ServerLevel : taker.level() instanceof ServerLevel) {
        }
        if (taker.level() instanceof ServerLevel serverLevel) {
            // A point 0.3 blocks ahead of the eyes along the look direction and 0.15 below them.
            Vec3 pos = taker.getEyePosition()
                    .add(taker.getLookAngle().scale(0.3D))
                    .subtract(0.0D, 0.15D, 0.0D);
            Vec3 spread = new Vec3(0.12D, 0.12D, 0.12D);

            // A player taker is left out of the burst; everyone else sees it.
            if (taker instanceof ServerPlayer eater)
                LightFx.sendToOthers(serverLevel, LightFx.Kind.BURST, pos, spread, spectrum, PUFF, eater);
            else
                LightFx.send(serverLevel, LightFx.Kind.BURST, pos, spread, spectrum, PUFF);
        }

        // The last argument true shows the message above the hotbar instead of in chat.
        if (taker instanceof ServerPlayer player)
            player.displayClientMessage(Component.translatable(snorted ? "dust.createlanterns.snorted" : "dust.createlanterns.eaten",
                    spectrum.emotion()), true);
    }
}
