package io.github.priteto.createlanterns.weapon;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.ship.ShipSpace;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared logic for every weapon head: form check, cycle, signal, fuel draw, and what to tell the
 * goggles.
 */
public abstract class WeaponHeadBlockEntity extends BlockEntity implements IHaveGoggleInformation {
    /** Re-tell the client this often while only speed or held fuel drift (ticks). */
    private static final int TOLD_EVERY = 20;

    /**
     * Colour passed to the spark effect drawn when the weapon locks together.
     */
    private static final int LOCK_SPARKS = 0xFFE2B0;
    private static final double SEEN_WITHIN = 48.0;
    /**
     * Shared by the lock and unlock sounds so forming and breaking play at the same loudness.
     */
    private static final float JOINT_VOLUME = 2;

    protected final WeaponCycle cycle = new WeaponCycle();
    private boolean formed;
    private boolean signalled;
    private boolean refusing;
    private boolean stocked;
    /** Whether the mount can pay for the next whole shot. */
    private boolean paysNext;
    private boolean switchedOff;
    private WeaponStatus status = WeaponStatus.NOT_FORMED;
    private float speed;
    private float held;
    /** Speed and held fuel as the client last heard them. */
    private float toldSpeed;
    private float toldHeld;
    /** Ticks into the current phase, as the client counts them. */
    private int shown;
    /** Client-side ticks since the state was told (drives the local prediction). */
    private int sinceTold;
    /** Whether the client has been told anything yet. */
    private boolean told;
    /** Game time of the last update sent. */
    private long toldAt = Long.MIN_VALUE;

    protected WeaponHeadBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // Per-weapon hooks.
    /** Lowest speed the weapon runs on. */
    public abstract float minimumSpeed();

    public abstract float stress();

    public abstract int chargeTicks();

    public abstract int cooldownTicks();

    public abstract float cost();

    /** Fuel units this item is worth, 0 if it is not fuel. */
    public abstract float worth(ItemStack stack);

    /** How long the firing phase lasts; 0 for instant weapons. */
    public int fireTicks() {
        return 0;
    }

    public boolean keepsFiring() {
        return false;
    }

    /** How far past a full charge the weapon may go; 1 means no overcharge. */
    public float overchargeLimit() {
        return 1.0f;
    }

    public float shotCost() {
        return 0.0f;
    }

    // Firing surface: 0..1 in tune, >1 when overcharged.
    public float power() {
        // The cap is at least 1, so a weapon whose overcharge limit is below 1 still reports full
        // power.
        return Math.min(cycle.power(), Math.max(1, overchargeLimit()));
    }

    public float rate() {
        return WeaponCycle.rate(speed, minimumSpeed(), overchargeLimit());
    }

    /** Called every tick of the firing phase. */
    protected abstract void fire(ServerLevel level);

    /** Called after each cycle transition. */
    protected void changed(ServerLevel level, WeaponCycle.Change change, WeaponCycle.Phase was) {
    }

    protected void watch() {
    }

    public void firingNotes(List<Component> lines) {
    }

    /** The status headline key, so a weapon can swap just it. */
    public String gogglesKey(String over) {
        return over;
    }

    /** Whatever this weapon adds about its own resource, under the state lines. */
    public void gogglesNotes(List<Component> lines) {
    }

    /** Whether the head cells light up while the cycle is active. */
    protected boolean lights() {
        return true;
    }

    /** Extra state a subclass sends to the client; readShown runs after the shared keys are
     * applied. */
    protected void writeShown(CompoundTag tag) {
    }

    protected void readShown(CompoundTag tag) {
    }

    // Relations.
    @Nullable
    public WeaponHeadBlock block() {
        // Null when the block here is no longer a weapon head.
        return getBlockState().getBlock() instanceof WeaponHeadBlock head ? head : null;
    }

    public Direction facing() {
        return getBlockState().getValue(WeaponHeadBlock.FACING);
    }

    public boolean formed() {
        return formed;
    }

    public WeaponCycle.Phase phase() {
        return cycle.phase();
    }

    public WeaponStatus status() {
        return status;
    }

