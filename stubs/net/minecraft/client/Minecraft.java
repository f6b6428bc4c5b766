// Stand-in for Minecraft's client object: one instance holding the client's parts (level, player, options, screen, renderers, managers); the launcher fills it in; nothing is drawn.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ClasspathResourceManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    public final MouseHandler mouseHandler;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    public Entity cameraEntity;
    @Nullable
    public Entity crosshairPickEntity;

    private final Window window = new Window();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(1f, 0f);
    private final TextureManager textureManager;
    private final SoundManager soundManager;
    private final ResourceManager resourceManager;
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final EntityModelSet entityModels;
    private final ModelManager modelManager;
    private final GuiSpriteManager guiSprites;
    private final ToastComponent toasts = new ToastComponent();
    private final SkinManager skinManager;
    private final RenderTarget mainRenderTarget;
    private final MultiBufferSource.BufferSource guiBuffers;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "0");
    @Nullable
    private ClientPacketListener connection;
    private boolean paused;
    private boolean running = true;
    private boolean localServer = true;
    private boolean gameLoadFinished = true;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(this, gameDirectory);
        this.font = new Font();
        this.resourceManager = new ClasspathResourceManager();
        this.textureManager = new TextureManager(resourceManager);
        this.soundManager = new SoundManager(options);
        this.modelManager = new ModelManager(textureManager);
        this.entityModels = new EntityModelSet();
        this.itemRenderer = new ItemRenderer(this);
        this.blockRenderer = new BlockRenderDispatcher(modelManager);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, itemRenderer, font, entityModels);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels, blockRenderer, itemRenderer,
                entityRenderDispatcher);
        this.guiSprites = new GuiSpriteManager(textureManager);
        this.skinManager = new SkinManager();
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        this.particleEngine = new ParticleEngine(textureManager);
        this.mouseHandler = new MouseHandler(this);
        this.mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
        this.guiBuffers = MultiBufferSource.immediate(new com.mojang.blaze3d.vertex.ByteBufferBuilder(786432));
    }

    public static Minecraft getInstance() {
        // If no client exists yet, this builds one over the working directory. In Minecraft it
        // just returns the instance, which is null before the client is made.
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    /** The launcher's handle on the frame timer. */
    public DeltaTracker.Timer timer() {
        return timer;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return textureManager.getAtlas(atlas)::getSprite;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public MultiBufferSource.BufferSource renderBuffers() {
        return guiBuffers;
    }

    /** A GuiGraphics for drawing a screen this frame. */
    public GuiGraphics guiGraphics() {
        return new GuiGraphics(this, guiBuffers);
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        timer.updatePauseState(paused);
    }

    public boolean isLocalServer() {
        return localServer;
    }

    public void setLocalServer(boolean localServer) {
        this.localServer = localServer;
    }

    public boolean isGameLoadFinished() {
        return gameLoadFinished;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    /** Opens a screen (null closes it): the loader's Opening event may cancel or swap it, the old one gets Closing and is removed. */
    public void setScreen(@Nullable Screen next) {
        // Passing null always leaves no screen open here, even with no level loaded; Minecraft
        // opens its title screen in that case.
        Screen old = screen;
        if (next != null) {
            net.neoforged.neoforge.client.event.ScreenEvent.Opening opening = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ScreenEvent.Opening(old, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (old != null && next != old) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Closing(old));
            old.removed();
        }
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void execute(Runnable task) {
        synchronized (tasks) {
            // A task always waits here until runTasks or tick drains the queue. Minecraft runs it
            // at once when it is called on the client thread outside another task, so a caller
            // that needs it done must call runTasks.
            tasks.add(task);
        }
    }

    public void tell(Runnable task) {
        execute(task);
    }

    /** Runs the tasks queued by execute, as the client thread would. */
    public void runTasks() {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            if (next == null) return;
            next.run();
        }
    }

    /** Puts the client in a level (null leaves it), as joining a world does. */
    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        this.particleEngine.setLevel(level);
        if (level == null) {
            this.player = null;
            this.gameMode = null;
        } else if (gameMode == null) {
            this.gameMode = new MultiPlayerGameMode(this);
        }
    }

    /** One client tick: queued tasks, the screen, the player's input, the mouse's turn, sounds and particles. */
    public void tick() {
        runTasks();
        if (screen != null) screen.tick();
        if (player != null && screen == null) player.input.tick(player.isMovingSlowly(), 0.3F);
        mouseHandler.handleAccumulatedMovement();
        soundManager.tick(paused);
        if (!paused) particleEngine.tick();
    }

    public boolean isSameThread() {
        // This is always true here, whatever the calling thread, unlike Minecraft, which compares
        // the calling thread with the client thread.
        return true;
    }
}
