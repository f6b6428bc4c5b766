/*
 * Client-only mod entry point that the mod loader builds with the mod's container. At startup it
 * wires client behaviour into shared code: it registers the config screen, installs three
 * client-side checks that shared classes call back into, adds ponder plugins and registers several
 * client features.
 */
package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.ring.RingSight;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "createlanterns", dist = Dist.CLIENT)
public final class CreateLanternsClient {

    public CreateLanternsClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Shared code asks these client-side checks, so they are handed over from here.
        io.github.priteto.createlanterns.construct.physics.SableConstructs
                .setClientCheck(ClientConstructs::isConstruct);

        io.github.priteto.createlanterns.construct.HardLightPatches
                .setClientCheck(ClientPatches::isPatch);

        // True only for the local player while a ring is worn and its power is on; any other
        // player gets false.
        RingSight.setClientCheck(player -> player == Minecraft.getInstance().player
                && ClientRing.worn() != null && ClientRing.worn().power().isOn());

        // The foundry ponder plugin is added only in that edition, while the weapon plugin is
        // always added.
        if (io.github.priteto.createlanterns.Edition.foundry()) {
            PonderIndex.addPlugin(new FoundryPonder());
        }
        PonderIndex.addPlugin(new WeaponPonder());
        io.github.priteto.createlanterns.client.render.WeaponModels.init();
        io.github.priteto.createlanterns.client.title.FancyTitle.register();
        io.github.priteto.createlanterns.client.feedback.FeedbackClient.register(container);
        io.github.priteto.createlanterns.client.SmpButton.register();
    }
}