    public boolean signalled() {
        return signalled;
    }

    public boolean switchedOff() {
        return switchedOff;
    }

    /** Turns the weapon off as if unpowered; the flag clears once the signal drops (see
     * {@link #work}). */
    public void switchOff() {
        // Already off: return without marking the entity dirty again.
        if (switchedOff) {
            return;
        }

        switchedOff = true;
        setChanged();
    }

    public float speed() {
        return speed;
    }

    public float held() {
        return held;
    }

    public boolean stocked() {
        return stocked;
    }

    /** Whole shots the held fuel covers; at least one while a shot is already paid for. */
    public int shotsHeld() {
        float cost = shotCost();

        if (cost <= 0) {
            return 0;
        }

        // The small nudge stops float error from losing a shot, e.g. 0.3 / 0.1 gives 2.9999998,
        // which would floor to 2 instead of 3.
        int whole = (int) Math.floor(held / cost + 0.0001f);
        // While charging, the shot in progress is already paid for. While firing, it counts only
        // if the mount can cover the next shot. When idle, it counts if the mount could start one.
        boolean keptOnly = switch (cycle.phase()) {
            case CHARGING -> true;

            case FIRING -> paysNext;

            default -> stocked;
        };

        return keptOnly ? Math.max(1, whole) : whole;
    }

    public int shown() {
        return shown;
    }

    public float charged() {
        return charged(0);
    }

    /** The charge fill: exact server-side, predicted smoothly from the last told state on the
     * client. */
    public float charged(float partial) {
        int ticks = chargeTicks();

        // Only the client predicts, and only while charging. The server value is exact.
        if (level != null && level.isClientSide && cycle.phase() == WeaponCycle.Phase.CHARGING && ticks > 0) {
            // The extra ticks stop at the full charge, e.g. 40 charge ticks, 30 in, 15 since told
            // gives only 10 more.
            float progress = cycle.progress()
                    + Math.min(sinceTold + partial, ticks - cycle.charging()) * rate();

            // Clamped to the same ceiling that power() uses.
            return Math.clamp(progress / ticks, 0, Math.max(1, overchargeLimit()));
        }

        return cycle.charged(ticks);
    }

    /** Muzzle in the grid frame; {@link #muzzle()} maps it into the world. */
    private Vec3 muzzleInGrid() {
        WeaponHeadBlock head = block();
        return WeaponParts.muzzle(worldPosition, facing(), head == null ? 0 : head.anchorCell());
    }

    /** Fuel needed to start a shot: cost() for every charge tick plus one, and the shot cost. */
    private float toStart() {
        // For example, cost 0.5, 20 charge ticks and shot cost 4 give 0.5 × 21 + 4 = 14.5. A
        // negative charge time counts as 0.
        return cost() * (Math.max(0, chargeTicks()) + 1) + shotCost();
    }

    /** Whether the mount holds a whole shot on top of this tick's cost, or is full of fuel that
     * covers this tick. */
    private boolean paysShot(WeaponMountBlockEntity mount) {
        // A full mount whose stack is real fuel also passes when it covers just this tick's
        // running cost.
        return mount.holds(cost() + shotCost(), this)
                || mount.full() && worth(mount.stored()) > 0 && mount.holds(cost(), this);
    }

    /** Whether the mount can pay for the current phase. */
    private boolean pays(WeaponMountBlockEntity mount) {
        return switch (cycle.phase()) {
            case CHARGING -> paysShot(mount);

            // A new shot is due only at a due point, and then the whole shot must be covered.
            // Between due points only the running cost is needed.
            case FIRING -> cycle.due(fireTicks(), keepsFiring()) ? paysShot(mount) : mount.holds(cost(), this);

            default -> mount.starts(toStart(), cost(), this);
        };
    }

    // World frame.
    public Vec3 muzzle() {
        Vec3 local = muzzleInGrid();
        return level == null ? local : ShipSpace.point(level, worldPosition, local);
    }

    public Vec3 aim() {
        Vec3 local = Vec3.atLowerCornerOf(facing().getNormal());
        return level == null ? local : ShipSpace.direction(level, worldPosition, local);
    }

