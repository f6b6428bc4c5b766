// Stand-in for Minecraft's Pack: a resource or data pack's location, metadata, opener and selection settings.
package net.minecraft.server.packs.repository;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * Lacks the game's static factories such as readMetaAndCreate, which read a pack's metadata; here
 * the caller must build and pass the Metadata.
 */
public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    public PackLocationInfo location() { return location; }

    public String getId() { return location.id(); }

    public Component getTitle() { return location.title(); }

    public Component getDescription() { return metadata.description(); }

    public PackCompatibility getCompatibility() { return metadata.compatibility(); }

    public FeatureFlagSet getRequestedFeatures() { return metadata.requestedFeatures(); }

    public PackSource getPackSource() { return location.source(); }

    public PackSelectionConfig selectionConfig() { return selectionConfig; }

    public boolean isRequired() { return selectionConfig.required(); }

    public boolean isFixedPosition() { return selectionConfig.fixedPosition(); }

    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }

    public boolean isHidden() { return metadata.isHidden(); }

    public PackResources open() { return resources.openFull(location, metadata); }

    /**
     * The game's Position also has insert, which places a pack in a list according to its
     * position; this one does not.
     */
    public enum Position {
        TOP, BOTTOM;

        public Position opposite() { return this == TOP ? BOTTOM : TOP; }
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    public record Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures,
                           List<String> overlays, boolean isHidden) {
        public Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures, List<String> overlays) {
            this(description, compatibility, requestedFeatures, overlays, false);
        }
    }
}
