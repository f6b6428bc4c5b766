// Stand-in for FML's Mixin service: the Mixin library's view of this host (classes and their bytes from the class path, the side, the phase, logging).
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class HostMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, ITransformerProvider, IClassTracker, IMixinAuditTrail {
    static final Set<String> loaded = ConcurrentHashMap.newKeySet();
    static final Set<String> invalid = ConcurrentHashMap.newKeySet();
    /** target class name -> mixins the library applied to it, in order */
    static final java.util.Map<String, List<String>> applied = new ConcurrentHashMap<>();
    private static IConsumer<MixinEnvironment.Phase> phaseConsumer;

    private final IContainerHandle primary = new ContainerHandleVirtual(getName());

    static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }

    /** Moves the environment to the given phase, as loaders do once the game's classes are about to load. */
    static void gotoPhase(MixinEnvironment.Phase phase) {
        if (phaseConsumer == null) throw new IllegalStateException("the Mixin environment has not wired this service");
        phaseConsumer.accept(phase);
    }

    /** The transformer that the library offered this service. */
    IMixinTransformer createTransformer() {
        IMixinTransformerFactory factory = getInternal(IMixinTransformerFactory.class);
        if (factory == null) throw new IllegalStateException("the Mixin library offered no transformer factory");
        return factory.createTransformer();
    }

    @Override
    public String getName() {
        return "Host (stand-in FML)";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_8;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_22;
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
        super.wire(phase, consumer);
        phaseConsumer = consumer;
    }

    @Override
    protected ILogger createLogger(String name) {
        return new HostMixinLog(name);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return this;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return this;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(HostPlatformAgent.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return primary;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    // ---- IClassProvider

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, HostMixinService.class.getClassLoader());
    }

    // ---- IClassBytecodeProvider: the class file as the class path holds it

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // This stub ignores runTransformers and always returns the class file exactly as the class
        // path holds it, untransformed, while the library's IClassBytecodeProvider lets a caller
        // ask for the class with transformers run.
        String path = name.replace('.', '/') + ".class";
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) throw new ClassNotFoundException(name.replace('/', '.'));
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    // ---- ITransformerProvider: this host runs no other transformers

    @Override
    public Collection<ITransformer> getTransformers() {
        return List.of();
    }

    @Override
    public Collection<ITransformer> getDelegatedTransformers() {
        return List.of();
    }

    @Override
    public void addTransformerExclusion(String name) {
        HostMixinAgent.exclude(name);
    }

    // ---- IClassTracker

    @Override
    public void registerInvalidClass(String name) {
        invalid.add(name.replace('/', '.'));
    }

    @Override
    public boolean isClassLoaded(String name) {
        return loaded.contains(name.replace('/', '.'));
    }

    @Override
    public String getClassRestrictions(String name) {
        return "";
    }

    // ---- IMixinAuditTrail

    @Override
    public void onApply(String className, String mixinName) {
        applied.computeIfAbsent(className.replace('/', '.'), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(mixinName);
    }

    @Override
    public void onPostProcess(String className) {
    }

    @Override
    public void onGenerate(String className, String generatorName) {
    }
}
