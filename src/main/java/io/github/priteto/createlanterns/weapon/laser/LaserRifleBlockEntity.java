package io.github.priteto.createlanterns.weapon.laser;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.ship.ShipSpace;
import io.github.priteto.createlanterns.config.WeaponSettings;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.weapon.WeaponCycle;
import io.github.priteto.createlanterns.weapon.WeaponFx;
import io.github.priteto.createlanterns.weapon.WeaponGoggles;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlock;
import io.github.priteto.createlanterns.weapon.WeaponHeadBlockEntity;
import io.github.priteto.createlanterns.weapon.WeaponParts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The laser rifle. The rifle owns its beam: it draws it while it fires, works out where it lands,
 * and melts and cuts what it meets.
 */
public class LaserRifleBlockEntity extends WeaponHeadBlockEntity implements BeamSource, BeamTrack.Mount {

    /** Ticks a stopped beam is kept for its wind-down. */
    private static final int WINDING_KEPT = 40;
    /**
     * Volume and pitch of the sound played where a beaten rifle has been melted away.
     */
    private static final float BEATEN_VOLUME = 2.5F;
    private static final float BEATEN_PITCH = 0.9F;

    private final BeamTrack track;

    /** Ticks since the kept beam went out. */
    private int windingFor;

    private double toldReach;

    /** Set when the chunk unloads, so removal then keeps no wind-down. */
    private boolean unloaded;

    /** The last beam drawn before it stopped, kept briefly for its wind-down. Client only. */
    @Nullable
    private LaserBeam.Last winding;

    public LaserRifleBlockEntity(BlockPos pos, BlockState state) {
        super(GLBlockEntities.LASER_RIFLE.get(), pos, state);
        // Each rifle has one track, melting from this position with the rifle as its mount.
        track = new BeamTrack(new LaserMelt(pos), this);
    }

    private static WeaponSettings.Laser settings() {
        return GLConfig.SERVER.weapons().laser();
    }

    /* The beam's geometry lives on the track. */

    public double reach() {
        return track.reach();
    }

    public boolean lands() {
        return track.lands();
    }

    public boolean endless() {
        return track.endless();
    }

    public boolean cut() {
        return track.cut();
    }

    double toldReach() {
        return toldReach;
    }

    void toldReach(double told) {
        toldReach = told;
    }

    public Vec3 impact() {
        return track.impact();
    }

    public LaserReach.Hit traced() {
        return track.traced();
    }

    /** The last beam still winding down; {@code null} once it has been kept long enough or the rifle fires again. */
    @Nullable
    public LaserBeam.Last winding() {
        return winding;
    }

    public int windingFor() {
        return windingFor;
    }

    /** A snapshot of the beam as it is drawn now. */
    private LaserBeam.Last drawn() {
        // The snapshot is keyed by the same position value as id(), and it holds the track's reach
        // and landing only as they stand when it is taken.
        return new LaserBeam.Last(worldPosition.asLong(), muzzle(), aim(), track.reach(), track.lands(),
                track.endless(), power(), shown());
    }

    /** Put away a beam that just went out of sight, and start the clock that ages it. */
    private void stopped(LaserBeam.Last drawn) {
        // windingFor restarts at zero so watch() ages this beam from now; any beam already winding
        // is replaced.
        winding = drawn;
        windingFor = 0;
        WeaponFx.CLIENT.stopped(this);
    }

    public double range() {
        return settings().reach();
    }

    public double halfWidth() {
        return LaserBeam.halfWidth(power());
    }

    public LaserBeam.Shape shape() {
        return LaserBeam.Shape.rifle(halfWidth());
    }

    float harm() {
        return LaserBeam.harm(settings().hitDamage(), power());
    }

    public double blastRadius() {
        return LaserBeam.blastRadius(settings().blastRadius(), power());
    }

    // --- WeaponHeadBlockEntity ---

    @Override
    public float minimumSpeed() {
        return settings().minimumSpeed();
    }

