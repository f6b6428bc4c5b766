package io.github.priteto.createlanterns.mixin.cosmonautics;

import io.github.priteto.createlanterns.compat.WarperCheck;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies the Cosmonautics mixins as they are (each is {@code @Pseudo} and skips an absent
 *  target), and flags through a system property when the warper, once mixed, carries hard light. */
public final class CosmonauticsMixins implements IMixinConfigPlugin {

    /** The warper that moves sub-levels between worlds; see {@link SubLevelWarperMixin}. */
    static final String WARPER = "dev.egg.SubLevelWarper";

    /** Read by {@code construct.Crossings}. */
    static final String CARRIES = "createlanterns.cosmonautics.carriesHardLight";

    @Override public void onLoad(String mixinPackage) {}
    /**
     * Null keeps the config's own refmap setting.
     */
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return true; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}

    /**
     * Once the warper is mixed, its warp method is checked for both crossing handlers. Only then
     * is the property set; it is never cleared here.
     */
    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        if (WARPER.equals(targetClassName) && WarperCheck.carries(targetClass)) {
            System.setProperty(CARRIES, "true");
        }
    }
}
