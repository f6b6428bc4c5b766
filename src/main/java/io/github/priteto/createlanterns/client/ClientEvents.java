/*
 * Routes client-side game events to the mod's visual, input and HUD systems. Each client tick
 * first reports the carried state to Distant Horizons, then runs ring keys and darkvision even
 * while paused, and steps the other visuals only when unpaused, holding a few back under a frozen
 * tick rate. World drawing is split across render stages: AFTER_SKY starts the frame and turns the
 * ring renderer's world-pass flag on, and AFTER_PARTICLES draws the effects and turns it off.
 * Under PackLight, the AFTER_PARTICLES stage only captures, and the draws are replayed at
 * AFTER_LEVEL, where the flag is turned off instead. Other handlers hide GUI layers while the
 * wheels are open, add tooltip lines, and stop projectiles held by a grip from ticking. Unloading
 * a client level or logging out clears every client-side cache.
 */
package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.calling.FallingShip;
import io.github.priteto.createlanterns.client.anim.BearerPose;
import io.github.priteto.createlanterns.client.anim.RideHeight;
import io.github.priteto.createlanterns.client.anim.RideStance;
import io.github.priteto.createlanterns.client.anim.RingGestures;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.construct.ClientDesign;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.client.construct.ConstructWaver;
import io.github.priteto.createlanterns.client.flight.FlightAura;
import io.github.priteto.createlanterns.client.flight.FlightControls;
import io.github.priteto.createlanterns.client.fx.Darkvision;
import io.github.priteto.createlanterns.client.fx.FlyingDebris;
import io.github.priteto.createlanterns.client.fx.Fx;
import io.github.priteto.createlanterns.client.fx.HardLightAmbience;
import io.github.priteto.createlanterns.client.fx.MarkVisuals;
import io.github.priteto.createlanterns.client.fx.PixelPass;
import io.github.priteto.createlanterns.client.fx.RingBeams;
import io.github.priteto.createlanterns.client.fx.ShipTrails;
import io.github.priteto.createlanterns.client.fx.ShoulderBeamsClient;
import io.github.priteto.createlanterns.client.fx.WeaponClient;
import io.github.priteto.createlanterns.client.grip.ClientGrips;
import io.github.priteto.createlanterns.client.grip.EntityModelFeatures;
import io.github.priteto.createlanterns.client.grip.GripControls;
import io.github.priteto.createlanterns.client.grip.GripVisuals;
import io.github.priteto.createlanterns.client.grip.HeldLimbs;
import io.github.priteto.createlanterns.client.grip.HeldPoses;
import io.github.priteto.createlanterns.client.grip.RideVisuals;
import io.github.priteto.createlanterns.client.gui.AbilityWheelScreen;
import io.github.priteto.createlanterns.client.gui.BlueprintThumbnail;
import io.github.priteto.createlanterns.client.gui.ConstructSaveScreen;
import io.github.priteto.createlanterns.client.gui.ConstructWheelScreen;
import io.github.priteto.createlanterns.client.gui.RingHud;
import io.github.priteto.createlanterns.client.render.BeamRenderer;
import io.github.priteto.createlanterns.client.render.HologramOutlines;
import io.github.priteto.createlanterns.client.render.HologramPatches;
import io.github.priteto.createlanterns.client.render.HologramPieces;
import io.github.priteto.createlanterns.client.render.HologramRenderer;
import io.github.priteto.createlanterns.client.render.PackLight;
import io.github.priteto.createlanterns.client.render.PowerBatteryClient;
import io.github.priteto.createlanterns.client.render.RingRenderer;
import io.github.priteto.createlanterns.client.render.ShoulderLaserLayer;
import io.github.priteto.createlanterns.client.render.SuitVisuals;
import io.github.priteto.createlanterns.client.sound.ShipDescentSound;
import io.github.priteto.createlanterns.client.view.ViewRig;
import io.github.priteto.createlanterns.compat.Curios;
import io.github.priteto.createlanterns.compat.DistantHorizons;
import io.github.priteto.createlanterns.construct.HardLightItem;
import io.github.priteto.createlanterns.construct.HardLightItems;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.ring.LightZone;
import io.github.priteto.createlanterns.ring.RingFlight;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingSlot;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Registered only for the client distribution, so none of these static handlers is hooked on a
 * dedicated server.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "createlanterns")
public final class ClientEvents {
    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private ClientEvents() {
    }

