/*
 * Lets a mixin config apply only when GeckoLib is installed in a version GeckoLibVersions.known
 * accepts. onLoad reads the geckolib mod file from the loading mod list, stores the version check
 * in installed, and sets a system property when it passes. shouldApplyMixin then returns that same
 * flag for every mixin in the config, so they all apply or none do. The remaining hooks do
 * nothing.
 */
package io.github.priteto.createlanterns.mixin.geckolib;

import io.github.priteto.createlanterns.compat.GeckoLibVersions;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies the GeckoLib mixins only when GeckoLib is installed in a known version, and
 *  flags that case through a system property. */
public final class GeckoLibMixins implements IMixinConfigPlugin {

    /**
     * Starts false, so a null mod list, a missing file or no entry with the id geckolib keeps
     * every mixin off.
     */
    private boolean installed;

    @Override
    public void onLoad(String mixinPackage) {
        // getLoadingModList is checked for null before the lookup.
        ModFileInfo file = FMLLoader.getLoadingModList() != null
                ? FMLLoader.getLoadingModList().getModFileById("geckolib") : null;
        if (file == null) {
            return;
        }
        for (IModInfo mod : file.getMods()) {
            if ("geckolib".equals(mod.getModId())) {
                // If several entries carry the id geckolib, the last one checked decides.
                installed = GeckoLibVersions.known(mod.getVersion());
            }
        }
        if (installed) {
            // Set only on success; this code never writes false, so on failure the property stays
            // unset here.
            System.setProperty("createlanterns.geckolib.posesBones", "true");
        }
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return installed; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
}