    public Vec3 up() {
        // When aiming straight up or down, +Z stands in for up, because +Y would be parallel to
        // the aim.
        Vec3 local = facing().getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        return level == null ? local : ShipSpace.direction(level, worldPosition, local);
    }

    /** The driver cog, never cached. */
    @Nullable
    public WeaponCogBlockEntity cog() {
        WeaponHeadBlock head = block();

        if (level == null || head == null) {
            return null;
        }

        Direction facing = facing();
        BlockPos pos = WeaponParts.cog(worldPosition, facing, head.anchorCell(), head.cells());

        if (!level.isLoaded(pos)) {
            return null;
        }

        BlockState state = level.getBlockState(pos);

        // The cog must face the same way as the head, or the weapon does not count it.
        if (!state.is(head.cogBlock()) || state.getValue(WeaponCogBlock.FACING) != facing) {
            return null;
        }

        return level.getBlockEntity(pos) instanceof WeaponCogBlockEntity cog ? cog : null;
    }

    /** The fuel mount, never cached (see {@link #cog}). */
    @Nullable
    public WeaponMountBlockEntity mount() {
        WeaponHeadBlock head = block();

        if (level == null || head == null) {
            return null;
        }

        Direction facing = facing();
        BlockPos pos = WeaponParts.mount(worldPosition, facing, head.anchorCell(), head.cells());

        if (!level.isLoaded(pos)) {
            return null;
        }

        BlockState state = level.getBlockState(pos);

        if (!state.is(head.mountBlock()) || state.getValue(WeaponMountBlock.FACING) != facing) {
            return null;
        }

        return level.getBlockEntity(pos) instanceof WeaponMountBlockEntity mount ? mount : null;
    }

    // The loop.
    public void tick() {
        if (level == null) {
            return;
        }

        if (level instanceof ServerLevel server) {
            work(server);
            return;
        }

        shown++;
        sinceTold++;
        watch();
        WeaponFx.CLIENT.tick(this);
    }