    @Override
    public float stress() {
        return settings().stress();
    }

    @Override
    public int chargeTicks() {
        return settings().chargeTicks();
    }

    @Override
    public int fireTicks() {
        return settings().shotTicks();
    }

    @Override
    public boolean keepsFiring() {
        return settings().keepFiring();
    }

    @Override
    public int cooldownTicks() {
        return settings().restTicks();
    }

    @Override
    public float overchargeLimit() {
        return settings().overchargeLimit();
    }

    @Override
    public float cost() {
        /* Standing by costs nothing; only shots draw on the pool. */
        return 0F;
    }

    @Override
    public float shotCost() {
        return settings().shotCost();
    }

    @Override
    public float worth(ItemStack stack) {
        return LaserCharge.worth(stack);
    }

    @Override
    protected void changed(ServerLevel level, WeaponCycle.Change change, WeaponCycle.Phase before) {
        switch (change) {
            case OVERCHARGED -> sound(GLSounds.LASER_OVERCHARGE.get(), 1.6F, 0.9F);
            case FIRING -> {
                track.started();
                /* Louder and deeper with strength. */
                float strength = power();
                // Strength 0 gives volume 1.5 and pitch 1.15, strength 1 gives 2.0 and 1.05, and
                // strength 2 gives 2.5 and 0.95.
                sound(GLSounds.LASER_FIRE.get(), 1.5F + 0.5F * strength, 1.15F - 0.1F * strength);
                /* Tell clients the beam has begun. */
                sync();
            }
            case NEXT_SHOT -> track.nextShot();
            // The track stops either way. Only a rifle leaving FIRING plays the wind-down; any
            // other phase plays the power-down.
            case STOPPED, SPENT -> {
                track.stopped(level);
                if (before == WeaponCycle.Phase.FIRING) {
                    windDown(level);
                } else {
                    /* Stopped without having fired. */
                    sound(GLSounds.WEAPON_POWER_DOWN.get(), 1.2F, 1.0F);
                }
            }
            default -> { }
        }
    }

    /** The echo of a beam dying, played at the muzzle. */
    private void windDown(ServerLevel level) {
        Vec3 at = muzzle();
        float strength = power();
        level.playSound(null, at.x, at.y, at.z, GLSounds.LASER_WIND_DOWN.get(), SoundSource.BLOCKS,
                LaserBeam.windDownVolume(strength), LaserBeam.windDownPitch(strength));
    }

    /**
     * The trace runs before the rifle is handed to the level, because beam() reports the traced
     * reach.
     */
    @Override
    protected void fire(ServerLevel level) {
        /* Trace where the beam lands from the current aim. */
        track.traced(LaserReach.trace(level, muzzle(), aim(), range()));
        /* Hand the beam to the level's beam bookkeeping. */
        LevelBeams.of(level).fired(this);
    }

    @Override
    public long id() {
        // This is the same position key used in the drawn() snapshot.
        return worldPosition.asLong();
    }

    @Override
    public boolean firing(ServerLevel level) {
        // This is false once the rifle is removed, for any level but its own, and in every phase
        // but FIRING.
        return !isRemoved() && this.level == level && phase() == WeaponCycle.Phase.FIRING;
    }

    @Override
    public boolean aim(ServerLevel level) {
        /* A lit rifle always has a line to draw. */
        return true;
    }

    @Override
    public BeamMeeting.Beam beam() {
        WeaponSettings.Laser settings = settings();
        // The beam reaches only as far as the last trace, not the full range().
        return BeamMeeting.Beam.rifle(id(), muzzle(), aim(), track.traced().reach(), power(), settings.hitDamage(),
                settings.meltSpeed(), settings.blastRadius());
    }

    // --- BeamTrack.Mount ---

    @Override
    public BeamTrack track() {
        return track;
    }

