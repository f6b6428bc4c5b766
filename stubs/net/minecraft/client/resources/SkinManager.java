// Stand-in for Minecraft's SkinManager: no skin server here, so each profile gets its default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class SkinManager {
    public Supplier<PlayerSkin> lookupInsecure(GameProfile profile) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile.getId());
        return () -> skin;
    }

    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return DefaultPlayerSkin.get(profile.getId());
    }

    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile.getId()));
    }
}
