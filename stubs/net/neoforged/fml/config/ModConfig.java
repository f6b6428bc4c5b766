// Stand-in for FML's ModConfig: one registered config file of a mod, its type, spec and path.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;

/**
 * Ties one config file name to its type, spec and owning mod. ConfigTracker fills the
 * package-private loaded values and full path, which are null until then.
 */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    CommentedConfig loaded;
    Path fullPath;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public ModContainer getContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        return fullPath;
    }

    public CommentedConfig getLoadedConfig() {
        return loaded;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