    @Override
    public BeamTrack.Numbers numbers() {
        WeaponSettings.Laser settings = settings();
        float power = power();
        // Breaking needs both the laser setting and the world setting, and it never happens off a
        // server level.
        boolean breaks = settings.breakBlocks() && level instanceof ServerLevel srv
                && GLConfig.SERVER.world().mayChangeBlocks(srv);
        // Melt rate is 1.25 × power × meltSpeed, so power 2 with meltSpeed 4 gives 10.
        return new BeamTrack.Numbers(shape(), power, harm(), 1.25F * power * settings.meltSpeed(), blastRadius(),
                range(), settings.hitTicks(), breaks, 64);
    }

    @Override
    public BeamRules rules() {
        // Weapon beams follow the server's hurt-players setting.
        return BeamRules.weapon(GLConfig.SERVER.weapons().hurtPlayers());
    }

    /** This rifle's beam body, clipped to what it actually reached. */
    public BeamBody body() {
        return track.body(shape());
    }

    // --- what a beam meeting needs besides the beam ---

    /** Every cell this rifle stands on: its cells plus the cog and mount it owns. */
    @Override
    public Set<BlockPos> own() {
        // This is a set, so positions that coincide are counted once. It is empty once the block
        // is no longer a weapon head.
        Set<BlockPos> own = new HashSet<>();
        if (!(getBlockState().getBlock() instanceof WeaponHeadBlock head)) {
            return own;
        }
        Direction facing = facing();
        for (int cell = 0; cell < head.cells(); cell++) {
            own.add(WeaponParts.cell(worldPosition, facing, head.anchorCell(), cell));
        }
        own.add(WeaponParts.cog(worldPosition, facing, head.anchorCell(), head.cells()));
        own.add(WeaponParts.mount(worldPosition, facing, head.anchorCell(), head.cells()));
        return own;
    }

    /** The rifle's cells, this one first. */
    public List<BlockPos> cells() {
        List<BlockPos> cells = new ArrayList<>();
        if (!(getBlockState().getBlock() instanceof WeaponHeadBlock head)) {
            return cells;
        }
        Direction facing = facing();
        // This position goes first and is skipped in the loop, so it appears exactly once even
        // when it is one of the head's cells.
        cells.add(worldPosition);
        for (int cell = 0; cell < head.cells(); cell++) {
            BlockPos at = WeaponParts.cell(worldPosition, facing, head.anchorCell(), cell);
            if (!at.equals(worldPosition)) {
                cells.add(at);
            }
        }
        return cells;
    }

    @Override
    public boolean beaten(ServerLevel level, Overpowering.Winner winner) {
        // Returns false only when a melt was attempted and did not go through.
        List<BlockPos> cells = cells();
        /* Nothing left to beat counts as done. */
        if (isRemoved() || cells.isEmpty()) {
            return true;
        }
        // A winner that may not break these cells only switches the rifle off, which still counts
        // as beaten.
        if (!winner.breaks() || !LaserMelt.mayMeltAway(level, cells, winner.melter())) {
            switchOff();
            return true;
        }
        /* The flash goes where the rifle stands in the world, which may be on a ship. */
        Vec3 middle = ShipSpace.point(level, worldPosition, Vec3.atCenterOf(worldPosition));
        if (!LaserMelt.meltAway(level, cells, middle, winner.aim())) {
            return false; // not melted
        }
        // The flash and sound follow only a melt that went through.
        LightFx.send(level, LightFx.Kind.LASER_DESTROYED, middle, winner.aim(),
                winner.shade().rgb(), 1.0F, winner.shade().dark(), 96.0);
        level.playSound(null, middle.x, middle.y, middle.z, GLSounds.LASER_BEATEN.get(), SoundSource.BLOCKS,
                BEATEN_VOLUME, BEATEN_PITCH);
        return true;
    }

