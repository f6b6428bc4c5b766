// Stand-in for FML's ConfigTracker: loads, saves and reloads registered configs as toml files through night-config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.config.ModConfigEvent;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<String, ModConfig> byFile = new LinkedHashMap<>();
    private final Map<ModConfig.Type, List<ModConfig>> byType = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
    }

    public void trackConfig(ModConfig config) {
        if (byFile.containsKey(config.getFileName())) {
            throw new IllegalStateException("Config file " + config.getFileName() + " is registered twice");
        }
        byFile.put(config.getFileName(), config);
        byType.computeIfAbsent(config.getType(), t -> new ArrayList<>()).add(config);
    }

    Map<String, ModConfig> fileMap() {
        return byFile;
    }

    public List<ModConfig> configs(ModConfig.Type type) {
        return List.copyOf(byType.getOrDefault(type, List.of()));
    }

    /** Loads (creating or mending as needed) every config of a type from its file in the folder. */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs(type)) {
            loadConfig(config, dir);
        }
    }

    public void loadConfig(ModConfig config, Path dir) {
        Path file = dir.resolve(config.getFileName());
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        data.load();
        if (config.getSpec().correct(data)) {
            data.save();
        }
        config.fullPath = file;
        config.loaded = data;
        seen.put(config, contents(file));
        config.getSpec().acceptConfig(data);
        post(config, new ModConfigEvent.Loading(config));
    }

    /** Reads the config's file again (as when it changed on disk) and fires Reloading. */
    public void reloadConfig(ModConfig config) {
        if (!(config.loaded instanceof CommentedFileConfig data)) {
            return;
        }
        data.load();
        if (config.getSpec().correct(data)) {
            data.save();
        }
        seen.put(config, contents(config.fullPath));
        config.getSpec().acceptConfig(data);
        post(config, new ModConfigEvent.Reloading(config));
    }

    /** What each loaded config's file held when it was last read. */
    private final Map<ModConfig, String> seen = new java.util.HashMap<>();

    /** The file watcher's part: reloads every loaded config whose file no longer holds what was last read. */
    public void reloadChanged() {
        for (ModConfig config : new ArrayList<>(byFile.values())) {
            if (config.loaded instanceof CommentedFileConfig && config.fullPath != null
                    && !contents(config.fullPath).equals(seen.get(config))) {
                reloadConfig(config);
            }
        }
    }

    private static String contents(Path file) {
        try {
            return java.nio.file.Files.readString(file, StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs(type)) {
            if (config.loaded == null) {
                continue;
            }
            post(config, new ModConfigEvent.Unloading(config));
            config.getSpec().acceptConfig(null);
            config.loaded = null;
        }
    }

    /** Takes the toml contents a server sent as the config's live values (not written to disk). */
    public static void acceptSyncedConfig(ModConfig config, byte[] contents) {
        CommentedConfig data = TomlFormat.instance().createParser()
                .parse(new InputStreamReader(new ByteArrayInputStream(contents), StandardCharsets.UTF_8));
        config.getSpec().correct(data);
        config.loaded = data;
        config.getSpec().acceptConfig(data);
        post(config, new ModConfigEvent.Reloading(config));
    }

    private static void post(ModConfig config, Event event) {
        if (config.getContainer().getEventBus() != null) {
            config.getContainer().getEventBus().post(event);
        }
    }
}
