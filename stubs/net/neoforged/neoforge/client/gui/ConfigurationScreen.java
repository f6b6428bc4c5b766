// Stand-in for NeoForge's ConfigurationScreen: the generic screen listing a mod's config files; going back returns to the last screen.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    protected final ModContainer mod;
    protected final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModInfo().getDisplayName()));
        this.mod = mod;
        this.parent = parent;
    }

    /** The config files this screen offers. */
    public List<ModConfig> configs() {
        return mod.getConfigs();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
