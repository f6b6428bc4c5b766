/*
 * Wires up the mod's client side through static event handlers that the subscriber annotation
 * finds and loads only on the physical client. The handlers register key mappings, HUD layers,
 * shaders, atlas and reload hooks, render types and item properties, and client extensions for
 * fluids, effects and items. They also register colour handlers, block entity and entity
 * renderers, suit model layers, and extra player render layers. Beyond that registration, the only
 * state they share is the UNDERWATER texture constant and the static client hook fields they fill
 * on common classes, such as CLIENT_TICK and CLIENT. Those hooks let common code call client
 * effects.
 */
package io.github.priteto.createlanterns.client;

import com.mojang.blaze3d.shaders.FogShape;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.battery.LanternLook;
import io.github.priteto.createlanterns.client.anim.Snort;
import io.github.priteto.createlanterns.client.compat.Taiga1Limbs;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.OaFlowerFx;
import io.github.priteto.createlanterns.client.fx.WeaponClient;
import io.github.priteto.createlanterns.client.fx.WreckageFx;
import io.github.priteto.createlanterns.client.grip.EntityModelFeatures;
import io.github.priteto.createlanterns.client.grip.GeckoLibLimbs;
import io.github.priteto.createlanterns.client.gui.ChargeSlot;
import io.github.priteto.createlanterns.client.gui.PowerMenu;
import io.github.priteto.createlanterns.client.gui.RingHud;
import io.github.priteto.createlanterns.client.gui.UltimateVeil;
import io.github.priteto.createlanterns.client.gui.UnseenVeil;
import io.github.priteto.createlanterns.client.gui.XboxAchievementToast;
import io.github.priteto.createlanterns.client.render.DisplayCaseRenderer;
import io.github.priteto.createlanterns.client.render.DiveHelmetLayer;
import io.github.priteto.createlanterns.client.render.FallingShipRenderer;
import io.github.priteto.createlanterns.client.render.GLShaders;
import io.github.priteto.createlanterns.client.render.PowerBatteryRenderer;
import io.github.priteto.createlanterns.client.render.PowerCoreRenderer;
import io.github.priteto.createlanterns.client.render.RagePlasmaRenderer;
import io.github.priteto.createlanterns.client.render.RingGeometry;
import io.github.priteto.createlanterns.client.render.RingLayer;
import io.github.priteto.createlanterns.client.render.RingSeekerRenderer;
import io.github.priteto.createlanterns.client.render.ShoulderLaserLayer;
import io.github.priteto.createlanterns.client.render.SuitLayer;
import io.github.priteto.createlanterns.client.render.SuitModel;
import io.github.priteto.createlanterns.client.render.WeaponCogRenderer;
import io.github.priteto.createlanterns.client.render.WeaponModels;
import io.github.priteto.createlanterns.client.title.PlanetTextures;
import io.github.priteto.createlanterns.recipe.PileOfJunk;
import io.github.priteto.createlanterns.registry.GLBlockEntities;
import io.github.priteto.createlanterns.registry.GLBlocks;
import io.github.priteto.createlanterns.registry.GLEffects;
import io.github.priteto.createlanterns.registry.GLEntities;
import io.github.priteto.createlanterns.registry.GLFluids;
import io.github.priteto.createlanterns.registry.GLItems;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Vector3f;

