// Stand-in for Minecraft's MinecraftServer: the levels by key, the player list, the command dispatcher, a tick counter and a task queue; no networking.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final RegistryAccess.Frozen registryAccess;
    private final Path worldDirectory;
    private final Deque<Runnable> pendingTasks = new ArrayDeque<>();
    private final Thread serverThread;
    private int tickCount;
    private boolean running = true;
    private boolean stopped;
    private boolean hardcore;
    private boolean dedicated = true;
    private boolean pvp = true;
    private final RecipeManager recipeManager = new RecipeManager();
    private int spawnProtectionRadius;
    @Nullable
    private GameProfile singleplayerProfile;

    public MinecraftServer(Path worldDirectory, RegistryAccess.Frozen registryAccess) {
        this.worldDirectory = worldDirectory;
        this.registryAccess = registryAccess;
        this.playerList = new PlayerList(this, 20);
        this.serverThread = Thread.currentThread();
    }

    public MinecraftServer(Path worldDirectory) {
        this(worldDirectory, RegistryAccess.game());
    }

    public MinecraftServer() {
        this(Path.of("world"));
    }

    // ---- levels

    /** Stand-in for world loading: the launcher hands the server its levels. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        // With no overworld loaded, this falls back to the first level added, while Minecraft's
        // overworld() only looks up the overworld key.
        return level != null || levels.isEmpty() ? level : levels.values().iterator().next();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() {
        return Path.of(".");
    }

    // ---- players

    private final net.minecraft.server.packs.repository.PackRepository packRepository = new net.minecraft.server.packs.repository.PackRepository();

    /** The server's data packs (filled as the server is about to start). */
    public net.minecraft.server.packs.repository.PackRepository getPackRepository() {
        return packRepository;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public int getOperatorUserPermissionLevel() {
        // Fixed here, as is getFunctionCompilationLevel at 2, while a Minecraft dedicated server
        // reads both from its server properties.
        return 4;
    }

    public int getFunctionCompilationLevel() {
        return 2;
    }

    public int getProfilePermissions(GameProfile profile) {
        // The single-player owner gets 4 here with no op-list check, while in Minecraft the owner
        // counts as an operator only when the world allows commands.
        if (isSingleplayerOwner(profile)) return 4;
        return playerList.getOpLevel(profile);
    }

    public boolean isSingleplayer() {
        return singleplayerProfile != null;
    }

    public void setSingleplayerProfile(@Nullable GameProfile profile) {
        this.singleplayerProfile = profile;
        this.dedicated = profile == null;
    }

    @Nullable
    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** What /reload does here: the packs are found again (the required ones selected), then their recipes and the class path's are read. */
    public CompletableFuture<Void> reloadResources() {
        packRepository.reload();
        recipeManager.load(packRepository.getSelectedPacks());
        return CompletableFuture.completedFuture(null);
    }

    public boolean isHardcore() {
        return hardcore;
    }

    public void setHardcore(boolean hardcore) {
        this.hardcore = hardcore;
    }

    public int getSpawnProtectionRadius() {
        return spawnProtectionRadius;
    }

    public void setSpawnProtectionRadius(int radius) {
        this.spawnProtectionRadius = radius;
    }

    /** Within the protection radius of the overworld spawn, non-operators may not change blocks (radius 0: nowhere). */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        // Minecraft's dedicated server also lifts this protection while the op list is empty and
        // exempts every operator, while here only a permission level of 2 or more exempts.
        if (spawnProtectionRadius <= 0 || level.dimension() != Level.OVERWORLD) return false;
        if (getProfilePermissions(player.getGameProfile()) >= 2) return false;
        BlockPos spawn = level.getSharedSpawnPos();
        int dx = Math.abs(pos.getX() - spawn.getX());
        int dz = Math.abs(pos.getZ() - spawn.getZ());
        return Math.max(dx, dz) <= spawnProtectionRadius;
    }

    // ---- commands

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        Vec3 position = level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos());
        return new CommandSourceStack(this, position, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }

    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    public boolean acceptsSuccess() { return true; }
    public boolean acceptsFailure() { return true; }
    public boolean shouldInformAdmins() { return true; }

    // ---- ticking and tasks

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: the tick counter advances and the queued tasks run. Level ticking and tick events are the launcher's. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
    }

    public void runAllTasks() {
        int count = pendingTasks.size();
        // Only the tasks queued before this call run here, while Minecraft's loop keeps polling,
        // so tasks queued while it runs also run.
        for (int i = 0; i < count && !pendingTasks.isEmpty(); i++) pendingTasks.poll().run();
    }

    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    public void execute(Runnable task) {
        // Tasks are always queued here, while Minecraft's execute runs the task at once when
        // called on the server thread.
        pendingTasks.add(task);
    }

    public void executeIfPossible(Runnable task) {
        execute(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        execute(() -> {
            task.run();
            future.complete(null);
        });
        return future;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> future.complete(task.get()));
        return future;
    }

    public int getPendingTasksCount() {
        return pendingTasks.size();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void halt(boolean wait) {
        // The wait flag is ignored here, while Minecraft's halt joins the server thread when it is
        // true.
        running = false;
    }

    public void stopServer() {
        running = false;
        playerList.saveAll();
        playerList.removeAll();
        stopped = true;
    }
}
