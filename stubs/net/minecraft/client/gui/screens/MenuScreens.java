// Stand-in for Minecraft's MenuScreens: the screen shown for each kind of menu the server opens (the vanilla ones the host has).
package net.minecraft.client.gui.screens;

import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.MenuType;
import org.jetbrains.annotations.Nullable;

public final class MenuScreens {
    /**
     * Only the anvil has a screen here; Minecraft maps every vanilla menu type, and any other type
     * opens nothing in this stub.
     */
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = Map.of(MenuType.ANVIL, (ScreenConstructor<AnvilMenu, AnvilScreen>) AnvilScreen::new);

    private MenuScreens() {}

    /** The client's copy of the menu and its screen, shown. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(@Nullable MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null || minecraft.player == null) return;
        AbstractContainerScreen<T> screen = constructor.create(type.create(containerId, minecraft.player.getInventory()), minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = screen.getMenu();
        minecraft.setScreen(screen);
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends AbstractContainerScreen<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
