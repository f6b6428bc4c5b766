package io.github.priteto.createlanterns.client.fx;

import io.github.priteto.createlanterns.client.anim.Hands;
import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.grip.RideVisuals;
import io.github.priteto.createlanterns.client.render.BeamRenderer;
import io.github.priteto.createlanterns.client.render.HologramPieces;
import io.github.priteto.createlanterns.network.FxPayload;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Plays the visual half of a {@link FxPayload}.
 */
public final class LightBursts {
    /**
     * Static helpers only.
     */
    private LightBursts() {
    }

    /**
     * Shared by every call and passed straight to the pulses, so nothing may change it in place.
     */
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    /** Presets drawn with the pixel sprite set rather than the usual soft one. */
    private static final Set<LightFx.Kind> PIXEL_STYLE = EnumSet.of(
            LightFx.Kind.RESOLVE, LightFx.Kind.TERROR, LightFx.Kind.HOPE, LightFx.Kind.SHATTER,
            LightFx.Kind.SHIELD_STRUCK, LightFx.Kind.VANISH, LightFx.Kind.RAPTURE, LightFx.Kind.LIFE,
            LightFx.Kind.SAVED, LightFx.Kind.FRIGHT,
            LightFx.Kind.ERUPTION, LightFx.Kind.CAGE_SLAM, LightFx.Kind.CAGE_STRUCK, LightFx.Kind.WARD,
            LightFx.Kind.RISE, LightFx.Kind.CRUMBLE, LightFx.Kind.NIGHT_FALLS, LightFx.Kind.BLOOM,
            LightFx.Kind.SPROUT, LightFx.Kind.DAY_BREAKS,
            LightFx.Kind.RED_RING_FORMS, LightFx.Kind.RED_RING_SLAM,
            LightFx.Kind.ULTIMATE_GATHERS);

    public static void play(FxPayload fx) {
        // Nothing is drawn without a client level.
        if (Minecraft.getInstance().level == null) return;
        var caster = source(fx);
        // Runs before any flags are set. SAVED and BURST add a gesture and carry on to their
        // bursts below. Design and ride kinds return here, so they never touch the dark or pixel
        // flags.
        switch (fx.kind()) {
            /* The save/copy gestures only play when the casting player is known here. */
            case SAVED -> {
                if (caster != null) RingGestures.saved(caster);
            }
            case BURST -> {
                if (caster != null) RingGestures.copied(caster, fx.at());
            }
            /* Design and ride kinds are handled elsewhere, before the burst machinery is armed. */
            case DESIGN_PLACED, DESIGN_CRUMBLED, DESIGN_REFUSED -> {
                HologramPieces.playDesignFx(fx);
                return;
            }
            case RIDE_TAKEN -> {
                RideVisuals.onRideTaken(fx);
                return;
            }
            case RIDE_LANDED -> {
                RideVisuals.landed(fx);
                return;
            }
            default -> {
            }
        }

        /* A vessel striking the ground shakes the screen for everyone near enough to see it. */
        if (fx.kind() == LightFx.Kind.SHIP_IMPACT) shake(fx);

        /* The dark bit is set before the bursts; scheduled callbacks set it again themselves. */
        Fx.dark(fx.dark());
        // Set from the kind before any preset draws. Presets may still switch it themselves, as
        // the crystal form does.
        Fx.pixel(pixelStyle(fx.kind()));
        try {
            switch (fx.kind()) {
                case SAVED -> saved(fx);
                case BURST -> burst(fx);
                case RESOLVE -> resolve(fx, caster);
                /* Held a touch past the cast when a caster is drawn, so the shock follows the swing. */
                case TERROR -> {
                    if (caster != null) {
                        // Two ticks of delay. By the time this callback runs, the finally below
                        // has cleared the dark flag, so it is set again before drawing.
                        Fx.later(Math.round(2.0f), () -> {
                            Fx.dark(fx.dark());
                            terror(fx);
                        });
                    } else {
                        terror(fx);
                    }
                }
                case PLASMA_SPLASH -> plasmaSplash(fx);
                case COVET -> covet(fx, caster);
                case HOPE -> hope(fx);
                case BLINK_OUT -> blinkOut(fx);
                case BLINK_IN -> blinkIn(fx);
                case CRYSTAL_FORM -> crystalForm(fx, caster);
                case SHATTER -> shatter(fx);
                case SHIELD_STRUCK -> shieldStruck(fx);
                case VANISH -> vanish(fx);
                case RAPTURE -> rapture(fx, caster);
                case DRAIN -> drain(fx, caster);
                case LIFE -> life(fx);
                case FRIGHT -> fright(fx);
                case STREAK -> streak(fx);
                case SHIP_IMPACT -> shipImpact(fx);
                case SHOCK -> shock(fx);
                case HERO_LANDING -> heroLanding(fx);
                case GRIND -> grind(fx);
                case FORGED -> onForged(fx);
                case FOUNDRY_FRAME -> foundryFrame(fx);
                case FOUNDRY_UNSTABLE -> foundryUnstable(fx);
                // Laser kinds go straight to BeamFx with colours derived from the payload.
                case LASER_DESTROYED -> BeamFx.destroyed(fx.at(), fx.to(), BeamFx.colours(fx.rgb(), fx.dark()), fx.scale());
                case LASER_DISABLED -> BeamFx.disabled(fx.at(), fx.to(), BeamFx.colours(fx.rgb(), fx.dark()), fx.scale());
                /* Everything else is handled by the ability bursts. */
                default -> AbilityBursts.play(fx, caster);
            }
        } finally {
            // Cleared in finally so a preset that throws cannot leave the dark or pixel flags set
            // for whatever draws next. Callbacks scheduled with Fx.later run after this point, so
            // they have to set the dark flag again themselves.
            Fx.dark(false);
            Fx.pixel(false);
        }
    }

    /** Whether a preset is drawn in glyphs rather than in soft motes. */
    public static boolean pixelStyle(LightFx.Kind kind) { return PIXEL_STYLE.contains(kind); }

    /* A ring bursting outward through three rising planes, and dissolving into sparks. */
    private static void resolve(FxPayload fx, @Nullable Player caster) {
        Vec3 at = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        // A scale below 1 counts as 1.
        float scale = Math.max(1f, fx.scale());

        /* One height to work from: the caster's middle while drawn, otherwise the point sent. */
        Supplier<Vec3> centre = caster != null
                ? () -> caster.getPosition(partialTick()).add(0, scale * 0.5, 0)
                : () -> at;

        RingBeams.flare(centre, 1.4f, colours(fx), 0.5f, 10);

        /* Three rings of light on stacked planes. */
        for (int i = 0; i < 3; i++) {
            // Offsets of −0.45, 0 and +0.45 times the scale. The middle ring is the hot one, and
            // each later ring is larger and lasts longer.
            double offset = (i - 1) * scale * 0.45;
            Fx.pulse(() -> centre.get().add(0, offset, 0), UP, 0.25f, 1.1f + i * 0.25f,
                    14 + i * 3, i == 1 ? hot : rgb, 0.85f);
        }

        /* Sparks swirling up from around the base. */
        var random = Fx.random();
        int count = Fx.count(28, 10);
        for (int i = 0; i < count; i++) {
            // The factor of 3 winds the sparks three times round the circle. With 28 sparks,
            // consecutive ones sit about 0.67 rad apart.
            double angle = i * Mth.TWO_PI / count * 3.0;
            double dist = 0.55 + random.nextDouble() * 0.2;
            // Sparks start from the sent point `at`, not from the caster-following centre.
            Vec3 from = at.add(Math.cos(angle) * dist,
                    -scale * 0.5 + random.nextDouble() * 0.4, Math.sin(angle) * dist);
            // The horizontal velocity is tangent to the circle (−sin, cos), which makes the sparks
            // swirl rather than spread out.
            Vec3 velocity = new Vec3(-Math.sin(angle) * 0.06, 0.08 + random.nextDouble() * 0.06,
                    Math.cos(angle) * 0.06);
            Fx.mote(from, velocity, 18 + random.nextInt(12), 0.07f + random.nextFloat() * 0.05f,
                            random.nextInt(3) == 0 ? hot : rgb, 0.9f)
                    .drag(0.93f);
        }
    }