    private void work(ServerLevel level) {
        WeaponHeadBlock head = block();

        if (head == null) {
            return;
        }

        Direction facing = facing();
        WeaponCogBlockEntity cog = cog();
        // The mount is looked up only once a cog has been found, so the mount is never set without
        // the cog.
        WeaponMountBlockEntity mount = cog == null ? null : mount();
        boolean panelled = head.whole(level, worldPosition, facing);

        // Re-check the structure next tick while a part is missing.
        if (!panelled) {
            level.scheduleTick(worldPosition, head, 1);
        }

        // Forming also needs the weapons config enabled. Disabling it unforms every weapon on its
        // next tick.
        boolean whole = panelled && GLConfig.SERVER.weapons().enabled() && cog != null && mount != null;

        if (whole != formed) {
            formed = whole;
            setChanged();

            if (whole) {
                lock(level, cog, mount);
            } else {
                sound(GLSounds.WEAPON_UNLOCK.get(), JOINT_VOLUME, 0.9f);
            }
        }

        if (cog != null) {
            // Stress is applied only while formed. An unformed weapon puts zero load on the cog.
            cog.load(formed ? stress() : 0);
        }

        boolean wired = formed && signal(level, head, facing);
        // The off flag clears only once the signal drops. A held signal therefore keeps the weapon
        // off until it is released and applied again.
        boolean reset = !wired && switchedOff;

        if (reset) {
            switchedOff = false;
            setChanged();
        }

        wired = wired && !switchedOff;
        float turning = cog == null ? 0 : Math.abs(cog.getSpeed());
        // Worked out against the phase before this tick's cycle step.
        boolean paid = formed && mount != null && pays(mount);
        WeaponStatus now = WeaponStatus.of(formed, cog != null && cog.isOverStressed(), turning,
                minimumSpeed(), wired, paid);

        // Chime once on the edge where a signalled weapon starts refusing.
        boolean refusingNow = wired && now.refuses();

        if (refusingNow && !refusing) {
            sound(GLSounds.WEAPON_EMPTY.get(), 0.7f, 1.2f);
        }

        refusing = refusingNow;
        WeaponCycle.Phase was = cycle.phase();
        // An unformed weapon halts its cycle instead of stepping it.
        WeaponCycle.Change change = formed
                ? cycle.tick(now == WeaponStatus.RUNNING,
                        WeaponCycle.rate(turning, minimumSpeed(), overchargeLimit()), chargeTicks(), fireTicks(),
                        keepsFiring(),
                        cooldownTicks())
                : cycle.halt();

        // A shot that starts without its shot cost in hand empties the mount.
        if (change.startsShot() && mount != null && shotCost() > 0 && !mount.draw(shotCost(), this)) {
            mount.drain();
        }

        // Subclass hooks run before the running cost is drawn, and they see the phase from before
        // the change.
        if (change != WeaponCycle.Change.NONE) {
            setChanged();
            changed(level, change, was);
        }

        // Runs after the shot-cost draw, so a new shot pays its shot cost first and then this
        // tick's running cost.
        if (cycle.phase().active() && mount != null) {
            // Active phases draw the running cost every tick.
            mount.draw(cost(), this);
        }

        if (cycle.phase() == WeaponCycle.Phase.FIRING) {
            fire(level);
        }

        light(cycle.phase().active());
        float holds = mount == null ? 0 : mount.total(this);

        // Checked after this tick's draws, so it reflects what is left for the next shot.
        boolean paysNext = mount != null && paysShot(mount);

        // The first tick always sends, through !told, so the client never shows defaults.
        boolean moved = reset || now != status || wired != signalled || paid != stocked || paysNext != this.paysNext
                || change != WeaponCycle.Change.NONE || !told;

        // Speed and fuel drift smoothly, so send those at most once every TOLD_EVERY ticks; real
        // changes go out at once.
        boolean nudged = turning != toldSpeed || holds != toldHeld;

        status = now;
        signalled = wired;
        stocked = paid;
        this.paysNext = paysNext;
        speed = turning;
        held = holds;

        long time = level.getGameTime();

        // Any real change sends at once. Drift alone waits until TOLD_EVERY ticks have passed
        // since the last send.
        if (moved || nudged && time - toldAt >= TOLD_EVERY) {
            told = true;
            toldAt = time;
            toldSpeed = turning;
            toldHeld = holds;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }

        ticked(level, change);
    }

    /** Called at the end of every server tick. */
    protected void ticked(ServerLevel level, WeaponCycle.Change change) {
    }

    /** The structure broke: tell the weapon its active cycle stopped. */
    void broken(ServerLevel level) {
        if (cycle.phase().active()) {
            changed(level, WeaponCycle.Change.STOPPED, cycle.phase());
        }
    }

    /** Ticks into the charging or firing phase; 0 otherwise. */
    public int phaseTicks() {
        return switch (cycle.phase()) {
            case CHARGING -> cycle.charging();
            case FIRING -> cycle.fired();
            default -> 0;
        };
    }

    /** Ticks of continuous fire the current and held shots still cover. */
    public int firingTicksLeft() {
        int each = fireTicks();
        float cost = shotCost();

        if (cycle.phase() != WeaponCycle.Phase.FIRING || !keepsFiring() || each <= 0 || cost <= 0) {
            return 0;
        }

        // Position within the current shot, e.g. 20 ticks a shot and 45 fired gives 5 in, so 15
        // are left plus 20 per shot held.
        int into = cycle.fired() % each;

        // The client adds its own ticks since the last update, clamped inside the current shot.
        if (level != null && level.isClientSide) {
            // Capped one short of a full shot, so at least one tick of the current shot always
            // shows.
            into = Math.min(into + sinceTold, each - 1);
        }

        return each - into + shotsHeld() * each;
    }

    private boolean signal(ServerLevel level, WeaponHeadBlock head, Direction facing) {
        // The head cells and the two parts beyond them all take the redstone signal.
        for (int cell = 0; cell < head.cells() + 2; cell++) {
            if (level.hasNeighborSignal(WeaponParts.cell(worldPosition, facing, head.anchorCell(),
                    cell))) {
                return true;
            }
        }

        return false;
    }