/** All client-side wiring. */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class GLClient {
    /**
     * Holder for static handlers only; never instantiated.
     */
    private GLClient() {}

    @SubscribeEvent
    static void onKeys(RegisterKeyMappingsEvent event) {
        // Key bindings are defined and registered entirely by GLKeys.
        GLKeys.register(event);
    }

    @SubscribeEvent
    static void onGuiLayers(RegisterGuiLayersEvent event) {
        // Each HUD layer gets its draw position from the vanilla layer it is anchored to. The
        // willpower bar sits over the experience bar, and the ring HUD and charge slot sit over
        // the hotbar. The power menu and achievement toast go below chat, so chat draws over them.
        // The two veils go just above the camera overlays, so the rest of the HUD draws over them.
        // Ids come from CreateLanterns.id and must be unique.
        event.registerAbove(VanillaGuiLayers.EXPERIENCE_BAR,
                CreateLanterns.id("willpower_bar"), RingHud::renderWillpower);
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                CreateLanterns.id("ring_hud"), RingHud::render);
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                CreateLanterns.id("charge_slot"), ChargeSlot::render);
        event.registerBelow(VanillaGuiLayers.CHAT,
                CreateLanterns.id("power_menu"), PowerMenu::render);
        event.registerBelow(VanillaGuiLayers.CHAT,
                CreateLanterns.id("xbox_achievement"), XboxAchievementToast::render);
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                CreateLanterns.id("unseen_veil"), UnseenVeil::render);
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                CreateLanterns.id("ultimate_veil"), UltimateVeil::render);
    }

    @SubscribeEvent
    static void onShaders(RegisterShadersEvent event) throws java.io.IOException {
        // GLShaders.register may throw IOException while loading shader resources, and the
        // exception is passed up to the event instead of being caught here.
        GLShaders.register(event);
    }

    @SubscribeEvent
    static void onAtlasStitched(net.neoforged.neoforge.client.event.TextureAtlasStitchedEvent event) {
        // This event fires for each stitched atlas, including after every resource reload. Sprite
        // UVs cached in Fx.Sprite are therefore recomputed whenever an atlas layout may have
        // changed.
        Fx.Sprite.updateUvs(event.getAtlas());
    }

    /**
     * The cast turns the lambda into a ResourceManagerReloadListener, whose reload callback runs
     * RingGeometry.forget, so the geometry is rebuilt from the new resources.
     */
    @SubscribeEvent
    static void onReloadListeners(RegisterClientReloadListenersEvent event) {
        // Drop the cached ring geometry on every resource reload.
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                rm -> RingGeometry.forget());
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // paintAhead runs directly in the setup handler. The map and registry writes below are
        // deferred through enqueueWork, because FML setup events may run in parallel off the main
        // thread.
        PlanetTextures.paintAhead();
        event.enqueueWork(() -> {
            // Both the source and flowing fluids need the translucent layer so that the liquid
            // textures blend. This covers only LIQUID_LIGHTS, while the client extensions cover
            // every GLFluids entry.
            for (GLFluids.Liquid liquid : GLFluids.LIQUID_LIGHTS) {
                ItemBlockRenderTypes.setRenderLayer(liquid.source().get(), RenderType.translucent());
                ItemBlockRenderTypes.setRenderLayer(liquid.flowing().get(), RenderType.translucent());
            }
            for (var battery : GLItems.POWER_BATTERIES) {
                // Each power battery item gets a "look" model property whose float value comes
                // from LanternLook.shown, so item model overrides can switch variants per stack.
                ItemProperties.register(battery.get(), CreateLanterns.id("look"),
                        (stack, level, entity, seed) -> LanternLook.shown(stack));
            }
            // Limb and model feature hooks for entity rendering are installed here on the main
            // thread, after all registries are populated.
            EntityModelFeatures.register();
            GeckoLibLimbs.register();
            Taiga1Limbs.register();
            // Keep every weapon head block out of Create's radial wrench menu.
            for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
                // The instanceof test also catches subclasses of WeaponHeadBlock. Each block is
                // blacklisted by its registry key rather than by the instance.
                if (block instanceof io.github.priteto.createlanterns.weapon.WeaponHeadBlock) {
                    com.simibubi.create.content.contraptions.wrench.RadialWrenchMenu
                            .registerBlacklistedBlock(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block));
                }
            }
        });
    }

    @SubscribeEvent
    static void onClientExtensions(RegisterClientExtensionsEvent event) {
        // Textures, tint and, for placeable liquids, tinted underwater fog.
        for (GLFluids.Liquid liquid : GLFluids.all()) {
            // A liquid that has a light takes its tint from that light; otherwise it uses its
            // fixed tint value.
            boolean light = liquid.light() != null;
            // The textures are read once per liquid and captured by the anonymous extension below.
            ResourceLocation still = liquid.stillTexture();
            ResourceLocation flowing = liquid.flowingTexture();
            ResourceLocation overlay = liquid.overlayTexture();
            event.registerFluidType(new IClientFluidTypeExtensions() {
                @Override public ResourceLocation getStillTexture() {
                    return still;
                }

                @Override public ResourceLocation getFlowingTexture() {
                    return flowing;
                }

                @Override public ResourceLocation getOverlayTexture() {
                    return overlay;
                }

                @Override public int getTintColor() {
                    // hardLight supplies an RGB value, and OR-ing in 0xFF000000 forces full
                    // opacity, so a hardLight of 0x47FFFA yields 0xFF47FFFA. Liquids without a
                    // light return tint() unchanged, alpha included.
                    return light ? 0xFF000000 | liquid.light().get().hardLight() : liquid.tint();
                }

                @Override public ResourceLocation getRenderOverlayTexture(Minecraft mc) {
                    // Only placeable liquids draw the vanilla underwater overlay when the camera
                    // is inside them; returning null draws no overlay.
                    return liquid.placeable() ? UNDERWATER : null;
                }

                @Override public Vector3f modifyFogColor(Camera camera, float partialTick,
                        ClientLevel level, int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
                    // Fog takes the fluid's tint, darkened.
                    if (!liquid.placeable()) return fluidFogColor;
                    // Each RGB channel is scaled to the range 0 to 1 and then multiplied by 0.6,
                    // and alpha is ignored. For example, tint 0xFF336699 gives red 0x33, which is
                    // 51/255 = 0.2 and becomes 0.12. Green 0x66 becomes 0.24, and blue 0x99
                    // becomes 0.36.
                    int colour = getTintColor();
                    return new Vector3f(((colour >> 16) & 0xFF) / 255.0f * 0.6f,
                            ((colour >> 8) & 0xFF) / 255.0f * 0.6f, (colour & 0xFF) / 255.0f * 0.6f);
                }

                @Override public void modifyFogRender(Camera camera, net.minecraft.client.renderer.FogRenderer.FogMode mode,
                        float renderDistance, float partialTick, float nearDistance, float farDistance,
                        FogShape shape) {
                    if (!liquid.placeable()) return;
                    // Starting the fog at -4 puts it behind the camera, so fog is already present
                    // right at the eye. The end is capped at 28 blocks, or less if the vanilla far
                    // distance is shorter, and the sphere shape makes the fog the same in every
                    // direction.
                    com.mojang.blaze3d.systems.RenderSystem.setShaderFogStart(-4.0f);
                    com.mojang.blaze3d.systems.RenderSystem.setShaderFogEnd(Math.min(farDistance, 28.0f));
                    com.mojang.blaze3d.systems.RenderSystem.setShaderFogShape(FogShape.SPHERE);
                }
            }, liquid.type().get());
        }
        // Particle handling for the central battery part comes from CentralBatteryPartParticles.
        event.registerBlock(new CentralBatteryPartParticles(),
                GLBlocks.CENTRAL_BATTERY_PART.get());
        // Heightened: the effect's icon is the matching dust, both in the
        // inventory list and as the HUD effect icon.
        for (int effect = 0; effect < GLEffects.HEIGHTENED.size(); effect++) {
            // Effect index i is paired with dust index i, so DUSTS needs at least as many entries
            // as HEIGHTENED. One icon stack is built per effect and reused on every frame.
            final net.minecraft.world.item.ItemStack icon =
                    new net.minecraft.world.item.ItemStack(GLItems.DUSTS.get(effect).get());
            event.registerMobEffect(new net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions() {
                @Override public boolean renderInventoryIcon(net.minecraft.world.effect.MobEffectInstance instance,
                        net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen<?> gui,
                        net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int blitOffset) {
                    // Returning true tells the game the icon has been drawn, so the vanilla sprite
                    // icon is skipped. The offsets place the 16-pixel item inside the inventory
                    // effect slot.
                    graphics.renderItem(icon, x + 1, y + 8);
                    return true;
                }

                @Override public boolean renderGuiIcon(net.minecraft.world.effect.MobEffectInstance instance,
                        net.minecraft.client.gui.Gui gui, net.minecraft.client.gui.GuiGraphics graphics,
                        int x, int y, float z, float alpha) {
                    // Same replacement for the HUD effect icon, offset by 4 to centre the item in
                    // the icon frame.
                    graphics.renderItem(icon, x + 4, y + 4);
                    return true;
                }
            }, GLEffects.HEIGHTENED.get(effect).get());
        }

        // Dusts take their held-item transform from Snort.
        event.registerItem(new IClientItemExtensions() {
            // Snort's return value is passed straight back, so it decides whether the default hand
            // transform is skipped for that frame.
            @Override public boolean applyForgeHandTransform(com.mojang.blaze3d.vertex.PoseStack poseStack,
                    net.minecraft.client.player.LocalPlayer player, net.minecraft.world.entity.HumanoidArm arm,
                    net.minecraft.world.item.ItemStack itemInHand, float partialTick,
                    float equipProcess, float swingProcess) {
                // equipProcess is forwarded, but swingProcess is not passed to Snort.
                return Snort.held(poseStack, player, arm, itemInHand, partialTick, equipProcess);
            }
        }, GLItems.DUSTS.stream()
                .map(dust -> (net.minecraft.world.item.Item) dust.get())
                .toArray(net.minecraft.world.item.Item[]::new));
    }

    /**
     * Vanilla's underwater overlay texture, shared by every placeable liquid.
     */
    private static final ResourceLocation UNDERWATER =
            ResourceLocation.withDefaultNamespace("textures/misc/underwater.png");

    /**
     * Each handler returns -1, meaning no tint, for layers it does not colour. Foundry parts
     * colour layer i with layers.get(i) only when i is within the list, so a part with two colours
     * gets -1 on tint layer 2.
     */
    @SubscribeEvent
    static void onItemColours(RegisterColorHandlersEvent.Item event) {
        for (GLFluids.Liquid liquid : GLFluids.LIQUID_LIGHTS) {
            // Liquids without a bucket are skipped. For the rest,
            // DynamicFluidContainerModel.Colors tints the bucket's fluid layer with the fluid's
            // tint colour.
            if (liquid.bucket() != null) {
                event.register(new net.neoforged.neoforge.client.model.DynamicFluidContainerModel.Colors(), liquid.bucket().get());
            }
        }
        for (var dust : GLItems.DUSTS) {
            // Dusts read the colour from their light on every call, with alpha forced to full, and
            // only tint layer 0 is coloured.
            event.register((stack, tint) -> tint == 0
                    ? 0xFF000000 | dust.get().light().hardLight() : -1, dust.get());
        }
        // The laser cell uses one constant colour on layer 0; its alpha is already included in the
        // literal.
        event.register((stack, tint) -> tint == 0
                ? 0xFF47FFFA : -1, GLItems.LASER_CELL.get());
        // Laser body parts: tint layer 0 takes each part's colour.
        io.github.priteto.createlanterns.weapon.laser.LaserPartColours.byItem().forEach(
                (part, colour) -> event.register((stack, tint) -> tint == 0 ? 0xFF000000 | colour : -1, part));
        // Foundry parts: one colour per tint layer.
        io.github.priteto.createlanterns.foundry.FoundryPartColours.byItem().forEach(
                (part, layers) -> event.register((stack, tint) ->
                        tint >= 0 && tint < layers.size() ? 0xFF000000 | layers.get(tint) : -1, part));
        // The pile of junk tints layer 0 with PileOfJunk.COLOUR, with alpha forced to full.
        event.register((stack, tint) -> tint == 0 ? 0xFF000000 | PileOfJunk.COLOUR : -1, GLItems.PILE_OF_JUNK.get());
    }

    @SubscribeEvent
    static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(GLBlockEntities.POWER_BATTERY.get(),
                PowerBatteryRenderer::new);
        event.registerBlockEntityRenderer(GLBlockEntities.POWER_CORE.get(),
                PowerCoreRenderer::new);
        event.registerBlockEntityRenderer(GLBlockEntities.DISPLAY_CASE.get(),
                DisplayCaseRenderer::new);
        event.registerEntityRenderer(GLEntities.RING_SEEKER.get(), RingSeekerRenderer::new);
        event.registerEntityRenderer(GLEntities.RAGE_PLASMA.get(),
                RagePlasmaRenderer::new);
        // FALLING_SHIP can be null, and in that case no renderer is registered for it.
        if (GLEntities.FALLING_SHIP != null) {
            event.registerEntityRenderer(GLEntities.FALLING_SHIP.get(),
                    FallingShipRenderer::new);
        }
        event.registerEntityRenderer(GLEntities.LIGHT_ZONE.get(),
                io.github.priteto.createlanterns.client.render.LightZoneRenderer::new);
        // Client hooks for the wreckage fire and the ship block effects.
        io.github.priteto.createlanterns.calling.BurningWreckageBlockEntity.CLIENT_TICK =
                WreckageFx::tick;
        // Common ship code calls block effects through ShipFx.CLIENT, which this line sets to a
        // ShipBlockFx.
        io.github.priteto.createlanterns.calling.ship.ShipFx.CLIENT =
                new io.github.priteto.createlanterns.client.fx.ShipBlockFx();
        // Both cog block entities share WeaponCogRenderer and differ only in the gear model they
        // are given.
        event.registerBlockEntityRenderer(GLBlockEntities.WEAPON_COG.get(),
                context -> new WeaponCogRenderer(context, WeaponModels.COG_GEAR));
        event.registerBlockEntityRenderer(GLBlockEntities.GLOVE_COG.get(),
                context -> new WeaponCogRenderer(context, WeaponModels.GLOVE_COG_GEAR));
        event.registerBlockEntityRenderer(GLBlockEntities.BOXING_GLOVE.get(),
                io.github.priteto.createlanterns.client.render.BoxingGloveRenderer::new);
        // These hooks are set only on the client. Through them, common weapon, Oa flower and guide
        // book code can reach client effects and open the guide screen.
        io.github.priteto.createlanterns.weapon.WeaponFx.CLIENT = new WeaponClient();
        io.github.priteto.createlanterns.planet.OaFlowerBlock.CLIENT = new OaFlowerFx();
        io.github.priteto.createlanterns.guide.GuideBook.CLIENT = io.github.priteto.createlanterns.client.gui.GuideScreen::open;
    }

    @SubscribeEvent
    static void onLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Eight suit variants are registered, each in a wide-arm and a slim-arm form: base, outer,
        // tight and tight outer.
        event.registerLayerDefinition(SuitModel.WIDE, () -> SuitModel.create(false));
        event.registerLayerDefinition(SuitModel.SLIM, () -> SuitModel.create(true));
        event.registerLayerDefinition(SuitModel.WIDE_OUTER, () -> SuitModel.createOuter(false));
        event.registerLayerDefinition(SuitModel.SLIM_OUTER, () -> SuitModel.createOuter(true));
        event.registerLayerDefinition(SuitModel.WIDE_TIGHT, () -> SuitModel.createTight(false));
        event.registerLayerDefinition(SuitModel.SLIM_TIGHT, () -> SuitModel.createTight(true));
        event.registerLayerDefinition(SuitModel.WIDE_TIGHT_OUTER, () -> SuitModel.createTightOuter(false));
        event.registerLayerDefinition(SuitModel.SLIM_TIGHT_OUTER, () -> SuitModel.createTightOuter(true));
        // The wide-wing cape elytra layer is built by CapeElytra::wideWings.
        event.registerLayerDefinition(io.github.priteto.createlanterns.client.cape.CapeElytra.WIDE_WINGS,
                io.github.priteto.createlanterns.client.cape.CapeElytra::wideWings);
    }

    @SubscribeEvent
    static void onLayers(EntityRenderersEvent.AddLayers event) {
        // Only skins rendered by a PlayerRenderer get the extra layers.
        for (PlayerSkin.Model model : event.getSkins()) {
            // getSkin is checked with a pattern match because a skin's renderer may be some other
            // type. Only player renderers get the four layers, which are added in this order.
            if (event.getSkin(model) instanceof PlayerRenderer renderer) {
                // SuitLayer receives the entity model set, from which the suit layer definitions
                // registered in onLayerDefinitions can be baked.
                renderer.addLayer(new SuitLayer(renderer, event.getEntityModels()));
                renderer.addLayer(new RingLayer(renderer));
                renderer.addLayer(new DiveHelmetLayer(renderer));
                renderer.addLayer(new ShoulderLaserLayer(renderer));
            }
        }
    }
}
