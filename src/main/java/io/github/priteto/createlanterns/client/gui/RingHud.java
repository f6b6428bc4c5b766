package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.ClientDeeds;
import io.github.priteto.createlanterns.client.ClientShipLink;
import io.github.priteto.createlanterns.client.construct.ClientDesign;
import io.github.priteto.createlanterns.client.construct.ClientPatches;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.network.DeedPointsPayload;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.ring.RingItem;
import io.github.priteto.createlanterns.ring.RingState;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the ring's deed bar where the vanilla experience bar sits, the design meter and ship link
 * labels beside it, and the screen titles and the wheel's afterimage.
 *
 * <p>While the bar sits above the vanilla bar it raises vanilla's running heights, so hearts and
 * food climb over it.
 */
public final class RingHud {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private RingHud() {}

    /** The vanilla experience bar sprites. */
    static final ResourceLocation BAR_BACKGROUND =
        ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    static final ResourceLocation BAR_PROGRESS =
        ResourceLocation.withDefaultNamespace("hud/experience_bar_progress");

    /** Vanilla's experience bar size. */
    private static final int BAR_W = 182;
    private static final int BAR_H = 5;

    /** How far the bar rises when the vanilla bar or a jump bar sits beneath it. */
    public static final int BAR_ROWS = 9;

    /** How far the hearts rise when the bar sits above the vanilla bar. One heart row. */
    static final int HEART_ROWS = 10;

    /** Vanilla's colour for the experience level number. */
    private static final int EXPERIENCE_GREEN = 0x80FF20;

    /** Alpha of the dark backing behind a number. */
    private static final float NUMBER_BACKING_ALPHA = 0.55F;

    /** The current screen title and how long it has left. */
    private static Component titleText;
    private static int titleTicks;
    private static int titleDuration;

    /**
     * The title that was up when a new one arrived. Fading it out while the new one fades in on
     * the same centre makes the crossfade.
     */
    private static Component lastTitleText;
    private static int lastTitleTicks;

    /** The old title's alpha, captured when the swap happened rather than re-derived each frame. */
    private static float lastTitleAlpha;

    private static final int TITLE_CROSSFADE_TICKS = 6;

    /** The wheel just closed, fading out for a moment. */
    private static ConstructWheel.State afterimage;
    private static long afterimageAt;

    private static final float AFTERIMAGE_SECONDS = 0.12F;

    /**
     * Each lantern's fill as last shown, keyed by spectrum name, so the bar slides to a new
     * reading instead of snapping.
     */
    private static final java.util.Map<String, Float> SHOWN_FILL = new java.util.HashMap<>();

    /** What was last drawn, for readers outside the HUD. */
    private static String lastDesignLabel = "";
    private static String lastShipLabel = "";
    private static float lastDesignFill = -1F;
    private static int lastDesignColour;

    /** The design meter's shown part count and how visible the meter is. */
    private static float designVisibility;
    private static float shownParts;

    /** How long a refusal keeps the meter red. */
    private static final float REFUSED_SECONDS = 0.6F;

    /** How long the label flashes brighter after the part count changes. */
    private static final float CHANGE_FLASH_SECONDS = 0.15F;

    /** How long a refusal shakes the bar. */
    private static final float SHAKE_SECONDS = 0.3F;
    private static final int REFUSED_DEPTH = 0xFF140403;

    /** How much of the bar is shown, 0..1. */
    private static float barVisibility;

    /**
     * Starts at class load, so the first frame's gap can be long; the clamp in renderWillpower
     * caps it.
     */
    private static long lastFrame = net.minecraft.Util.getNanos();

    /** Where the far end's colours fade in across the design meter. */
    private static final float BLEND_START = 0.20F;

    private static final float BLEND_END = 0.80F;

    /** The last drawn deed readouts, in bar order. */
    private static java.util.List<String> lastLights = java.util.List.of();
    private static java.util.List<Integer> lastNumbers = java.util.List.of();
    private static java.util.List<Float> lastFills = java.util.List.of();

