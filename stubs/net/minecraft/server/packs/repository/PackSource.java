// Stand-in for Minecraft's PackSource: where a pack came from, and whether it is on by default.
package net.minecraft.server.packs.repository;

import java.util.function.UnaryOperator;
import net.minecraft.network.chat.Component;

public interface PackSource {
    PackSource DEFAULT = create(UnaryOperator.identity(), true);
    /**
     * Names stay unchanged here; Minecraft's built-in, feature, world and server sources append a
     * source label.
     */
    PackSource BUILT_IN = create(UnaryOperator.identity(), true);
    PackSource FEATURE = create(UnaryOperator.identity(), false);
    PackSource WORLD = create(UnaryOperator.identity(), true);
    PackSource SERVER = create(UnaryOperator.identity(), true);

    Component decorate(Component name);

    boolean shouldAddAutomatically();

    static PackSource create(UnaryOperator<Component> decorator, boolean addAutomatically) {
        return new PackSource() {
            public Component decorate(Component name) { return decorator.apply(name); }

            public boolean shouldAddAutomatically() { return addAutomatically; }
        };
    }
}
