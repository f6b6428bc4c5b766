package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.client.ClientPotency;
import io.github.priteto.createlanterns.client.RingAnchors;
import io.github.priteto.createlanterns.spectrum.Interplay;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client-side particles showing each nearby player's potency per lit spectrum: above steady state
 * motes rise in the spectrum's colours, below it embers gutter and sparks sputter at the ring.
 * Two clashing spectra lit at once crackle with flares at both rings. Players whose potency has
 * not been told to the client are skipped.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class PotencyVisuals {

    /** Players farther than this many blocks from the camera show nothing. */
    private static final double VIEW_RANGE = 48.0;
    /** Potency within this distance of steady state (1.0) shows nothing. */
    private static final float SHOW_THRESHOLD = 0.02F;
    /** Spawn intervals in ticks, from barely off steady state to far off it. */
    private static final float SLOWEST = 14F,
            FASTEST = 4F;
    /** Base tick intervals between sputters below steady state, and between crackles of clashing spectra. */
    private static final float SPUTTER_INTERVAL = 70F,
            CRACKLE_INTERVAL = 60F;
    private PotencyVisuals() {}

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        // Every 100 game ticks, forget potency held for players no longer in the level.
        if (mc.level.getGameTime() % 100 == 0) ClientPotency.removeMissingPlayers(mc.level);
        float density = Fx.density();
        // At very low particle density nothing is spawned at all.
        if (density <= 0.05F) return;
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        RandomSource random = Fx.random();
        for (Player player : mc.level.players()) {
            if (!ClientPotency.told(player) || player.isInvisibleTo(mc.player)) continue;
            if (player.distanceToSqr(eye) > VIEW_RANGE * VIEW_RANGE) continue;
            // Only the local player, seen through their own eyes in first person, counts as their
            // own view.
            boolean ownView = player == mc.player
                    && mc.getCameraEntity() == player
                    && mc.options.getCameraType().isFirstPerson();
            List<Spectrum> lit = ClientPotency.lit(player);
            for (int i = 0; i < lit.size(); i++) {
                // The first lit spectrum shows at the ring RingEffects follows, any other at
                // RingAnchors.second.
                show(player, lit.get(i), i == 0, ownView, density, random);
            }
            // Crackles need exactly two lit spectra that clash, with the first below 0.98. The
            // chance per tick is density / 60, so 1 in 60 at density 1.
            if (lit.size() == 2 && Interplay.clash(lit.get(0).name(), lit.get(1).name())
                    && ClientPotency.of(player, lit.get(0)) < 0.98F
                    && random.nextFloat() * CRACKLE_INTERVAL / density < 1F) {
                crackle(player, lit.get(0), lit.get(1), random);
            }
        }
        Fx.dark(false);
    }

    @SubscribeEvent
    static void onLevelUnload(LevelEvent.Unload event) {
        // Only a client level unload drops the told potencies, so they are not carried into the
        // next level.
        if (event.getLevel().isClientSide()) ClientPotency.clear();
    }

    /** One tick of particles for one lit spectrum: rising motes above steady state, gutters and sputters below it. */
    private static void show(Player player, Spectrum light, boolean first, boolean ownView,
            float density, RandomSource random) {
        float off = ClientPotency.of(player, light) - 1F;
        if (Math.abs(off) < SHOW_THRESHOLD) return;
        // 0 at steady state, rising to 1 at half a unit off. For example, potency 1.25 gives off
        // 0.25 and far 0.5, so every = lerp(0.5, 14, 4) = 9 ticks at density 1.
        float far = Math.min(1f, Math.abs(off) / 0.5F);
        float every = Mth.lerp(far, SLOWEST, FASTEST) / density;
        // Suppliers are read when each effect is spawned, so the position tracks the ring rather
        // than being fixed now.
        Supplier<Vec3> hand = first
                ? RingEffects.follow(player)
                : () -> RingAnchors.second(player, partialTick());
        Fx.light(light);
        if (off > 0) {
            // The spawn chance per tick is 1 / every, or always when every is below 1.
            if (random.nextFloat() * every < 1F) rise(player, light.palette(), hand, ownView, random);
        } else {
            if (random.nextFloat() * every < 1F) gutter(light.palette(), hand, random);
            // Sputters grow likelier the farther below steady state: at far 1 and density 1 the
            // chance is 1.5 / 70 per tick.
            if (random.nextFloat() * SPUTTER_INTERVAL / ((0.5F + far) * density) < 1F) sputter(light.palette(), hand, random);
        }
    }

    /**
     * Above steady state: in first person, or now and then, a mote rises straight up from the ring;
     * otherwise it spawns around the player's body and swirls upward.
     */
    private static void rise(Player player, Spectrum.Palette palette, Supplier<Vec3> hand,
            boolean ownView, RandomSource random) {
        float blend = 0.2F + random.nextFloat() * 0.4F;
        int colour = Spectrum.Palette.mix(palette.primary(), palette.hot(), blend);
        // The own view always gets the ring mote, and others get it 35% of the time.
        if (ownView || random.nextFloat() < 0.35F) {
            Vec3 at = hand.get().add((random.nextDouble() - 0.5) * 0.10, 0,
                    (random.nextDouble() - 0.5) * 0.10);
            Fx.mote(at, new Vec3(0, 0.020 + random.nextDouble() * 0.015, 0),
                            18 + random.nextInt(10), 0.03F + random.nextFloat() * 0.015F, colour, 0.75F)
                    .drag(0.96F).fadeIn(0.2F);
        } else {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = 0.35 + random.nextDouble() * 0.20;
            Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 at = player.position().add(out.scale(radius))
                    .add(0, 0.10 + random.nextDouble() * 1.20, 0);
            // (-z, x) is the outward direction turned a quarter turn, so motes circle the player
            // while rising.
            Vec3 swirl = new Vec3(-out.z, 0, out.x).scale(0.012);
            Fx.mote(at, swirl.add(0, 0.035 + random.nextDouble() * 0.020, 0),
                            22 + random.nextInt(14), 0.035F + random.nextFloat() * 0.020F, colour, 0.70F)
                    .drag(0.97F).fadeIn(0.25F);
        }
    }

    /** Below steady state: an ember drifts down from the ring. */
    private static void gutter(Spectrum.Palette palette, Supplier<Vec3> hand, RandomSource random) {
        Vec3 fall = new Vec3((random.nextDouble() - 0.5) * 0.020,
                -0.004 - random.nextDouble() * 0.010,
                (random.nextDouble() - 0.5) * 0.020);
        Fx.mote(hand.get(), fall, 18 + random.nextInt(12), 0.028F + random.nextFloat() * 0.015F,
                        palette.secondary(), 0.55F)
                .sprite(Fx.Sprite.EMBER)
                .gravity(0.002F)
                .drag(0.94F)
                .flutter(0.002F);
    }

    /** Below steady state: a small flash at the ring with a few sparks thrown off it. */
    private static void sputter(Spectrum.Palette palette, Supplier<Vec3> hand, RandomSource random) {
        Fx.flash(hand, 0.16F, 4, palette.secondary(), 0.55F);
        Vec3 at = hand.get();
        for (int i = Fx.count(3, 1); i > 0; i--) {
            Vec3 velocity = new Vec3(
                    (random.nextDouble() - 0.5) * 0.06,
                    random.nextDouble() * 0.03,
                    (random.nextDouble() - 0.5) * 0.06);
            Fx.spark(at, velocity, 8 + random.nextInt(6), 0.012F, palette.secondary(), 0.8F);
        }
    }

    /** Two clashing spectra at once: a flare at the first ring, then two ticks later at the second. */
    private static void crackle(Player player, Spectrum first, Spectrum second, RandomSource random) {
        flare(first, RingEffects.follow(player), random);
        // The second ring's position is read when the delayed flare fires, not now.
        Fx.later(2, () -> flare(second, () -> RingAnchors.second(player, partialTick()), random));
    }

    /** A flash at the given point with a burst of sparks in random directions. */
    private static void flare(Spectrum light, Supplier<Vec3> at, RandomSource random) {
        Fx.light(light);
        Spectrum.Palette palette = light.palette();
        Fx.flash(at, 0.22F, 5, palette.primary(), 0.80F);
        Vec3 from = at.get();
        for (int i = Fx.count(4, 2); i > 0; i--) {
            double theta = random.nextDouble() * Math.PI * 2;
            // Uniform z with r = sqrt(1 - z^2) gives a unit direction spread evenly over the
            // sphere.
            double z = random.nextDouble() * 2 - 1;
            double r = Math.sqrt(1 - z * z);
            Vec3 velocity = new Vec3(r * Math.cos(theta), z, r * Math.sin(theta))
                    .scale(0.05 + random.nextDouble() * 0.05);
            Fx.spark(from, velocity, 6 + random.nextInt(5), 0.014F, palette.hot(), 0.90F)
                    .gravity(0.02F);
        }
    }

    private static float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }
}
