package io.github.priteto.createlanterns.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.priteto.createlanterns.client.ShoulderAnchors;
import io.github.priteto.createlanterns.client.fx.CombinedBeams;
import io.github.priteto.createlanterns.client.fx.ShoulderBeamsClient;
import io.github.priteto.createlanterns.config.ShoulderLaserSettings;
import io.github.priteto.createlanterns.ring.ShoulderAim;
import io.github.priteto.createlanterns.weapon.laser.BeamIds;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserReach;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Collects the shoulder rifles' beams, charging orbs and fading trails into render shots each
 *  frame; in first person the shots are re-anchored to the view. */
public final class ShoulderShots {
    public static final double TRACED = 64.0;

    /** Length over which a joining beam's colours change into the combined beam's. */
    public static final float FEED_CHANGE = 1.5F;

    /** Narrowest a beam's mouth is drawn. */
    public static final float MOUTH_LEAST = 0.1F;

    /**
     * Multiplied by a rifle id or family so that neighbouring ids give far-apart seeds; long
     * multiplication wraps on overflow, so every id still yields a seed.
     */
    private static final long SEEDED = -7046029254386353131L;

    private static final double LEAST_SCALE = 1.0e-3;

    private static int drawn;
    private static int charging;
    private static int joined;

    /** Fading trail shots drawn this frame. */
    private static int fading;

    /** First-person shots anchored to the view this frame. */
    private static int anchored;
    private static float widest;

    /** The widest the combined beams drew this frame. */
    private static float combinedWidest;

    /** The slimmest an anchored shot drew where it enters the view, and the widest one drew
     *  across the view's middle. */
    private static float enteringWidth;
    private static float widestInMiddle;

    /** Body colours of the shots drawn this frame. */
    private static final Set<Integer> COLOURS = new HashSet<>();

    /** Charging orbs gathered this frame, drawn separately by {@link #charging}. */
    private static final List<Orb> ORBS = new ArrayList<>();

    /** One charging orb; the scale is applied around the muzzle when it is drawn. */
    private record Orb(BeamRenderer.Shot shot, Vec3 muzzle, float scale) {}

    private ShoulderShots() {}

    public static int drawn() {
        return drawn;
    }

    public static int charging() {
        return charging;
    }

    public static int joined() {
        return joined;
    }

    public static int fading() {
        return fading;
    }

    public static int anchored() {
        return anchored;
    }

    public static float widest() {
        return widest;
    }

    public static float combinedWidest() {
        return combinedWidest;
    }

    /** The slimmest an anchored shot drew where it enters the view; zero while none was drawn. */
    public static float enteringWidth() {
        // Hides the Float.MAX_VALUE starting value set in gather, so callers never see it.
        return anchored == 0 ? 0.0F : enteringWidth;
    }

    /** The widest an anchored shot drew across the view's middle. */
    public static float widestInMiddle() {
        return widestInMiddle;
    }

    public static Set<Integer> colours() {
        // A copy, so callers cannot change the live set and are not affected when the next gather
        // clears it.
        return Set.copyOf(COLOURS);
    }

