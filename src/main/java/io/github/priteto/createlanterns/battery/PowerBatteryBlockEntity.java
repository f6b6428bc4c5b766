package io.github.priteto.createlanterns.battery;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.calling.ship.ShipSpace;
import io.github.priteto.createlanterns.config.Lights;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLDataComponents;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.ring.LightPowers;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingService;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.UsernameCache;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The power battery block entity. It stores up to {@link GLConfig.Server#batteryCapacity} charge and
 * feeds it into a nearby player's ring through a link session. Only rings of the battery's own
 * spectrum, or bands that can draw on any light, are charged, and only while that spectrum is lit.
 * The link breaks if the player walks out of range or can no longer be charged.
 */
public class PowerBatteryBlockEntity extends BlockEntity implements IHaveGoggleInformation {
    /** Ticks a fresh link spends before charging starts. */
    public static final int LINK_TICKS = 14;
    /** Ticks a completed session lingers before going idle. */
    public static final int COMPLETE_TICKS = 18;
    /** Ticks a broken link lingers before going idle. */
    public static final int BROKEN_TICKS = 10;
    /** Ticks the full-ring response lingers before going idle. */
    public static final int FULL_TICKS = 12;

    /** Ticks over which the power flow ramps up. */
    private static final int RAMP_TICKS = 10;
    /** Ticks between the battery's idle hum. */
    private static final int HUM_INTERVAL = 80;

    /** Where a charge session stands. */
    public enum Phase {
        IDLE,
        LINK,
        CHARGE,
        COMPLETE,
        BROKEN,
        FULL;

        private static final Phase[] VALUES = values();

        public static Phase byOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : IDLE;
        }

        /** True while a link to a player is active. */
        public boolean linked() {
            return this == LINK || this == CHARGE;
        }
    }

    /**
     * The battery's stored charge. {@code NaN} means no value is known yet; it then reads as empty
     * and is settled on the next server tick.
     */
    private float reservoir = Float.NaN;

    /** Who keeps this battery, and that player's name. */
    @Nullable private UUID keeper;
    private String keeperName = "";

    /** The player the current link is with, if any. */
    @Nullable private UUID sessionPlayer;
    /** Entity id of the session player, synced to clients. */
    private int sessionEntityId = -1;
    private Phase phase = Phase.IDLE;
    private long phaseStartedAt;
    private int lastComparator = -1;
    /** {@link #reservoir} as of the last sync to clients. */
    private float syncedReservoir = Float.NaN;

    public PowerBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(GLBlockEntities.POWER_BATTERY.get(), pos, state);
    }

    /** Whether this is the infinite variant, told apart by the block rather than the capacity. */
    public boolean endless() {
        // Endless-ness comes from the block type alone, so a Terry state never stores, drains or
        // counts charge, whatever the reservoir field holds.
        return TerryTheBatteryBlock.isTerry(getBlockState());
    }

    /** Charge stored in the battery, or the full capacity for the infinite variant. */
    public float reservoir() {
        if (endless()) {
            return GLConfig.SERVER.batteryCapacity();
        }
        // An unknown (NaN) reservoir reads as empty everywhere, so callers never see NaN.
        return Float.isNaN(reservoir) ? 0.0F : reservoir;
    }

    /** Removes up to {@code amount} from the reservoir, without going below zero. */
    public void drain(float amount) {
        if (endless()) {
            return;
        }
        // Goes through reservoir() so a NaN reservoir drains from zero rather than staying NaN.
        reservoir = Math.max(0.0F, reservoir() - amount);
        setChanged();
    }

    /** Charge the battery can still take before it is full, up to the configured capacity. */
    public float room() {
        return endless() ? 0.0F : Math.max(0.0F, GLConfig.SERVER.batteryCapacity() - reservoir());
    }

    /** Add up to {@code amount} charge to the battery's reservoir, clamped to capacity. Returns how much was actually added. */
    public float charge(float amount) {
        // A negative amount takes nothing, and room() is zero for the endless variant, so it never
        // accepts charge.
        float taken = Math.clamp(amount, 0.0F, room());
        if (taken > 0.0F) {
            reservoir = reservoir() + taken;
            setChanged();
        }
        return taken;
    }

    /** Sets the charge outright, clamped to capacity. A non-finite value empties it. */
    public void setReservoir(float charge) {
        // The clamp runs after the finiteness check, so NaN and infinities both end up at zero.
        reservoir = Math.clamp(Float.isFinite(charge) ? charge : 0.0F, 0.0F, GLConfig.SERVER.batteryCapacity());
        setChanged();
    }

    /** {@link #reservoir} as a 0-1 fraction of capacity, for the comparator and goggle gauge. */
    public float reservoirFraction() {
        float capacity = GLConfig.SERVER.batteryCapacity();
        // A zero capacity gives 0 here instead of dividing by zero.
        return capacity > 0.0F ? Math.clamp(reservoir() / capacity, 0.0F, 1.0F) : 0.0F;
    }

    public Phase phase() {
        return phase;
    }

    public long phaseStartedAt() {
        return phaseStartedAt;
    }

    public int sessionEntityId() {
        return sessionEntityId;
    }

    /** Comparator output: 0 when empty, ramping to 15 at a full charge. */
    public int comparatorSignal() {
        float fraction = reservoirFraction();
        // Any charge at all gives at least 1: a fraction of 0.01 gives 1 + round(0.14) = 1, half
        // gives 1 + 7 = 8, and full gives 15.
        return fraction <= 0.0F ? 0 : 1 + Math.round(fraction * 14.0F);
    }

    /** The battery core's center in world space, mapped through {@link ShipSpace} when in a level. */
    public Vec3 coreCenter() {
        Vec3 core = Vec3.atLowerCornerOf(worldPosition)
                .add(0.5, endless() ? 0.3 : 0.4, 0.5);
        return level != null ? ShipSpace.point(level, worldPosition, core) : core;
    }

    /** Records {@code player} as this battery's keeper. */
    public void keep(Player player) {
        keeper = player.getUUID();
        keeperName = player.getGameProfile().getName();
        sendToClients();
    }

    /** Drops the keeper, leaving the battery free for anyone. */
    void forgetKeeper() {
        if (keeper == null && keeperName.isEmpty()) {
            return;
        }
        keeper = null;
        keeperName = "";
        sendToClients();
    }

    /** Takes {@code name} as the keeper's current name, if it differs from the stored one. */
    private void renameKeeper(@Nullable String name) {
        // A null or empty name, such as an unknown cache entry, keeps the stored name.
        if (keeper == null || name == null || name.isEmpty() || name.equals(keeperName)) {
            return;
        }
        keeperName = name;
        sendToClients();
    }

    /** The keeper's last known name from the username cache, or null if unknown. */
    @Nullable
    private String lastKnownKeeperName() {
        return keeper != null ? UsernameCache.getLastKnownUsername(keeper) : null;
    }

    @Nullable
    public UUID keeper() {
        return keeper;
    }

    public String keeperName() {
        return keeperName;
    }

    /** Whether this battery has a keeper and keeping is enabled. */
    public boolean kept() {
        return keeper != null && GLConfig.SERVER.lanternsKept();
    }

    /** Whether {@code player} is locked out of this battery. The keeper, creatives and ops are not; fake players always are. */
    public boolean keptFrom(Player player) {
        if (!kept()) {
            return false;
        }
        // Fake players are locked out even when they carry permissions, since this returns before
        // the op check.
        if (player instanceof FakePlayer) {
            return true;
        }
        // kept() already proved keeper is non-null. Permission level 2 or above bypasses the lock.
        return !keeper.equals(player.getUUID()) && !player.isCreative() && !player.hasPermissions(2);
    }

    /** Answers a theft attempt, naming the keeper by their last known name. */
    public void sayWhoKeepsIt(ServerPlayer player) {
        // Refreshes first so the message shows the keeper's latest cached name.
        renameKeeper(lastKnownKeeperName());
        player.displayClientMessage(
            Component.translatable("message.createlanterns.battery.kept", keeperName), true
        );
    }

    /** Refreshes the keeper's name from the username cache on the server. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide()) {
            return;
        }
        String known = lastKnownKeeperName();
        // Only a known, non-empty cached name replaces the saved one; otherwise the saved name
        // stays.
        if (keeper != null && known != null && !known.isEmpty()) {
            keeperName = known;
        }
    }

    /** Handles a player using the battery on the server. */
    public void interact(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (player.getUUID().equals(keeper)) {
            renameKeeper(player.getGameProfile().getName());
        }
        // Uniting takes priority over any charging: when it succeeds, no ring checks run.
        if (Calling.unite(player)) {
            playSound(GLSounds.BATTERY_COMPLETE.get(), 1.0F, 0.7F);
            return;
        }
        RingState ring = RingService.worn(player);
        if (ring == null) {
            return;
        }

        Spectrum own = PowerBatteryBlock.spectrum(getBlockState());
        // A dark spectrum refuses every ring, even ones that can draw on any light; the endless
        // variant ignores the light.
        if (!endless() && !Lights.on(own)) {
            playSound(GLSounds.RING_FIZZLE.get(), 0.6F, 0.8F);
            return;
        }
        if (!canCharge(ring)) {
            playSound(GLSounds.RING_FIZZLE.get(), 0.6F, 0.8F);
            return;
        }

        // Using the battery again while linked toggles the link off for the session player only;
        // anyone else is ignored until it goes idle.
        if (phase.linked()) {
            if (player.getUUID().equals(sessionPlayer)) {
                breakLink(serverLevel);
            }
            return;
        }

        // Already charging elsewhere: nothing to do.
        if (ring.charging()) {
            return;
        }

        // Full ring: answer with the full phase instead of linking.
        if (ring.roomFor(this::chargesRing) < 0.5F) {
            sessionEntityId = player.getId();
            setPhase(Phase.FULL, serverLevel.getGameTime());
            playSound(GLSounds.BATTERY_FULL.get(), 0.8F, 1.0F);
            return;
        }

        // An empty battery has nothing to give yet. An endless variant never runs dry.
        if (reservoir() < 1.0F) {
            playSound(GLSounds.RING_FIZZLE.get(), 0.6F, 0.8F);
            return;
        }

        sessionPlayer = player.getUUID();
        sessionEntityId = player.getId();
        // Mark the ring as charging before the link phase syncs.
        ring.keepCharging(serverLevel.getGameTime());
        RingService.sync(player, ring);
        setPhase(Phase.LINK, serverLevel.getGameTime());
        playSound(GLSounds.BATTERY_LINK.get(), 1.0F, 1.0F);
    }

    public static void serverTick(
            Level level, BlockPos pos, BlockState state, PowerBatteryBlockEntity battery
    ) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        battery.tickServer(serverLevel);
    }

    private void tickServer(ServerLevel serverLevel) {
        GLConfig.Server cfg = GLConfig.SERVER;
        float capacity = cfg.batteryCapacity();
        long now = serverLevel.getGameTime();

        // For the endless variant this stores the full capacity; otherwise it stores zero.
        if (Float.isNaN(reservoir)) {
            // Settle an unknown reservoir to a concrete value.
            reservoir = reservoir();
            setChanged();
        }

        // Offset by position so batteries don't all hum on the same tick.
        if ((now + worldPosition.asLong()) % HUM_INTERVAL == 0) {
            playSound(GLSounds.BATTERY_HUM.get(), 0.35F, 1.0F);
        }

        switch (phase) {
            case LINK -> {
                ServerPlayer player = findLinkedPlayer(serverLevel);
                if (player == null) {
                    breakLink(serverLevel);
                    break;
                }
                // findLinkedPlayer already returned null for a missing ring, so worn() is non-null
                // here.
                RingService.worn(player).keepCharging(now);
                // CHARGE starts at least LINK_TICKS (14) after the link; the first transfer runs
                // on the tick after that.
                if (now - phaseStartedAt >= LINK_TICKS) {
                    setPhase(Phase.CHARGE, now);
                }
            }
            case CHARGE -> {
                ServerPlayer player = findLinkedPlayer(serverLevel);
                if (player == null) {
                    breakLink(serverLevel);
                    break;
                }
                transfer(player, now);
            }
            case COMPLETE -> {
                if (now - phaseStartedAt >= COMPLETE_TICKS) {
                    endSession(now);
                }
            }
            case BROKEN -> {
                if (now - phaseStartedAt >= BROKEN_TICKS) {
                    endSession(now);
                }
            }
            case FULL -> {
                if (now - phaseStartedAt >= FULL_TICKS) {
                    endSession(now);
                }
            }
            case IDLE -> {}
        }

        int comparator = comparatorSignal();
        if (comparator != lastComparator) {
            lastComparator = comparator;
            serverLevel.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
        // Sync when the reservoir moved noticeably since the last send, just became full, or slowly changed while idle.
        boolean filling = reservoir < capacity && phase == Phase.IDLE && now % 20 == 0 && reservoir != syncedReservoir;
        // With a capacity of 1000, a change of 20 or more forces a send; the full-edge check makes
        // sure the final top-up is always shown.
        if (Float.isNaN(syncedReservoir)
                || Math.abs(reservoir - syncedReservoir) >= capacity * 0.02F
                || reservoir >= capacity && syncedReservoir < capacity
                || filling) {
            sendToClients();
        }
    }

    /** Moves one tick's slice of power from the battery and into the ring. */
    private void transfer(ServerPlayer player, long now) {
        RingState ring = RingService.worn(player);
        ring.keepCharging(now);
        // Sized so an empty ring fills in fullChargeTicks: a capacity of 100 over 200 ticks gives
        // 0.5 per tick.
        float perTick = ring.capacity() / GLConfig.SERVER.fullChargeTicks();
        // The first transfer comes one tick after CHARGE starts, so the ramp begins at 0.2 and
        // reaches 1.0 eight ticks later.
        float ramp = Math.min(1.0F, (now - phaseStartedAt + 1) / (float)RAMP_TICKS);
        // Capped by the ramped rate, the ring's remaining room and the battery's charge, so
        // neither side overshoots.
        float amount = Math.min(perTick * ramp, Math.min(ring.roomFor(this::chargesRing), reservoir()));
        float given = ring.chargeRingsOf(this::chargesRing, amount);
        if (!endless()) {
            // Only what the ring actually took is deducted, which may be less than amount.
            reservoir -= given;
        }

        // Done when the ring has no room left or the battery is dry.
        if (ring.roomFor(this::chargesRing) <= 0.01F || reservoir() <= 0.01F) {
            ring.setCharging(false);
            RingService.sync(player, ring);
            setPhase(Phase.COMPLETE, now);
            playSound(GLSounds.BATTERY_COMPLETE.get(), 1.0F, 1.0F);
        }
    }

    /**
     * Whether the battery can fill this worn ring: any ring for the infinite variant, otherwise
     * rings of the battery's own spectrum or bands that can draw on any light.
     */
    private boolean chargesRing(ItemStack worn) {
        if (endless()) {
            return true;
        }
        Spectrum band = RingItem.spectrum(worn);
        return band == PowerBatteryBlock.spectrum(getBlockState()) || LightPowers.canDrawOnAnyLight(band);
    }

    private boolean canCharge(RingState ring) {
        if (endless()) {
            return true;
        }
        for (Spectrum band : LightPowers.bands(ring)) {
            if (band == PowerBatteryBlock.spectrum(getBlockState()) || LightPowers.canDrawOnAnyLight(band)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The linked player while they can still be charged, the battery's light is on, and they stand
     * within {@link GLConfig.Server#batteryRange} of the core; otherwise null.
     */
    @Nullable
    private ServerPlayer findLinkedPlayer(ServerLevel serverLevel) {
        if (sessionPlayer == null) {
            return null;
        }
        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(sessionPlayer);
        // A player in another dimension, dead, removed or spectating cannot hold the link.
        if (player == null || player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.level() != serverLevel) {
            return null;
        }
        RingState ring = RingService.worn(player);
        if (ring == null || !canCharge(ring)) {
            return null;
        }
        if (!endless() && !Lights.on(PowerBatteryBlock.spectrum(getBlockState()))) {
            return null;
        }
        double range = GLConfig.SERVER.batteryRange();
        // Compared squared to avoid a square root: a range of 8 allows a squared distance of up to
        // 64.
        return player.distanceToSqr(coreCenter()) <= range * range ? player : null;
    }

    /** Breaks the current link and releases the ring. */
    private void breakLink(ServerLevel serverLevel) {
        long now = serverLevel.getGameTime();
        // Released before the phase changes so the ring's charging flag is cleared and synced
        // first. The session player stays recorded until endSession.
        releaseRing(serverLevel);
        setPhase(Phase.BROKEN, now);
        playSound(GLSounds.BATTERY_BREAK.get(), 0.9F, 1.0F);
    }

    /**
     * Clears the session fields only here, after the lingering phase, so clients can still draw
     * the session while COMPLETE, BROKEN or FULL plays.
     */
    private void endSession(long now) {
        if (level instanceof ServerLevel serverLevel) {
            releaseRing(serverLevel);
        }
        sessionPlayer = null;
        sessionEntityId = -1;
        setPhase(Phase.IDLE, now);
    }

    /** Stops any charge-lock this session holds on the player's ring. */
    private void releaseRing(ServerLevel serverLevel) {
        // Does nothing once the session player is gone, and skips syncing a ring that no longer
        // reports charging.
        if (sessionPlayer == null) {
            return;
        }
        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(sessionPlayer);
        RingState ring = player != null ? RingService.worn(player) : null;
        if (ring != null && ring.charging()) {
            ring.setCharging(false);
            RingService.sync(player, ring);
        }
    }

    /**
     * Every phase change is pushed to clients together with its start tick, which the linger
     * timers and client rendering measure from.
     */
    private void setPhase(Phase next, long now) {
        phase = next;
        phaseStartedAt = now;
        sendToClients();
    }

    private void playSound(SoundEvent sound, float volume, float pitch) {
        if (level != null) {
            level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
        }
    }

    private void sendToClients() {
        // Recorded on every send, phase changes included, so the tick's change thresholds measure
        // from what clients last received.
        syncedReservoir = reservoir;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Removing the block releases the ring rather than leaving it charging. */
    @Override
    public void setRemoved() {
        // A removed battery would otherwise leave the player's ring marked as charging with
        // nothing to clear it.
        if (level instanceof ServerLevel serverLevel && phase.linked()) {
            releaseRing(serverLevel);
        }
        super.setRemoved();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Masks off the top byte so only the 24-bit RGB part reaches the text colour.
        int light = PowerBatteryBlock.spectrum(getBlockState()).hardLight() & 0x00FFFFFF;
        if (endless()) {
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("block.createlanterns.terry_the_battery"))
                    .withStyle(style -> style.withColor(light)));
            tooltip.add(Component.literal("     ")
                    .append(Component.translatable("block.createlanterns.terry_the_battery.charge"))
                    .withStyle(ChatFormatting.GRAY));
            addKeeper(tooltip);
            return true;
        }
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggles.createlanterns.battery"))
                .withStyle(style -> style.withColor(light)));
        tooltip.add(Component.literal("     ")
                .append(Component.translatable(
                        "goggles.createlanterns.reservoir",
                        Math.round(reservoirFraction() * 100.0F),
                        Math.round(reservoir())
                ))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("     ")
                .append(Component.translatable("goggles.createlanterns.recharged"))
                .withStyle(ChatFormatting.DARK_GRAY));
        addKeeper(tooltip);
        return true;
    }

    /** Names the keeper when the battery is kept. */
    private void addKeeper(List<Component> tooltip) {
        if (!kept()) {
            return;
        }
        tooltip.add(Component.literal("     ")
                .append(Component.translatable("goggles.createlanterns.keeper", keeperName))
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Omitted when unknown.
        if (!Float.isNaN(reservoir)) {
            tag.putFloat("Reservoir", reservoir);
        }
        putKeeper(tag);
    }

    private void putKeeper(CompoundTag tag) {
        if (keeper == null) {
            return;
        }
        tag.putUUID("Keeper", keeper);
        tag.putString("KeeperName", keeperName);
    }

    /** The phase fields are only present in the client update tag; saves don't store them. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Reservoir")) {
            float stored = tag.getFloat("Reservoir");
            // Negative saved values load as zero; non-finite ones load as unknown.
            reservoir = Float.isFinite(stored) ? Math.max(0.0F, stored) : Float.NaN;
        }
        keeper = tag.hasUUID("Keeper") ? tag.getUUID("Keeper") : null;
        // A missing key reads as an empty name.
        keeperName = tag.getString("KeeperName");
        // Save data lacks these keys, so a reloaded battery keeps its default IDLE phase and no
        // session.
        if (tag.contains("Phase")) {
            phase = Phase.byOrdinal(tag.getByte("Phase"));
            phaseStartedAt = tag.getLong("PhaseStart");
            sessionEntityId = tag.getInt("Entity");
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // An unknown reservoir is sent as empty.
        tag.putFloat("Reservoir", reservoir());
        // The ordinal is what travels, so the order of the Phase constants is the wire format;
        // unknown values read back as IDLE.
        tag.putByte("Phase", (byte)phase.ordinal());
        tag.putLong("PhaseStart", phaseStartedAt);
        tag.putInt("Entity", sessionEntityId);
        // The keeper travels with every update so goggles can name them.
        putKeeper(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** The reservoir travels with the item when the battery is picked up. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Uses reservoir() so the item gets 0 for an unknown charge and full capacity for the
        // endless variant.
        components.set(GLDataComponents.BATTERY_CHARGE.get(), reservoir());
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        Float stored = input.get(GLDataComponents.BATTERY_CHARGE.get());
        // A known reservoir is only overwritten when the item carried a charge.
        if (stored != null || Float.isNaN(reservoir)) {
            reservoir = LanternCharge.placed(stored);
        }
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // The reservoir is carried by the BATTERY_CHARGE component, and the keeper fields are
        // removed along with it.
        tag.remove("Reservoir");
        tag.remove("Keeper");
        tag.remove("KeeperName");
    }
}