    /**
     * Show a screen title. A newer one replaces the current one rather than queueing behind it;
     * the old one crossfades out.
     */
    public static void title(Component text, int ticks) {
        // Only a title still on screen crossfades out; one that has run out is replaced without a
        // trace.
        if (titleText != null && titleTicks > 0) {
            lastTitleText = titleText;
            // Taken before the fields below are overwritten, since titleAlpha reads the outgoing
            // title's ticks and duration.
            lastTitleAlpha = titleAlpha(0);
            lastTitleTicks = TITLE_CROSSFADE_TICKS;
        }
        titleText = text;
        // Duration and ticks start equal, so the new title's age starts at zero and it fades in
        // from the start.
        titleDuration = ticks;
        titleTicks = ticks;
    }

    /** Hold the wheel on screen for a moment after it closes. */
    public static void showWheelAfterimage(ConstructWheel.State state) {
        afterimage = state;
        afterimageAt = net.minecraft.Util.getNanos();
    }

    /**
     * Titles count down in game ticks; the afterimage and the bar ease in real time instead.
     */
    public static void tick() {
        if (titleTicks > 0) titleTicks--;
        if (lastTitleTicks > 0) lastTitleTicks--;
    }

    /** Whether the willpower bar is on duty, independent of how far faded in it currently is. */
    public static boolean shouldShowWillpower() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null
            || player.isSpectator()
            || mc.gameMode == null
            || mc.options.hideGui
            || !GLConfig.CLIENT.settings().willpowerBar()) {
            return false;
        }
        // A player without the ring attachment has no state, and the bar stays off.
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        return state != null && state.isWorn();
    }

    /**
     * The wearer's lights on the bar, in hand order: one light, or two when the other ring's
     * light differs.
     */
    static java.util.List<Spectrum> getBarLights(LocalPlayer player) {
        Spectrum mine = RingEffects.spectrum(player);
        RingState state = player.getExistingDataOrNull(GLAttachments.RING);
        // The second light counts only when the other ring is a RingItem of a different spectrum.
        // A matching light would just repeat the first one.
        Spectrum other = state != null && state.other().getItem() instanceof RingItem ritem
            && ritem.spectrum() != mine ? ritem.spectrum() : null;
        return DeedBar.order(mine, other, player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT);
    }

    /** The lights at the bar's two ends. */
    static Spectrum[] getBarEndLights(LocalPlayer player) {
        java.util.List<Spectrum> lights = getBarLights(player);
        // With one light both indices are 0, so both ends are the same light.
        return new Spectrum[] {lights.get(0), lights.get(lights.size() - 1)};
    }

    public static void renderWillpower(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = net.minecraft.Util.getNanos();
        // Caps the step at 0.1 s so a hitch or the first frame does not jump every ease at once.
        // For example, a 0.5 s stall still steps only 0.1 s.
        float seconds = Math.min(0.1F, (now - lastFrame) / 1e9F);
        lastFrame = now;

        boolean shows = shouldShowWillpower();
        // Eases every frame, even when off duty, so the bar fades out rather than vanishing.
        barVisibility = Ease.approach(barVisibility, shows ? 1F : 0F, 10F, seconds);
        LocalPlayer player = mc.player;
        if (player == null || barVisibility < 0.01F) {
            // Forget what was shown once the bar is off duty.
            if (!shows) {
                SHOWN_FILL.clear();
                lastLights = java.util.List.of();
                lastNumbers = java.util.List.of();
                lastFills = java.util.List.of();
            }
            return;
        }

        boolean designing = ClientDesign.active(player);
        float designBefore = designVisibility;
        designVisibility = Ease.approach(designVisibility, designing ? 1F : 0F, 10F, seconds);

        // A freshly opened meter starts from empty and fills up to the count.
        if (designing && designBefore < 0.01F && designVisibility >= 0.01F) shownParts = 0F;
        shownParts = Ease.approach(shownParts, ClientDesign.fullness(), 14F, seconds);

        float meter = Ease.smoothstep(0, 1, designVisibility);
        float shown = Ease.smoothstep(0, 1, barVisibility);

        // The bar rises above the vanilla bar in whole rows as it fades in.
        boolean experience = isXpBarShown(mc);
        // isXpBarShown is false while riding a jumpable vehicle, so this covers the jump bar
        // separately.
        boolean above = experience || player.jumpableVehicle() != null;
        // Whole rows keep the bar on pixel rows. At shown 0.5 it rises round(4.5) = 5 rows.
        int rows = above ? Math.round(BAR_ROWS * shown) : 0;

        int x = (g.guiWidth() - BAR_W) / 2;
        // 29 px above the screen's bottom when risen by 0 rows. It sits up to 3 px lower while
        // fading, so it slides up into place.
        int y = g.guiHeight() - 29 - rows + Math.round((1F - shown) * 3F);

        // A refusal shakes the bar briefly.
        float refused = ClientDesign.secondsSinceRefused();
        if (designing && refused < SHAKE_SECONDS) {
            // The amplitude falls from 2.5 px to 0 over SHAKE_SECONDS. The sine of 90 radians per
            // second wobbles about 14 times a second.
            float shake = 2.5F * (1F - refused / SHAKE_SECONDS);
            x += Math.round(shake * Mth.sin(refused * 90F));
        }

        // The deeds and the meter crossfade, and both draw while the meter is partly shown. The
        // deeds' alpha is what the meter leaves over.
        if (meter < 0.99F) renderDeeds(g, mc.font, player, x, y, shown * (1F - meter), seconds);
        if (meter > 0.01F) renderDesignMeter(g, mc.font, player, x, y, shown, meter, designing, refused);
        else lastDesignLabel = "";

        // -1 marks "not designing" for readers, since a real fill is never negative.
        lastDesignFill = designing ? shownParts : -1F;
        renderShipLink(g, mc.font, player, x, y, shown);

        // Hearts climb with the bar while it sits above the vanilla bar; the level number shows
        // only while the bar is on duty.
        if (above) {
            int hearts = Math.round(HEART_ROWS * shown);
            // Raising vanilla's running heights pushes hearts and food above the bar, not under
            // it.
            mc.gui.leftHeight += hearts;
            mc.gui.rightHeight += hearts;
        }
        // Skipped while fading out, so the level number disappears at once when the bar goes off
        // duty.
        if (experience && shows) renderExperienceLevel(g, mc.font, player.experienceLevel);
    }

    private static void renderDeeds(GuiGraphics g, Font font, LocalPlayer player, int x, int y, float alpha, float seconds) {
        java.util.List<Spectrum> lights = getBarLights(player);
        java.util.List<DeedBar.Segment> segments = DeedBar.segments(lights.size());
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<Integer> numbers = new java.util.ArrayList<>();
        java.util.List<Float> fills = new java.util.ArrayList<>();
        for (int i = 0; i < lights.size(); i++) {
            Spectrum light = lights.get(i);
            DeedBar.Segment seg = segments.get(i);

            DeedPointsPayload.Entry told = ClientDeeds.of(light.name());
            // A light the server has not reported reads as empty.
            float target = told != null ? DeedBar.fill(told.points(), told.bar()) : 0F;
            Float was = SHOWN_FILL.get(light.name());
            // The first reading for a light snaps to its target. Later readings slide toward it at
            // rate 4.
            float fill = was == null ? target : Ease.approach(was, target, 4F, seconds);
            // Keyed by name, so a light keeps its shown fill when the hand order swaps.
            SHOWN_FILL.put(light.name(), fill);

            LanternTheme theme = new LanternTheme(light.palette());
            span(g, BAR_BACKGROUND, x, y, seg, seg.x(), seg.x() + seg.width(), theme.iconsMuted(), alpha);
            // The fill, snapped to whole pixels.
            span(g, BAR_PROGRESS, x, y, seg, Gfx.snap(seg.fillStartX(fill)), Gfx.snap(seg.fillEndX(fill)), theme.icons(), alpha);

            // The whole deed count over the segment's middle, in the light's own colour.
            int whole = told != null ? DeedBar.whole(told.points()) : 0;
            // One pixel above the bar's top, centred on the segment.
            outlined(g, font, Integer.toString(whole), x + seg.middle(), y - 1, light.palette().primary(), alpha);

            names.add(light.name());
            numbers.add(whole);
            fills.add(fill);
        }
        // Immutable copies, so readers never see the lists change under them.
        lastLights = java.util.List.copyOf(names);
        lastNumbers = java.util.List.copyOf(numbers);
        lastFills = java.util.List.copyOf(fills);
    }

    /**
     * The sprite drawn from {@code from} to {@code to} within a segment. A partial segment takes
     * one of the sprite's end caps on one edge. Pieces outside the range are skipped.
     */
    private static void span(GuiGraphics g, ResourceLocation sprite, int x, int y, DeedBar.Segment seg, float from, float to, LanternTheme.Tones tones, float alpha) {
        // Each piece is {start, end, sprite column of start}, in bar pixels relative to x.
        int segX0 = seg.x();
        int segX1 = seg.x() + seg.width();
        // A segment filling from the right takes its first pixel from the sprite's left cap
        // (column 0). Otherwise its last pixel comes from the right cap (column BAR_W - 1). The
        // rest samples the sprite at the same column.
        int[][] middle = seg.fromRight()
            ? new int[][] {{segX0, segX0 + 1, 0}, {segX0 + 1, segX1, segX0 + 1}}
            : new int[][] {{segX0, segX1 - 1, segX0}, {segX1 - 1, segX1, BAR_W - 1}};
        // A full-width segment already has both caps where the sprite does, so it is one piece.
        int[][] pieces = seg.width() >= BAR_W ? new int[][] {{0, BAR_W, 0}} : middle;
        for (int[] piece : pieces) {
            float a = Math.max(from, piece[0]);
            float b = Math.min(to, piece[1]);
            // The source column shifts by how much the piece was clipped at its start. This keeps
            // the sprite aligned with the screen.
            if (b > a) Gfx.barPiece(g, sprite, x, y, BAR_W, BAR_H, a, b, piece[2] + (a - piece[0]), tones, alpha);
        }
    }

    private static void renderDesignMeter(GuiGraphics g, Font font, LocalPlayer player, int x, int y, float shown, float meter, boolean designing, float refused) {
        float alpha = shown * meter;
        Spectrum[] ends = getBarEndLights(player);
        LanternTheme left = new LanternTheme(ends[0].palette());
        LanternTheme right = new LanternTheme(ends[1].palette());
        float fill = shownParts;

        // Each end in its own light's colours: the far one fades in across the bar, and only
        // when the ends differ.
        Gfx.bar(g, BAR_BACKGROUND, x, y, BAR_W, BAR_H, 1F, left.iconsMuted(), alpha);
        Gfx.bar(g, BAR_PROGRESS, x, y, BAR_W, BAR_H, fill, left.icons(), alpha);
        if (ends[0] != ends[1]) {
            Gfx.barFadingIn(g, BAR_BACKGROUND, x, y, BAR_W, BAR_H, 1F, right.iconsMuted(), alpha, BLEND_START, BLEND_END);
            // The blend range is scaled by the fill so the fade spans only the filled part. At
            // fill 0.5 it runs from 0.10 to 0.40.
            Gfx.barFadingIn(g, BAR_PROGRESS, x, y, BAR_W, BAR_H, fill, right.icons(), alpha, BLEND_START * fill, BLEND_END * fill);
        }

        // A refusal flashes the meter in critical tones.
        if (designing && refused < REFUSED_SECONDS) {
            // The flash fades linearly from full alpha to nothing over REFUSED_SECONDS.
            float glow = alpha * (1F - refused / REFUSED_SECONDS);
            LanternTheme.Tones critical = LanternTheme.criticalTones();
            // The background is sunk toward REFUSED_DEPTH so the refused fill stands out against
            // it.
            Gfx.bar(g, BAR_BACKGROUND, x, y, BAR_W, BAR_H, 1F, sunk(critical), glow);
            Gfx.bar(g, BAR_PROGRESS, x, y, BAR_W, BAR_H, fill, critical, glow);
        }

        // A slightly higher threshold than the meter's, so the label drops out before the bar
        // does.
        if (meter > 0.02F) {
            int parts = ClientDesign.parts();
            int max = ClientDesign.max();
            String part = Component.translatable("hud.createlanterns.design_parts", parts, max).getString();
            // Red when full or refused, gold when nearly full, otherwise the wearer's colour.
            int textColour;
            // A full meter stays red even after the refusal flash ends.
            if (parts >= max || refused < REFUSED_SECONDS) {
                textColour = 0xFF5B3D;
            } else {
                textColour = ClientDesign.fullness() >= 0.85F
                    ? 0xFFC94A
                    : LanternTheme.of(player).palette().primary();
            }
            // A change flashes the label toward white for a moment.
            float flash = 1F - Ease.smoothstep(0, CHANGE_FLASH_SECONDS, ClientDesign.secondsSinceChanged());
            int drawn = Spectrum.Palette.mix(textColour, 0xFFFFFF, 0.7F * flash);
            // Four pixels right of the bar's end.
            g.drawString(font, part, x + BAR_W + 4, y - 2, Spectrum.Palette.argb(drawn, alpha), true);
            lastDesignLabel = part;
            // Stores the colour before the flash, so readers get the steady tone.
            lastDesignColour = textColour;
        } else {
            lastDesignLabel = "";
        }
    }

    /** The tones sunk toward a near-black red. */
    private static LanternTheme.Tones sunk(LanternTheme.Tones t) {
        return new LanternTheme.Tones(
            Gfx.blend(t.outline(), REFUSED_DEPTH, 0.55F),
            Gfx.blend(t.dark(), REFUSED_DEPTH, 0.55F),
            Gfx.blend(t.mid(), REFUSED_DEPTH, 0.55F),
            Gfx.blend(t.light(), REFUSED_DEPTH, 0.55F),
            Gfx.blend(t.highlight(), REFUSED_DEPTH, 0.55F));
    }

    private static void renderShipLink(GuiGraphics g, Font font, LocalPlayer player, int x, int y, float alpha) {
        // No ship link means no label, and readers see it empty.
        if (ClientShipLink.ship() == null) {
            lastShipLabel = "";
            return;
        }
        int patches = ClientPatches.mine(player.getUUID());
        String label = (patches > 0
            ? Component.translatable("hud.createlanterns.ship_mending", patches)
            : Component.translatable("hud.createlanterns.ship_linked")).getString();
        // Right-aligned to end four pixels left of the bar.
        g.drawString(font, label, x - 4 - font.width(label), y - 2,
            Spectrum.Palette.argb(LanternTheme.of(player).palette().primary(), alpha), true);
        lastShipLabel = label;
    }

    public static String lastShipLabel() {
        return lastShipLabel;
    }

    /** The experience level number, redrawn over the bar in vanilla's green. */
    private static void renderExperienceLevel(GuiGraphics g, Font font, int level) {
        // Level 0 draws no number.
        if (level <= 0) return;
        // Fixed at the unraised bar's position, whatever rows the ring bar has risen.
        outlined(g, font, Integer.toString(level), g.guiWidth() / 2F, g.guiHeight() - 29 - 1, EXPERIENCE_GREEN, 1F);
    }

    /** Text centred on {@code cx} over a dark backing, ringed in black. */
    private static void outlined(GuiGraphics g, Font font, String text, float cx, int top, int rgb, float alpha) {
        // Too faint to read.
        if (alpha <= 0.04F) return;

        int width = font.width(text);
        int x = Mth.floor(cx - width / 2F);

        // A dark band behind the text.
        g.fill(x - 1, top - 1, x + width, top + 8, Spectrum.Palette.argb(0, NUMBER_BACKING_ALPHA * alpha));
        int black = Spectrum.Palette.argb(0, alpha);
        // Four one-pixel-offset black copies form the outline. The coloured copy draws last so it
        // sits on top.
        g.drawString(font, text, x + 1, top, black, false);
        g.drawString(font, text, x - 1, top, black, false);
        g.drawString(font, text, x, top + 1, black, false);
        g.drawString(font, text, x, top - 1, black, false);
        g.drawString(font, text, x, top, Spectrum.Palette.argb(rgb, alpha), false);
    }

    /** Whether vanilla draws its experience bar. */
    public static boolean isXpBarShown(Minecraft mc) {
        // Vanilla shows the jump bar instead while riding a jumpable vehicle.
        return mc.player != null
            && mc.gameMode != null
            && mc.player.jumpableVehicle() == null
            && mc.gameMode.hasExperience();
    }

    /** Titles and the wheel's afterimage, shown whenever the GUI is, regardless of the bar. */
    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;

        // The afterimage is timed in real nanoseconds; titles use the partial tick below.
        renderAfterimage(g, mc.font, net.minecraft.Util.getNanos());

        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        renderTitleText(g, mc.font, partialTick);
    }

    private static void renderAfterimage(GuiGraphics g, Font font, long now) {
        if (afterimage == null) return;
        // k runs 0 to 1 over AFTERIMAGE_SECONDS.
        float k = (now - afterimageAt) / 1e9F / AFTERIMAGE_SECONDS;

        // Dropped once faded, or as soon as the wheel is open again.
        if (k >= 1F || Minecraft.getInstance().screen instanceof ConstructWheelScreen) {
            afterimage = null;
            return;
        }
        ConstructWheel.draw(g, font, afterimage, g.guiWidth() / 2F, g.guiHeight() / 2F, 1F, 1F - Ease.outCubic(k));
    }

    private static void renderTitleText(GuiGraphics g, Font font, float partialTick) {
        if (!GLConfig.CLIENT.settings().titles()) return;
        float size = GLConfig.CLIENT.settings().textScale();

        if (size != 1F) {
            // Translate, scale, translate back: a pivot at the title's centre. It must stay equal
            // to drawTitleText's cx and cy.
            g.pose().pushPose();
            // Scale about the title's own centre so it grows in place.
            g.pose().translate(g.guiWidth()/2F, g.guiHeight()/2F + 20F, 0);
            g.pose().scale(size, size, 1F);
            g.pose().translate(-g.guiWidth()/2F, -(g.guiHeight()/2F + 20F), 0);
            drawTitleText(g, font, partialTick);
            g.pose().popPose();
        } else {
            drawTitleText(g, font, partialTick);
        }
    }

    private static void drawTitleText(GuiGraphics g, Font font, float partialTick) {
        LanternTheme theme = LanternTheme.of(Minecraft.getInstance().player);
        // Just under the screen's centre.
        float cx = g.guiWidth() / 2F;
        float cy = g.guiHeight() / 2F + 20F;

        // The leaving title first, so the arriving one draws over it.
        if (lastTitleText != null && lastTitleTicks > 0) {
            // Fades from the alpha it had at the swap to zero over TITLE_CROSSFADE_TICKS.
            float a = lastTitleAlpha * Ease.smoothstep(0, 1, (lastTitleTicks - partialTick) / TITLE_CROSSFADE_TICKS);
            if (a > 0.04F) Gfx.textLarge(g, font, lastTitleText, cx, cy, theme.text(a), true);
        }

        if (titleTicks <= 0 || titleText == null) return;
        float a = titleAlpha(partialTick);
        if (a <= 0.04F) return;

        float age = (titleDuration - titleTicks) + partialTick;
        // Starts 4 px low and rises into place over the first 8 ticks, in whole pixels.
        float rise = Math.round((1F - Ease.outCubic(age / 8F)) * 4F);

        Gfx.textLarge(g, font, titleText, cx, cy + rise, theme.text(a), true);
    }

    /** The title's alpha over its life: fade in, hold, fade out. */
    private static float titleAlpha(float partialTick) {
        // Also returns 0 for title(), so an expired title leaves nothing to crossfade.
        if (titleTicks <= 0 || titleText == null) return 0;
        float age = (titleDuration - titleTicks) + partialTick;
        // Fades in over the first 8 ticks and out over the last 12. The lower of the two wins.
        float fadeIn = Ease.outCubic(age / 8F);
        float fadeOut = Ease.smoothstep(0, 1, (titleTicks - partialTick) / 12F);
        return Math.max(0, Math.min(fadeIn, fadeOut));
    }

    /** The design meter's last drawn label, or empty when it is hidden. */
    public static String lastDesignLabel() {
        return lastDesignLabel;
    }

    public static int lastDesignColour() {
        return lastDesignColour;
    }

    public static float lastDesignFill() {
        return lastDesignFill;
    }

    /** The last drawn deed readouts: light name, whole count, fill - in bar order. */
    public static java.util.List<String>  lastLights()  { return lastLights; }
    public static java.util.List<Integer> lastNumbers() { return lastNumbers; }
    public static java.util.List<Float>   lastFills()   { return lastFills; }
}