    /** Collects this frame's shoulder beams, combined beams and fading trails into the frame's near
     *  shots, and keeps the charging orbs for {@link #charging}. */
    public static void gather(BeamRenderer.Frame frame, Camera camera, float partialTick) {
        drawn = 0;
        charging = 0;
        joined = 0;
        fading = 0;
        anchored = 0;
        widest = 0;
        combinedWidest = 0;
        // Starts at the largest float so the first anchored measurement always wins the Math.min
        // below; enteringWidth() reports zero instead while nothing was anchored.
        enteringWidth = Float.MAX_VALUE;
        widestInMiddle = 0;
        COLOURS.clear();
        // Orbs are cleared here as well as after charging(...), so orbs from a frame where
        // charging(...) never ran are not drawn a frame late.
        ORBS.clear();

        ClientLevel level = Minecraft.getInstance().level;
        // The counters are already reset, so with no level every getter reads zero and no orbs are
        // left over.
        if (level == null) {
            return;
        }

        Vec3 eye = camera.getPosition();
        Vector3f view = camera.getLookVector();
        Vec3 look = new Vec3(view.x(), view.y(), view.z());
        ShoulderLaserSettings settings = ShoulderBeamsClient.settings();
        LaserBeam.Shape shape = ShoulderBeamsClient.shape();
        double half = shape.halfWidth();
        double combinedHalf = ShoulderBeamsClient.combinedHalf(shape);
        ShoulderView.Lens lens = lens(camera);

        for (ShoulderBeamsClient.Bearer bearer : ShoulderBeamsClient.bearers(level)) {
            Player player = ShoulderBeamsClient.player(level, bearer);
            if (player == null) {
                continue;
            }
            // Squared distances avoid a square root; 64 blocks here equals 4096 squared.
            boolean near = player.position().distanceToSqr(eye) <= TRACED * TRACED;
            ShoulderAim.Sight sight = ShoulderBeamsClient.sight(player, partialTick);
            ShoulderBeamsClient.Geometry geometry =
                    ShoulderBeamsClient.geometry(level, player, bearer, partialTick, sight, near);
            BeamRenderer.Colours blend = bearer.blend();
            ShoulderAim.Body body = ShoulderAnchors.body(player, partialTick);
            float scale = (float) body.scale();
            boolean own = ShoulderAnchors.firstPerson(player);

            for (int side = 0; side < 2; side++) {
                ShoulderBeamsClient.Rifle rifle = bearer.rifle(side);
                ShoulderAim.Pose pose = geometry.poses()[side];
                if (rifle == null || pose == null) {
                    continue;
                }
                BeamRenderer.Colours colours = rifle.colours();
                float roll = ShoulderAim.roll(body, side);
                /* Whether this rifle would block our own first-person view. */
                boolean hidden = own && ShoulderLaserLayer.blocksView(
                        eye, look, pose.muzzle(), pose.aim(), scale);

                if (!rifle.firing()) {
                    /* Charging orbs are kept and drawn later, in charging(...). */
                    if (!hidden) {
                        // Game time is a long tick count, so the difference is in ticks plus the
                        // partial tick; the build call clamps it at zero.
                        float age = level.getGameTime() - rifle.since() + partialTick;
                        float charged = ShoulderBeamsClient.chargeShare(
                                bearer, rifle, level.getGameTime(), partialTick);
                        Matrix4f barrel = ShoulderLaserLayer.frame(
                                pose.muzzle(), pose.aim(), roll, 1.0F, -1.0F, eye);
                        // Built with scale 1.0 in its barrel frame because charging(...) scales
                        // each orb about its muzzle; passing the body scale here as well would
                        // scale it twice.
                        BeamRenderer.Shot orb = BeamRenderer.build(pose(pose.muzzle(), pose.aim(), eye),
                                barrel, false, Math.max(0.0F, age), charged, 1.0F, 0.0, false,
                                rifle.id() * SEEDED, settings.blastRadius(),
                                ShoulderBeamsClient.chargeTicks(bearer, rifle), true,
                                LaserRifleRenderer.Join.NONE, colours, true);
                        ORBS.add(new Orb(orb, pose.muzzle(), scale));
                        charging++;
                    }
                    continue;
                }

                double length = geometry.lengths()[side];
                // A rifle that fires but has no length this frame draws nothing.
                if (length <= 0.0) {
                    continue;
                }
                float age = rifle.age(level, partialTick);
                Vec3 from = pose.muzzle();
                Vec3 aim = pose.aim();
                Vec3 end = from.add(aim.scale(length));
                double reach = length;
                ShoulderView.Beam seen = null;

                // In first person the beam is redrawn from a view anchor to the same world end
                // point, so it does not start at a rifle the camera sits beside; if no seen beam
                // results, the muzzle values stay.
                if (own) {
                    Vec3 anchor = ShoulderView.anchor(lens, ShoulderAim.sideSign(body.mainRight(), side));
                    seen = ShoulderView.beam(
                            lens, anchor, clear(level, eye, anchor), end, half);
                    if (seen != null) {
                        from = seen.from();
                        aim = seen.aim();
                        reach = seen.length();
                    }
                }

                /* How this beam meets the combined beam, if at all. */
                LaserRifleRenderer.Join join;
                // Order matters: a joining bearer feeds the combined beam, otherwise a finite cut
                // means the beam feeds another bearer's knot, otherwise it has no join.
                if (geometry.joining()) {
                    join = LaserRifleRenderer.join(true, sight.look(), combinedHalf, 2.0F,
                            aim, half, 1.0F, blend);
                } else if (Double.isFinite(geometry.cuts()[side])) {
                    join = LaserRifleRenderer.joinInto(
                            CombinedBeams.knotOf(rifle.id()), aim, half, 1.0F, partialTick);
                } else {
                    join = LaserRifleRenderer.Join.NONE;
                }

                /* No barrel is drawn where it would block our own view. */
                Matrix4f barrel = hidden ? null
                        : ShoulderLaserLayer.frame(pose.muzzle(), pose.aim(), roll, scale, -1.0F, eye);
                BeamRenderer.Shot shot = BeamRenderer.build(pose(from, aim, eye), barrel, true,
                        age, 1.0F, 1.0F, reach, geometry.lands()[side],
                        rifle.id() * SEEDED, settings.blastRadius(),
                        ShoulderBeamsClient.chargeTicks(bearer, rifle), age,
                        0.0F, 0.0F, 1.0F, half, 0.0, 0.0F, true, join, colours, true);

                /* While joining, the beam's colours change into the combined beam's near its end. */
                BeamRenderer.Paint paint = geometry.joining() ? feeding(shot, colours, blend) : null;
                // The paint is taken from the shot before reshaping, so the colour change follows
                // the built length.
                shot = seen == null ? narrowed(shot, shape, paint)
                        : firstPerson(shot, seen, half, ShoulderView.spot(lens, end, shot.blast()), paint);
                if (shot.shows()) {
                    frame.near().add(shot);
                    drawn++;
                    if (seen != null) {
                        anchored++;
                        /* Measure the shot's outer width on screen. */
                        BeamRenderer.Shot drawnShot = shot;
                        // The lambda needs an effectively final copy because shot is reassigned
                        // above.
                        ShoulderView.Width outer = along -> drawnShot.wideAt(along) * drawnShot.shell();
                        enteringWidth = Math.min(enteringWidth,
                                ShoulderView.enteringWidth(lens, from, aim, shot.length(), outer));
                        widestInMiddle = Math.max(widestInMiddle, ShoulderView.widestInMiddle(
                                lens, from, aim, shot.length(), outer));
                    }
                    // The width is measured at the far end of the shot.
                    widest = Math.max(widest, shot.wideAt(shot.length()));
                    COLOURS.add(colours.body());
                }
            }

            // The combined beam needs both a join and a positive length.
            if (geometry.joining() && geometry.combined() > 0.0) {
                float age = bearer.joinAge(level, partialTick);
                // A feeds value of zero means the combined beam joins nothing further.
                LaserRifleRenderer.Join join = geometry.feeds() != 0L
                        ? LaserRifleRenderer.joinInto(
                        geometry.feeds(), sight.look(), combinedHalf, 2.0F, partialTick)
                        : LaserRifleRenderer.Join.NONE;
                // The bearer family seeds the combined beam, so it does not depend on either
                // rifle's id; it is built at power 2 with its blast grown to match.
                BeamRenderer.Shot shot = BeamRenderer.build(pose(geometry.point(), sight.look(), eye),
                        null, true, age, 2.0F, 2.0F, geometry.combined(), geometry.combinedLands(),
                        bearer.family() * SEEDED, settings.blastRadius() * LaserBeam.grow(2.0F), 0,
                        age, 0.0F, 0.0F, 1.0F, combinedHalf, half, 0.0F, false, join, blend, true);
                /* In first person the combined beam is capped at the view's tip width. */
                if (own) {
                    Vec3 end = geometry.point().add(sight.look().scale(geometry.combined()));
                    shot = endOn(shot, ShoulderView.tip(lens, geometry.point(), half),
                            ShoulderView.spot(lens, end, shot.blast()));
                }
                if (shot.shows()) {
                    frame.near().add(shot);
                    joined++;
                    combinedWidest = Math.max(combinedWidest, shot.wideAt(shot.length()));
                    COLOURS.add(blend.body());
                }
            }
        }

        for (ShoulderBeamsClient.Fade fade : ShoulderBeamsClient.fades(level)) {
            BeamRenderer.Shot shot = winding(level, fade, shape, eye, lens, ownAnchor(level, fade, lens), partialTick);
            if (shot != null) {
                frame.near().add(shot);
                fading++;
            }
        }
    }