    private static void terror(FxPayload fx) {
        Vec3 centre = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        float radius = fx.scale();

        /* Shock rings racing across the ground toward the edge. */
        Fx.pulse(() -> centre, UP, 0.5f, radius * 0.7f, 12, hot, 0.95f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> centre, UP, 0.5f, radius, 22, rgb, 0.8f, Fx.Sprite.SHOCK);

        /* A flare at head height. */
        Vec3 hand = centre.add(0, 1.6, 0);
        RingBeams.flare(() -> hand, 2.2f, colours(fx), 0.6f, 12);
        Fx.pulse(() -> hand, null, 0.3f, 2.4f, 10, hot, 0.7f);

        /* Fast, flat sparks skimming the ground. */
        var random = Fx.random();
        int count = Fx.count(32, 12);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double speed = 0.4 + random.nextDouble() * 0.45;
            Vec3 from = centre.add(Math.cos(a) * 0.6, 0.15 + random.nextDouble() * 0.9,
                    Math.sin(a) * 0.6);
            Vec3 velocity = new Vec3(Math.cos(a) * speed, 0.02 + random.nextDouble() * 0.06,
                    Math.sin(a) * speed);
            Fx.spark(from, velocity, 10 + random.nextInt(8), 0.05f + random.nextFloat() * 0.03f,
                    random.nextBoolean() ? hot : rgb, 0.95f)
                    .gravity(0.02f).drag(0.88f);
        }
    }

    /** A plasma shot landing: a flare at the point of impact and a spray thrown back from it. */
    private static void plasmaSplash(FxPayload fx) {
        Vec3 source = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        BeamRenderer.Colours colours = colours(fx);

        /* The instant of the hit: a short heavy flare and a crack. */
        RingBeams.flare(() -> source, 1.2f, colours, 0.6f, 8);
        Fx.pulse(() -> source, null, 0.1f, 1.0f, 8, hot, 0.6f);

        /* `to` is the direction of the shot; straight down if the packet carries none. */
        Vec3 ground = fx.to().lengthSqr() > 1.0e-4 ? fx.to().normalize() : new Vec3(0, -1, 0);
        // Opposite the shot and a quarter block long: the base velocity that throws the embers
        // back against the shot.
        Vec3 mouth = ground.scale(-0.25);

        Fx.pulse(() -> source.add(ground.scale(-0.05)), ground.scale(-1).toVector3f(), 0.2f, 0.55f, 16,
                colours.core(), 0.75f, Fx.Sprite.GLOW);
        RingBeams.sparks(source, ground.scale(-1), colours, 10, 0.14);

        /* Embers thrown back against the shot. */
        var random = Fx.random();
        int flare = Fx.count(22, 8);
        for (int i = 0; i < flare; i++) {
            Vec3 velocity = mouth.add(randomInBall(random, 0.28)).add(0, 0.12, 0);
            Fx.mote(source, velocity, 14 + random.nextInt(14), 0.05f + random.nextFloat() * 0.06f,
                            random.nextInt(3) == 0 ? hot : rgb, 0.95f)
                    .sprite(Fx.Sprite.EMBER)
                    .gravity(0.03f)
                    .drag(0.94f)
                    .settle();
        }

        /* A little smoke over the splash. */
        int mist = Fx.count(6, 2);
        for (int i = 0; i < mist; i++) {
            Vec3 from = source.add(randomInBall(random, 0.2));
            Fx.smoke(from, new Vec3(0, 0.03, 0), 30 + random.nextInt(20),
                            0.25f, 0x3a0a0a, 0.5f)
                    .rise(0.002f)
                    .glow(rgb, 0.3f);
        }
    }

    /* A thin beam from the struck point to the hand, with glints drawn along it. */
    private static void covet(FxPayload fx, @Nullable Player caster) {
        Vec3 from = fx.at();
        Vec3 to = fx.to();
        int hot = hot(fx.rgb());
        // Follows the caster's hand each frame while the caster is known. Otherwise the fixed `to`
        // point is used.
        Supplier<Vec3> fist = fist(caster, to);
        // The half width follows the scale clamped to 0.5..1.5, so the beam stays between half and
        // one and a half times the preset width.
        double thin = RingBeams.COVET.halfWidth() * Math.clamp(fx.scale(), 0.5f, 1.5f);
        RingBeams.open(() -> from, fist, colours(fx), RingBeams.COVET.sized(thin, thin), caster);
        Fx.flash(() -> from, 0.5f * fx.scale(), 8, hot, 0.8f);

        var random = Fx.random();
        for (int i = Fx.count(5, 2); i > 0; i--) {
            // Glints start within the first 60% of the line from the struck point and are pulled
            // toward the hand.
            Vec3 start = from.lerp(to, random.nextDouble() * 0.6);
            Fx.mote(start, randomInBall(random, 0.05), 20, 0.09f, hot, 0.9f)
                    .sprite(Fx.Sprite.GLINT)
                    .attract(fist, 0.05f)
                    .spin(0.2f);
        }
    }

    /* A soft glow rising around a figure, with a few stars above it. */
    private static void hope(FxPayload fx) {
        Vec3 feet = fx.at();
        float height = Math.max(0.5f, fx.scale());
        int rgb = fx.rgb();
        int hot = hot(rgb);
        Vec3 heart = feet.add(0, height * 0.6, 0);
        RingBeams.flare(() -> heart, 0.9f * height, colours(fx), 0.0f, 14);
        Fx.pulse(() -> feet.add(0, 0.05, 0), UP, 0.2f, 1.2f, 16, rgb, 0.7f);

        var random = Fx.random();
        for (int i = Fx.count(18, 6); i > 0; i--) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double dist = 0.3 + random.nextDouble() * 0.4;
            Vec3 from = feet.add(Math.cos(a) * dist, random.nextDouble() * height, Math.sin(a) * dist);
            Fx.mote(from, new Vec3(0, 0.03 + random.nextDouble() * 0.03, 0), 26 + random.nextInt(14),
                            0.06f + random.nextFloat() * 0.05f, random.nextInt(4) == 0 ? hot : rgb, 0.85f)
                    .grow()
                    .drag(0.97f);
        }
        for (int i = Fx.count(3, 1); i > 0; i--) {
            Fx.mote(feet.add(randomInBall(random, 0.5)).add(0, height * 0.8, 0), new Vec3(0, 0.01, 0), 22, 0.18f,
                            hot, 0.9f)
                    .sprite(Fx.Sprite.STAR)
                    .grow();
        }
    }

    /* Light collapsing into a point as something leaves. */
    private static void blinkOut(FxPayload fx) {
        Vec3 at = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        Fx.pulse(() -> at, null, 1.6f, 0.05f, 9, rgb, 0.9f);
        Fx.flash(() -> at, 1.2f, 7, hot, 0.8f);

        var random = Fx.random();
        for (int i = Fx.count(26, 10); i > 0; i--) {
            // Normalising the ball point puts each mote on a shell 0.9 to 1.4 out, from which it
            // is pulled back into `at`.
            Vec3 from = at.add(randomInBall(random, 1.0).normalize().scale(0.9 + random.nextDouble() * 0.5));
            Fx.mote(from, Vec3.ZERO, 10, 0.08f, random.nextBoolean() ? hot : rgb, 0.9f)
                    .attract(() -> at, 0.06f)
                    .drag(0.8f);
        }
    }

    /* A beam from where it left to where it arrives, and light bursting open there. */
    private static void blinkIn(FxPayload fx) {
        Vec3 at = fx.at();
        Vec3 from = fx.to();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        BeamRenderer.Colours colours = colours(fx);
        RingBeams.open(() -> from, () -> at, colours, RingBeams.BLINK);
        Fx.pulse(() -> at, null, 0.1f, 1.8f, 10, rgb, 0.85f);
        RingBeams.flare(() -> at, 1.2f, colours, 0.6f, 9);

        var random = Fx.random();
        for (int i = Fx.count(24, 8); i > 0; i--) {
            Fx.mote(at, randomInBall(random, 0.25), 14 + random.nextInt(8), 0.07f, random.nextBoolean() ? hot : rgb,
                            0.9f)
                    .drag(0.88f);
        }
    }

    /* A beam to the spot, a flare on arrival, and shards drawn together into the crystal. */
    private static void crystalForm(FxPayload fx, @Nullable Player caster) {
        Vec3 at = fx.at();
        Vec3 eye = fx.to();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        float size = Math.max(0.6f, fx.scale());
        BeamRenderer.Colours colours = colours(fx);
        RingBeams.open(fist(caster, eye), () -> at, colours, RingBeams.CRYSTAL, caster);
        // With a caster drawn, the arrival flare waits for CRYSTAL.opens() rounded to ticks.
        // Otherwise it plays at once.
        arrival(caster, fx, () -> RingBeams.flare(() -> at, 1.4f * size, colours, 0.3f, 10),
                Math.round(RingBeams.CRYSTAL.opens()));

        var random = Fx.random();
        // CRYSTAL_FORM is not in PIXEL_STYLE, so only the shards switch to the pixel sprites, and
        // the flag is cleared straight after.
        Fx.pixel(true);
        for (int i = Fx.count(20, 8); i > 0; i--) {
            Vec3 from = at.add(randomInBall(random, 1.0).normalize().scale(size * (0.9 + random.nextDouble() * 0.6)));
            Fx.mote(from, Vec3.ZERO, 12, 0.14f, random.nextBoolean() ? hot : rgb, 0.95f)
                    .sprite(Fx.Sprite.SHARD)
                    .attract(() -> at, 0.05f)
                    .drag(0.82f)
                    .roll(random.nextFloat() * 6.28f);
        }
        Fx.pixel(false);
    }

    /* A crystal breaking: a flare, and shards thrown out and falling. */
    private static void shatter(FxPayload fx) {
        Vec3 at = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        float size = Math.max(0.6f, fx.scale());
        BeamRenderer.Colours colours = colours(fx);
        RingBeams.flare(() -> at, 1.5f * size, colours, 0.5f, 9);
        Fx.pulse(() -> at, null, 0.2f * size, 1.6f * size, 10, rgb, 0.7f);
        RingBeams.scatter(at, colours, 12, 0.22);

        var random = Fx.random();
        for (int i = Fx.count(30, 10); i > 0; i--) {
            Vec3 dir = randomInBall(random, 1.0).normalize();
            Vec3 from = at.add(dir.scale(size * 0.4));
            Vec3 velocity = dir.scale(0.12 + random.nextDouble() * 0.2).add(0, 0.12, 0);
            Fx.mote(from, velocity, 24 + random.nextInt(18), 0.1f + random.nextFloat() * 0.1f,
                            random.nextInt(3) == 0 ? hot : rgb, 0.95f)
                    .sprite(Fx.Sprite.SHARD)
                    .gravity(0.025f)
                    .drag(0.95f)
                    .spin((random.nextFloat() - 0.5f) * 0.6f)
                    .settle();
        }
        for (int i = Fx.count(10, 3); i > 0; i--) {
            Fx.mote(at.add(randomInBall(random, size * 0.8)), randomInBall(random, 0.03), 16 + random.nextInt(10),
                            0.14f, hot, 0.9f)
                    .sprite(Fx.Sprite.GLINT)
                    .spin(0.3f);
        }
    }

    /* A shield taking a hit: a small flare and sparks off its surface. */
    private static void shieldStruck(FxPayload fx) {
        Vec3 at = fx.at();
        BeamRenderer.Colours colours = colours(fx);
        float reach = Math.max(0.6f, fx.scale());
        RingBeams.flare(() -> at, 0.9f * reach, colours, 0.4f, 6);
        int colour = colours.heated(colours.body(), 0.5f);

        var random = Fx.random();
        for (int i = Fx.count(8, 3); i > 0; i--) {
            Vec3 dir = randomInBall(random, 1.0).normalize();
            Fx.spark(at.add(dir.scale(fx.scale())), dir.scale(0.1 + random.nextDouble() * 0.12), 8 + random.nextInt(6),
                            0.04f, colour, 0.95f)
                    .gravity(0.02f)
                    .drag(0.88f);
        }
    }

    /* A ring closing inward, with wisps swirling into the point it closes on. */
    private static void vanish(FxPayload fx) {
        Vec3 at = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        float scale = Math.max(1f, fx.scale());

        Fx.pulse(() -> at, null, scale * 0.9f, 0.05f, 12, rgb, 0.8f);

        var random = Fx.random();
        int count = Fx.count(24, 8);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            Vec3 from = at.add(Math.cos(a) * 0.9, (random.nextDouble() - 0.5) * scale, Math.sin(a) * 0.9);
            // Tangential velocity combined with the pull toward `at` makes each wisp spiral in.
            Vec3 velocity = new Vec3(-Math.sin(a) * 0.12, 0, Math.cos(a) * 0.12);
            Fx.mote(from, velocity, 14 + random.nextInt(6), 0.12f,
                            random.nextBoolean() ? hot : rgb, 0.85f)
                    .sprite(Fx.Sprite.WISP)
                    .attract(() -> at, 0.03f)
                    .drag(0.88f)
                    .spin(0.25f);
        }
    }

    /* Stars thrown up from the hands and glints drifting down over a wide area. */
    private static void rapture(FxPayload fx, @Nullable Player caster) {
        Vec3 centre = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        float radius = fx.scale();

        RingBeams.flare(() -> centre, 2.0f, colours(fx), 0.6f, 14);

        /* Two shockwaves at the feet, the second slower and larger. */
        Vec3 feet = centre.add(0, -1.1, 0);
        Fx.pulse(() -> feet, UP, 0.5f, radius * 0.5f, 16, hot, 0.8f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> feet, UP, 0.5f, radius, 26, rgb, 0.6f, Fx.Sprite.SHOCK);

        var random = Fx.random();
        /* The stars leave from both hands when a caster is drawn, alternating between them. */
        Vec3[] hands = caster == null
                ? new Vec3[]{centre}
                : new Vec3[]{RingEffects.anchor(caster),
                        Hands.hand(caster, caster.getMainArm().getOpposite(), partialTick())};
        int hand = 0;
        for (int i = Fx.count(36, 12); i > 0; i--) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double out = 0.08 + random.nextDouble() * 0.18;
            Vec3 velocity = new Vec3(Math.cos(a) * out, 0.3 + random.nextDouble() * 0.25, Math.sin(a) * out);
            Fx.mote(hands[hand++ % hands.length], velocity, 30 + random.nextInt(14),
                            0.16f + random.nextFloat() * 0.1f, random.nextBoolean() ? hot : rgb, 0.95f)
                    .sprite(Fx.Sprite.STAR)
                    .gravity(0.016f)
                    .drag(0.95f)
                    .spin((random.nextFloat() - 0.5f) * 0.2f);
        }

        /* Glints drifting down from above. */
        for (int i = Fx.count(24, 8); i > 0; i--) {
            Vec3 from = centre.add(randomInBall(random, 2.5)).add(0, 1.0 + random.nextDouble() * 2.0, 0);
            Fx.mote(from, new Vec3(0, -0.02, 0), 30 + random.nextInt(20), 0.1f, hot, 0.9f)
                    .sprite(Fx.Sprite.GLINT)
                    .flutter(0.004f)
                    .fadeIn(0.2f);
        }
    }

    /* The draining grip: a thread to the target, and wisps drawn along it to the hand. */
    private static void drain(FxPayload fx, @Nullable Player caster) {
        Vec3 origin = fx.at();
        Vec3 target = fx.to();
        int rgb = fx.rgb();
        float intensity = Math.max(0.5f, fx.scale());

        BeamRenderer.Colours colours = colours(fx);
        Supplier<Vec3> fist = fist(caster, target);

        RingBeams.flare(() -> origin, 1.2f * intensity, colours, 0.3f, 10);

        RingBeams.open(() -> origin, fist, colours, RingBeams.DRAIN, caster);

        /* Wisps flowing one way only - toward the hand. */
        var random = Fx.random();
        for (int i = Fx.count(20, 8); i > 0; i--) {
            Vec3 at = origin.add(randomInBall(random, intensity * 0.4));
            Vec3 drift = randomInBall(random, 0.08).add(0, 0.06, 0);
            Fx.mote(at, drift, 30, 0.14f + random.nextFloat() * 0.08f, rgb, 0.9f)
                    .sprite(Fx.Sprite.WISP)
                    .attract(fist, 0.025f + random.nextFloat() * 0.02f)
                    .drag(0.9f)
                    .spin(0.3f);
        }
    }

    /* Life created: shockwaves along the ground and motes rising over the whole area. */
    private static void life(FxPayload fx) {
        Vec3 centre = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        float radius = fx.scale();

        Fx.pulse(() -> centre, UP, 0.5f, radius, 22, rgb, 0.9f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> centre, UP, 0.5f, radius * 0.6f, 14, hot, 0.8f, Fx.Sprite.SHOCK);

        Vec3 stem = centre.add(0, 1.2, 0);
        RingBeams.flare(() -> stem, 2.0f, colours(fx), 0.8f, 14);

        /* Motes drifting up out of the ground over the whole area. */
        var random = Fx.random();
        int motes = Fx.count(56, 18);
        for (int i = 0; i < motes; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            // The square root of a uniform draw spreads the motes evenly over the disc's area
            // instead of bunching them at the centre. The disc's radius is 0.7 of the outer
            // ring's.
            double dist = Math.sqrt(random.nextDouble()) * radius * 0.7;
            Vec3 from = centre.add(Math.cos(a) * dist, 0.05, Math.sin(a) * dist);
            Vec3 rise = new Vec3(0, 0.05 + random.nextDouble() * 0.06, 0);
            Fx.mote(from, rise, 26 + random.nextInt(18), 0.07f + random.nextFloat() * 0.07f,
                            random.nextInt(3) == 0 ? hot : rgb, 0.85f)
                    .grow()
                    .drag(0.96f);
        }
    }

    /**
     * A large flare with a ring of rays around it, and motes lifted up out of the point.
     */
    private static void saved(FxPayload fx) {
        Vec3 at = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);

        RingBeams.flare(() -> at, 2.6f, colours(fx), 1.0f, 18);

        Fx.pulse(() -> at, null, 0.3f, 3.0f, 14, rgb, 0.8f);
        /* One slow ring underneath. */
        Fx.pulse(() -> at.add(0, -0.8, 0), UP, 0.3f, 3.5f, 18, hot, 0.8f, Fx.Sprite.SHOCK);

        /* Rays spread evenly around the point, alternating colours. */
        var random = Fx.random();
        int rays = Fx.count(14, 8);
        for (int i = 0; i < rays; i++) {
            // Rays are spaced evenly over the full turn, with up to 0.2 rad of jitter each. 14
            // rays sit about 0.45 rad apart.
            float roll = i * Mth.TWO_PI / rays + random.nextFloat() * 0.2f;
            Fx.mote(at, Vec3.ZERO, 16, 1.6f, i % 2 == 0 ? hot : rgb, 0.7f)
                    .sprite(Fx.Sprite.RAY)
                    .roll(roll)
                    .spin(0.01f)
                    .grow();
        }

        /* Motes drawn up out of the point. */
        int dust = Fx.count(30, 10);
        for (int i = 0; i < dust; i++) {
            Vec3 from = at.add(randomInBall(random, 0.6));
            Vec3 rise = new Vec3(0, 0.08 + random.nextDouble() * 0.08, 0).add(randomInBall(random, 0.04));
            Fx.mote(from, rise, 28 + random.nextInt(12), 0.08f,
                            random.nextBoolean() ? hot : rgb, 0.9f)
                    .drag(0.94f);
        }
    }

    /** A small mark where something was frightened. */
    private static void fright(FxPayload fx) {
        Vec3 at = fx.at();
        BeamRenderer.Colours colours = colours(fx);
        RingBeams.flare(() -> at, 0.7f, colours, 0.3f, 6);
        RingBeams.scatter(at, colours, 6, 0.2);
    }

    private static void burst(FxPayload fx) {
        Vec3 centre = fx.at();
        Vec3 spread = fx.to();
        int rgb = fx.rgb();
        int pale = Spectrum.Palette.mix(rgb, 0xffffff, 0.3f);
        var random = Fx.random();
        /* A solid cloud rather than only a rim: the burst fills the volume. */
        int count = Fx.count(Math.round(fx.scale()), 2);
        for (int i = 0; i < count; i++) {
            // `to` is a per-axis spread, not a point. Each axis draws a Gaussian with standard
            // deviation 0.6 times its component, so a zero component flattens the cloud on that
            // axis.
            Vec3 at = centre.add(random.nextGaussian() * spread.x * 0.6,
                    random.nextGaussian() * spread.y * 0.6,
                    random.nextGaussian() * spread.z * 0.6);
            Vec3 drift = randomInBall(random, 0.03).add(0, 0.015, 0);
            Fx.mote(at, drift, 16 + random.nextInt(14),
                            0.06f + random.nextFloat() * 0.06f,
                            random.nextInt(4) == 0 ? hot(rgb) : pale, 0.85f)
                    .drag(0.92f);
        }
    }

    private static void onForged(FxPayload fx) {
        Vec3 centre = fx.at();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        // Sizes below 0.5 count as 0.5.
        float size = Math.max(0.5f, fx.scale());

        /* A short white flash. */
        Fx.flash(() -> centre, size * 1.8f, 14, hot, 0.95f);

        /* Shockwaves stacked upward, each smaller than the last. */
        Fx.pulse(() -> centre, UP, 0.3f, size * 1.4f, 16, hot, 0.9f);
        Fx.pulse(() -> centre.add(0, 0.5, 0), UP, 0.2f, size * 1.0f, 20, rgb, 0.8f);
        Fx.pulse(() -> centre.add(0, 1.0, 0), UP, 0.1f, size * 0.7f, 24, rgb, 0.6f);

        /* A beam of light climbing up. */
        Fx.beam(centre, centre.add(0, 1.2 * size, 0), 0.35f * size, 16, hot, 0.7f);

        /* Sparks rising from the centre. */
        var random = Fx.random();
        // The spark count grows with size: size 2 asks for 52.
        int count = Fx.count(Math.round(26 * size), 10);
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double speed = random.nextDouble() * 0.35;
            Vec3 from = centre.add(Math.cos(a) * speed, 0, Math.sin(a) * speed);
            Vec3 velocity = new Vec3(Math.cos(a) * 0.04, 0.07 + random.nextDouble() * 0.07,
                    Math.sin(a) * 0.04);
            Fx.mote(from, velocity, 22 + random.nextInt(18),
                            0.07f + random.nextFloat() * 0.07f,
                            random.nextInt(3) == 0 ? hot : rgb, 0.95f)
                    .drag(0.94f);
        }

        /* Larger structures get a crown of stars. */
        if (size > 1) {
            int glints = Fx.count(10, 4);
            for (int i = 0; i < glints; i++) {
                Vec3 high = centre.add(randomInBall(random, 0.7)).add(0, 0.5, 0);
                Fx.mote(high, randomInBall(random, 0.02), 20 + random.nextInt(12), 0.2f, hot, 0.95f)
                        .sprite(Fx.Sprite.STAR)
                        .spin(0.25f);
            }
        }
    }

    /* An unstable foundry: flashes, sparks, side jets and smoke, stronger the closer it is to
     * failing, and a camera shake that fades with distance. */
    private static void foundryUnstable(FxPayload fx) {
        Vec3 mouth = fx.at();
        Vec3 top = fx.to();
        /* A scale above 1.5 marks a full mishap. */
        boolean mishap = fx.scale() > 1.5f;
        /* Otherwise the scale, clamped to 0..1, grades how unstable it is. */
        float loss = Math.clamp(fx.scale(), 0f, 1f);
        int rgb = fx.rgb();
        int hot = hot(rgb);
        int molten = 0xffa640;
        var random = Fx.random();

        // Heat runs from 0.25 at loss 0 to 1 at loss 1, and is always 1 in a mishap. A scale
        // between 1 and 1.5 saturates loss at 1 without counting as a mishap.
        float heat = mishap ? 1f : 0.25f + 0.75f * loss;
        double lift = top.y - mouth.y;
        // When the top sits more than 2.4 above the mouth, the jets start further out from the
        // mouth: 2.55 instead of 1.55.
        double plume = lift > 2.4 ? 2.55 : 1.55;
        Vec3 vent = top.add(0, 0.6, 0);

        /* A flare at the mouth and one above the top. */
        Fx.flash(() -> mouth, 0.8f + 1.4f * heat, 6, random.nextBoolean() ? molten : hot, 0.5f + 0.4f * heat);
        Fx.flash(() -> vent, 0.5f + 1.1f * heat, 5, random.nextBoolean() ? molten : hot, 0.3f + 0.4f * heat);

        /* Sometimes a beam linking mouth and top, never in a full mishap. */
        if (!mishap && random.nextFloat() < 0.4f + 0.5f * loss) {
            // The chance of a beam runs from 0.4 at loss 0 to 0.9 at loss 1.
            Fx.beam(mouth, vent, 0.12f + 0.2f * loss, 5, rgb, 0.35f + 0.4f * loss);
        }

        /* Sparks out of the top, arcing and falling. */
        int sparks = Fx.count(Math.round(mishap ? 40 : 6 + 20 * loss), 3);
        // Loss 0.5 asks for 16 sparks and a mishap for 40.
        for (int i = 0; i < sparks; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double speed = 0.06 + random.nextDouble() * (0.12 + 0.2 * heat);
            Vec3 velocity = new Vec3(Math.cos(a) * speed, 0.25 + random.nextDouble() * (0.2 + 0.35 * heat),
                    Math.sin(a) * speed);
            Fx.spark(vent.add(randomInBall(random, 0.35)), velocity, 14 + random.nextInt(14),
                            0.04f + 0.025f * heat, random.nextInt(3) == 0 ? hot : molten, 0.95f)
                    .gravity(0.045f)
                    .drag(0.95f);
        }

        /* Side jets blowing out of the four faces at the mouth. */
        int jets = Fx.count(Math.round(mishap ? 24 : 2 + 10 * loss), 1);
        for (int i = 0; i < jets; i++) {
            // One of the four horizontal faces. Exactly one of its X and Z steps is nonzero, so
            // `plume` pushes the point out through that face and `along` spreads it across the
            // face within ±(plume − 0.8).
            Direction face = Direction.from2DDataValue(random.nextInt(4));
            double along = (random.nextDouble() * 2 - 1) * (plume - 0.8);
            Vec3 at = mouth.add(face.getStepX() * plume + face.getStepZ() * along,
                    -0.3 + random.nextDouble() * 0.6,
                    face.getStepZ() * plume + face.getStepX() * along);
            double speed = 0.12 + random.nextDouble() * (0.12 + 0.2 * heat);
            Vec3 velocity = new Vec3(face.getStepX() * speed, 0.06 + random.nextDouble() * 0.16,
                    face.getStepZ() * speed);
            Fx.spark(at, velocity, 10 + random.nextInt(10), 0.035f + 0.02f * heat,
                            random.nextInt(3) == 0 ? hot : molten, 0.95f)
                    .gravity(0.05f)
                    .drag(0.94f);
        }

        /* Smoke to carry it off - heavier in a mishap. */
        int smoke = Fx.count(mishap ? 14 : Math.round(1 + 4 * loss), 1);
        for (int i = 0; i < smoke; i++) {
            Vec3 at = vent.add(randomInBall(random, 0.4));
            Vec3 drift = new Vec3(random.nextGaussian() * 0.01, 0.04 + random.nextDouble() * 0.04,
                    random.nextGaussian() * 0.01);
            Fx.smoke(at, drift, 40 + random.nextInt(30), 0.5f + random.nextFloat() * 0.5f,
                            0x2a2420, 0.5f)
                    .rise(0.001f)
                    .drag(0.96f)
                    .grow(2.2f)
                    .glow(molten, 0.3f);
        }

        /* Camera shake, fading out over 32 blocks. */
        double sight = 32;
        // Base strength is 0.5 in a mishap, else 0.08 + 0.32 × loss. It is scaled down linearly to
        // zero at 32 blocks and clamped to 0..0.5. Loss 0.5 at 16 blocks gives 0.24 × 0.5 = 0.12.
        // Past 32 blocks the product is negative and clamps to zero.
        float shake = (float) Math.clamp(
                (mishap ? 0.5 : 0.08 + 0.32 * loss) * (1 - Minecraft.getInstance().gameRenderer.getMainCamera()
                        .getPosition().distanceTo(mouth) / sight), 0, 0.5);
        // Shakes weaker than 0.01 are skipped.
        if (shake > 0.01f) CameraShake.shakeFrom(mouth, 0, shake, 8);
    }

    /* The outline of a box between `at` and `to`, brighter and longer-lived when formed. */
    private static void foundryFrame(FxPayload fx) {
        // The box is grown by 0.04 on every side so the beams sit just outside its faces. This
        // expects `at` to be the lower corner and `to` the upper one.
        Vec3 min = fx.at().subtract(0.04, 0.04, 0.04);
        Vec3 max = fx.to().add(0.04, 0.04, 0.04);
        /* The scale is a flag here, not a size. */
        boolean structure = fx.scale() > 0.5f;
        // Formed structures last 36 ticks at 0.9 alpha with thicker beams. Otherwise the outline
        // lasts 18 ticks at 0.6.
        int life = structure ? 36 : 18;
        float bright = structure ? 0.9f : 0.6f;
        float radius = structure ? 0.28f : 0.18f;

        double[] xs = {min.x, max.x};
        double[] ys = {min.y, max.y};
        double[] zs = {min.z, max.z};
        // Each pass over i and j adds one edge along each axis, so the four passes draw all twelve
        // edges of the box.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                /* Edges along each axis: four for each direction. */
                edge(new Vec3(xs[0], ys[i], zs[j]), new Vec3(xs[1], ys[i], zs[j]), radius, life, fx.rgb(), bright);
                edge(new Vec3(xs[i], ys[0], zs[j]), new Vec3(xs[i], ys[1], zs[j]), radius, life, fx.rgb(), bright);
                edge(new Vec3(xs[i], ys[j], zs[0]), new Vec3(xs[i], ys[j], zs[1]), radius, life, fx.rgb(), bright);
            }
        }
    }

    private static void edge(Vec3 a, Vec3 b, float radius, int life, int rgb, float alpha) {
        /* The rim carries the authored colour and the core is washed toward white. */
        Fx.beam(a, b, radius, life, rgb, alpha * 0.6f);
        // The core is 0.3 of the rim's radius and drawn at full alpha over it.
        Fx.beam(a, b, radius * 0.3f, life, hot(rgb), alpha);
    }

    private static void heroLanding(FxPayload fx) {
        Vec3 panel = fx.at();
        // Weight is at least 1. Cracks and chips grow with it uncapped, while dust and the shake
        // cap it at 5.
        float weight = Math.max(1f, fx.scale());
        // The x of `to` carries the shock reach here, not a position. Anything under 2 is raised
        // to 2.
        float reach = (float) Math.max(2.0, fx.to().x);
        int rgb = fx.rgb();
        int hot = hot(rgb);
        /* The ground effects are delayed one tick. */
        Fx.later(1, () -> {
            Fx.dark(fx.dark());
            Vec3 deck = panel.add(0, 0.06, 0);
            Fx.pulse(() -> deck, UP, 0.3f, reach, 12, hot, 0.9f, Fx.Sprite.SHOCK);
            Fx.pulse(() -> deck, UP, 0.5f, reach * 1.6f, 22, rgb, 0.6f, Fx.Sprite.SHOCK);
            Fx.flash(() -> deck.add(0, 0.25, 0), 1.0f + 0.3f * weight, 6, hot, 0.9f);

            var sideways = Fx.random();
            /* Cracks running out along the ground, each wandering over three segments. */
            int cracks = Fx.count(6 + Math.round(weight), 4);
            for (int i = 0; i < cracks; i++) {
                double ang = sideways.nextDouble() * Mth.TWO_PI;
                Vec3 from = deck;
                double length = 0.8 + sideways.nextDouble() * (0.6 + 0.35 * weight);
                int segments = 3;
                for (int s = 0; s < segments; s++) {
                    // Each segment turns by up to ±0.45 radians from the last and covers a third
                    // of the crack's length. Only the first segment is hot.
                    ang += (sideways.nextDouble() - 0.5) * 0.9;
                    Vec3 to = from.add(Math.cos(ang) * length / segments, 0, Math.sin(ang) * length / segments);
                    Fx.beam(from, to, 0.06f, 12 + sideways.nextInt(7), s == 0 ? hot : rgb, 0.85f);
                    from = to;
                }
                // Marks the far tip of each crack, where `from` ended up.
                Fx.mote(from.add(0, 0.05, 0), new Vec3(0, 0.02, 0), 18 + sideways.nextInt(10),
                        0.05f, rgb, 0.7f).fadeIn(0.3f).drag(0.9f);
            }

            /* Fragments hurled outward, then falling back. */
            int chips = Fx.count(10 + Math.round(3 * weight), 6);
            for (int i = 0; i < chips; i++) {
                double ang = sideways.nextDouble() * Mth.TWO_PI;
                double speed = 0.25 + sideways.nextDouble() * 0.35;
                Vec3 velocity = new Vec3(Math.cos(ang) * speed, 0.06 + sideways.nextDouble() * 0.12,
                        Math.sin(ang) * speed);
                Fx.spark(deck.add(0, 0.1, 0), velocity, 8 + sideways.nextInt(8),
                                0.04f, sideways.nextInt(3) == 0 ? hot : rgb, 0.9f)
                        .gravity(0.04f)
                        .drag(0.9f);
            }

            /* Dust rolling out along the ground, growing as it spreads. */
            int dust = Fx.count(8 + Math.round(6 * Math.min(weight, 5)), 4);
            for (int i = 0; i < dust; i++) {
                double ang = sideways.nextDouble() * Mth.TWO_PI;
                double radius = 0.5 + sideways.nextDouble() * 0.7;
                double speed = 0.25 + sideways.nextDouble() * 0.25;
                Vec3 at = deck.add(Math.cos(ang) * radius, 0.1 + sideways.nextDouble() * 0.2, Math.sin(ang) * radius);
                Fx.smoke(at, new Vec3(Math.cos(ang) * speed, 0.02 + sideways.nextDouble() * 0.03, Math.sin(ang) * speed),
                                30 + sideways.nextInt(30), 0.35f + sideways.nextFloat() * 0.3f,
                                dustColour(sideways), 0.55f)
                        .grow(2f)
                        .drag(0.9f);
            }
        });

        /* Shake fading with distance, with an extra kick very close to the landing. */
        double near = 1.5;
        double distance = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(panel);
        // Falls linearly from 0.3 at the landing to zero at twice the reach. Within 1.5 blocks,
        // 0.1 per unit of weight is added, with weight capped at 5. Reach 2, weight 3 and the
        // camera 1 block away give 0.3 × 0.75 + 0.3 = 0.525.
        float impact = (float) Math.clamp(0.3 * (1 - distance / (reach * 2)), 0, 0.3)
                + (distance < near ? 0.1f * Math.min(weight, 5) : 0);
        if (impact > 0.01f) {
            // Duration is 8 plus twice the capped weight, so weight 3 gives 14 ticks. The shake
            // starts now, a tick ahead of the ground effects.
            CameraShake.shakeFrom(panel, reach + 2, impact, 8 + Math.round(2 * Math.min(weight, 5)));
        }
    }

    /** A fading beam between two points, with motes along it. */
    private static void streak(FxPayload fx) {
        Vec3 from = fx.at();
        Vec3 to = fx.to();
        Fx.beam(from, to, 0.15f, 12, fx.rgb(), 0.8f);
        var random = Fx.random();
        // Two motes per block, truncated and capped at 24. The loop runs to count inclusive, so 5
        // blocks gives count 10 and 11 motes half a block apart.
        int count = (int) Math.min(24, from.distanceTo(to) * 2);
        for (int i = 0; i <= count; i++) {
            // Keeps the divisor at least 1. With the ends under half a block apart, count is 0 and
            // a single mote sits at `from`.
            Vec3 at = from.lerp(to, i / (double) Math.max(1, count));
            Fx.mote(at, randomInBall(random, 0.01), 10 + random.nextInt(8), 0.05f, fx.rgb(), 0.7f);
        }
    }

    /**
     * Camera shake for a vessel impact, fading with distance relative to the vessel's size.
     */
    private static void shake(FxPayload fx) {
        double distance = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(fx.at());
        // Sizes below 12 count as 12.
        float extent = Math.max(12f, fx.scale());
        // Strength is clamped from 1.5 to 1.3 at the impact and reaches zero at 1.5 × 4.5 ×
        // extent. For extent 12 that is 81 blocks, and at 54 blocks the strength is 0.5.
        float strength = (float) Math.clamp(1.5 - distance / (extent * 4.5), 0.0, 1.3);
        if (strength > 0) {
            // Duration grows with strength: 1.3 gives 40 + 39 = 79 ticks, and 0.5 gives 55.
            CameraShake.shakeFrom(fx.at(), impactShakeRange(extent), strength, 40 + Math.round(30 * strength));
        }
    }

    /** How far the shake of an impact of a vessel that size reaches. */
    private static double impactShakeRange(float extent) {
        // Extent 12, the smallest that shake passes, gives a range of 40.
        return 3.0 * extent + 4.0;
    }

    /**
     * A vessel striking the ground: flashes, shock rings, a fireball, dust, smoke and embers,
     * followed by a few smaller delayed fireballs behind the point of impact.
     */
    private static void shipImpact(FxPayload fx) {
        Vec3 panel = fx.at();
        int rgb = fx.rgb();
        boolean storey = fx.dark();
        /* At least 12, whatever size was sent. */
        float haze = Math.max(12f, fx.scale());
        var sideways = Fx.random();
        // Only the horizontal part of `to` is kept. Its raw length biases embers and dirt forward
        // and places the delayed fireballs behind.
        Vec3 along = new Vec3(fx.to().x, 0, fx.to().z);

        /* The impact itself is drawn with normal lighting, whatever the payload's dark bit. */
        Fx.dark(false);

        /* Bright flashes at the point of contact. */
        Fx.flash(() -> panel.add(0, 2.0, 0), haze * 0.9f, 18, 0xfff4e0, 0.95f);
        Fx.flash(() -> panel.add(0, 3.0, 0), haze * 0.7f, 30, 0xff9a40, 0.4f);

        /* Shock rings along the ground, each wider and slower than the last. */
        Vec3 shock = panel.add(0, -0.6, 0);
        Fx.pulse(() -> shock, UP, 1.0f, haze * 0.9f, 12, 0xffffff, 0.9f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> shock, UP, 1.0f, haze * 1.9f, 26, 0xffe2b0, 0.85f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> shock, UP, 2.0f, haze * 3.2f, 44, 0xd8c0a0, 0.5f, Fx.Sprite.SHOCK);
        Fx.pulse(() -> panel.add(0, 2.5, 0), null, 1.0f, haze * 1.3f, 14, 0xffe8c8, 0.6f);

        fireball(panel, haze, 1f, sideways);

        /* Dust blasting outward along the ground. */
        int surge = Fx.count(70, 24);
        for (int i = 0; i < surge; i++) {
            double a = sideways.nextDouble() * Mth.TWO_PI;
            double speed = 0.45 + sideways.nextDouble() * 0.6;
            Vec3 at = shock.add(Math.cos(a) * 3.0, sideways.nextDouble() * 1.2, Math.sin(a) * 3.0);
            Vec3 hurl = new Vec3(Math.cos(a) * speed, 0.02 + sideways.nextDouble() * 0.04, Math.sin(a) * speed);
            Fx.smoke(at, hurl, 60 + sideways.nextInt(50), 1.6f + sideways.nextFloat() * 1.2f,
                            dustColour(sideways), 0.55f)
                    .drag(0.93f)
                    .grow(2.8f);
        }

        /* A long-lived smoke column rising from close in. */
        int column = Fx.count(30, 10);
        for (int i = 0; i < column; i++) {
            Vec3 at = panel.add(randomInBall(sideways, haze * 0.1)).add(0, 1.0 + sideways.nextDouble() * 3, 0);
            Vec3 lift = new Vec3(sideways.nextGaussian() * 0.04, 0.3 + sideways.nextDouble() * 0.3,
                    sideways.nextGaussian() * 0.04);
            Fx.smoke(at, lift, 140 + sideways.nextInt(80), 1.6f + sideways.nextFloat() * 1.2f,
                            0x231f1c, 0.7f)
                    .rise(0.0015f)
                    .drag(0.965f)
                    .grow(3.0f)
                    .glow(0xff7a2a, 0.25f);
        }

        /* Embers thrown up and forward, then settling. */
        int plumes = Fx.count(140, 40);
        for (int i = 0; i < plumes; i++) {
            double a = sideways.nextDouble() * Mth.TWO_PI;
            double lift = 0.2 + sideways.nextDouble() * 0.55;
            Vec3 velocity = new Vec3(Math.cos(a) * lift, 0.55 + sideways.nextDouble() * 0.85, Math.sin(a) * lift)
                    .add(along.scale(0.15));
            Vec3 at = panel.add(randomInBall(sideways, 2.0));
            Fx.mote(at, velocity, 50 + sideways.nextInt(40), 0.1f + sideways.nextFloat() * 0.1f,
                            0xffb060, 0.95f)
                    .sprite(Fx.Sprite.EMBER)
                    .gravity(0.028f)
                    .drag(0.985f)
                    .settle();
        }
        int dirt = Fx.count(40, 12);
        for (int i = 0; i < dirt; i++) {
            Vec3 velocity = new Vec3(sideways.nextGaussian() * 0.35, 0.4 + sideways.nextDouble() * 0.7,
                    sideways.nextGaussian() * 0.35).add(along.scale(0.2));
            Vec3 at = panel.add(randomInBall(sideways, 2.0));
            Fx.smoke(at, velocity, 34 + sideways.nextInt(20), 0.35f + sideways.nextFloat() * 0.35f,
                            0x3b2e22, 0.9f)
                    .drag(0.985f)
                    .grow(1.4f);
        }

        /* The payload's own colour, drawn with its dark bit restored. */
        Fx.dark(storey);
        Fx.flash(() -> panel.add(0, 1.5, 0), haze * 0.45f, 34, rgb, 0.8f);

        int residual = Fx.count(56, 16);
        for (int i = 0; i < residual; i++) {
            Vec3 at = panel.add(randomInBall(sideways, 2.5));
            Vec3 scatter = randomInBall(sideways, 0.3).add(0, 0.22, 0);
            Fx.mote(at, scatter, 30 + sideways.nextInt(24), 0.14f + sideways.nextFloat() * 0.12f, rgb, 0.9f)
                    .gravity(0.01f)
                    .drag(0.95f);
        }
        // Cleared again so the residual motes are the only part drawn with the dark bit. The
        // delayed fireballs below clear it themselves, since they run outside this call.
        Fx.dark(false);

        /* A few smaller, delayed fireballs behind the point of impact. */
        {
            // Three or four catches. Delays are 6 + 7i plus 0..4 ticks, so for i = 0..3 they fall
            // in 6-10, 13-17, 20-24 and 27-31 ticks and never overlap.
            int catches = 3 + sideways.nextInt(2);
            for (int i = 0; i < catches; i++) {
                // along is not normalised, so its length sets how far behind the impact these
                // land. The ball offset spreads them by up to 0.18 haze, and they sit one block
                // up.
                Vec3 at = panel.add(along.scale(-haze * (0.15 + 0.5 * sideways.nextDouble()))).add(randomInBall(sideways, haze * 0.18)).add(0, 1.0, 0);
                float heat = 0.35f + sideways.nextFloat() * 0.25f;
                int delay = 6 + i * 7 + sideways.nextInt(5);
                Fx.later(delay, () -> {
                    // Runs ticks after play has returned, so the flag is set explicitly rather
                    // than inherited.
                    Fx.dark(false);
                    Fx.flash(() -> at, haze * 0.7f * heat, 14, 0xffe0b0, 0.85f);
                    Fx.pulse(() -> at.add(0, -0.8, 0), UP, 0.5f, haze * 1.2f * heat, 16, 0xffd8a0, 0.6f, Fx.Sprite.SHOCK);
                    fireball(at, haze, heat, Fx.random());
                    // Fires only when the camera is within three hazes of this fireball. The shake
                    // is still sent from the original impact point with the impact's range. Haze
                    // 12 gives 36 blocks to trigger and a range of 40.
                    if (Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(at) < haze * 3.0) {
                        CameraShake.shakeFrom(panel, impactShakeRange(haze), 0.7f * heat, 18);
                    }
                });
            }
        }
    }

    /**
     * A fireball: a hot core, a body of flames darkening toward the rim, taller flames rising
     * from it, and dark smoke above.
     */
    private static void fireball(Vec3 centre, float haze, float heat, RandomSource sideways) {
        // The radius scales with haze and heat: haze 12 at heat 1 gives 1.44 blocks, and at heat
        // 0.5 gives 0.72.
        float radius = haze * 0.12f * heat;
        // Sprite size and push scale from 0.5 at no heat to 1.1 at heat 1.
        float scale = 0.5f + heat * 0.6f;
        Vec3 core = centre.add(0, 1.0, 0);

        /* The core: hot, white, pushed outward but not far. */
        int cores = Fx.count(Math.round(24 * heat), 6);
        for (int i = 0; i < cores; i++) {
            Vec3 from = randomInBall(sideways, 1.0);
            Vec3 rush = from.scale(0.25 * scale).add(0, 0.08, 0);
            Fx.mote(core.add(from.scale(radius * 0.5)), rush, 8 + sideways.nextInt(6),
                            (2 + sideways.nextFloat() * 1.6f) * scale,
                            Spectrum.Palette.mix(0xffe8b0, 0xffffff, sideways.nextFloat()), 0.9f)
                    .sprite(Fx.Sprite.FLAME)
                    .drag(0.86f)
                    .spin(0.08f);
        }

        /* The body: a sphere pushed more outward than up, darkening toward the rim. */
        int body = Fx.count(Math.round(90 * heat), 14);
        for (int i = 0; i < body; i++) {
            Vec3 from = randomInBall(sideways, 1.0);
            double r = from.length();
            // The horizontal push of 0.42 outweighs the vertical 0.22. The absolute y and the
            // constant lift keep the lower half rising too.
            Vec3 push = new Vec3(from.x * 0.42, Math.abs(from.y) * 0.22 + 0.10, from.z * 0.42).scale(scale);
            /* The further out, the darker the flame. */
            int colour = Spectrum.Palette.mix(0xffc060, 0xc8380e, (float) Math.min(1, r * 0.9 + sideways.nextDouble() * 0.3));
            Fx.mote(core.add(from.scale(radius)), push, 14 + sideways.nextInt(20),
                            (1.3f + sideways.nextFloat() * 2f) * scale, colour, 0.9f)
                    .sprite(sideways.nextBoolean() ? Fx.Sprite.FLAME : Fx.Sprite.TONGUE)
                    .drag(0.89f)
                    .spin(0.05f)
                    .fadeIn(0.1f);
        }

        /* Taller flames rising from the top. */
        int flame = Fx.count(Math.round(36 * heat), 8);
        for (int i = 0; i < flame; i++) {
            double a = sideways.nextDouble() * Mth.TWO_PI;
            double r = sideways.nextDouble() * 0.16;
            Vec3 push = new Vec3(Math.cos(a) * r, 0.5 + sideways.nextDouble() * 0.35, Math.sin(a) * r).scale(scale);
            Fx.mote(core.add(randomInBall(sideways, radius * 0.5)).add(0, 0.5, 0), push,
                            18 + sideways.nextInt(14), (1.6f + sideways.nextFloat() * 1.8f) * scale,
                            fireColour(sideways), 0.88f)
                    .sprite(Fx.Sprite.FLAME)
                    .drag(0.9f)
                    .spin(0.04f);
        }

        /* Dark smoke above, lit from below. */
        int cloud = Fx.count(Math.round(18 * heat), 5);
        for (int i = 0; i < cloud; i++) {
            Vec3 from = randomInBall(sideways, 1.0);
            Vec3 drift = new Vec3(from.x * 0.16, 0.28 + sideways.nextDouble() * 0.25, from.z * 0.16).scale(scale);
            Fx.smoke(core.add(from.scale(radius)).add(0, 1.5, 0), drift, 90 + sideways.nextInt(60),
                            (1.6f + sideways.nextFloat() * 1.4f) * scale, 0x2a2420, 0.7f)
                    .rise(0.0012f)
                    .drag(0.96f)
                    .grow(2.8f)
                    .glow(0xff8a30, 0.35f);
        }
    }

    static BeamRenderer.Colours colours(FxPayload fx) {
        return BeamRenderer.Colours.of(fx.rgb(), fx.dark());
    }

    /**
     * Runs the flare after the given ticks when a caster is drawn, otherwise at once.
     */
    static void arrival(@Nullable Player caster, FxPayload fx, Runnable flare, int ticks) {
        if (caster != null && ticks > 0) {
            // The delayed flare runs after play has already cleared the dark flag, so the
            // payload's bit is applied again first. With no caster, or with ticks of zero or less,
            // the flare runs at once in the current state.
            Fx.later(ticks, () -> {
                Fx.dark(fx.dark());
                flare.run();
            });
            return;
        }
        flare.run();
    }

    @Nullable
    private static Player source(FxPayload fx) {
        ClientLevel level = Minecraft.getInstance().level;
        // A negative id means no source. An entity that is absent on this client, or is not a
        // player, gives null, which the presets treat as having no caster.
        return fx.source() >= 0 && level != null
                && level.getEntity(fx.source()) instanceof Player person ? person : null;
    }

    /**
     * The player's hand while they are known, otherwise the given point.
     */
    private static Supplier<Vec3> fist(@Nullable Player caster, Vec3 fallback) {
        return caster != null ? RingEffects.follow(caster) : () -> fallback;
    }

    private static float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    /**
     * An electric line between two points: two arcs, sparks at both ends, and a flash where it lands.
     */
    private static void shock(FxPayload fx) {
        Vec3 from = fx.at();
        Vec3 to = fx.to();
        int rgb = fx.rgb();
        int hot = hot(rgb);
        Vec3 span = to.subtract(from);
        // When the ends nearly coincide, the sparks fall back to pointing straight down.
        Vec3 away = span.lengthSqr() > 1.0e-4 ? span.normalize() : new Vec3(0, -1, 0);

        /* A hot arc and a coloured one over it. */
        ShipBlockFx.arc(from, to, hot, 4);
        ShipBlockFx.arc(from, to, rgb, 3);

        /* Sparks at both ends, facing along the line. */
        ShipBlockFx.sparks(from, away, rgb, Fx.count(14, 5), 0.14);
        ShipBlockFx.sparks(to, away.scale(-1), rgb, Fx.count(10, 4), 0.1);

        Fx.flash(() -> to, 1.0f, 6, hot, 0.8f);
    }

    /** A scrape: a brief spray of sparks toward `to`, and a small flash. */
    private static void grind(FxPayload fx) {
        Vec3 at = fx.at();
        Vec3 back = fx.to().subtract(at);
        // Points from `at` toward `to`. When the two nearly coincide, the sparks go straight up.
        Vec3 away = back.lengthSqr() > 1.0e-4 ? back.normalize() : new Vec3(0, 1, 0);
        int rgb = fx.rgb();
        ShipBlockFx.sparks(at, away, hot(rgb), Fx.count(9, 4), 0.12);
        ShipBlockFx.sparks(at, away, rgb, Fx.count(6, 3), 0.08);

        Fx.flash(() -> at, 0.5f, 4, hot(rgb), 0.6f);
    }

    // ===== Small shared parts =================================================================

    /**
     * The same hue driven toward white.
     */
    private static int hot(int rgb) {
        return Spectrum.Palette.mix(rgb, 0xffffff, 0.55f);
    }

    /** Fire's own range, fixed rather than taken from the authored colour. */
    private static int fireColour(RandomSource random) {
        return Spectrum.Palette.mix(0xff5a1a, 0xffe6a0, random.nextFloat());
    }

    /** A range of earthy dust colours. */
    private static int dustColour(RandomSource random) {
        return Spectrum.Palette.mix(0x6e5c48, 0x8a8580, random.nextFloat());
    }

    /* A uniformly random point inside a ball, by rejection sampling. */
    private static Vec3 randomInBall(RandomSource random, double radius) {
        double x, y, z;
        do {
            x = random.nextDouble() * 2 - 1;
            y = random.nextDouble() * 2 - 1;
            z = random.nextDouble() * 2 - 1;
        } while (x * x + y * y + z * z > 1);
        return new Vec3(x * radius, y * radius, z * radius);
    }
}
