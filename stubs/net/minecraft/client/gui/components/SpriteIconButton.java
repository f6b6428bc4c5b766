// Stand-in for Minecraft's SpriteIconButton: a Button with a sprite; CenteredIcon is the icon-in-the-middle kind.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class SpriteIconButton extends Button {
    protected final ResourceLocation sprite;
    protected final int spriteWidth;
    protected final int spriteHeight;

    SpriteIconButton(int width, int height, Component message, int spriteWidth, int spriteHeight, ResourceLocation sprite,
                     OnPress onPress) {
        super(0, 0, width, height, message, onPress, DEFAULT_NARRATION);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    public static class CenteredIcon extends SpriteIconButton {
        protected CenteredIcon(int width, int height, Component message, int spriteWidth, int spriteHeight,
                               ResourceLocation sprite, OnPress onPress) {
            super(width, height, message, spriteWidth, spriteHeight, sprite, onPress);
        }
    }
}
