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

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int width = 150;
        private int height = 20;
        private ResourceLocation sprite;
        private int spriteWidth;
        private int spriteHeight;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder sprite(ResourceLocation sprite, int spriteWidth, int spriteHeight) {
            this.sprite = sprite;
            this.spriteWidth = spriteWidth;
            this.spriteHeight = spriteHeight;
            return this;
        }

        public SpriteIconButton build() {
            // Always builds a CenteredIcon because builder ignores iconOnly. The game builds a
            // CenteredIcon only when iconOnly is true, and otherwise a button that draws the
            // sprite beside its text.
            return new CenteredIcon(width, height, message, spriteWidth, spriteHeight, sprite, onPress);
        }
    }

    public static class CenteredIcon extends SpriteIconButton {
        protected CenteredIcon(int width, int height, Component message, int spriteWidth, int spriteHeight,
                               ResourceLocation sprite, OnPress onPress) {
            super(width, height, message, spriteWidth, spriteHeight, sprite, onPress);
        }
    }
}
