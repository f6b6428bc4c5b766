// Stand-in for FML's mod loading: finds a mod's @Mod and @EventBusSubscriber classes, constructs the mod, hooks the subscribers and fires the start events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegistryManager;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ModLoader {
    private ModLoader() {
    }

    /**
     * Loads one mod from the folder (or jar) its classes and resources sit in: makes its container and mod bus,
     * constructs each of its @Mod classes meant for this side, then registers its @EventBusSubscriber classes.
     */
    public static ModContainer load(String modId, Path root) {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, modBus, root);
        List<Class<?>> classes = scan(root);
        Dist dist = FMLEnvironment.dist;
        int constructed = 0;
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && modId.equals(mod.value()) && List.of(mod.dist()).contains(dist)) {
                construct(initialized(type), modBus, container, dist);
                constructed++;
            }
        }
        if (constructed == 0) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class for " + dist + " under " + root);
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null) {
                continue;
            }
            String owner = subscriber.modid();
            if ((!owner.isEmpty() && !owner.equals(modId)) || !List.of(subscriber.value()).contains(dist)) {
                continue;
            }
            subscribe(initialized(type), modBus);
        }
        return container;
    }

    /** Each static @SubscribeEvent method goes on the bus its event belongs to: mod-bus events on the mod bus, others on the game bus. */
    private static void subscribe(Class<?> type, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Subscriber " + method + " must be static and take one event");
            }
            method.setAccessible(true);
            listen(IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]) ? modBus : NeoForge.EVENT_BUS,
                    method, subscribe);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void listen(IEventBus bus, Method method, SubscribeEvent subscribe) {
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Posts a mod-bus event to the mod, and runs the work its listeners queued on a setup event. */
    public static <T extends Event & IModBusEvent> T post(ModContainer container, T event) {
        container.getEventBus().post(event);
        if (event instanceof ParallelDispatchEvent setup) {
            setup.runQueuedWork();
        }
        return event;
    }

    /**
     * Fires the mod-bus start events on a constructed mod, in the host's order: registries, data map types,
     * common (and on a client, client) config files, common setup, client setup and client registrations,
     * payload handlers, capabilities.
     */
    public static void setup(ModContainer container) {
        IEventBus bus = container.getEventBus();
        RegistryManager.postRegistryEvents(bus);
        post(container, new RegisterDataMapTypesEvent());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.STARTUP, FMLPaths.CONFIGDIR.get());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (FMLEnvironment.dist.isClient()) {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        }
        post(container, new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) {
            post(container, new FMLClientSetupEvent());
            post(container, new RegisterKeyMappingsEvent(net.minecraft.client.Minecraft.getInstance().options));
            post(container, new RegisterGuiLayersEvent());
            post(container, new EntityRenderersEvent.RegisterLayerDefinitions());
            post(container, new EntityRenderersEvent.RegisterRenderers());
            post(container, new RegisterClientExtensionsEvent());
            post(container, new RegisterColorHandlersEvent.Item());
            post(container, new RegisterColorHandlersEvent.Block());
            post(container, new RegisterClientReloadListenersEvent());
        }
        post(container, new RegisterPayloadHandlersEvent());
        post(container, new RegisterCapabilitiesEvent());
    }

    /** The server is about to start: it becomes the current server and the server config files load. */
    public static void serverAboutToStart(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        // The server's data packs: the tags and data maps of the data folders on the class path.
        net.minecraft.tags.TagLoader.loadAll();
        net.neoforged.neoforge.registries.datamaps.DataMapLoader.loadAll();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, FMLPaths.CONFIGDIR.get());
        // The server's pack repository: each mod adds its pack finders (AddPackFindersEvent), then the packs are found.
        for (ModContainer container : ModList.get().containers()) {
            post(container, new net.neoforged.neoforge.event.AddPackFindersEvent(net.minecraft.server.packs.PackType.SERVER_DATA,
                    server.getPackRepository()::addPackFinder));
        }
        server.getPackRepository().reload();
        // The recipes of the data folders on the class path and of the selected packs.
        server.getRecipeManager().load(server.getPackRepository().getSelectedPacks());
    }

    /** The server stopped: its config files unload and there is no current server. */
    public static void serverStopped() {
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    private static void construct(Class<?> type, IEventBus modBus, ModContainer container, Dist dist) {
        Map<Class<?>, Object> offered = Map.of(IEventBus.class, modBus, ModContainer.class, container, Dist.class, dist);
        Constructor<?>[] constructors = type.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException("Mod class " + type.getName() + " must have exactly one public constructor");
        }
        Constructor<?> constructor = constructors[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] params = constructor.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            args[i] = offered.get(params[i]);
            if (args[i] == null) {
                throw new IllegalStateException("Mod constructor of " + type.getName() + " asks for " + params[i].getName());
            }
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + type.getName() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> initialized(Class<?> type) {
        try {
            return Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every class under the root, loaded but not initialized. */
    private static List<Class<?>> scan(Path root) {
        try {
            if (Files.isDirectory(root)) {
                return scanTree(root);
            }
            try (FileSystem jar = FileSystems.newFileSystem(root)) {
                return scanTree(jar.getPath("/"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<Class<?>> scanTree(Path root) throws IOException {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = ModLoader.class.getClassLoader();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                name = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                if (name.endsWith("module-info") || name.endsWith("package-info")) {
                    continue;
                }
                try {
                    classes.add(Class.forName(name, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    System.err.println("[ModLoader] skipped " + name + ": " + e);
                }
            }
        }
        return classes;
    }
}
