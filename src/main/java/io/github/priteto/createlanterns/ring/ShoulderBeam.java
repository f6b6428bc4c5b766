package io.github.priteto.createlanterns.ring;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.config.ShoulderLaserSettings;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.laser.BeamIds;
import io.github.priteto.createlanterns.weapon.laser.BeamLights;
import io.github.priteto.createlanterns.weapon.laser.BeamMeeting;
import io.github.priteto.createlanterns.weapon.laser.BeamRules;
import io.github.priteto.createlanterns.weapon.laser.BeamSource;
import io.github.priteto.createlanterns.weapon.laser.BeamTrack;
import io.github.priteto.createlanterns.weapon.laser.LaserBeam;
import io.github.priteto.createlanterns.weapon.laser.LaserMelt;
import io.github.priteto.createlanterns.weapon.laser.LaserReach;
import io.github.priteto.createlanterns.weapon.laser.Overpowering;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One shoulder laser as a real beam: aimed from the bearer's shoulder mount
 * each tick and handed to {@link BeamTrack} and {@link BeamMeeting}.
 */
final class ShoulderBeam implements BeamSource, BeamTrack.Mount {
    /**
     * Firing length handed to WeaponCycle.tick, three seconds at 20 ticks per second.
     */
    static final int FIRE_TICKS = 60;
    /** Sweep count handed to {@link BeamTrack.Numbers}. */
    static final int SWEEPS = 16;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final ServerPlayer bearer;
    private final ShoulderLasers.Mount mount;
    private final int side;
    private final Spectrum light;
    private final long id;
    private final long bearerId;

    private final WeaponCycle cycle = new WeaponCycle();
    private final BeamTrack track;
    /** Refreshed every tick while aimed. */
    private Vec3 muzzle;
    private Vec3 aim;
    private Vec3 up = UP;
    /** The line from the bearer's eye onto what it is looking at. */
    private Vec3 look;
    /** Whether the laser is joined this tick. */
    private boolean joined;
    /** Set once the beam is stopped. */
    private boolean gone;
    /** The level last aimed in, for cleanup when the line stops. */
    private @Nullable ServerLevel aimedIn;

    ShoulderBeam(ServerPlayer bearer, ShoulderLasers.Mount mount, int side, Spectrum light) {
        this.bearer = bearer;
        this.mount = mount;
        this.side = side;
        this.light = light;
        // Ids come from the bearer's UUID, plus the side for the beam id, so each side has a
        // distinct id.
        id = BeamIds.shoulder(bearer.getUUID(), side);
        bearerId = BeamIds.bearer(bearer.getUUID());
        track = new BeamTrack(new LaserMelt(id), this);
        // Starting values until the first successful aim overwrites them. stop() may still use
        // this muzzle for its sound.
        muzzle = bearer.getEyePosition();
        aim = bearer.getLookAngle().normalize();
        look = aim;
    }

    /** Live settings — a beam in flight picks up a config change. */
    private static ShoulderLaserSettings settings() {
        return GLConfig.SERVER.powers().shoulderLaser();
    }

    int side() {
        return side;
    }

    Spectrum light() {
        return light;
    }

    WeaponCycle.Phase phase() {
        return cycle.phase();
    }

    boolean joined() {
        return joined;
    }

    /** Advances the cycle, playing the fire sound when the beam starts firing. */
    WeaponCycle.Change tick(int chargeTicks) {
        WeaponCycle.Change change = cycle.tick(true, 1f, chargeTicks, FIRE_TICKS, true, 0);
        if (change == WeaponCycle.Change.FIRING) {
            track.started();
            // The sound plays at the shoulder mount for a whole tick, not at the muzzle.
            Vec3 at = ShoulderAim.mount(ShoulderAim.Body.of(bearer, 1f), side);
            bearer.level().playSound(null, at.x, at.y, at.z,
                GLSounds.LASER_FIRE.get(), SoundSource.PLAYERS, 0.9f, 1.25f);
        } else if (change == WeaponCycle.Change.NEXT_SHOT) {
            track.nextShot();
        }
        return change;
    }

