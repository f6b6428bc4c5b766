// Stand-in for FML's Mixin platform agent: tells the library this run's side (from FMLEnvironment.dist).
package net.neoforged.fml.loading.mixin;

import java.util.Collection;
import java.util.List;
import net.neoforged.fml.loading.FMLEnvironment;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;

public final class HostPlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return FMLEnvironment.dist.isClient() ? MixinEnvironment.Side.CLIENT.name() : MixinEnvironment.Side.SERVER.name();
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }
}