    /**
     * Runs once after every client tick, including ticks with no level loaded.
     */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        // The Distant Horizons report comes before the null check below, so it still runs between
        // worlds; with no player it always reports false.
        Minecraft mc = Minecraft.getInstance();
        // Tell Distant Horizons whether the player is being carried (flying with the ring
        // or riding a grip), when the option to build ahead is on
        if (DistantHorizons.installed())
            DistantHorizons.carried(mc.player != null && GLConfig.CLIENT.settings().distantHorizons().buildAhead()
                && (RingFlight.carries(mc.player) && !FlightControls.heldBack() || ClientGrips.riding()));
        // Everything after this point needs a loaded level and a local player.
        if (mc.level == null || mc.player == null) return;
        // Input and darkvision run even while the game is paused
        ClientRing.handleKeys();
        Darkvision.tick();
        // While paused, only input and darkvision above keep running; every visual below stays
        // where it was.
        if (mc.isPaused()) return;
        // A frozen tick rate stops the timed visuals
        boolean frozen = !mc.level.tickRateManager().runsNormally();
        if (!frozen) {
            Fx.tick();
            RingBeams.tick(mc.level);
        }
        // From here on, every step runs on each unpaused tick even under a frozen tick rate. Only
        // Fx, RingBeams and MarkVisuals are held back by it.
        FoundryGoggles.tick();
        CentralBatteryGoggles.tick();
        FlyingDebris.tick();
        ShipTrails.tick();
        // MarkVisuals is the third system that stops under a frozen tick rate.
        if (!frozen) MarkVisuals.tick(mc.level);
        ClientPatches.tick(mc.level);
        HologramPieces.tick(mc.level);
        HologramPatches.tick(mc.level);
        HologramOutlines.tick();
        HardLightAmbience.tick(mc.level);
        ConstructWaver.tick(mc.level);
        SuitVisuals.tick(mc.level);
        GripVisuals.tick(mc.level);
        RideVisuals.tick(mc.level);
        HeldPoses.tick(mc.level);
        HeldLimbs.tick(mc.level);
        RingVisuals.tickAll(mc.level);
        RingHud.tick();
        WeaponClient.tick(mc.level);
        ShoulderBeamsClient.tick(mc.level);
    }

    @SubscribeEvent
    static void onEntityJoin(EntityJoinLevelEvent event) {
        // A falling ship gets its descent sound and its trail on the client
        if (!event.getLevel().isClientSide()) return;
        // Only client-side joins reach this point, so the sound and trail are set up once for each
        // ship the client learns about.
        if (event.getEntity() instanceof FallingShip ship) {
            Minecraft.getInstance().getSoundManager().play(new ShipDescentSound(ship));
            ShipTrails.follow(ship);
        }
    }

    /**
     * Called once per render stage per frame. Each branch returns, so at most one stage's work
     * runs per call.
     */
    @SubscribeEvent
    static void onRenderStage(RenderLevelStageEvent event) {
        // This must run before every later stage, because the anchor snapshots and the world-pass
        // flag set here are read by the draws at AFTER_PARTICLES or AFTER_LEVEL.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Start of the frame: hand the frustum to the effects and take this frame's
            // anchor snapshots before anything draws from them
            Fx.view(event.getFrustum());
            RingAnchors.nextFrame();
            ShoulderAnchors.nextFrame();
            ShoulderLaserLayer.nextFrame();
            FlightAura.nextFrame();
            RingRenderer.setWorldPass(true);
            return;
        }
        // Holograms always draw at this stage, with or without PackLight. Only the grip sheen
        // moves to the replay.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            HologramRenderer.render(event);
            // Under PackLight the sheen is drawn later, in the replayed pass
            if (!PackLight.waits())
                GripVisuals.renderSheen(event.getCamera(), event.getPartialTick().getGameTimeDeltaPartialTick(false),
                    event.getModelViewMatrix(), event.getProjectionMatrix());
            return;
        }
        // Every stage other than AFTER_PARTICLES ends here. Only AFTER_LEVEL does any work, and
        // only when PackLight is waiting.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && PackLight.waits()) {
                // Under PackLight the world-pass draws are replayed here, after the level
                PackLight.draw(event, (camera, pt, mv, pj) -> {
                    // The replay starts with the hologram edges and the grip sheen, which the
                    // normal path draws at AFTER_TRANSLUCENT_BLOCKS. Its remaining draws match the
                    // AFTER_PARTICLES list except for the debris.
                    HologramRenderer.renderEdges(camera, pt, mv, pj);
                    GripVisuals.renderSheen(camera, pt, mv, pj);
                    FlightAura.render(camera, pt, mv, pj);
                    RingRenderer.renderQueued(camera);
                    HologramPieces.renderBeams(camera, pt);
                    GripVisuals.renderBeams(camera, pt);
                    ShoulderLaserLayer.renderWorld(camera, pt);
                    BeamRenderer.render(camera, pt);
                    MarkVisuals.render(camera, pt);
                    Fx.render(camera, pt);
                    PixelPass.render(camera, pt);
                });
                // Under PackLight the world pass stays open from AFTER_SKY through AFTER_LEVEL.
                // Players drawn in between are still recorded for the flight aura.
                RingRenderer.setWorldPass(false);
            }
            return;
        }
        // The false argument asks for the partial tick without regard to whether the tick rate
        // runs normally; the same call is used at AFTER_TRANSLUCENT_BLOCKS.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Under PackLight only the debris draws now; the rest waits for the AFTER_LEVEL replay
        if (PackLight.waits()) {
            // Debris is drawn here in both paths, so it is the one AFTER_PARTICLES draw that the
            // PackLight replay never repeats.
            FlyingDebris.render(event.getCamera(), pt);
            PackLight.capture();
            return;
        }
        // Without PackLight, this is the same sequence as the replay, minus its first two draws
        // and plus the debris. Closing the world pass last keeps the flag on for every draw in
        // this stage.
        FlightAura.render(event.getCamera(), pt, event.getModelViewMatrix(), event.getProjectionMatrix());
        RingRenderer.renderQueued(event.getCamera());
        HologramPieces.renderBeams(event.getCamera(), pt);
        GripVisuals.renderBeams(event.getCamera(), pt);
        FlyingDebris.render(event.getCamera(), pt);
        ShoulderLaserLayer.renderWorld(event.getCamera(), pt);
        BeamRenderer.render(event.getCamera(), pt);
        MarkVisuals.render(event.getCamera(), pt);
        Fx.render(event.getCamera(), pt);
        PixelPass.render(event.getCamera(), pt);
        RingRenderer.setWorldPass(false);
    }

    @SubscribeEvent
    static void onHighlight(RenderHighlightEvent.Block event) {
        // Highlight events can fire with no level loaded; there is then nothing to test against.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // No block outline on a hologram piece that is changing
        if (HologramPieces.changing(mc.level, event.getTarget().getBlockPos(), event.getDeltaTracker().getGameTimeDeltaPartialTick(false)))
            event.setCanceled(true);
    }

    /**
     * Runs before each player model is drawn, so the suit can cover the skin on the model that is
     * about to render. The cast assumes the renderer's model is a PlayerModel.
     */
    @SubscribeEvent
    static void onPlayerDrawing(RenderPlayerEvent.Pre event) {
        if (event.getEntity() instanceof AbstractClientPlayer player)
            SuitVisuals.coverSkin(player, (PlayerModel<AbstractClientPlayer>) event.getRenderer().getModel(),
                event.getPartialTick());
    }

    /**
     * Fires after each player draw. GUI previews happen outside the world pass, so they are left
     * out of the flight aura.
     */
    @SubscribeEvent
    static void onPlayerDrawn(RenderPlayerEvent.Post event) {
        // Only players drawn in the world pass are recorded for the flight aura
        if (RingRenderer.inWorldPass()) FlightAura.recordDrawn(event.getEntity());
    }

    /**
     * The layer id of Create's goggle overlay, which the wheels hide together with the crosshair.
     */
    private static final ResourceLocation CREATE_GOGGLES =
        ResourceLocation.fromNamespaceAndPath("create", "goggle_info");
    /** Create's schematic overlay, hidden while one of the wheels is open */
    private static final ResourceLocation CREATE_SCHEMATIC =
        ResourceLocation.fromNamespaceAndPath("create", "schematic");

    /**
     * Runs before each GUI layer is drawn. The three checks are independent, so one layer may
     * match more than one and is canceled either way.
     */
    @SubscribeEvent
    static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // The wheels hide the crosshair and Create's goggle and schematic overlays
        if ((mc.screen instanceof ConstructWheelScreen || mc.screen instanceof ConstructSaveScreen
                || mc.screen instanceof AbilityWheelScreen)
            && (event.getName().equals(VanillaGuiLayers.CROSSHAIR)
                || event.getName().equals(CREATE_GOGGLES)
                || event.getName().equals(CREATE_SCHEMATIC)))
            event.setCanceled(true);
        // The willpower bar takes the place of the experience level
        if (event.getName().equals(VanillaGuiLayers.EXPERIENCE_LEVEL)
            && RingHud.shouldShowWillpower() && RingHud.isXpBarShown(mc))
            event.setCanceled(true);
        // No tab list while turning a grip
        if (event.getName().equals(VanillaGuiLayers.TAB_LIST) && GripControls.turning())
            event.setCanceled(true);
    }

    /**
     * Fires for every item tooltip, with or without a player.
     */
    @SubscribeEvent
    static void onTooltip(ItemTooltipEvent event) {
        // Hard light items get a coloured line right under their name
        HardLightItem light = HardLightItems.light(event.getItemStack());
        if (light != null) {
            var lines = event.getToolTip();
            // Index 1 puts the line right under the item name. An empty tooltip gives index 0, so
            // the insert cannot go out of range: [name, lore] becomes [name, hard light, lore].
            lines.add(Math.min(1, lines.size()),
                Component.translatable("item.createlanterns.hard_light").withColor(GLRegistries.byHardLight(light.color()).palette().secondary()));
        }
        // A tooltip built with no player has no bearer whose willpower could be read, so it is
        // left alone.
        if (!(event.getItemStack().getItem() instanceof RingItem ring) || event.getEntity() == null) return;
        // A ring in a ring slot of an open container shows the bearer's willpower after its charge line
        List<Component> lines = event.getToolTip();
        // The willpower line is only added inside container screens, where a slot can be under the
        // mouse.
        if (Minecraft.getInstance().screen instanceof AbstractContainerScreen<?> screen) {
            Slot ringSlot = screen.getSlotUnderMouse();
            // The identity check makes sure the hovered slot holds this very stack. A ring
            // elsewhere whose tooltip is built at the same time gets no willpower line.
            if (ringSlot != null
                && (RingSlot.isRingSlot(ringSlot) || Curios.isRingSlot(ringSlot))
                && ringSlot.getItem() == event.getItemStack())
                lines.add(Math.min(lines.size(), findChargeLine(lines) + 1), willpowerLine(event.getEntity(), ring.spectrum()));
        }
    }

    /**
     * Fills the translation with the spectrum's power, the bearer's willpower rounded down, and
     * 100, in that order: willpower 57.9 shows as 57. The line is coloured with the spectrum's
     * secondary colour.
     */
    static Component willpowerLine(Player bearer, Spectrum light) {
        return Component.translatable("item.createlanterns.power_ring.willpower",
            light.power(), (int) Math.floor(bearer.getData(GLAttachments.PROFILE).willpower()), 100
        ).withColor(light.palette().secondary());
    }

    /** The index of the ring's charge line in this tooltip, or the last line if it has none */
    private static int findChargeLine(List<Component> lines) {
        // The first line whose contents are the charge translation key wins; plain text lines
        // never match.
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).getContents() instanceof TranslatableContents words
                && words.getKey().equals("item.createlanterns.power_ring.charge")) return i;
        // With no charge line, the willpower goes after the last line. For [name, charge, lore],
        // the charge is at 1, so the willpower goes in at 2. An empty list gives -1, so the insert
        // lands at 0.
        return lines.size() - 1;
    }

    /**
     * Runs before each entity tick on both sides; only client-side projectiles are tested.
     */
    @SubscribeEvent
    static void onEntityTick(EntityTickEvent.Pre event) {
        // A projectile held by a grip does not tick on the client
        if (event.getEntity() instanceof Projectile projectile
            && projectile.level().isClientSide() && ClientGrips.on(projectile) != null) event.setCanceled(true);
    }

    /**
     * Fires for each level unload; server-side unloads are ignored.
     */
    @SubscribeEvent
    static void onLevelUnload(LevelEvent.Unload event) {
        // Deed readings survive a level unload, so they carry across a change of dimension within
        // one connection.
        if (event.getLevel().isClientSide()) clear();
    }

    /**
     * Logging out clears everything a level unload does, and also the deed readings the server
     * sent.
     */
    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        ClientDeeds.clear();
    }

    /** Everything on the screen belongs to the world it was drawn in */
    private static void clear() {
        // Every call here drops one system's client-side state. A cache left out of this list
        // would carry visuals from the old world into the next one.
        Fx.clear();
        RingBeams.clear();
        WeaponClient.clear();
        ShoulderBeamsClient.clear();
        FlyingDebris.clear();
        ShipTrails.clear();
        ViewRig.clear();
        MarkVisuals.clear();
        Darkvision.clear();
        ClientConstructs.clear();
        ClientPatches.clear();
        ClientShipLink.clear();
        HologramPieces.clear();
        HologramOutlines.clear();
        HardLightAmbience.clear();
        ConstructWaver.clear();
        ClientDesign.clear();
        SuitVisuals.clear();
        ClientGrips.clear();
        GripVisuals.clear();
        RideVisuals.clear();
        GripControls.clear();
        HeldPoses.clear();
        HeldLimbs.clear();
        RingVisuals.clear();
        RingAnchors.clear();
        BearerPose.clear();
        RingGestures.clear();
        PowerBatteryClient.clear();
        BlueprintThumbnail.clear();
        LightZone.forgetShown();
        RideStance.clear();
        RideHeight.clear();
        EntityModelFeatures.forgetSeen();
    }
}
