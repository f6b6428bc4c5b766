// Stand-in for Minecraft's ServerPlayer: a player on the server; keeps every message it is sent, its game mode and respawn point.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player implements dev.ryanhcode.sable.mixinterface.respawn_point.ServerPlayerRespawnExtension {
    /** Every message sent to this player, in order (chat and action bar alike). */
    public final List<Component> messages = new ArrayList<>();
    /** The subset of {@link #messages} that went to the action bar. */
    public final List<Component> actionBar = new ArrayList<>();
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final ClientInformation clientInformation;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;
    private boolean changingDimension;
    @Nullable private Entity camera;
    public int viewDistance = 10;
    public boolean wonGame;
    /** NeoForge keeps this part of a player's persistent data across death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        // The server puts a new player standing on the spawn, as a respawn does.
        moveTo(level.getSharedSpawnPos(), level.getSharedSpawnAngle(), 0.0F);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
        // The in-memory connection registers itself as this player's connection.
        if (server != null) new ServerGamePacketListenerImpl(server, this);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }
    public ServerStatsCounter getStats() { return stats; }

    // ---- messages
    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        messages.add(message);
        if (overlay) actionBar.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // ---- game mode
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        onUpdateAbilities();
        return true;
    }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean canHarmPlayer(Player other) { return server.isPvpAllowed() && super.canHarmPlayer(other); }
    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    // ---- stats
    @Override
    public void awardStat(Stat<?> stat, int amount) { stats.increment(this, stat, amount); }
    @Override
    public void resetStat(Stat<?> stat) { stats.setValue(this, stat, 0); }

    // ---- respawn
    /** The sub-level tracking point of the respawn bed, as Sable's mixin on the player keeps it. */
    @Nullable private java.util.UUID respawnPoint;
    @Override @Nullable public java.util.UUID sable$getRespawnPoint() { return respawnPoint; }
    @Override public void sable$setRespawnPoint(@Nullable java.util.UUID point) { respawnPoint = point; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    @Nullable public BlockPos getRespawnPosition() { return respawnPosition; }
    public float getRespawnAngle() { return respawnAngle; }
    public boolean isRespawnForced() { return respawnForced; }
    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (sendMessage && pos != null && !(pos.equals(respawnPosition) && dimension == respawnDimension)) {
            sendSystemMessage(Component.translatableWithFallback("block.minecraft.set_spawn", "Respawn point set"));
        }
        // Sable's mixin: a respawn point on a sub-level is tracked, so it follows the sub-level.
        ServerLevel in = pos == null ? null : server.getLevel(dimension);
        dev.ryanhcode.sable.sublevel.SubLevel on = in == null ? null : dev.ryanhcode.sable.Sable.HELPER.getContaining(in, pos);
        respawnPoint = on == null ? null : dev.ryanhcode.sable.sublevel.tracking_points.SubLevelTrackingPointSavedData.getOrLoad(in).addTrackingPoint(
                new dev.ryanhcode.sable.sublevel.tracking_points.TrackingPoint(on.getUniqueId(), new org.joml.Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)));
        if (pos != null) {
            respawnDimension = dimension;
            respawnPosition = pos;
            respawnAngle = angle;
            respawnForced = forced;
        } else {
            respawnDimension = Level.OVERWORLD;
            respawnPosition = null;
            respawnAngle = 0.0F;
            respawnForced = false;
        }
    }

    /** The server's checks before lying down: alive and awake, a world where beds work; the bed becomes the respawn point, and sleep waits for night. */
    @Override
    public com.mojang.datafixers.util.Either<BedSleepingProblem, com.mojang.datafixers.util.Unit> startSleepInBed(BlockPos at) {
        if (isSleeping() || !isAlive()) return com.mojang.datafixers.util.Either.left(BedSleepingProblem.OTHER_PROBLEM);
        if (!level().dimensionType().natural()) return com.mojang.datafixers.util.Either.left(BedSleepingProblem.NOT_POSSIBLE_HERE);
        setRespawnPosition(level().dimension(), at, getYRot(), false, true);
        if (level().isDay()) return com.mojang.datafixers.util.Either.left(BedSleepingProblem.NOT_POSSIBLE_NOW);
        return super.startSleepInBed(at);
    }

    /** Where a respawn goes: the set respawn point while its block still stands there (or it is forced), else the world spawn. */
    public net.minecraft.world.level.portal.DimensionTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory,
            net.minecraft.world.level.portal.DimensionTransition.PostDimensionTransition after) {
        ServerLevel level = server.getLevel(respawnDimension);
        if (level == null) level = server.overworld();
        if (respawnPosition != null && (respawnForced || !level.getBlockState(respawnPosition).isAir())) {
            return new net.minecraft.world.level.portal.DimensionTransition(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(respawnPosition).add(0, 0.5625, 0),
                    net.minecraft.world.phys.Vec3.ZERO, respawnAngle, 0.0F, after);
        }
        return respawnPosition != null ? net.minecraft.world.level.portal.DimensionTransition.missingRespawnBlock(server.overworld(), this, after)
                : new net.minecraft.world.level.portal.DimensionTransition(server.overworld(), net.minecraft.world.phys.Vec3.atBottomCenterOf(server.overworld().getSharedSpawnPos()),
                        net.minecraft.world.phys.Vec3.ZERO, 0.0F, 0.0F, after);
    }

    /** A respawned (or returning) player takes over what survives from its old self. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        net.neoforged.neoforge.attachment.AttachmentHolder.copyAttachments(that, this, !keepEverything, registryAccess());
        boolean keepInventory = level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY) || that.isSpectator();
        if (keepEverything || keepInventory) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        if (keepEverything) {
            setHealth(that.getHealth());
            foodData = that.foodData;
            for (var effect : that.getActiveEffects()) addEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
        }
        enderChestInventory = that.getEnderChestInventory();
        respawnDimension = that.getRespawnDimension();
        respawnPosition = that.getRespawnPosition();
        respawnAngle = that.getRespawnAngle();
        respawnForced = that.isRespawnForced();
        respawnPoint = that.sable$getRespawnPoint();
        setLastDeathLocation(that.getLastDeathLocation());
        gameMode.setGameModeForPlayer(that.gameMode.getGameModeForPlayer(), that.gameMode.getPreviousGameModeForPlayer());
        if (that.getPersistentData().contains(PERSISTED_NBT_TAG)) getPersistentData().put(PERSISTED_NBT_TAG, that.getPersistentData().getCompound(PERSISTED_NBT_TAG).copy());
    }

    // ---- moving between levels
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> rel, float yRot, float xRot) {
        stopRiding();
        if (level != level()) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
            changingDimension = true;
            ServerLevel from = serverLevel();
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(level);
            teleportHere(x, y, z, yRot, xRot, rel);
            gameMode.setLevel(level);
            level.addDuringTeleport(this);
            changingDimension = false;
            net.neoforged.neoforge.event.EventHooks.firePlayerChangedDimensionEvent(this, from.dimension(), level.dimension());
            return true;
        }
        teleportHere(x, y, z, yRot, xRot, rel);
        return true;
    }

    /** A portal's move: the player goes to the transition's level and place, keeps its speed, then the transition's last step runs. */
    @Override
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        net.minecraft.world.phys.Vec3 to = transition.pos();
        if (!teleportTo(transition.newLevel(), to.x, to.y, to.z, Set.of(), transition.yRot(), transition.xRot())) return null;
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        teleportHere(x, y, z, 0.0F, 0.0F, RelativeMovement.ROTATION);
    }

    /** A teleport goes through the connection, which tells the client; a player without one (a fake player) just moves. */
    private void teleportHere(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> rel) {
        if (connection != null) connection.teleport(x, y, z, yRot, xRot, rel);
        else moveTo(x, y, z, rel.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot, rel.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot);
    }

    /** The level a player read from its saved data joins in. */
    public void setServerLevel(ServerLevel level) {
        setLevel(level);
        gameMode.setLevel(level);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
    }

    public boolean mayInteract(ServerLevel level, BlockPos pos) { return level.mayInteract(this, pos); }

    public boolean isChangingDimension() { return changingDimension; }

    public ChunkTrackingView getChunkTrackingView() { return ChunkTrackingView.of(chunkPosition(), viewDistance); }

    @Nullable public Entity getCamera() { return camera == null ? this : camera; }
    public void setCamera(@Nullable Entity e) { camera = e; }

    // ---- connection
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; closeContainer(); }

    /** The server closes the menu, and tells the client to close its screen. */
    @Override
    public void closeContainer() {
        connection.send(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    @Override
    public void doCloseContainer() { super.doCloseContainer(); }

    private int containerCounter;

    /** Opens the menu the provider makes: the client is told to show it, and the menu's slot changes are sent to it. */
    @Override
    public java.util.OptionalInt openMenu(@Nullable net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        containerMenu = menu;
        menu.setSynchronizer((open, slot, stack) -> connection.send(
                new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(open.containerId, open.incrementStateId(), slot, stack)));
        return java.util.OptionalInt.of(containerCounter);
    }

    /** After the player's tick: a menu whose block is gone closes, and what changed in the open one is sent. */
    @Override
    public void tick() {
        super.tick();
        if (!containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }
}