    @Override
    public void firingNotes(List<Component> notes) {
        // The server asks the level's beam bookkeeping, while a client uses what WeaponFx.CLIENT
        // knows.
        BeamMeetings.Status meeting = level instanceof ServerLevel server
                ? LevelBeams.of(server).status(this)
                : WeaponFx.CLIENT.combining(this);
        switch (meeting.kind()) {
            // Exactly one other beam takes the singular key.
            case COMBINED -> notes.add(WeaponGoggles.note(
                    meeting.others() == 1 ? "combined.one" : "combined", ChatFormatting.GRAY, meeting.others()));
            case CLASH -> notes.add(WeaponGoggles.note(
                    meeting.others() == 1 ? "clashing.one" : "clashing", ChatFormatting.GRAY, meeting.others()));
            case STOPPED, OVERPOWERED -> notes.add(WeaponGoggles.note("stopped", ChatFormatting.GRAY));
            default -> { }
        }
    }

    @Override
    protected void ticked(ServerLevel level, WeaponCycle.Change change) {
        /* A firing rifle's change is passed on later through the level's beams. */
        if (phase() == WeaponCycle.Phase.FIRING) {
            LevelBeams.of(level).tellLater(this, change);
        } else {
            BeamWatchers.tell(level, this, change);
        }
    }

    // --- watching the line ---

    @Override
    protected void watch() {
        /* Let a kept beam go after a while. */
        if (winding != null && ++windingFor > WINDING_KEPT) {
            // Because of the pre-increment, the beam is kept for 40 watch calls after stopped()
            // and dropped on the 41st.
            winding = null;
        }
        // In any phase but FIRING, or with no level yet, the track is put out on every watch.
        if (level == null || phase() != WeaponCycle.Phase.FIRING) {
            track.out();
            return;
        }
        /* Only trace through chunks the client has loaded. */
        LaserReach.Hit traced = LaserReach.trace(level,
                (chunkX, chunkZ) -> WeaponFx.CLIENT.loaded(this, chunkX, chunkZ),
                muzzle(), aim(), WeaponFx.CLIENT.reach(this, range()));
        track.traced(traced);
        // A meeting at or past the traced reach leaves the trace as it is. A nearer one replaces
        // it with a hit at that distance, clamped at zero.
        double meets = WeaponFx.CLIENT.cut(this);
        if (meets < traced.reach()) {
            /* A meeting with another beam cuts this one short. */
            track.settled(level, new LaserReach.Hit(Math.max(0.0, meets), null, muzzle(), false), true);
        } else {
            track.settled(level, traced, false);
        }
    }

    // --- teardown ---

    @Override
    public void setRemoved() {
        // On the server, melt progress is always cleared, and watchers are forgotten only for an
        // active phase. On a client, only a firing rifle removed other than by unloading keeps its
        // beam.
        if (level instanceof ServerLevel server) {
            track.melt().clear(server);
            if (phase().active()) {
                BeamWatchers.forget(server, this);
            }
        } else if (level != null && !unloaded && phase() == WeaponCycle.Phase.FIRING) {
            /* Removed while firing: keep the beam for its wind-down. */
            stopped(drawn());
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        /* Unloading is not removal; no wind-down then. */
        unloaded = true;
        super.onChunkUnloaded();
    }

    // --- persistence ---

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        /* Remember the beam as drawn before the update, in case the update stops it. */
        LaserBeam.Last drawn = level != null && level.isClientSide && phase() == WeaponCycle.Phase.FIRING
                ? drawn() : null;
        // This must stay after the snapshot above, because loading replaces the phase the snapshot
        // reads.
        super.loadAdditional(tag, registries);
        // If the rifle is still firing after the update, any kept beam is dropped.
        if (phase() == WeaponCycle.Phase.FIRING) {
            winding = null;
        } else if (drawn != null) {
            /* The update stopped a firing beam; keep it for the wind-down. */
            stopped(drawn);
        }
    }

    @Override
    protected void writeShown(CompoundTag tag) {}

    @Override
    protected void readShown(CompoundTag tag) {}
}
