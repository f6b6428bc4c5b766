// Stand-in for Minecraft's CommandBuildContext: the registries command arguments may look things up in.
package net.minecraft.commands;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface CommandBuildContext extends HolderLookup.Provider {
    /**
     * Unlike the game's, this takes no feature flags, so it hides no disabled entries.
     */
    static CommandBuildContext simple(HolderLookup.Provider registries) {
        return new CommandBuildContext() {
            public Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries.listRegistries(); }
            public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return registries.lookup(key); }
        };
    }
}
