/*
 * Reads back what each client registration event recorded after the mod's client start has run,
 * and checks each kind once. It covers key mappings, GUI layers, a block entity renderer, an
 * entity renderer, a model layer, the weapon effects hook and the config screen extension.
 */
package io.github.priteto.createlanterns.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Game;
import io.github.priteto.createlanterns.client.fx.WeaponClient;
import io.github.priteto.createlanterns.client.render.SuitModel;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLEntities;
import io.github.priteto.createlanterns.weapon.WeaponFx;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

/** The client's start: what CreateLanternsClient and GLClient hand the game when the host loads the mod. */
class GLClientTest {

    @Test
    void theClientStartRegistersKeysLayersRenderersHooksAndTheConfigScreen() {
        // One tick first, so the client start has run before the recorded registrations are read.
        Game.type("tick 1");
        List<String> keys = RegisterKeyMappingsEvent.registered().stream().map(KeyMapping::getName).toList();
        // Exactly nine mappings carry the mod's key prefix, while mappings from the game and other
        // mods are filtered out. Adding or removing a key must change this count.
        assertEquals(9, keys.stream().filter(name -> name.startsWith("key.createlanterns.")).count(), keys.toString());
        List<String> layers = RegisterGuiLayersEvent.registered().stream().map(layer -> layer.name().toString()).toList();
        for (String layer : List.of("willpower_bar", "ring_hud", "charge_slot", "power_menu", "xbox_achievement", "unseen_veil",
                "ultimate_veil")) {
            // Each of the seven layers is looked up under the mod's namespace through
            // CreateLanterns.id, and the layer name is the failure message.
            assertTrue(layers.contains(CreateLanterns.id(layer).toString()), layer);
        }
        assertTrue(EntityRenderersEvent.RegisterRenderers.blockEntityRenderers().containsKey(GLBlockEntities.POWER_BATTERY.get()));
        assertTrue(EntityRenderersEvent.RegisterRenderers.entityRenderers().containsKey(GLEntities.RING_SEEKER.get()));
        assertTrue(EntityRenderersEvent.RegisterLayerDefinitions.layers().containsKey(SuitModel.SLIM_TIGHT_OUTER));
        // On the client, the shared WeaponFx.CLIENT field must hold the client implementation.
        assertInstanceOf(WeaponClient.class, WeaponFx.CLIENT);
        // orElseThrow fails the test outright if no mod container has this id.
        assertTrue(ModList.get().getModContainerById("createlanterns").orElseThrow()
                .getCustomExtension(IConfigScreenFactory.class).isPresent());
    }
}
