/*
 * Client screen that lists the player's construct slots page by page and lets them rename, rebind,
 * save, forget or import a schematic into the selected slot. Each render pass reads the profile
 * attachment fresh, redraws everything and rebuilds the hit list of clickable rectangles.
 * mouseClicked and click act on that list by id. Edits go to the server as ConstructPayload
 * packets and come back through the profile, which render compares against the last seen blueprint
 * to refresh the editor. Page and selection live in fields that survive init being called again,
 * so a resize keeps the player's place.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.construct.Pages;
import io.github.priteto.createlanterns.construct.SchematicImport;
import io.github.priteto.createlanterns.construct.SummonKeys;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.spectrum.Spectrum;
import io.github.priteto.createlanterns.util.Ease;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The library: every slot of the player's layout shown as a 3D shape on a tile, an edit panel for
 * the selected one (name, summon key, save, forget), and page navigation over the layout.
 */
public final class ConstructLibraryScreen extends Screen {
    /** How long the open fade takes, in milliseconds. */
    private static final float OPEN_MS = 140f;
    /** Height kept for the detail panel below the grid. */
    private static final float DETAIL = 78f;
    /**
     * Height kept for the footer line at the bottom of the panel; HEAD is the band above the grid
     * holding the title and page turner.
     */
    private static final float FOOT = 13f;
    private static final float HEAD = 22f;
    /** How fast a highlighted tile spins, degrees per second. */
    private static final float SPIN_SPEED = 80f;

    /**
     * Zero-based page index, clamped into the layout's range on every frame.
     */
    private int page;
    /**
     * -1 until a slot is picked; init uses this to tell the first open from a later re-init.
     */
    private int selected = -1;
    /**
     * Present only while the selected slot holds a blueprint; an empty slot leaves it null and
     * shows the empty hint instead.
     */
    private @Nullable ConstructEditor editor;
    /** The blueprint {@link #editor} mirrors, and its bound key, so it refreshes on real change. */
    private @Nullable Blueprint edited;
    /**
     * Key binding seen when the editor was built, compared each frame against the profile to spot
     * a rebind made elsewhere.
     */
    private int editedKey;
    /**
     * Arms the two-step forget: the first click sets it, the second sends the packet, and pick
     * clears it.
     */
    private boolean forgetAsked;
    /** Render clock: when the screen opened, and last frame's time. */
    private final long openedAt = Util.getMillis();
    /**
     * Previous frame's clock, used to turn elapsed time into the per-frame step for hover and spin
     * easing.
     */
    private long lastFrame = openedAt;

    /** What the cursor can hit this frame, in screen space. */
    private final List<Hit> hits = new ArrayList<>();
    /** Per-slot highlight and spin, kept across frames. */
    private float[] spin = new float[0];
    /**
     * Indexed by position on the page, not by slot number, so turning pages reuses the same
     * entries.
     */
    private float[] hover = new float[0];
    /**
     * Reset at the start of each detail draw, so it is false whenever nothing is selected.
     */
    private boolean keyHovered;
    /** Where the detail panel's editor sits, for {@link #whereIs}. */
    private float editorX;
    /**
     * Unrounded origin and width of the editor, set only when a filled slot is drawn; whereIs uses
     * them for the name and key centres.
     */
    private float editorY;
    private float editorW;

