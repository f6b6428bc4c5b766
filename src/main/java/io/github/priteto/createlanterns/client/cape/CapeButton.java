package io.github.priteto.createlanterns.client.cape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A cycling button that picks which of your capes you wear.
 *
 * <p>A player who owns no cape gets no button.
 */
public final class CapeButton {
    private CapeButton() {}

    /**
     * The capes on the button, then {@code none}. Empty when you own no cape.
     */
    public static List<String> choices(List<String> owned) {
        // Copies the list, so adding none never changes the caller's list.
        List<String> choices = new ArrayList<>(owned);
        // None is offered only next to an owned cape, so an empty result means no button at all.
        if (!choices.isEmpty()) {
            choices.add("none");
        }
        return choices;
    }

    /** The button, or {@code null} when there is nothing on it. */
    @Nullable
    public static AbstractWidget create() {
        List<String> choices = choices(Capes.ownedByYou());
        if (choices.isEmpty()) {
            return null;
        }
        String worn = Capes.wornByYou();
        return CycleButton.builder(Capes::shortName)
                .withValues(choices)
                .withInitialValue(worn == null ? "none" : worn)
                .withTooltip(kind -> Tooltip.create(Component.translatable("createlanterns.cape.button.tooltip")))
                .create(0, 0, 150, 20, Component.translatable("createlanterns.cape.button"),
                        (button, kind) -> Capes.choose(kind));
    }
}
