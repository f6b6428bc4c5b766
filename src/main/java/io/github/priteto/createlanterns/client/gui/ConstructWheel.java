/*
 * Builds and draws the radial wheel of construct slots for one page of the player's lantern
 * profile. capture reads the profile into a State snapshot holding each slot's blueprint, active
 * flag and key, and whether a design is in progress. The screen writes hover changes into that
 * State, calls animate each frame, then passes it to draw. draw paints slot frames first and icons
 * second. It then draws either the centre confirm hub or a name label for the most-hovered slot,
 * and finally page dots. The page last turned to is kept in a static field shared across openings.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.construct.HardLightItems;
import io.github.priteto.createlanterns.construct.Pages;
import io.github.priteto.createlanterns.construct.SummonKeys;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ConstructWheel {
    public static final ResourceLocation PLUS = ResourceLocation.withDefaultNamespace("hud/crosshair");
    public static final ResourceLocation CHECK = ResourceLocation.withDefaultNamespace("widget/checkbox_selected");

    /**
     * Sizes are GUI pixels at full scale; fit shrinks them on short screens.
     */
    static final float OUTER = 66f;
    static final float DEAD_ZONE = 14f;
    static final float HUB_RADIUS = 26f;
    static final float THUMBNAIL_SIZE = 20f;

    private static final float SPIN_SPEED = 80f;
    /**
     * Alpha multiplier for every slot except the one being designed, so that slot stands out.
     */
    private static final float OTHERS_WHILE_DESIGNING = 0.45f;
    private static final int WARNING_SHADE = 0x7A1A10;
    /**
     * Smallest text width, in pixels, worth drawing a label into; below it the label is dropped.
     */
    private static final int LEAST_ROOM = 12;
    private static final String MORE = "...";
    /**
     * Page to open on when no design is in progress; only clamped when read, since the page count
     * can change between openings.
     */
    private static int shownPage;

    private ConstructWheel() {
    }

    /**
     * A stored 4 with 3 pages reads as 2; with one page this is always 0.
     */
    public static int shownPage(Pages layout) {
        return Math.clamp(shownPage, 0, layout.pages() - 1);
    }

    /**
     * Negative pages are stored as 0; the upper bound is left to shownPage.
     */
    public static void showPage(int page) {
        shownPage = Math.max(0, page);
    }

    public enum Mode {
        CONSTRUCTS,
        DESIGNING
    }

    /**
     * A null blueprint is an empty slot; key is the summon key number keyName turns into a label.
     */
    public record Slot(@Nullable Blueprint blueprint, boolean active, int key) {
    }

    /**
     * One page plus its animation state, rebuilt on each opening or page turn; hover and spin are
     * indexed by slice within the page, not by absolute slot.
     */
    public static final class State {
        final LanternTheme theme;
        final Mode mode;
        final int page;
        final int pages;
        final int perPage;
        final List<Slot> slots;
        /**
         * Slice of the slot being designed if it is on this page, else -1.
         */
        final int current;
        /**
         * -1 means the pointer is in the dead zone; forgetting is the slice armed for deletion, or
         * -1.
         */
        int hovered = -1;
        int forgetting = -1;
        /**
         * hover and hub fade between 0 and 1; spin is a thumbnail rotation where 360 is one full
         * turn.
         */
        final float[] hover;
        final float[] spin;
        float hub;

        State(LanternTheme theme, Mode mode, Pages layout, int page, List<Slot> slots, int current) {
            this.theme = theme;
            this.mode = mode;
            this.page = page;
            this.pages = layout.pages();
            this.perPage = layout.perPage();
            this.slots = slots;
            this.current = current;
            this.hover = new float[slots.size()];
            this.spin = new float[slots.size()];
        }

        public Mode mode() {
            return mode;
        }

        public int size() {
            return slots.size();
        }

        public int page() {
            return page;
        }

        /**
         * Converts a slice to the absolute profile slot, e.g. page 2 with 6 per page and slice 1
         * gives 13.
         */
        public int slot(int slice) {
            return page * perPage + slice;
        }

        public Slot at(int slice) {
            return slots.get(slice);
        }

        void animate(float seconds) {
            for (int i = 0; i < slots.size(); i++) {
                boolean on = i == hovered;
                hover[i] = Ease.approach(hover[i], on ? 1f : 0f, 26f, seconds);
                if (on) {
                    // The hovered thumbnail turns at up to 80 per second, scaled by its hover fade
                    // so it speeds up smoothly.
                    spin[i] += SPIN_SPEED * seconds * hover[i];
                } else {
                    // Unhovered thumbnails ease forward to the next full turn rather than back,
                    // e.g. 450 settles at 720; the 1e-4 keeps a value already at 360 from being
                    // pushed on to 720 by rounding.
                    spin[i] = Ease.approach(spin[i], (float) Math.ceil(spin[i] / 360f - 1e-4f) * 360f, 6f, seconds);
                }
            }
            // The hub lights while nothing is hovered, i.e. the pointer is in the dead zone.
            hub = Ease.approach(hub, hovered < 0 ? 1f : 0f, 26f, seconds);
        }
    }

    /**
     * Opens on the page holding the slot being designed, otherwise on the remembered page.
     */
    public static State capture(Player player) {
        LanternProfile profile = player.getData(GLAttachments.PROFILE);
        Pages layout = profile.layout();
        return capture(player,
                profile.building() >= 0 ? layout.page(profile.building()) : shownPage(layout));
    }

    public static State capture(Player player, int page) {
        LanternProfile profile = player.getData(GLAttachments.PROFILE);
        Pages layout = profile.layout();
        page = Math.clamp(page, 0, layout.pages() - 1);
        List<Slot> slots = new ArrayList<>();
        // One Slot per position, so the list and the State arrays sized from it always have
        // perPage entries.
        for (int i = 0; i < layout.perPage(); i++) {
            int slot = layout.slot(page, i);
            slots.add(new Slot(profile.blueprint(slot).orElse(null), 
                    profile.isActive(slot),
                    profile.key(slot)));
        }
        int building = profile.building();
        // Only a design living on this page is marked as current.
        int current = building >= 0 && layout.page(building) == page
                ? layout.index(building)
                : -1;
        return new State(LanternTheme.of(player),
                building >= 0 ? Mode.DESIGNING : Mode.CONSTRUCTS,
                layout,
                page,
                slots,
                current);
    }

    static float fit(int screenHeight) {
        // Keeps the ring within 30% of screen height without enlarging it: height 200 gives 60 /
        // 66 ≈ 0.91, height 220 or more gives 1.
        return Math.min(1f, screenHeight * 0.3f / OUTER);
    }

    static float deadZone(State s, int screenHeight) {
        // While designing the centre is a confirm button, so the no-selection area grows to the
        // hub radius, e.g. 26 × 0.91 ≈ 23.6 at height 200.
        return (s.mode == Mode.DESIGNING ? HUB_RADIUS : DEAD_ZONE) * fit(screenHeight);
    }

    public static void draw(GuiGraphics g, Font font, State s, float cx, float cy, float open, float alpha) {
        LanternTheme t = s.theme;
        // Full opacity is reached two thirds of the way through opening; nearly invisible frames
        // are skipped.
        float a = alpha * Math.min(1f, open * 1.5f);
        if (a <= 0.01f) {
            return;
        }
        int n = s.slots.size();
        int x0 = (int) Math.floor(cx);
        int y0 = (int) Math.floor(cy);
        int settled = WheelLayout.radius(n, g.guiHeight());
        // The ring starts 4 pixels wider and contracts as open reaches 1; open 0.5 adds round(2.0)
        // = 2.
        int radius = settled + Math.round((1f - Ease.clamp01(open)) * 4f);
        List<PixelShapes.Spot> spots = PixelShapes.ringSlots(n, radius);
        boolean designing = s.mode == Mode.DESIGNING;
        Player player = Minecraft.getInstance().player;
        // Without a client player the thumbnails use the green spectrum.
        Spectrum band = player != null ? RingEffects.spectrum(player) : GLRegistries.GREEN.get();
        LanternTheme.Tones plain = t.slotTones();
        LanternTheme.Tones lit = t.slotLitTones();
        // offset that centres the slot sprite on its spot
        int half = 13;
        // First pass draws all frames and hover highlights, so the second pass's icons sit above
        // every frame.
        for (int i = 0; i < n; i++) {
            PixelShapes.Spot spot = spots.get(i);
            Slot slot = s.slots.get(i);
            float sa = designing && i != s.current ? a * OTHERS_WHILE_DESIGNING : a;
            int x = x0 + spot.x() - half;
            int y = y0 + spot.y() - half;
            // A slot looks lit when its construct is active or it is the one being designed.
            Pixel.sprite(g, Pixel.SLOT, x, y, slot.active() || i == s.current ? lit : plain, sa);
            float h = s.hover[i];
            if (h > 0.01f) {
                // The slice armed for deletion gets the critical tones instead of the normal
                // selection.
                Pixel.sprite(g,
                        Pixel.SELECTION,
                        x,
                        y,
                        i == s.forgetting ? LanternTheme.criticalTones() : t.selectionTones(),
                        sa * h);
            }
        }
        for (int i = 0; i < n; i++) {
            PixelShapes.Spot spot = spots.get(i);
            Slot slot = s.slots.get(i);
            float sa = designing && i != s.current ? a * OTHERS_WHILE_DESIGNING : a;
            if (slot.active()) {
                pip(g, t, WheelLayout.pip(spot), x0, y0, sa);
            }
            int ix = x0 + spot.x();
            int iy = y0 + spot.y();
            if (slot.blueprint() != null) {
                BlueprintThumbnail.draw(g,
                        slot.blueprint(),
                        ix,
                        iy,
                        THUMBNAIL_SIZE,
                        s.spin[i],
                        band,
                        t.palette().primary(),
                        sa);
            } else {
                // Empty slots show a plus that brightens with its hover fade.
                Pixel.iconCentred(g, PLUS, ix, iy, t.iconsMuted().toward(t.icons(), s.hover[i]), sa);
            }
        }
        if (designing) {
            Pixel.sprite(g, Pixel.SLOT, x0 - half, y0 - half, plain.toward(lit, s.hub), a);
            Pixel.iconCentred(g, CHECK, x0, y0, tick(t, s.hub), a);
            if (s.hub > 0.01f) {
                Pixel.sprite(g, Pixel.SELECTION, x0 - half, y0 - half, t.selectionTones(), a * s.hub);
            }
        } else {
            int shown = -1;
            // The label follows whichever slice has the largest fade above 0.04, so while the
            // pointer crosses slices it switches to the one more faded in and fades with it.
            float most = 0.04f;
            for (int i = 0; i < n; i++) {
                if (s.hover[i] > most) {
                    most = s.hover[i];
                    shown = i;
                }
            }
            if (shown >= 0) {
                ItemStack copying = player != null ? copyable(player) : ItemStack.EMPTY;
                label(g,
                        font,
                        s,
                        shown,
                        copying,
                        x0,
                        y0,
                        PixelShapes.ringSlots(n, settled),
                        a * most);
            }
        }
        if (s.pages > 1) {
            drawPages(g, s, x0, WheelLayout.dotsY(y0, settled, radius), a);
        }
    }

    private static void pip(GuiGraphics g, LanternTheme t, PixelShapes.Spot pip, int x0, int y0, float alpha) {
        // A 4×4 marker centred on the pip spot: colour 0 border, 2×2 hot centre.
        int x = x0 + pip.x() - 2;
        int y = y0 + pip.y() - 2;
        Pixel.box(g, x, y, 4, 4, Spectrum.Palette.argb(0, alpha));
        Pixel.box(g, x + 1, y + 1, 2, 2, t.hot(alpha));
    }

    private static LanternTheme.Tones tick(LanternTheme t, float lit) {
        LanternTheme.Tones tones = t.iconsMuted().toward(t.icons(), lit);
        // Muted-to-full icon tones by lit, with the first two tones set to 0.
        return new LanternTheme.Tones(0, 0, tones.mid(), tones.light(), tones.highlight());
    }

    /**
     * Draws the hovered slot's name, or the delete prompt, centred inside the ring, with the
     * summon key on an extra dim row for filled slots.
     */
    private static void label(GuiGraphics g,
                              Font font,
                              State s,
                              int shown,
                              ItemStack copying,
                              int x0,
                              int y0,
                              List<PixelShapes.Spot> spots,
                              float alpha) {
        LanternTheme t = s.theme;
        Slot slot = s.slots.get(shown);
        boolean forgetting = shown == s.forgetting;
        String named = (forgetting
                        ? Component.translatable("screen.createlanterns.wheel.forget")
                        : name(slot, copying))
                .getString();
        boolean offer = !forgetting && slot.blueprint() == null && !copying.isEmpty();
        Component key = slot.blueprint() != null && !forgetting ? keyName(slot.key()) : null;
        int keyRows = key != null ? 1 : 0;
        // Only an empty slot offering to copy a looked-at item gets a third row, since its text
        // includes the item's name.
        int most = offer ? 3 : 2;
        int room = 0;
        List<String> lines = List.of();
        // Tries 1, 2, then up to most rows, stopping at the first count the wrapped text fits;
        // room is recomputed because textRoom depends on the row count, key row included. If even
        // most rows are too few, cut ends the last with the ellipsis.
        for (int rows = 1; rows <= most; rows++) {
            room = WheelLayout.textRoom(spots, rows + keyRows);
            List<String> all = split(font, named, room);
            lines = cut(font, all, rows, room);
            if (all.size() <= rows) {
                break;
            }
        }
        // Too little room gives no label rather than a clipped one.
        if (room < LEAST_ROOM || lines.isEmpty()) {
            return;
        }
        String keyLine = key != null
                ? cut(font, split(font, key.getString(), room), 1, room).getFirst()
                : null;
        int width = keyLine != null ? font.width(keyLine) : 0;
        for (String line : lines) {
            width = Math.max(width, font.width(line));
        }
        // Rounds the width up to even so width / 2 centres exactly on x0, e.g. 37 becomes 38.
        width += width & 1;
        int height = WheelLayout.textHeight(lines.size() + keyRows);
        int x = x0 - width / 2;
        int y = y0 - height / 2;
        if (forgetting) {
            int fill = Spectrum.Palette.argb(Spectrum.Palette.mix(t.palette().abyss(), 0, 0.3f),
                    0.94f * alpha);
            Pixel.tooltip(g,
                    x,
                    y,
                    width,
                    height,
                    fill,
                    critical(0.8f * alpha),
                    Spectrum.Palette.argb(WARNING_SHADE, 0.8f * alpha));
        } else {
            Pixel.tooltip(g, x, y, width, height, t, alpha);
        }
        for (String line : lines) {
            Pixel.text(g, font, line, x0 - font.width(line) / 2, y, forgetting ? critical(alpha) : t.text(alpha));
            // Rows are 10 pixels apart; the key row follows the last name row.
            y += 10;
        }
        if (keyLine != null) {
            Pixel.text(g, font, keyLine, x0 - font.width(keyLine) / 2, y, t.textDim(alpha));
        }
    }

    private static List<String> split(Font font, String text, int room) {
        List<String> lines = new ArrayList<>();
        // Room is raised to at least 1 so a zero or negative width still splits.
        for (FormattedText line : font.getSplitter().splitLines(text, Math.max(1, room), Style.EMPTY)) {
            lines.add(line.getString());
        }
        return lines;
    }

    /**
     * Keeps at most rows lines; when any are dropped, the last kept one is shortened to leave
     * space for the ellipsis and loses trailing spaces first. rows must be at least 1.
     */
    private static List<String> cut(Font font, List<String> lines, int rows, int room) {
        if (lines.size() <= rows) {
            return lines;
        }
        List<String> kept = new ArrayList<>(lines.subList(0, rows));
        kept.set(rows - 1, font
                .plainSubstrByWidth(kept.get(rows - 1), room - font.width(MORE))
                .stripTrailing() + MORE);
        return kept;
    }

    private static int critical(float alpha) {
        return Spectrum.Palette.argb(0xFF5B3D, alpha);
    }

    private static Component name(Slot slot, ItemStack copying) {
        if (slot.blueprint() != null) {
            return Component.literal(slot.blueprint().name());
        }
        // An empty slot offers to copy the looked-at item, naming it.
        if (!copying.isEmpty()) {
            return Component.translatable("screen.createlanterns.wheel.copy_item", copying.getHoverName());
        }
        return Component.translatable("screen.createlanterns.wheel.new");
    }

    /**
     * EMPTY unless server config allows copying and HardLightItems.mayCopy accepts the item looked
     * at.
     */
    private static ItemStack copyable(Player player) {
        if (!GLConfig.SERVER.constructs().copyItems()) {
            return ItemStack.EMPTY;
        }
        ItemEntity seen = HardLightItems.lookedAt(player, 16);
        return seen != null && HardLightItems.mayCopy(seen.getItem()) ? seen.getItem() : ItemStack.EMPTY;
    }

    /**
     * Summon keys are numbered from 1 and index SUMMON[key - 1]; invalid numbers give null, and an
     * unbound key shows its number.
     */
    public static @Nullable Component keyName(int key) {
        if (!SummonKeys.valid(key)) {
            return null;
        }
        GLKeys.loadSummonKeys();
        KeyMapping mapping = GLKeys.SUMMON[key - 1];
        return mapping.isUnbound()
                ? Component.translatable("screen.createlanterns.key.unbound", key)
                : mapping.getTranslatedKeyMessage();
    }

    private static void drawPages(GuiGraphics g, State s, int x0, int y, float a) {
        LanternTheme t = s.theme;
        // Strips the tone's own alpha so a replaces it.
        int dim = Spectrum.Palette.argb(t.slotTones().light() & 0xFFFFFF, a);
        for (int p = 0; p < s.pages; p++) {
            int x = WheelLayout.dotX(x0, p, s.pages);
            // The current page gets a 4-pixel hot disc, the others a 2×2 dim dot.
            if (p == s.page) {
                Pixel.disc(g, x - 2, y - 2, 4, t.hot(a));
            } else {
                Pixel.box(g, x - 1, y - 1, 2, 2, dim);
            }
        }
    }
}
