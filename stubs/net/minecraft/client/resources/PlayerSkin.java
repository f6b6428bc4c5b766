// Stand-in for Minecraft's PlayerSkin: a skin's textures and arm model.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public record PlayerSkin(ResourceLocation texture, @Nullable String textureUrl, @Nullable ResourceLocation capeTexture,
                         @Nullable ResourceLocation elytraTexture, Model model, boolean secure) {
    public enum Model {
        SLIM("slim"), WIDE("default");

        private final String id;

        Model(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public static Model byName(@Nullable String name) {
            return "slim".equals(name) ? SLIM : WIDE;
        }
    }
}
