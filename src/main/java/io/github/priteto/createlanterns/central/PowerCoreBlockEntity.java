/*
 * Runs the core of a multiblock central battery as a Create generator that stores charge and
 * spends it on nearby battery blocks, worn rings, blaze burners and its own downward shaft
 * rotation. On the server, tick() calls look() every 10 ticks to recheck the structure, and look()
 * then calls fit() to take in the light, tanks and parts. Every 20 ticks, work() regenerates and
 * spends charge, then drive() matches the generated speed to the result. State reaches clients
 * through write/read with the clientPacket flag, and the item form carries the charge as a data
 * component.
 */
package io.github.priteto.createlanterns.central;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticEffectHandler;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.battery.PowerBatteryBlockEntity;
import io.github.priteto.createlanterns.calling.ship.ShipSpace;
import io.github.priteto.createlanterns.compat.LanternWorlds;
import io.github.priteto.createlanterns.config.CentralBatterySettings;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.construct.physics.SableConstructs;
import io.github.priteto.createlanterns.mixin.BlazeBurnerBlockEntityAccessor;
import io.github.priteto.createlanterns.mixin.RotationPropagatorInvoker;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightFx;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class PowerCoreBlockEntity extends GeneratingKineticBlockEntity {
    /**
     * These intervals are in ticks. tick() adds the packed block position to the game time before
     * taking the remainder, so cores at different positions run their checks on different ticks.
     */
    private static final int STRUCTURE_CHECK_INTERVAL = 10;
    private static final int WORK_INTERVAL = 20;
    /**
     * After running stops at zero charge, it restarts only once charge is back to this share of
     * capacity; with capacity 1000 that means 50.
     */
    public static final float RESTART_CHARGE_FRACTION = 0.05F;
    /**
     * Each heated burner's remaining burn time is reset to this value, and burners that still have
     * this much or more are skipped.
     */
    public static final int BURNER_FUEL_TICKS = 400;
    /**
     * The hum plays once every 80 ticks, and only while the structure is formed.
     */
    private static final int HUM_INTERVAL = 80;

    // Suppresses the kinetic particles and rotation indicators.
    private static final class Quiet extends KineticEffectHandler {
        Quiet(KineticBlockEntity owner) {
            super(owner);
        }

        @Override
        public void spawnRotationIndicators() {
        }

        @Override
        public void queueRotationIndicators() {
        }

        @Override
        public void triggerOverStressedEffect() {
        }

        @Override
        public void spawnEffect(ParticleOptions particle, float maxMotion, int amount) {
        }
    }

    /**
     * NaN means the charge was never set: charge() then reports full capacity, and initialize()
     * and work() fill it in. read() also restores NaN when a stored value is not finite.
     */
    private float charge = Float.NaN;
    private boolean formed;
    /**
     * Becomes true after the first structure check, so look() calls onFormedChanged only for real
     * changes and not for the first discovery.
     */
    private boolean seen;
    /**
     * Gives hysteresis: work() clears it at zero charge and sets it again at
     * RESTART_CHARGE_FRACTION of capacity.
     */
    private boolean running = true;
    /**
     * Set by drive() when the wanted rotation would clash with the connected kinetic network, and
     * synced to clients.
     */
    private boolean jammed;

    /**
     * The next fields hold results from the last work() cycle for the goggle tooltip. work()
     * forces a sync only when one of them changes.
     */
    private boolean recharges = true;
    private int lanterns;
    private int rings;
    private int heatedBurners;
    private int superheatedBurners;
    /**
     * Speed currently handed to the kinetic network. It is zero when unformed, stopped, jammed or
     * when the configured rpm is not positive.
     */
    private float generated;
    /**
     * Charge value sent in the last client packet. NaN until the first sync, which makes work()
     * send one.
     */
    private float syncedCharge = Float.NaN;

    /**
     * Set by fit() on the server and restored on clients by name. It is null when unformed or when
     * no light was found, and then charging() falls back to green.
     */
    @Nullable
    private CentralBattery.Light light;

    /**
     * Merged contents of all tanks found by fit(). It is not sent to clients; they receive only
     * fuelAmount.
     */
    private FluidStack fuel = FluidStack.EMPTY;
    private List<BlockPos> tankBlocks = new ArrayList<>();
    /**
     * Caches for holds(): partsHeld is rebuilt when size changes, and tankBlocksHeld is rebuilt
     * when tankBlocks is swapped for another list object or changes length.
     */
    private @Nullable LongSet partsHeld;
    private @Nullable LongSet tankBlocksHeld;
    private int partsHeldSize = -1;
    private int tankBlocksHeldCount = -1;
    private @Nullable List<BlockPos> tankBlocksHeldFrom;
    /**
     * Height of the first tank, recorded only for size 1 structures; otherwise 0.
     */
    private int tankHeight;
    private int fuelAmount;
    /**
     * Structure size used by CentralBattery for parts, frame and reach. read() clamps it to 1..10.
     */
    private int size = 1;

    private Direction facing = Direction.NORTH;
    /**
     * Records that facing was chosen from a nearby player, so initialize() picks it only once and
     * write() stores it only after that.
     */
    private boolean faced;

    /**
     * Replaces the kinetic effect handler so the core shows no rotation indicators or kinetic
     * particles.
     */
    public PowerCoreBlockEntity(BlockPos pos, BlockState state) {
        super(GLBlockEntities.POWER_CORE.get(), pos, state);
        effects = new Quiet(this);
    }

    /**
     * Does not call super, so no behaviours are added here.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    private static CentralBatterySettings settings() {
        return GLConfig.SERVER.centralBattery();
    }

    /**
     * Guarded cores skip structure measurement and are always treated as formed, use size 10 for
     * reach and charge with green.
     */
    public boolean guarded() {
        return getBlockState().getBlock() instanceof PowerCoreBlock core && core.guarded();
    }

    /**
     * An unset charge reads as a full store.
     */
    public float charge() {
        return Float.isNaN(charge) ? storeCapacity() : charge;
    }

    public float storeCapacity() {
        return settings().capacity();
    }

    /**
     * Returns 0 when capacity is not positive; otherwise, for example, 250 / 1000 gives 0.25,
     * clamped to 0..1.
     */
    public float chargeFraction() {
        float capacity = storeCapacity();
        return capacity > 0.0F ? Math.clamp(charge() / capacity, 0.0F, 1.0F) : 0.0F;
    }

    /**
     * Non-finite input becomes 0, then the value is clamped to the store; with capacity 1000,
     * setCharge(1500) stores 1000.
     */
    public void setCharge(float value) {
        charge = Math.clamp(Float.isFinite(value) ? value : 0.0F, 0.0F, storeCapacity());
        setChanged();
    }

    public boolean formed() {
        return formed;
    }

    public @Nullable CentralBattery.Light light() {
        return light;
    }

    /**
     * Guarded cores and cores without a found light charge as green.
     */
    public CentralBattery.Light charging() {
        return guarded() || light == null ? CentralBattery.Light.of(GLRegistries.GREEN.get()) : light;
    }

    /**
     * Endless cores have their charge reset to capacity at the end of every work() cycle.
     */
    public boolean endless() {
        return formed && light != null && light.terry();
    }

    public int size() {
        return size;
    }

    public double reach() {
        return CentralBattery.reach(guarded() ? 10 : size);
    }

    public int tankHeight() {
        return tankHeight;
    }

    public int fuelAmount() {
        return fuelAmount;
    }

    /**
     * Tank blocks count anywhere. Structure parts count only when the block centre lies inside the
     * frame for the current size.
     */
    public boolean holds(BlockPos at) {
        long packed = at.asLong();
        return tankBlocksHeld().contains(packed)
                || CentralBattery.frame(worldPosition, size).contains(Vec3.atCenterOf(at)) && partsHeld().contains(packed);
    }

    /**
     * Builds the packed-position set of all parts for the current size and reuses it until size
     * changes.
     */
    private LongSet partsHeld() {
        if (partsHeld == null || partsHeldSize != size) {
            LongOpenHashSet parts = new LongOpenHashSet();
            for (BlockPos part : CentralBattery.partsOf(worldPosition, size)) {
                parts.add(part.asLong());
            }
            partsHeld = parts;
            partsHeldSize = size;
        }
        return partsHeld;
    }

    /**
     * Comparing list identity catches tankBlocks being replaced by fit(), takeTank() or read().
     * The count check catches blocks added to the same list.
     */
    private LongSet tankBlocksHeld() {
        if (tankBlocksHeld == null || tankBlocksHeldFrom != tankBlocks || tankBlocksHeldCount != tankBlocks.size()) {
            LongOpenHashSet blocks = new LongOpenHashSet();
            for (BlockPos block : tankBlocks) {
                blocks.add(block.asLong());
            }
            tankBlocksHeld = blocks;
            tankBlocksHeldFrom = tankBlocks;
            tankBlocksHeldCount = tankBlocks.size();
        }
        return tankBlocksHeld;
    }

    /**
     * Clients return the synced formed flag, because fuel and tank blocks are never written to
     * client packets. The server needs fuel unless CentralBattery.needsFuel() is false, a
     * non-empty tank, and every tank position still holding a CentralBatteryPartBlock.
     */
    boolean holdsFuel(BlockGetter level) {
        if (level instanceof Level seen && seen.isClientSide) {
            return formed;
        }
        return (!fuel.isEmpty() || !CentralBattery.needsFuel())
                && !tankBlocks.isEmpty()
                && tankBlocks.stream().allMatch(at -> level.getBlockState(at).getBlock() instanceof CentralBatteryPartBlock);
    }

    /**
     * Hands the fuel stack to the caller and leaves the core empty.
     */
    FluidStack takeFuel() {
        FluidStack taken = fuel;
        fuel = FluidStack.EMPTY;
        fuelAmount = 0;
        setChanged();
        return taken;
    }

    /**
     * Returns a copy of the tank positions sorted bottom to top. The core gets a fresh empty list,
     * so the holds() cache rebuilds.
     */
    List<BlockPos> takeTank() {
        List<BlockPos> taken = new ArrayList<>(tankBlocks);
        taken.sort(Comparator.comparingInt(Vec3i::getY));
        tankBlocks = new ArrayList<>();
        tankHeight = 0;
        setChanged();
        return taken;
    }

    public Direction facing() {
        return facing;
    }

    /**
     * Only clears the flag. No block update, sync or drive change happens here.
     */
    void fallApart() {
        formed = false;
    }

    public boolean rechargesLanterns() {
        return recharges;
    }

    public boolean running() {
        return running;
    }

    public boolean jammed() {
        return jammed;
    }

    public int rpm() {
        return settings().rpm();
    }

    public float stressCapacity() {
        return settings().stressCapacity();
    }

    public int lanternsCharging() {
        return lanterns;
    }

    public int ringsCharging() {
        return rings;
    }

    public int burnersHeated() {
        return heatedBurners;
    }

    public int burnersSuperheated() {
        return superheatedBurners;
    }

    /**
     * The block centre passes through ShipSpace.point when a level is present. It is the start
     * point of the charge streaks.
     */
    public Vec3 coreCenter() {
        Vec3 core = Vec3.atCenterOf(worldPosition);
        return level != null ? ShipSpace.point(level, worldPosition, core) : core;
    }

    @Override
    public float getGeneratedSpeed() {
        return generated;
    }

    /**
     * Capacity per rpm: stressCapacity 2048 at 64 rpm gives 32. The result is recorded in
     * lastCapacityProvided, which drive() compares against to notice config changes.
     */
    @Override
    public float calculateAddedStressCapacity() {
        int rpm = rpm();
        float capacity = rpm > 0 ? stressCapacity() / rpm : 0.0F;
        lastCapacityProvided = capacity;
        return capacity;
    }

    /**
     * The core applies no stress of its own.
     */
    @Override
    public float calculateStressApplied() {
        lastStressApplied = 0.0F;
        return 0.0F;
    }

    /**
     * Configured rpm, turned toward DOWN, only while formed and running with positive rpm;
     * otherwise 0.
     */
    private float wanted() {
        int rpm = rpm();
        return formed && running && rpm > 0 ? convertToDirection(rpm, Direction.DOWN) : 0.0F;
    }

    /**
     * Server only. The clash test runs only when switching to a different non-zero speed; a clash
     * forces the speed to 0, and the jammed flag is synced whenever it flips. A capacity mismatch
     * (bears) forces updateGeneratedRotation even when the speed is unchanged.
     */
    private void drive() {
        if (level == null || level.isClientSide) {
            return;
        }
        float wanted = wanted();
        boolean clash = wanted != 0.0F && wanted != generated && wouldClash(wanted);
        if (clash != jammed) {
            jammed = clash;
            sendData();
        }
        if (clash) {
            wanted = 0.0F;
        }
        int rpm = rpm();
        boolean bears = wanted != 0.0F
                && (rpm > 0 ? stressCapacity() / rpm : 0.0F) != lastCapacityProvided;
        if (wanted != generated || bears) {
            generated = wanted;
            updateGeneratedRotation();
        }
    }

    /**
     * A flicker score above 100 counts as a clash. this.speed is set to the candidate so the
     * conveyed() calls see it, and the finally block always restores the old value.
     */
    private boolean wouldClash(float speed) {
        if (getFlickerScore() > 100) {
            return true;
        }
        int most = AllConfigs.server().kinetics.maxRotationSpeed.get();
        float was = this.speed;
        this.speed = speed;
        try {
            for (KineticBlockEntity neighbour : RotationPropagatorInvoker.createlanterns$connectedNeighbours(this)) {
                float given = RotationPropagatorInvoker.createlanterns$conveyed(this, neighbour);
                float back = RotationPropagatorInvoker.createlanterns$conveyed(neighbour, this);
                float theirs = neighbour.getTheoreticalSpeed();
                // Either direction of transfer exceeding the server's maximum rotation speed
                // clashes.
                if (Math.abs(given) > most || Math.abs(back) > most) {
                    return true;
                }
                // A neighbour already turning opposite to what it would receive clashes.
                if (given != 0.0F && theirs != 0.0F && Math.signum(given) != Math.signum(theirs)) {
                    return true;
                }
            }
            return false;
        } finally {
            this.speed = was;
        }
    }

    /**
     * Fills an unset charge and measures size unless guarded. It also sets seen, so the next
     * look() does not report this first result as a change. Facing is picked only if it was never
     * chosen.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (level == null || level.isClientSide) {
            return;
        }

        if (Float.isNaN(charge)) {
            charge = storeCapacity();
        }

        if (!guarded()) {
            size = CentralBattery.sizeOf(level, worldPosition);
        }
        formed = guarded() || CentralBattery.problem(level, worldPosition, size) == null;
        seen = true;
        if (level instanceof ServerLevel server) {
            if (formed && !faced) {
                face(server);
            }
            fit(server);
        }
        updateFormedState();
        drive();
        sendData();
    }

    /**
     * Work runs only on the server. For example, if the packed position leaves remainder 3 modulo
     * 10, look() runs at game times 7, 17, 27 and so on.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long now = serverLevel.getGameTime() + worldPosition.asLong();
        if (now % STRUCTURE_CHECK_INTERVAL == 0L) {
            look(serverLevel);
        }
        if (now % WORK_INTERVAL == 0L) {
            work(serverLevel);
        }
        if (formed && now % HUM_INTERVAL == 0L) {
            serverLevel.playSound(null, worldPosition, GLSounds.BATTERY_HUM.get(),
                    SoundSource.BLOCKS, 0.5F, 0.6F);
        }
    }

    /**
     * Size is measured again only while unformed, so a formed structure keeps its size until it
     * breaks. On a change, or on the first check, the core faces the player (when forming), fits,
     * updates the block and syncs, and it notifies only if an earlier check had happened. While
     * still whole it fits every check to pick up new lights or tanks.
     */
    void look(ServerLevel level) {
        if (isRemoved()) {
            return;
        }
        int seenSize = !formed && !guarded() ? CentralBattery.sizeOf(level, worldPosition) : size;
        boolean whole = guarded() || CentralBattery.problem(level, worldPosition, seenSize) == null;
        if (whole && !formed) {
            size = seenSize;
        }
        if (whole != formed || !seen) {
            boolean told = seen;
            formed = whole;
            seen = true;
            if (whole) {
                face(level);
            }
            fit(level);
            updateFormedState();
            if (told) {
                CentralBattery.onFormedChanged(level, worldPosition, whole);
            }
            drive();
            sendData();
        } else if (whole) {
            fit(level);
        }
    }

    private void fit(ServerLevel level) {
        if (guarded()) {
            return;
        }
        if (!formed) {
            light = null;
            CentralBattery.restore(level, worldPosition, size);
            return;
        }
        CentralBattery.Light found = CentralBattery.light(level, worldPosition, size);
        List<CentralBattery.Tank> tanks = CentralBattery.tanks(level, worldPosition, size);
        CentralBattery.assemble(level, worldPosition, size);

        boolean changed = !Objects.equals(found, light);
        light = found;
        if (!tanks.isEmpty()) {
            fuel = tanks.getFirst().fluid()
                    .copyWithAmount(tanks.stream().mapToInt(t -> t.fluid().getAmount()).sum());
            fuelAmount = fuel.getAmount();
            tankBlocks = new ArrayList<>();
            for (CentralBattery.Tank tank : tanks) {
                tankBlocks.addAll(tank.blocks());
            }
            tankHeight = size == 1 ? tanks.getFirst().height() : 0;
            for (BlockPos at : tankBlocks) {
                CentralBattery.standIn(level, at, worldPosition);
            }
            changed = true;
        }
        if (changed) {
            setChanged();
            sendData();
        }
    }

    private void face(ServerLevel level) {
        facing = towardsNearest(level);
        faced = true;
    }

    /**
     * Uses the nearest non-spectator within 32 blocks (1024 is 32 squared). It keeps the current
     * facing when no one is near or when the player is almost directly above or below.
     */
    private Direction towardsNearest(ServerLevel level) {
        Vec3 centre = Vec3.atCenterOf(worldPosition);
        ServerPlayer nearest = null;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.distanceToSqr(centre) > 1024.0) {
                continue;
            }
            if (nearest == null || player.distanceToSqr(centre) < nearest.distanceToSqr(centre)) {
                nearest = player;
            }
        }
        if (nearest == null) {
            return facing;
        }
        Vec3 away = nearest.position().subtract(centre);
        if (away.horizontalDistanceSqr() < 1.0E-4) {
            return facing;
        }
        return Direction.getNearest(away.x, 0.0, away.z);
    }

    /**
     * Writes the FORMED property only when the block has it and the value differs; flag 3 updates
     * neighbours and clients.
     */
    private void updateFormedState() {
        if (level == null) {
            return;
        }
        BlockState state = getBlockState();
        if (!state.hasProperty(PowerCoreBlock.FORMED) || state.getValue(PowerCoreBlock.FORMED) == formed) {
            return;
        }
        level.setBlock(worldPosition, state.setValue(PowerCoreBlock.FORMED, formed), 3);
    }

    /**
     * Regeneration comes first, with a different rate in the Oa world. When formed, charge is
     * spent in this order: lanterns, rings, burners, then the drive cost scaled by load. For
     * example, cost 10 with stress 512 on capacity 1024 gives load 0.5 and takes 5. After that
     * come the endless refill, the running hysteresis and drive(). The block is always marked
     * changed, but it syncs only when counts or charge differ from the last packet.
     */
    private void work(ServerLevel level) {
        CentralBatterySettings settings = settings();
        float capacity = storeCapacity();
        if (Float.isNaN(charge)) {
            charge = capacity;
        }
        boolean onOa = LanternWorlds.onOa(level);
        charge = Math.min(capacity, charge + (onOa ? settings.oaRegenPerSecond() : settings.regenPerSecond()));

        boolean recharges = CentralBattery.rechargesLanterns(level, light());
        int lanterns = 0;
        int rings = 0;
        int heatedBurners = 0;
        int superheatedBurners = 0;

        if (formed) {
            List<PowerBatteryBlockEntity> batteries = new ArrayList<>();
            List<BlazeBurnerBlockEntity> burners = new ArrayList<>();
            double radius = reach();
            for (BlockEntity blockEntity : within(level, radius)) {
                if (blockEntity instanceof PowerBatteryBlockEntity battery) {
                    batteries.add(battery);
                } else if (blockEntity instanceof BlazeBurnerBlockEntity burner) {
                    burners.add(burner);
                }
            }

            if (recharges) {
                lanterns = chargeLanterns(level, batteries, settings.lanternChargePerSecond());
            }
            rings = chargeRings(level, radius, settings.ringChargePerSecond());
            if (settings.heatsBurners()) {
                int[] lit = heatBurners(level, burners, settings.kindleCostPerSecond(), settings.superheatCostPerSecond());
                heatedBurners = lit[0];
                superheatedBurners = lit[1];
            }

            if (generated != 0.0F) {
                float load = this.capacity > 0.0F ? Math.clamp(stress / this.capacity, 0.0F, 1.0F) : 0.0F;
                charge = Math.max(0.0F, charge - settings.driveCostPerSecond() * load);
            }
        }

        if (endless()) {
            charge = capacity;
        }

        if (running && charge <= 0.0F) {
            running = false;
        } else if (!running && charge >= capacity * RESTART_CHARGE_FRACTION) {
            running = true;
        }
        drive();

        boolean changed = recharges != this.recharges
                || lanterns != this.lanterns
                || rings != this.rings
                || heatedBurners != this.heatedBurners
                || superheatedBurners != this.superheatedBurners;
        this.recharges = recharges;
        this.lanterns = lanterns;
        this.rings = rings;
        this.heatedBurners = heatedBurners;
        this.superheatedBurners = superheatedBurners;

        setChanged();
        if (changed || Float.isNaN(syncedCharge) || charge != syncedCharge) {
            sendData();
        }
    }

    /**
     * Scans only chunks already loaded (getChunkNow gives null otherwise) across a square of chunk
     * columns covering ±reach. It then keeps block entities whose block position is within the
     * radius in 3D, at any height the chunk holds.
     */
    private List<BlockEntity> within(ServerLevel level, double radius) {
        List<BlockEntity> found = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        double most = radius * radius;
        ChunkPos from = new ChunkPos(worldPosition.offset(-reach, 0, -reach));
        ChunkPos to = new ChunkPos(worldPosition.offset(reach, 0, reach));
        for (int cx = from.x; cx <= to.x; cx++) {
            for (int cz = from.z; cz <= to.z; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (!blockEntity.isRemoved() && blockEntity.getBlockPos().distSqr(worldPosition) <= most) {
                        found.add(blockEntity);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Stops once charge runs out. It skips batteries that are off, whose light the core's light
     * does not charge, or that are hard light. The completion sound plays only when the battery
     * goes from having room to full in this call.
     */
    private int chargeLanterns(ServerLevel level, List<PowerBatteryBlockEntity> batteries, float rate) {
        int charged = 0;
        Vec3 from = coreCenter();
        for (PowerBatteryBlockEntity battery : batteries) {
            if (charge <= 0.0F) {
                break;
            }
            Spectrum light = PowerBatteryBlock.spectrum(battery.getBlockState());
            if (!Lights.on(light) || !charging().charges(light) || SableConstructs.isHardLight(level, battery.getBlockPos())) {
                continue;
            }
            boolean wasFull = battery.room() <= 0.0F;
            float given = battery.charge(Math.min(rate, charge));
            if (given <= 0.0F) {
                continue;
            }
            charge -= given;
            charged++;
            LightFx.send(level, LightFx.Kind.STREAK, from, battery.coreCenter(), light, 1.0F);
            if (!wasFull && battery.room() <= 0.0F) {
                level.playSound(null, battery.getBlockPos(), GLSounds.BATTERY_COMPLETE.get(),
                        SoundSource.BLOCKS, 0.7F, 1.2F);
            }
        }
        return charged;
    }

    /**
     * The player's position is raised by one block before the radius test. Each ring holder gets
     * the smallest of rate, remaining charge and room, and the streak takes the colour of
     * whichever worn ring the core can charge.
     */
    private int chargeRings(ServerLevel level, double radius, float rate) {
        int charged = 0;
        Vec3 from = coreCenter();
        for (ServerPlayer player : level.players()) {
            if (charge <= 0.0F) {
                break;
            }
            if (player.isSpectator() || !player.isAlive()
                    || player.position().add(0.0, 1.0, 0.0).distanceToSqr(from) > radius * radius) {
                continue;
            }
            RingState ring = RingService.worn(player);
            if (ring == null) {
                continue;
            }
            CentralBattery.Light lantern = charging();
            Predicate<ItemStack> fits = worn -> lantern.charges(RingItem.spectrum(worn));
            float given = ring.chargeRingsOf(fits, Math.min(Math.min(rate, charge), ring.roomFor(fits)));
            if (given <= 0.0F) {
                continue;
            }
            charge -= given;
            charged++;
            Spectrum light = RingItem.spectrum(fits.test(ring.ring()) ? ring.ring() : ring.other());
            LightFx.send(level, LightFx.Kind.STREAK, from, player.position().add(0.0, 1.1, 0.0), light, 1.0F);
        }
        return charged;
    }

    /**
     * Skips creative, hard-light and unlit burners, and those holding at least BURNER_FUEL_TICKS.
     * A burner whose cost exceeds the remaining charge gets nothing rather than a part. Burners
     * not on special fuel are set to normal fuel. The result holds the heated count first, then
     * the superheated count.
     */
    private int[] heatBurners(ServerLevel level, List<BlazeBurnerBlockEntity> burners, float kindleCost, float superheatCost) {
        int heatedBurners = 0;
        int superheatedBurners = 0;
        for (BlazeBurnerBlockEntity burner : burners) {
            if (burner.isCreative() || SableConstructs.isHardLight(level, burner.getBlockPos())) {
                continue;
            }
            if (burner.getHeatLevelFromBlock() == BlazeBurnerBlock.HeatLevel.NONE) {
                continue;
            }
            boolean seethes = burner.getActiveFuel() == BlazeBurnerBlockEntity.FuelType.SPECIAL;
            if (burner.getRemainingBurnTime() >= BURNER_FUEL_TICKS) {
                continue;
            }
            float cost = seethes ? superheatCost : kindleCost;
            if (charge < cost) {
                continue;
            }
            charge -= cost;
            BlazeBurnerBlockEntityAccessor fuel = (BlazeBurnerBlockEntityAccessor) burner;
            if (!seethes) {
                fuel.createlanterns$setActiveFuel(BlazeBurnerBlockEntity.FuelType.NORMAL);
            }
            fuel.createlanterns$setRemainingBurnTime(BURNER_FUEL_TICKS);
            burner.updateBlockState();
            burner.setChanged();
            if (seethes) {
                superheatedBurners++;
            } else {
                heatedBurners++;
            }
        }
        return new int[]{heatedBurners, superheatedBurners};
    }

    /**
     * Puts the battery lines before the kinetic lines and always reports that the tooltip was
     * filled.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        if (level != null) {
            tooltip.addAll(CentralBattery.goggleLines(level, worldPosition));
        }
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        return true;
    }

    /**
     * Charge is written only when set, so an unset core still loads as full. Disk saves carry the
     * fuel stack and packed tank positions. Client packets carry the light name, fuel amount,
     * status flags and counts, and they record syncedCharge.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);

        if (!Float.isNaN(charge)) {
            tag.putFloat("Charge", charge);
        }
        tag.putBoolean("Running", running);
        if (faced) {
            tag.putString("Facing", facing.getSerializedName());
        }
        tag.putInt("Size", size);

        if (!clientPacket) {
            if (!fuel.isEmpty()) {
                tag.put("Fuel", fuel.save(registries));
            }
            if (!tankBlocks.isEmpty()) {
                tag.putLongArray("Tank", tankBlocks.stream().mapToLong(BlockPos::asLong).toArray());
            }
            tag.putInt("TankHeight", tankHeight);
            return;
        }
        if (light != null) {
            tag.putString("Light", light.name());
        }
        tag.putInt("TankHeight", tankHeight);
        // On client packets "Fuel" is an int amount, while saves store a compound under the same
        // key; read() picks the form by clientPacket.
        tag.putInt("Fuel", fuel.getAmount());
        syncedCharge = charge;
        tag.putBoolean("Formed", formed);
        tag.putBoolean("Jammed", jammed);
        tag.putBoolean("Recharges", recharges);
        tag.putIntArray("Reach", new int[]{lanterns, rings, heatedBurners, superheatedBurners});
    }

    /**
     * A non-finite stored charge becomes NaN (a full store) and a negative one becomes 0. A
     * missing Running key reads as true. A missing or vertical facing falls back to north with
     * faced false. A missing Size reads 0 and clamps to 1.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);

        if (tag.contains("Charge")) {
            float stored = tag.getFloat("Charge");
            charge = Float.isFinite(stored) ? Math.max(0.0F, stored) : Float.NaN;
        }
        running = !tag.contains("Running") || tag.getBoolean("Running");
        var stored = Direction.byName(tag.getString("Facing"));
        faced = stored != null && stored.getAxis().isHorizontal();
        facing = faced ? stored : Direction.NORTH;
        tankHeight = tag.getInt("TankHeight");
        size = Math.clamp(tag.getInt("Size"), 1, 10);

        if (!clientPacket) {
            fuel = tag.contains("Fuel") ? FluidStack.parseOptional(registries, tag.getCompound("Fuel"))
                    : FluidStack.EMPTY;
            fuelAmount = fuel.getAmount();
            tankBlocks = new ArrayList<>();
            for (long at : tag.getLongArray("Tank")) {
                tankBlocks.add(BlockPos.of(at));
            }
            return;
        }
        light = tag.contains("Light") ? CentralBattery.Light.named(tag.getString("Light")) : null;
        fuelAmount = tag.getInt("Fuel");
        formed = tag.getBoolean("Formed");
        jammed = tag.getBoolean("Jammed");
        recharges = tag.getBoolean("Recharges");
        int[] reach = tag.getIntArray("Reach");
        // The counts change only when exactly four values arrive; otherwise the previous ones
        // stay.
        if (reach.length == 4) {
            lanterns = reach[0];
            rings = reach[1];
            heatedBurners = reach[2];
            superheatedBurners = reach[3];
        }
    }

    /**
     * Uses charge(), so an unset charge goes to the item as full capacity.
     */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        components.set(GLDataComponents.CORE_CHARGE.get(), charge());
    }

    /**
     * Only a finite component value is taken, floored at 0. It is not clamped to capacity here.
     */
    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        Float stored = input.get(GLDataComponents.CORE_CHARGE);
        if (stored != null && Float.isFinite(stored)) {
            charge = Math.max(0.0F, stored);
        }
    }

    /**
     * Drops the Charge key from the tag, because the charge travels as the CORE_CHARGE component
     * instead.
     */
    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        tag.remove("Charge");
    }
}
