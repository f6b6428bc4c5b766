// Stand-in for FML's Mixin bootstrap and class transformation: a java agent that starts the Mixin library with this host's service, adds the mod's [[mixins]] configs and runs the library's transformer on classes as they load.
package net.neoforged.fml.loading.mixin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import net.neoforged.fml.loading.FMLEnvironment;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.MixinService;

public final class HostMixinAgent implements ClassFileTransformer {
    /** Packages of the JDK, the libraries and this host's own loader, which no mixin targets. */
    private static final List<String> SKIPPED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.objectweb.asm.",
            "org.spongepowered.", "com.llamalad7.mixinextras.", "org.slf4j.", "com.google.", "org.apache.", "io.netty.", "it.unimi.",
            "org.joml.", "org.lwjgl.", "com.electronwill.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "net.jodah.",
            "org.jetbrains.", "org.intellij.", "org.codehaus.", "net.neoforged.bus.", "net.neoforged.fml.loading.");
    private static final Set<String> excluded = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> broken = new ConcurrentHashMap<>();
    private static final Set<String> direct = ConcurrentHashMap.newKeySet();
    private static final List<String> configs = new ArrayList<>();
    private static final List<org.spongepowered.asm.mixin.transformer.Config> handles = new ArrayList<>();
    private static IMixinTransformer transformer;

    private HostMixinAgent() {
    }

    /** The agent's start: the optional argument is the side (a Dist name) to play when -Dcreatelanterns.dist is not given. */
    public static void premain(String args, Instrumentation inst) throws Exception {
        if (args != null && !args.isBlank() && System.getProperty("createlanterns.dist") == null) System.setProperty("createlanterns.dist", args.trim());
        System.setProperty("mixin.service", HostMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", HostMixinBootstrap.class.getName());
        // Injection points that the stand-ins' plain bodies lack are not fatal here: no config is required, and an injector
        // that finds fewer targets than it expects fails its own mixin (reported) instead of the whole class.
        // (the library's properties for MixinEnvironment.Option.IGNORE_REQUIRED and DEBUG_INJECTORS)
        if (System.getProperty("mixin.env.ignoreRequired") == null) System.setProperty("mixin.env.ignoreRequired", "true");
        if (System.getProperty("mixin.debug.countInjections") == null) System.setProperty("mixin.debug.countInjections", "true");
        inst.appendToSystemClassLoaderSearch(servicesJar());
        HostMixinLog.line("[INFO] [host] side " + FMLEnvironment.dist + ", configs of neoforge.mods.toml: " + modConfigs());

        MixinBootstrap.init();
        for (String config : configs) Mixins.addConfiguration(config);
        handles.addAll(Mixins.getConfigs());
        HostMixinService.gotoPhase(MixinEnvironment.Phase.INIT);
        HostMixinService.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment env = MixinEnvironment.getCurrentEnvironment();
        HostMixinLog.line("[INFO] [host] phase " + env.getPhase() + ", ignoreRequired " + env.getOption(MixinEnvironment.Option.IGNORE_REQUIRED)
                + ", countInjections " + env.getOption(MixinEnvironment.Option.DEBUG_INJECTORS));
        transformer = ((HostMixinService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
        inst.addTransformer(new HostMixinAgent());
    }

    public static boolean active() {
        return transformer != null;
    }

    static void exclude(String name) {
        excluded.add(name.replace('/', '.'));
    }

    @Override
    public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (internalName == null || loader == null || redefined != null) return null;
        String name = internalName.replace('/', '.');
        for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
        if (excluded.contains(name)) return null;
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            if (t instanceof IllegalClassLoadError) {
                // A mixin class itself, loaded by name (here: the host's class scan); the library refuses it, it loads as a plain class.
                if (direct.add(name)) HostMixinLog.line("[WARN] [host] mixin class loaded directly: " + t.getMessage());
            } else if (broken.putIfAbsent(name, t + (t.getCause() != null ? " <- " + t.getCause() : "")) == null) {
                HostMixinLog.line("[ERROR] [host] " + name + " loads without mixins: " + broken.get(name));
            }
            return null;
        } finally {
            HostMixinService.loaded.add(name);
        }
    }

    /**
     * The start report: loads (without initialising) every target class of the selected configs, so that the library
     * applies its mixins now, then prints one line and writes the details to logs/mixin.log.
     */
    public static String report() {
        if (!active()) return "mixins: not applied (the host agent is not running; start the JVM with -javaagent)";
        Map<String, String> missing = new TreeMap<>();
        for (org.spongepowered.asm.mixin.transformer.Config config : handles) {
            for (String target : config.getConfig().getTargets()) {
                try {
                    Class.forName(target.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
                } catch (Throwable t) {
                    missing.put(target.replace('/', '.'), t.toString());
                }
            }
        }
        Map<String, String> packages = new java.util.HashMap<>();
        for (org.spongepowered.asm.mixin.transformer.Config config : handles) packages.put(config.getName(), config.getConfig().getMixinPackage());
        Map<String, String> status = new TreeMap<>(); // mixin class -> "applied" or why not
        List<String> lines = new ArrayList<>();
        new TreeMap<>(HostMixinService.applied).forEach((target, list) -> {
            for (String described : list) {
                // the library describes a mixin as "config:relative.Name ..."
                int colon = described.indexOf(':');
                String relative = described.substring(colon + 1).split(" ")[0];
                String name = packages.getOrDefault(described.substring(0, colon), "") + relative;
                String why = broken.containsKey(target) ? "its target " + target + " loaded without mixins: " + broken.get(target)
                        : HostMixinLog.failed.get(name);
                if (why == null) {
                    status.putIfAbsent(name, "applied");
                    lines.add("  " + name + " -> " + target);
                } else {
                    status.put(name, why);
                }
            }
        });
        long ok = status.values().stream().filter("applied"::equals).count();
        HostMixinLog.line("");
        HostMixinLog.line("==== start report (side " + MixinEnvironment.getCurrentEnvironment().getSide() + ", configs " + configs + ")");
        HostMixinLog.line("applied (" + ok + "):");
        lines.stream().filter(l -> "applied".equals(status.get(l.strip().split(" ")[0]))).forEach(HostMixinLog::line);
        HostMixinLog.line("failed or applied only in part, with the library's reason (" + (status.size() - ok) + "):");
        status.forEach((m, why) -> {
            if (!"applied".equals(why)) HostMixinLog.line("  " + m + ": " + why);
        });
        HostMixinLog.line("not applied, their targets are absent here (" + HostMixinLog.absent.size() + "):");
        new TreeMap<>(HostMixinLog.absent).forEach((m, target) -> HostMixinLog.line("  " + m + " -> " + target));
        HostMixinLog.line("targets that could not be loaded (" + missing.size() + "):");
        missing.forEach((c, why) -> HostMixinLog.line("  " + c + ": " + why));
        HostMixinLog.line("mixin classes loaded directly by name (" + direct.size() + "): " + new java.util.TreeSet<>(direct));
        return "mixins: " + ok + " applied, " + (status.size() - ok) + " failed (injectors that found no target and other errors), "
                + HostMixinLog.absent.size() + " with absent targets; list in " + HostMixinLog.file();
    }

    /** The mixin configs that neoforge.mods.toml names in its [[mixins]] entries. */
    private static List<String> modConfigs() throws IOException {
        URL toml = ClassLoader.getSystemClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) return configs;
        try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            List<Config> entries = new TomlParser().parse(reader).get("mixins");
            if (entries != null) for (Config entry : entries) configs.add(entry.get("config"));
        }
        return Collections.unmodifiableList(configs);
    }

    /** The library finds its global property service only through ServiceLoader: a small jar on the class path names it. */
    private static JarFile servicesJar() throws IOException {
        Path jar = Files.createTempFile("host-mixin-services", ".jar");
        jar.toFile().deleteOnExit();
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
            out.putNextEntry(new JarEntry("META-INF/services/" + IGlobalPropertyService.class.getName()));
            out.write((HostGlobalProperties.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return new JarFile(jar.toFile());
    }
}