    /** Draws the gathered charging orbs, each scaled around its muzzle, then clears them. */
    public static void charging(
            Camera camera, float partialTick, Vector3f left, Vector3f up) {
        if (ORBS.isEmpty()) {
            return;
        }
        Vec3 eye = camera.getPosition();
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        for (Orb orb : ORBS) {
            float x = (float) (orb.muzzle().x - eye.x);
            float y = (float) (orb.muzzle().y - eye.y);
            float z = (float) (orb.muzzle().z - eye.z);
            stack.pushMatrix();
            // Translate, scale, translate back scales about the muzzle in eye-relative space; with
            // scale 0.5, a point 1 block past the muzzle ends 0.5 blocks past it while the muzzle
            // stays put.
            stack.translate(x, y, z).scale(orb.scale()).translate(-x, -y, -z);
            RenderSystem.applyModelViewMatrix();
            // The finally pops the pushed matrix and re-applies the stack even if drawing throws,
            // so later rendering does not inherit the orb's scale.
            try {
                BeamRenderer.draw(List.of(orb.shot()), List.of(), left, up);
            } finally {
                stack.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
        }
        // Cleared so the same orbs are not drawn again before the next gather.
        ORBS.clear();
    }

    /** The view anchor for a fading, non-combined beam from the local player's own rifle while in
     *  first person; null otherwise. */
    @Nullable
    private static Vec3 ownAnchor(ClientLevel level, ShoulderBeamsClient.Fade fade, ShoulderView.Lens lens) {
        Player local = Minecraft.getInstance().player;
        // Only the local player's own, non-combined trails in the same level are re-anchored,
        // matching how live shots are treated.
        if (!fade.combined()
                && local != null
                && local.level() == level
                && BeamIds.bearerOf(fade.id()) == BeamIds.bearer(local.getUUID())
                && ShoulderAnchors.firstPerson(local)) {
            return ShoulderView.anchor(lens, ShoulderAnchors.sign(local, BeamIds.side(fade.id())));
        }
        return null;
    }

    /** One fading trail shot, or null once it has faded out or is too far from the eye. */
    @Nullable
    private static BeamRenderer.Shot winding(ClientLevel level, ShoulderBeamsClient.Fade fade,
            LaserBeam.Shape shape, Vec3 eye, ShoulderView.Lens lens, @Nullable Vec3 anchor, float partialTick) {
        LaserBeam.Last beam = fade.beam();
        Vec3 from = beam.muzzle();
        Vec3 aim = beam.aim();
        Vec3 end = from.add(aim.scale(beam.reach()));
        double reach = beam.reach();
        /* Our own trails are re-anchored to the view like live shots. */
        ShoulderView.Beam seen = anchor == null ? null
                : ShoulderView.beam(lens, anchor, clear(level, eye, anchor), end, beam.halfWidth());
        if (seen != null) {
            from = seen.from();
            aim = seen.aim();
            reach = seen.length();
        }
        // Trails whose nearest point is more than 256 blocks from the eye are skipped.
        if (LaserBeam.nearest(from, aim, reach, eye).distanceToSqr(eye) > 256.0 * 256.0) {
            return null;
        }

        float since = fade.since(level, partialTick);
        float speed = fade.speed();
        float last = (float) reach;
        float tail = speed * since;
        // The spot stays full until the tail has run the whole length, at last / speed ticks, then
        // fades over 5 ticks; with reach 20 and speed 4 it is full up to tick 5, half at 7.5 and
        // gone at 10.
        float spot = beam.lands() ? 1.0F - Mth.clamp((since - last / speed) / 5.0F, 0.0F, 1.0F) : 0.0F;
        // A trail ends only once its tail has swept the whole length and its spot has faded; a
        // trail that does not land has no spot.
        if (tail >= last && spot <= 0.0F) {
            return null;
        }
        // The tail is capped at the reach, and softness rises from 0 to 1 over the first 4 ticks.
        BeamRenderer.Shot shot = BeamRenderer.build(
                pose(from, aim, eye), null, true, beam.age() + since, beam.power(), beam.power(), reach,
                beam.lands(), beam.rifle() * SEEDED,
                ShoulderBeamsClient.settings().blastRadius() * LaserBeam.grow(beam.power()),
                0, beam.age(), tail >= last ? last : tail, Mth.clamp(since / 4.0F, 0.0F, 1.0F),
                spot, beam.halfWidth(), beam.neck(), 0.0F, false, LaserRifleRenderer.Join.NONE,
                fade.colours(), true);
        /* Combined trails are drawn as built. */
        if (fade.combined()) {
            return shot;
        }
        return seen == null ? narrowed(shot, shape, null)
                : firstPerson(shot, seen, beam.halfWidth(), ShoulderView.spot(lens, end, shot.blast()), null);
    }

    /** How much of the way from the eye to the anchor is clear of blocks. */
    static double clear(ClientLevel level, Vec3 eye, Vec3 anchor) {
        Vec3 way = anchor.subtract(eye);
        double far = way.length();
        // Written as a negation so a NaN distance also counts as clear; an anchor within 0.05 of
        // the eye is treated as fully clear.
        if (!(far > 0.05)) {
            return 1.0;
        }
        return ShoulderView.kept(far, LaserReach.length(level, eye, way.scale(1.0 / far), far));
    }

    /** The camera's lens, taken from the projection matrix or, failing that, from the FOV setting
     *  and the window's shape. */
    static ShoulderView.Lens lens(Camera camera) {
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        // A perspective projection's m11 is 1 / tan(half vertical FOV), so this gives that tangent
        // directly; a 70 degree FOV gives about 0.70.
        double tall = projection.m11() > LEAST_SCALE ? 1.0 / projection.m11()
                : Math.tan(Math.toRadians(
                Minecraft.getInstance().options.fov().get()) / 2.0);
        // The fallback uses the window's aspect ratio, and the height floor of 1 avoids division
        // by zero on a zero-height window.
        double wide = projection.m00() > LEAST_SCALE ? 1.0 / projection.m00()
                : tall * Minecraft.getInstance().getWindow().getWidth()
                / Math.max(1.0, Minecraft.getInstance().getWindow().getHeight());
        Vector3f look = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();
        // The lens takes a right vector, so the camera's left vector is negated.
        return new ShoulderView.Lens(camera.getPosition(), new Vec3(look.x(), look.y(), look.z()),
                new Vec3(up.x(), up.y(), up.z()), new Vec3(-left.x(), -left.y(), -left.z()), wide, tall);
    }

    /** Paint changing the shot's colours into the given ones over the last stretch of its length. */
    static BeamRenderer.Paint feeding(BeamRenderer.Shot shot, BeamRenderer.Colours colours, BeamRenderer.Colours into) {
        // The change ends past the shot's end and begins 1.5 before it, but never before the
        // shot's start; with length 10, past 0.5 and start 0 it runs from 8.5 to 10.5.
        float to = shot.length() + shot.ends().past();
        float from = Math.max(shot.start(), shot.length() - FEED_CHANGE);
        // Math.min keeps the start no later than the end when the shot is shorter than the
        // stretch.
        return BeamRenderer.Paint.change(colours, into, Math.min(from, to), to, true);
    }

    /** The shot reshaped to the given beam shape, with its mouth no narrower than
     *  {@link #MOUTH_LEAST}; a given paint replaces the shot's own. */
    public static BeamRenderer.Shot narrowed(BeamRenderer.Shot shot, LaserBeam.Shape shape, @Nullable BeamRenderer.Paint paint) {
        float shell = shot.shell();
        float taper = (float) shape.taper();
        float neckWide = (float) shape.neckWide() / shell;
        float neckTall = (float) shape.neckTall() / shell;
        // The neck sizes are divided by the shell and the mouth multiplied by it; the mouth is
        // never narrower than MOUTH_LEAST.
        float mouth = Math.max(MOUTH_LEAST, (float) LaserBeam.widen(neckTall, shot.half(), 0.0, taper) * shell);
        return new BeamRenderer.Shot(shot.pose(), shot.barrel(), shot.orb(), shot.firing(), shot.age(),
                shot.charged(), shot.over(), shot.flow(), shot.half(), neckWide, neckTall, taper, shell, 0.0F,
                shot.near(), shot.far(), shot.open(), shot.lands(), shot.seed(), shot.beat(), shot.gather(),
                shot.blast(), shot.tail(), shot.softness(), shot.drain(), shot.spot(), shot.ends(),
                paint == null ? shot.paint() : paint, shot.shown(), mouth, 0.0F, 0.0F);
    }

    /** The shot as seen from the view anchor in first person, without its ball; a given paint
     *  replaces the shot's own. */
    public static BeamRenderer.Shot firstPerson(
            BeamRenderer.Shot shot, ShoulderView.Beam seen, double half, double blast,
            @Nullable BeamRenderer.Paint paint) {
        /* Scale the seen widths by the shot's share of the base half width, never above one. */
        float grown = half > 0.0 ? Math.min(1.0F, (float) (shot.half() / half)) : 1.0F;
        // With shot half 0.05 and base half 0.1 the seen widths are halved; a zero base half
        // leaves them unscaled.
        float start = (float) seen.start() * grown;
        float slope = (float) seen.slope() * grown;
        // All three widths take the seen start width with taper 0 and ball 0; the slope and
        // narrowing come from the seen beam.
        return new BeamRenderer.Shot(shot.pose(), shot.barrel(), shot.orb(), shot.firing(), shot.age(),
                shot.charged(), shot.over(), shot.flow(), start, start, start, 0.0F, shot.shell(), 0.0F,
                shot.near(), shot.far(), shot.open(), shot.lands(), shot.seed(), shot.beat(), shot.gather(),
                (float) blast, shot.tail(), shot.softness(), shot.drain(), shot.spot(), shot.ends(),
                paint == null ? shot.paint() : paint, shot.shown(),
                start * shot.shell(), slope, (float) seen.narrows());
    }

    /** The shot narrowed to the tip width where it would start wider, with the given blast. */
    static BeamRenderer.Shot endOn(BeamRenderer.Shot shot, double tip, double blast) {
        // Widths are replaced only when the shot starts wider than the tip; the blast is always
        // replaced.
        boolean narrows = shot.wideAt(0.0F) > tip;
        float half = narrows ? (float) tip : shot.half();
        float neckWide = narrows ? (float) tip : shot.neckWide();
        float neckTall = narrows ? (float) tip : shot.neckTall();
        return new BeamRenderer.Shot(shot.pose(), shot.barrel(), shot.orb(), shot.firing(), shot.age(),
                shot.charged(), shot.over(), shot.flow(), half, neckWide, neckTall, shot.taper(), shot.shell(),
                shot.ball(),
                shot.near(), shot.far(), shot.open(), shot.lands(), shot.seed(), shot.beat(), shot.gather(),
                (float) blast, shot.tail(), shot.softness(), shot.drain(), shot.spot(), shot.ends(),
                shot.paint(), shot.shown(), shot.mouth(),
                0.0F, 0.0F);
    }

    /** The render pose at the muzzle, relative to the eye, turned along the aim. */
    public static Matrix4f pose(Vec3 muzzle, Vec3 aim, Vec3 eye) {
        // Positions are relative to the eye, and the final offset is applied after the rotation,
        // so it lies along the aim's axes.
        Quaternionf turn = turn(aim);
        return new Matrix4f()
                .translate((float) (muzzle.x - eye.x), (float) (muzzle.y - eye.y), (float) (muzzle.z - eye.z))
                .rotate(turn)
                .translate(-0.5f, -0.5f, 1.0f);
    }

    /** The yaw and pitch rotation that faces along the aim. */
    public static Quaternionf turn(Vec3 aim) {
        double flat = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        // A vertical aim has no defined yaw, so yaw 0 is used; yaw 0 faces negative Z, and aim (1,
        // 0, 0) gives minus 90 degrees.
        float yaw = flat < 1.0e-6 ? 0.0f : (float) Math.atan2(-aim.x, -aim.z);
        float pitch = (float) Math.atan2(aim.y, flat);
        // Pitch is applied before yaw, and a positive aim.y tilts the forward axis upward.
        return new Quaternionf().rotationY(yaw).rotateX(pitch);
    }
}
