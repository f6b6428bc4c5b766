// Stand-in for Minecraft's ClientLevel: the client's copy of a level; a plain Level on the client side whose players are client players.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RecipeManager recipeManager = new RecipeManager();
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, registryAccess);
        this.connection = connection;
        connection.setLevel(this);
    }

    /**
     * Own recipe manager here; Minecraft takes it from the connection.
     */
    @Override
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntitiesList();
    }

    public int getEntityCount() {
        return getAllEntitiesList().size();
    }

    /**
     * A new list each call here; Minecraft returns its kept player list.
     */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntitiesList()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }
}