    private void lock(ServerLevel level, WeaponCogBlockEntity cog, WeaponMountBlockEntity mount) {
        sound(GLSounds.WEAPON_LOCK.get(), JOINT_VOLUME, 0.8f);
        Direction facing = facing();
        Vec3 along = Vec3.atLowerCornerOf(facing.getNormal());

        for (BlockPos part : List.of(cog.getBlockPos(), mount.getBlockPos())) {
            // Sparks run one block upward, from half a block above the part's centre, shifted half
            // a block along the facing.
            Vec3 from = ShipSpace.point(level, part,
                    Vec3.atCenterOf(part).add(along.scale(0.5)).add(0, 0.5, 0));
            Vec3 to = ShipSpace.point(level, part,
                    Vec3.atCenterOf(part).add(along.scale(0.5)).add(0, 1.5, 0));
            LightFx.send(level, LightFx.Kind.GRIND, from, to, LOCK_SPARKS, 1, false, SEEN_WITHIN);
        }
    }

    private void light(boolean lit) {
        WeaponHeadBlock head = block();

        if (level == null || head == null || !lights()) {
            return;
        }

        Direction facing = facing();

        for (int i = 0; i < head.cells(); i++) {
            BlockPos pos = WeaponParts.cell(worldPosition, facing, head.anchorCell(), i);
            BlockState state = level.getBlockState(pos);

            // Skips cells that are not part of this head and cells already in the wanted state, so
            // no needless block updates are sent.
            if (!head.isCell(state, facing, i) || state.getValue(WeaponHeadBlock.LIT) == lit) {
                continue;
            }

            level.setBlock(pos, state.setValue(WeaponHeadBlock.LIT, lit), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /** Sends the current state to clients right away instead of waiting for the throttle. */
    protected void sync() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    protected void sound(SoundEvent sound, float volume, float pitch) {
        if (level != null) {
            level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.addAll(WeaponGoggles.lines(this));
        return true;
    }

    // Persistence.
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Formed", formed);
        tag.putInt("Phase", cycle.phase().ordinal());
        tag.putFloat("Progress", cycle.progress());
        tag.putInt("Charging", cycle.charging());
        tag.putInt("Fired", cycle.fired());
        tag.putInt("Cooling", cycle.cooling());
        tag.putFloat("Power", cycle.power());
        tag.putBoolean("SwitchedOff", switchedOff);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The phase is remembered before restoring, so shown resets only when the phase changes.
        // Within the same phase, the client keeps its own count.
        WeaponCycle.Phase was = cycle.phase();
        formed = tag.getBoolean("Formed");
        switchedOff = tag.getBoolean("SwitchedOff");
        cycle.restore(WeaponCycle.Phase.byIndex(tag.getInt("Phase")), tag.getFloat("Progress"), tag.getInt("Charging"),
                tag.getInt("Fired"), tag.getInt("Cooling"), tag.getFloat("Power"));

        if (cycle.phase() != was) {
            shown = phaseTicks();
        }

        // These keys only ride the update tag (getUpdateTag), never the saved one.
        if (tag.contains("Status")) {
            // Fresh state from the server: local prediction restarts from zero.
            sinceTold = 0;
            status = WeaponStatus.byIndex(tag.getInt("Status"));
            signalled = tag.getBoolean("Signal");
            speed = tag.getFloat("Turning");
            held = tag.getFloat("Held");
            stocked = tag.getBoolean("Stocked");
            paysNext = tag.getBoolean("PaysNext");

            // Last, so the subclass can rely on the keys applied above.
            readShown(tag);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Builds on the saved keys, so the client also receives the cycle fields that
        // loadAdditional restores.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putInt("Status", status.ordinal());
        tag.putBoolean("Signal", signalled);
        tag.putFloat("Turning", speed);
        tag.putFloat("Held", held);
        tag.putBoolean("Stocked", stocked);
        tag.putBoolean("PaysNext", paysNext);
        writeShown(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