    /** Tears the line down, winding down audibly if it was firing and {@code audible} is set. */
    void stop(boolean audible) {
        // Read before halt(), which can change the phase.
        boolean wasFiring = cycle.phase() == WeaponCycle.Phase.FIRING;
        cycle.halt();
        gone = true;
        // The level last aimed in wins, so cleanup happens where the beam was even if the bearer
        // has since changed level.
        ServerLevel level = aimedIn != null ? aimedIn
            : bearer.level() instanceof ServerLevel own ? own : null;
        if (level == null) {
            return;
        }
        track.stopped(level);
        if (wasFiring && audible) {
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z, GLSounds.LASER_WIND_DOWN.get(),
                SoundSource.PLAYERS, 0.5f * LaserBeam.windDownVolume(1f),
                LaserBeam.windDownPitch(1f) + 0.2f);
        }
    }

    /** The bearer's strength for this ability, re-read live; 1 when the ability is unknown. */
    private float strength() {
        Ability ability = Abilities.find(light.name(), "shoulder_laser");
        return ability == null ? 1f : AbilityStrength.of(bearer, ability);
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public boolean firing(ServerLevel level) {
        // A bearer who left the level stops this beam firing there.
        return !gone && !bearer.isRemoved() && bearer.level() == level
            && cycle.phase() == WeaponCycle.Phase.FIRING;
    }

    @Override
    public boolean aim(ServerLevel level) {
        double reach = settings().reach();
        ShoulderAim.Sight sight = mount.sight(level, reach);
        // A zero-length look falls back to the last aim, so normalize never sees a zero vector.
        Vec3 look = sight.look().lengthSqr() > 0 ? sight.look().normalize() : aim;
        // The mount asks to join, and the target must also be far enough away.
        joined = mount.joined() && sight.joins();

        // The mount hovers at the shoulder, pulled in toward the eye if a block is in the way.
        ShoulderAim.Body body = ShoulderAim.Body.of(bearer, 1f);
        Vec3 hover = ShoulderAim.room(level, sight.eye(), ShoulderAim.mount(body, side));
        // The look is the fallback direction when the target is too near or not in front of the
        // mount.
        ShoulderAim.Pose pose = ShoulderAim.pose(hover, sight.point(joined), look, body.scale());

        // No beam when the muzzle cannot be reached from the eye.
        if (!LaserReach.clear(level, sight.eye(), pose.muzzle())) {
            // Muzzle, aim and aimedIn keep their last values when the muzzle is blocked.
            track.out();
            return false;
        }
        this.aimedIn = level;
        this.muzzle = pose.muzzle();
        this.aim = pose.aim();
        this.up = pose.up();
        this.look = sight.line();

        // The trace starts at the muzzle, so blocks between the eye and the muzzle are left to the
        // clear check above.
        track.traced(LaserReach.trace(level, muzzle, aim, reach));
        return true;
    }

    @Override
    public BeamMeeting.Beam beam() {
        ShoulderLaserSettings settings = settings();
        float strength = strength();
        // The eye's line goes to the meeting only while joined. Otherwise null is passed.
        return BeamMeeting.Beam.shoulder(id, bearerId, muzzle, aim, track.traced().reach(),
            ShoulderAim.shape(settings.beamWidth()),
            settings.hitDamage() * strength, 1.25f * settings.meltSpeed() * strength,
            settings.blastRadius(), settings.reach(), joined, joined ? look : null,
            BeamLights.of(light));
    }

    @Override
    public BeamTrack track() {
        return track;
    }

    @Override
    public BeamTrack.Numbers numbers() {
        ShoulderLaserSettings settings = settings();
        float strength = strength();
        // Breaking needs both the laser setting and the world's permission for this level.
        boolean breaks = settings.breakBlocks()
            && GLConfig.SERVER.world().mayChangeBlocks(bearer.serverLevel());
        return new BeamTrack.Numbers(
            ShoulderAim.shape(settings.beamWidth()), 1f,
            settings.hitDamage() * strength, 1.25f * settings.meltSpeed() * strength,
            settings.blastRadius(), settings.reach(), settings.hitTicks(),
            breaks, SWEEPS);
    }

    @Override
    public Set<BlockPos> own() {
        // No block positions are claimed as this beam's own.
        return Set.of();
    }

    @Override
    public BeamRules rules() {
        ServerPlayer bearer = this.bearer;
        // Bodies the bearer spares are not hit.
        return new BeamRules(bearer, living -> !LightAbilities.spares(bearer, living));
    }

    @Override
    public boolean beaten(ServerLevel level, Overpowering.Winner winner) {
        ShoulderLasers.overpowered(bearer, side);
        return true;
    }

    @Override
    public Vec3 muzzle() {
        return muzzle;
    }

    @Override
    public Vec3 aim() {
        return aim;
    }

    @Override
    public Vec3 up() {
        return up;
    }
}
