// Stand-in for Minecraft's FocusableTextWidget: a text block widget that can take focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class FocusableTextWidget extends AbstractStringWidget {
    public FocusableTextWidget(int maxWidth, Component message, Font font) {
        super(0, 0, maxWidth, font.lineHeight, message, font);
    }
}
