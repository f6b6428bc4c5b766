// Stand-in for Minecraft's MenuType: makes a menu of one kind.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    /**
     * Only ANVIL is defined here, and it is not registered, unlike Minecraft's menu types.
     */
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>(AnvilMenu::new, FeatureFlagSet.of());

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }
    public FeatureFlagSet requiredFeatures() { return requiredFeatures; }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