    /**
     * Bounds are inclusive on every edge, so neighbouring rectangles share their border;
     * mouseClicked takes the first match in list order.
     */
    private record Hit(String id, float x0, float y0, float x1, float y1) {
        boolean contains(double x, double y) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1;
        }
    }

    public ConstructLibraryScreen() {
        super(Component.translatable("screen.createlanterns.library"));
    }

    private LanternProfile profile() {
        // Needs a client and a local player; both are present while this screen is open.
        return Objects.requireNonNull(minecraft).player.getData(GLAttachments.PROFILE);
    }

    public int page() {
        return page;
    }

    public int selected() {
        return selected;
    }

    /**
     * Empty text when no editor exists, that is when the selected slot is empty.
     */
    public String typed() {
        return editor != null ? editor.name.getValue() : "";
    }

    /**
     * Returns 0 when no editor exists.
     */
    public int chosenKey() {
        return editor != null ? editor.key : 0;
    }

    /**
     * Where on screen a clickable part of the panel is, by id, or null if it is not there now.
     */
    public double @Nullable [] whereIs(String id) {
        // Name and key are located from the stored editor geometry rather than the hit list,
        // because the key hit exists only while hovered. For example, the name field's centre is
        // editorY plus HEIGHT / 2.
        if ("name".equals(id) || "key".equals(id)) {
            return editor == null ? null
                    : new double[] {editorX + editorW / 2.0,
                            editorY + ("name".equals(id) ? 0 : ConstructEditor.KEY_TOP) + ConstructEditor.HEIGHT / 2.0};
        }
        // Hits come from the last rendered frame, so an id not drawn then returns null.
        for (Hit hit : hits) {
            if (hit.id().equals(id)) {
                return new double[] {(hit.x0() + hit.x1()) / 2.0, (hit.y0() + hit.y1()) / 2.0};
            }
        }
        return null;
    }

    @Override
    protected void init() {
        // Screen re-runs init after clearing its widgets on a resize, so a kept editor needs its
        // name field added back. On first open nothing is selected yet, so the page comes from the
        // wheel and a slot is picked.
        Pages layout = profile().layout();
        if (selected < 0) {
            page = ConstructWheel.shownPage(layout);
            pickFirst();
        } else if (editor != null) {
            addRenderableWidget(editor.name);
        }
    }

    private void pickFirst() {
        Pages layout = profile().layout();
        // Picks the first filled slot on the current page; if all are empty, position 0 is picked
        // and no editor is made.
        for (int i = 0; i < layout.perPage(); i++) {
            if (profile().blueprint(layout.slot(page, i)).isPresent()) {
                pick(layout.slot(page, i));
                return;
            }
        }
        pick(layout.slot(page, 0));
    }

    public void pick(int slot) {
        // The old name field is removed before the editor is replaced, so only one text box stays
        // registered.
        if (editor != null) {
            removeWidget(editor.name);
        }
        selected = slot;
        forgetAsked = false;
        LanternProfile profile = profile();
        edited = profile.blueprint(slot).orElse(null);
        editedKey = profile.key(slot);
        // Only a filled slot gets an editor, seeded with the stored name and key.
        editor = edited != null ? new ConstructEditor(font, slot, edited.name(), editedKey) : null;
        if (editor != null) {
            addRenderableWidget(editor.name);
        }
    }

    public void turnPage(int steps) {
        Pages layout = profile().layout();
        // With fewer than two pages, turning does nothing and plays no sound.
        if (layout.pages() < 2) {
            return;
        }
        // Moves the page through layout.turn, hands the new page to the wheel, then reselects on
        // it.
        page = layout.turn(page, steps);
        ConstructWheel.showPage(page);
        pickFirst();
        RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.4f);
    }

    /** The world keeps running while the library is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        long now = Util.getMillis();
        // Frame step is capped at 0.1 s, so after a stall of 500 ms the easing advances as if only
        // 100 ms had passed.
        float seconds = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // Fade input reaches 1 once 140 ms have passed since opening; at 70 ms it is 0.5.
        float a = Ease.outCubic((now - openedAt) / OPEN_MS);
        LanternTheme t = LanternTheme.of(minecraft.player);
        LanternProfile profile = profile();
        Pages layout = profile.layout();
        // Pulls the page back into range if the layout lost pages while the screen was open.
        page = Math.clamp(page, 0, layout.pages() - 1);

        // The slot can change underneath the editor; reopen it unless the player is editing.
        Blueprint current = selected >= 0 ? profile.blueprint(selected).orElse(null) : null;
        // Blueprints are compared by reference, so any new instance for the slot counts as a
        // change. The editor is only rebuilt when the name box is unfocused and holds no unsaved
        // edit, so typing is never wiped out.
        if (selected >= 0 && (current != edited || profile.key(selected) != editedKey)) {
            if (editor == null || (!editor.name.isFocused() && !editor.changed())) {
                pick(selected);
            }
        }

        // Cleared before drawing so the draw helpers can add this frame's targets afresh.
        hits.clear();

        // Dims the whole screen behind the panel, fading in with the open animation.
        Gfx.box(g, 0, 0, width, height, 0f, t.panel(0.35f * a));

        // Panel is capped at 420 by 262 and keeps at least 8 px of margin on each side of smaller
        // windows.
        float w = Math.min(width - 16, 420);
        float h = Math.min(height - 16, 262);
        // Rounded so the panel sits on whole pixels.
        float x = Math.round((width - w) / 2f);
        float y = Math.round((height - h) / 2f);
        Gfx.box(g, x, y, w, h, 6f, t.panelSolid(a));
        Gfx.boxStroke(g, x, y, w, h, 6f, 1f, t.borderStrong(0.5f * a));
        Gfx.text(g, font, title, x + 9f, y + 8f, t.text(a), false);
        drawPageTurner(g, t, layout, x + w - 9f, y + 5f, mouseX, mouseY, a);

        float gridX = x + 8f;
        float gridY = y + HEAD;
        float gridW = w - 16f;
        // Grid gets whatever height is left; with h = 262 that is 262 − 22 − 78 − 13 − 6 = 143.
        float gridH = h - HEAD - DETAIL - FOOT - 6f;
        drawCards(g, t, profile, layout, gridX, gridY, gridW, gridH, mouseX, mouseY, seconds, a);

        float detailY = gridY + gridH + 4f;
        Gfx.box(g, x + 8f, detailY - 1f, w - 16f, 1f, 0f, t.border(a));
        drawDetail(g, t, profile, x + 8f, detailY + 3f, w - 16f, mouseX, mouseY, a);

        float footY = y + h - FOOT;
        // When some slots lie past the shown pages, the footer reports how many instead of showing
        // the hint.
        int beyond = profile.beyondPages();
        Component foot = beyond > 0
                ? Component.translatable(
                        "screen.createlanterns.library.beyond", beyond)
                : Component.translatable("screen.createlanterns.library.hint");
        Gfx.textCentered(g, font, foot, x + w / 2f, footY, t.textDim(0.8f * a), false);
    }

    private void drawPageTurner(
            GuiGraphics g, LanternTheme t, Pages layout, float right, float y,
            int mouseX, int mouseY, float a) {
        Component label = Component.translatable(
                "screen.createlanterns.library.page", page + 1, layout.pages());
        // Laid out from the right edge: next arrow (14 wide), 6 px gap, label, 6 px gap, prev
        // arrow.
        float labelW = font.width(label);
        float nextX = right - 14f;
        float labelX = nextX - 6f - labelW;
        float prevX = labelX - 6f - 14f;
        // With a single page both arrows draw dimmed and are not clickable.
        boolean many = layout.pages() > 1;
        arrow(g, t, "prev", prevX, y, false, many, mouseX, mouseY, a);
        Gfx.text(g, font, label, labelX, y + 3f, t.text(a), false);
        arrow(g, t, "next", nextX, y, true, many, mouseX, mouseY, a);
    }

    private void arrow(
            GuiGraphics g, LanternTheme t, String id, float x, float y, boolean forward,
            boolean enabled, int mouseX, int mouseY, float a) {
        // Arrows are 14 px squares; a disabled one is drawn but never added to the hit list.
        Hit hit = new Hit(id, x, y, x + 14f, y + 14f);
        boolean over = enabled && hit.contains(mouseX, mouseY);
        if (enabled) {
            hits.add(hit);
        }
        float ea = enabled ? a : 0.35f * a;
        Gfx.box(g, x, y, 14f, 14f, 3f, over ? t.raisedHover(ea) : t.raised(ea));
        Gfx.boxStroke(g, x, y, 14f, 14f, 3f, 1f, over ? t.borderStrong(ea) : t.border(ea));
        float cx = x + 7f;
        float cy = y + 7f;
        // d sets the chevron's direction: positive points it right, negative flips it left.
        float d = forward ? 1.5f : -1.5f;
        int ink = over ? t.text(ea) : t.textDim(ea);
        Gfx.line(g, cx - d, cy - 3f, cx + d, cy, 1.4f, 0.4f, ink, false);
        Gfx.line(g, cx + d, cy, cx - d, cy + 3f, 1.4f, 0.4f, ink, false);
    }

    /**
     * One tile per slot on the page: a single row up to four slots, two rows beyond that.
     */
    private void drawCards(
            GuiGraphics g, LanternTheme t, LanternProfile profile, Pages layout,
            float x, float y, float w, float h, int mouseX, int mouseY, float seconds, float a) {
        // Animation arrays are reallocated only when the page size changes, which resets every
        // tile's hover and spin.
        int n = layout.perPage();
        if (spin.length != n) {
            spin = new float[n];
            hover = new float[n];
        }
        // Up to four tiles fill one row; beyond that the count is split over two rows, so 5 or 6
        // tiles give 3 columns, and 5 leaves the last cell empty.
        int columns = n <= 4 ? n : (n + 1) / 2;
        int rows = n <= 4 ? 1 : 2;
        float gap = 4f;
        // With w = 404 and 3 columns, cardW = (404 − 8) / 3 = 132. cardH is then the smaller of a
        // row's share of the height and 1.1 × cardW.
        float cardW = (w - gap * (columns - 1)) / columns;
        float cardH = Math.min((h - gap * (rows - 1)) / rows, cardW * 1.1f);
        // Centres the block of rows vertically within the grid area.
        float top = y + (h - (cardH * rows + gap * (rows - 1))) / 2f;
        Spectrum band = RingEffects.spectrum(minecraft.player);
        for (int i = 0; i < n; i++) {
            int slot = layout.slot(page, i);
            float cx0 = x + (i % columns) * (cardW + gap);
            float cy0 = top + (i / columns) * (cardH + gap);
            // Card ids carry the page position; click maps them back to a slot through
            // layout.slot(page, i).
            Hit hit = new Hit("card:" + i, cx0, cy0, cx0 + cardW, cy0 + cardH);
            hits.add(hit);
            boolean over = hit.contains(mouseX, mouseY);
            boolean picked = slot == selected;
            // Highlight eases towards 1 while hovered or selected and back to 0 otherwise.
            hover[i] = Ease.approach(hover[i], over || picked ? 1f : 0f, 18f, seconds);
            if (over || picked) {
                // Spin rate scales with the highlight, so a tile speeds up as it lights up.
                spin[i] += SPIN_SPEED * seconds * hover[i];
            } else {
                // An idle tile eases forward to the next full turn. For a spin of 370 that is
                // ceil(1.028 − 0.0001) × 360 = 720. The small epsilon keeps an exact 360 at 360
                // instead of sending it to 720.
                spin[i] = Ease.approach(spin[i], (float) Math.ceil(spin[i] / 360f - 0.0001f) * 360f, 6f, seconds);
            }
            if (picked) {
                Gfx.boxGlow(g, cx0, cy0, cardW, cardH, 4f, 5f, t.accent(0.25f * a));
            }
            Gfx.box(g, cx0, cy0, cardW, cardH, 4f, Gfx.blend(t.raised(a), t.raisedHover(a), hover[i]));
            Gfx.boxStroke(g, cx0, cy0, cardW, cardH, 4f, 1f,
                    picked ? t.borderStrong(a) : Gfx.blend(t.border(a), t.borderStrong(a), 0.5f * hover[i]));
            Blueprint blueprint = profile.blueprint(slot).orElse(null);
            // The corner number is the position on the page, counted from 1.
            Gfx.text(g, font, Component.literal(String.valueOf(i + 1)), cx0 + 4f, cy0 + 3f,
                    t.textDim(0.7f * a), false);
            if (profile.isActive(slot)) {
                Gfx.circle(g, cx0 + 14f, cy0 + 7f, 2f, t.accent(a));
            }
            // Drawn at the same spot as the active dot and after it, so a slot being designed
            // shows a pulsing dot over it.
            if (profile.building() == slot) {
                Gfx.circle(g, cx0 + 14f, cy0 + 7f, 2f,
                        t.hot(a * (0.6f + 0.4f * (float) Math.sin(Util.getMillis() / 180.0))));
            }
            // Thumbnail size is bounded by the card's free height and width, but is never below 8
            // px.
            float thumb = Math.max(8f, Math.min(cardH - 24f, cardW - 12f));
            float tx = cx0 + cardW / 2f;
            float ty = cy0 + 4f + (cardH - 16f) / 2f;
            if (blueprint != null) {
                BlueprintThumbnail.draw(g, blueprint, tx, ty, thumb, spin[i], band,
                        t.palette().primary(), a);
                // The bound key is drawn in the top-right corner only when keyName gives a name
                // for it.
                Component key = ConstructWheel.keyName(profile.key(slot));
                if (key != null) {
                    FormattedCharSequence shown = clipped(key, cardW - 26f);
                    Gfx.text(g, font, shown, cx0 + cardW - 4f - font.width(shown), cy0 + 3f, t.textDim(a), false);
                }
                FormattedCharSequence named = clipped(Component.literal(blueprint.name()), cardW - 6f);
                Gfx.text(g, font, named, cx0 + (cardW - font.width(named)) / 2f, cy0 + cardH - 11f,
                        picked ? t.text(a) : t.textDim(a), false);
            } else {
                Gfx.icon(g, ConstructWheel.PLUS, tx - 8f, ty - 8f, 1,
                        t.iconsMuted().toward(t.icons(), hover[i]), a);
                Gfx.textCentered(g, font, Component.translatable("screen.createlanterns.library.empty"), cx0 + cardW / 2f,
                        cy0 + cardH - 11f, t.textDim(0.7f * a), false);
            }
        }
    }

    /**
     * Text that is too wide is trimmed to leave room for an ellipsis; the max(0, …) keeps very
     * narrow widths from going negative.
     */
    private FormattedCharSequence clipped(Component text, float width) {
        if (font.width(text) <= width) {
            return text.getVisualOrderText();
        }
        String plain = font.plainSubstrByWidth(text.getString(),
                Math.max(0, Math.round(width) - font.width("…")));
        return Component.literal(plain + "…").getVisualOrderText();
    }

    private void drawDetail(
            GuiGraphics g, LanternTheme t, LanternProfile profile, float x, float y, float w,
            int mouseX, int mouseY, float a) {
        keyHovered = false;
        if (selected < 0) {
            return;
        }
        Blueprint blueprint = profile.blueprint(selected).orElse(null);
        // Editor takes the left half of the panel, capped at 170 px; status and buttons use the
        // rest.
        float half = Math.min(170f, w / 2f - 6f);
        if (blueprint != null && editor != null) {
            editorX = x;
            editorY = y;
            editorW = half;
            // The key area is only clickable while the cursor is over it. The editor lays out on
            // whole pixels, so the band is the one it draws the key button in.
            int ex = Math.round(x), ey = Math.round(y), ew = Math.round(half);
            keyHovered = ConstructEditor.isOverKey(mouseX, mouseY, ex, ey, ew);
            if (keyHovered) {
                // Key target spans the editor width at KEY_TOP for one row of HEIGHT, the same
                // band whereIs reports for "key".
                hits.add(new Hit("key", ex, ey + ConstructEditor.KEY_TOP, ex + ew, ey + ConstructEditor.KEY_TOP + ConstructEditor.HEIGHT));
            }
            editor.render(g, font, t, ex, ey, ew, keyHovered, a);

            float rx = x + half + 12f;
            float rw = w - half - 12f;
            // "Designing" takes precedence over "out" when the slot is both being built and
            // active.
            Component status = profile.building() == selected
                    ? Component.translatable("screen.createlanterns.library.designing")
                    : profile.isActive(selected)
                            ? Component.translatable("screen.createlanterns.library.out") : null;
            Gfx.text(g, font, clipped(Component.literal(blueprint.name()), rw), rx, y, t.text(a), false);
            if (status != null) {
                Gfx.text(g, font, status, rx, y + 11f, t.accent(a), false);
            }
            // Each button is at most 90 px wide and shares the right column's width, less a 6 px
            // gap.
            float bw = Math.min(90f, (rw - 6f) / 2f);
            float by = y + 42f;
            // Save is clickable only while the editor holds an unsaved change.
            button(g, t, "save", Component.translatable("screen.createlanterns.library.save"), rx, by, bw, editor.changed(),
                    mouseX, mouseY, a);
            // Once armed, forget shows its confirm text and widens to fit it plus 10 px, but never
            // gets narrower than its normal width.
            button(g, t, "forget",
                    Component.translatable(forgetAsked
                            ? "screen.createlanterns.library.forget_sure" : "screen.createlanterns.library.forget"),
                    rx + bw + 6f, by, forgetAsked
                            ? Math.max(bw, font.width(Component.translatable("screen.createlanterns.library.forget_sure")) + 10f) : bw,
                    true, mouseX, mouseY, a);
            return;
        }
        // An empty slot shows at most two wrapped lines of the hint.
        List<FormattedCharSequence> lines =
                font.split(Component.translatable("screen.createlanterns.library.empty_hint"), Math.round(w));
        float ly = y;
        for (FormattedCharSequence line : lines.subList(0, Math.min(2, lines.size()))) {
            Gfx.text(g, font, line, x, ly, t.textDim(a), false);
            ly += 10f;
        }
        // The import button appears only while a written schematic is held; its item icon sits in
        // the button's left 22 px.
        ItemStack schematic = schematicInHand();
        if (schematic != null) {
            Component label =
                    Component.translatable("screen.createlanterns.library.import", SchematicImport.nameOf(SchematicImport.file(schematic)));
            float bw = Math.min(w, font.width(label) + 34f);
            button(g, t, "import", label, x, y + 28f, bw, true, mouseX, mouseY, a);
            g.renderItem(schematic, Math.round(x + 4f), Math.round(y + 28f));
        }
    }

    private @Nullable ItemStack schematicInHand() {
        // Main hand is checked first, so it wins when both hands hold a schematic.
        LocalPlayer player = Objects.requireNonNull(minecraft).player;
        if (SchematicImport.written(player.getMainHandItem())) {
            return player.getMainHandItem();
        }
        return SchematicImport.written(player.getOffhandItem()) ? player.getOffhandItem() : null;
    }

    private void button(GuiGraphics g, LanternTheme t, String id, Component label, float x, float y, float w,
            boolean enabled, int mouseX, int mouseY, float a) {
        Hit hit = new Hit(id, x, y, x + w, y + 16f);
        boolean over = enabled && hit.contains(mouseX, mouseY);
        if (enabled) {
            hits.add(hit);
        }
        float ea = enabled ? a : 0.4f * a;
        Gfx.box(g, x, y, w, 16f, 3f, over ? t.raisedHover(ea) : t.raised(ea));
        Gfx.boxStroke(g, x, y, w, 16f, 3f, 1f, over ? t.borderStrong(ea) : t.border(ea));
        boolean icon = "import".equals(id);
        // The import label is centred in the space right of the icon; other labels use the full
        // width.
        float textX = icon ? x + 22f + (w - 22f) / 2f : x + w / 2f;
        Gfx.textCentered(g, font, label, textX, y + 4f, over ? t.text(ea) : t.textDim(ea), false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Only the left button is handled here. The first hit containing the point is run and
            // the click consumed; otherwise the click falls through to the widgets.
            for (Hit hit : List.copyOf(hits)) {
                if (hit.contains(mouseX, mouseY)) {
                    click(hit.id());
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Runs a panel part by its id. */
    public void click(String id) {
        Pages layout = profile().layout();
        switch (id) {
            case "prev" -> turnPage(-1);
            case "next" -> turnPage(1);
            // Starts key capture in the editor; the next key press is offered to the editor first
            // in keyPressed.
            case "key" -> {
                if (editor != null) {
                    editor.capture();
                }
                RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.4f);
            }
            case "save" -> save();
            case "forget" -> forget();
            case "import" -> {
                // Sends only the selected slot index; the import itself happens on the server.
                PacketDistributor.sendToServer(ConstructPayload.importSchematic(selected));
                RingEffects.playUi(GLSounds.UI_SELECT.get(), 0.7f);
            }
            default -> {
                if (id.startsWith("card:")) {
                    // Clicking the tile that is already selected does nothing and plays no sound.
                    int slot = layout.slot(page, Integer.parseInt(id.substring("card:".length())));
                    if (slot != selected) {
                        pick(slot);
                        RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.4f);
                    }
                }
            }
        }
    }

    public void save() {
        // Does nothing unless there is an editor with an unsaved change.
        if (editor == null || !editor.changed() || selected < 0) {
            return;
        }
        // Sends the rename and key, then rebuilds the editor from the saved values so it no longer
        // reports a change. If chosenName is empty, the field's current text is used for the new
        // editor.
        editor.bind();
        PacketDistributor.sendToServer(ConstructPayload.rename(selected, editor.chosenName(), editor.key));
        RingEffects.playUi(GLSounds.UI_SELECT.get(), 0.7f);
        editor.name.setFocused(false);
        String name = editor.chosenName().isEmpty() ? editor.name.getValue() : editor.chosenName();
        int key = editor.key;
        removeWidget(editor.name);
        editor = new ConstructEditor(font, selected, name, key);
        addRenderableWidget(editor.name);
    }

    private void forget() {
        // The first click only arms the confirm; the packet goes out on the second.
        if (!forgetAsked) {
            forgetAsked = true;
            RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.5f);
            return;
        }
        forgetAsked = false;
        // Nothing is changed locally; the profile update from the server is picked up by render's
        // change check.
        PacketDistributor.sendToServer(ConstructPayload.forget(selected));
        RingEffects.playUi(GLSounds.UI_SELECT.get(), 0.7f);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The editor gets the key first, so a key being captured is not also taken as page turning
        // or save.
        if (editor != null && editor.keyPressed(keyCode, scanCode)) {
            return true;
        }
        boolean typing = editor != null && editor.name.isFocused();
        // Arrow and page keys turn pages only while the name box is unfocused, so they still move
        // the cursor when typing.
        if (!typing && (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_PAGE_DOWN
                || keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_PAGE_UP)) {
            turnPage(keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1);
            return true;
        }
        // Enter always saves and is consumed, even while typing in the name box.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            save();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down goes to the next page, up to the previous; the scroll is always consumed.
        if (scrollY != 0) {
            turnPage(scrollY < 0 ? 1 : -1);
        }
        return true;
    }

    /**
     * Whether the selected slot is bound to this key and the key is a valid summon key.
     */
    public boolean shows(int key) {
        // False when nothing is selected, or when the slot's key differs or is not a valid summon
        // key.
        return selected >= 0 && profile().key(selected) == key && SummonKeys.valid(key);
    }
}
