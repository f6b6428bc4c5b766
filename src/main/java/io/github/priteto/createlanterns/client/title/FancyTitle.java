package io.github.priteto.createlanterns.client.title;

import com.mojang.blaze3d.vertex.Tesselator;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.SmpButton;
import io.github.priteto.createlanterns.client.TitleLogo;
import io.github.priteto.createlanterns.client.gui.Pixel;
import io.github.priteto.createlanterns.client.render.GLShaders;
import io.github.priteto.createlanterns.mixin.client.AbstractWidgetAccessor;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.widget.ModsButton;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.internal.BrandingControl;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the game's own title screen with the mod's frames and colours: a panel behind the buttons, styled
 * buttons, links and footer lines. Whenever the screen is not laid out as the game made it, or a menu mod
 * is present, the game's own look is kept and the reason is logged once.
 */
public final class FancyTitle {
    public static final String CREATE_MENU = "com.simibubi.create.infrastructure.gui.OpenCreateMenuButton";

    private FancyTitle() {}

    /**
     * What the last styled frame drew: how many buttons, slots, disabled buttons, links and footer lines,
     * where the panel was and which widget was hovered.
     */
    public record Frame(
            int buttons,
            int slots,
            int greyed,
            int links,
            int lines,
            @Nullable TitleButtons.Box panel,
            @Nullable TitleButtons.Box shown,
            @Nullable String hovered,
            float alpha) {}

    private static final TitleButtons.Box NOWHERE = new TitleButtons.Box(0, 0, 0, 0);

    // Where each title screen widget is expected to be, kept up to date as widgets are added, moved or replaced.
    private static final Map<AbstractWidget, TitleButtons.Box> PLACED = new IdentityHashMap<>();

    // The widgets drawn in the mod's style during the current frame.
    private static final Set<AbstractWidget> STYLED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    // Reasons already logged, so each is said only once.
    private static final Set<TitleStyle.Reason> SAID = EnumSet.noneOf(TitleStyle.Reason.class);

    // The title screen the placements belong to.
    private static @Nullable Screen noted;

    // The title screen being drawn in the mod's style; null while the game's own look is used.
    private static @Nullable TitleScreen drawn;
    private static @Nullable TitleStyle.Colours colours;

    private static @Nullable TitleButtons.Box panel;
    private static @Nullable TitleButtons.Box panelShown;
    private static @Nullable Frame lastFrame;
    private static @Nullable String hovered;
    private static TitleStyle.Reason lastReason = TitleStyle.Reason.OFF;
    private static boolean registered;
    private static boolean shaped;
    private static boolean failed;
    private static float alpha = 1;
    private static int buttons;
    private static int slots;
    private static int greyed;
    private static int links;
    private static int lines;
    private static long styledFrames;
    private static long plainFrames;

    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.register(FancyTitle.class);
    }

    // Records where the game put each widget, ahead of other listeners.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onScreenInit(ScreenEvent.Init.Post event) {
        var screen = event.getScreen();
        // Only the exact title screen class is tracked; a subclass leaves the placements and shape
        // untouched.
        if (screen.getClass() != TitleScreen.class) return;

        // Each new layout replaces the old placements, and noted ties them to this screen instance
        // so other screens' events are ignored.
        PLACED.clear();
        noted = screen;

        var children = TitleWidgets.widgets(event.getListenersList());
        // Whether the fresh layout matches the game's exactly; conditions only trusts it for the
        // same screen instance.
        shaped = TitleButtons.vanillaExact(
                screen.width, screen.height, TitleWidgets.items(children));
        for (var child : children)
            PLACED.put(child, TitleWidgets.box(child));
    }

    public static void added(Screen screen, AbstractWidget widget) {
        if (screen == noted)
            PLACED.put(widget, TitleWidgets.box(widget));
    }

    public static void moved(Screen screen, AbstractWidget widget, TitleButtons.Box before) {
        // Only widgets recorded at layout are followed; an unrecorded widget stays unknown even
        // after it moves.
        var expected = screen == noted ? PLACED.get(widget) : null;
        if (expected != null)
            PLACED.put(widget, TitleStyle.follow(expected, before, TitleWidgets.box(widget)));
    }

    public static void replaced(Screen screen, AbstractWidget old, AbstractWidget now) {
        if (screen != noted) return;
        // The replacement takes over the old widget's expected box, so a swap is counted neither
        // as a gone widget nor as an unknown one.
        var expected = PLACED.remove(old);
        if (expected != null) PLACED.put(now, expected);
    }

    /**
     * Classes are compared exactly, so subclasses of these buttons count as OTHER.
     */
    public static TitleStyle.Kind kind(GuiEventListener listener) {
        Class<?> type = listener.getClass();
        if (type == Button.class) return TitleStyle.Kind.BUTTON;
        if (type == ModsButton.class) return TitleStyle.Kind.MODS;
        if (type == SpriteIconButton.CenteredIcon.class) return TitleStyle.Kind.ICON;
        if (type == PlainTextButton.class) return TitleStyle.Kind.LINK;
        if (type == SmpButton.RingsButton.class) return TitleStyle.Kind.RINGS;
        // Create's menu button is matched by name, so there is no compile-time dependency on
        // Create.
        if (CREATE_MENU.equals(type.getName())) return TitleStyle.Kind.CREATE;
        return TitleStyle.Kind.OTHER;
    }

    public static List<TitleStyle.Widget> seen(Screen screen) {
        List<TitleStyle.Widget> seen = new ArrayList<>();
        // Identity membership, as in PLACED, so widgets that override equals are still told apart.
        Set<Object> there = Collections.newSetFromMap(new IdentityHashMap<>());

        for (var child : screen.children()) {
            there.add(child);
            if (child instanceof AbstractWidget widget)
                seen.add(new TitleStyle.Widget(kind(widget), TitleWidgets.key(widget),
                        TitleWidgets.box(widget), PLACED.get(widget), widget.visible));
            else seen.add(new TitleStyle.Widget(TitleStyle.Kind.OTHER, null, NOWHERE, null, false));
        }
        // Renderables that are not among the children count as unknown widgets.
        for (var renderable : screen.renderables) {
            if (!there.contains(renderable))
                seen.add(new TitleStyle.Widget(TitleStyle.Kind.OTHER, null, NOWHERE, null, false));
        }
        // Placed widgets that are no longer on the screen count as gone.
        if (screen != noted) return seen;
        for (var placed : PLACED.entrySet()) {
            var widget = placed.getKey();
            if (!there.contains(widget))
                seen.add(TitleStyle.Widget.gone(kind(widget), TitleWidgets.key(widget), placed.getValue()));
        }
        return seen;
    }

    public static TitleStyle.Conditions conditions(Screen screen) {
        // Only the game's own title screen class counts, not subclasses.
        boolean games = screen.getClass() == TitleScreen.class;
        return new TitleStyle.Conditions(
                GLConfig.CLIENT.settings().fancyTitle(),
                MenuMods.loaded("essential"),
                MenuMods.loaded("fancymenu"),
                games,
                games && screen == noted && shaped,
                GLShaders.guiIcon() != null);
    }

    /**
     * Before the widgets: decides whether this frame is styled and, if so, draws the panel behind the
     * buttons, clipped between the logo and the footer lines.
     */
    public static void beforeWidgets(TitleScreen screen, GuiGraphics graphics) {
        // Cleared before the failure check, so after a failure no button is styled by a leftover
        // set.
        STYLED.clear();
        drawn = null;
        if (failed) return;

        try {
            var children = seen(screen);
            var reason = TitleStyle.decide(conditions(screen), screen.width, children);
            say(reason);
            if (reason != TitleStyle.Reason.STYLED) {
                plainFrames++;
                return;
            }
            var look = colours();

            // Only the widgets on the screen now get the mod's frames.
            var onScreen = TitleWidgets.widgets(screen.children());
            STYLED.addAll(onScreen);
            drawn = screen;
            // The panel and footer fade with the first widget; with no widgets they are fully
            // opaque.
            alpha = onScreen.isEmpty()
                    ? 1 : ((AbstractWidgetAccessor) onScreen.getFirst()).createlanterns$alpha();

            // The counts start fresh each frame.
            lines = 0;
            links = 0;
            greyed = 0;
            slots = 0;
            buttons = 0;
            hovered = null;

            panel = TitleStyle.panel(children);
            panelShown = panel == null ? null : TitleStyle.shown(panel, screen.width,
                    ceiling(screen), TitleStyle.floor(screen.height, panel, bottomLines(screen)));

            // Resets any tint left by earlier drawing so the panel sprite keeps its own colours.
            graphics.setColor(1, 1, 1, 1);
            if (panelShown != null) drawPanel(graphics, panel, panelShown, look);
        } catch (RuntimeException | LinkageError e) {
            fail(e);
        }
    }

    // Draws the whole toast panel, clipped to the part that is shown when the two differ.
    private static void drawPanel(
            GuiGraphics graphics, TitleButtons.Box placed, TitleButtons.Box shown,
            TitleStyle.Colours look) {
        // The scissor is only used when the panel is cut by the logo or the footer.
        boolean clipped = !shown.equals(placed);
        // Flush what is already queued so the scissor only applies to the panel.
        graphics.flush();
        if (clipped) graphics.enableScissor(shown.x(), shown.y(), shown.right(), shown.bottom());
        try {
            Pixel.sprite(graphics, Pixel.TOAST, placed.x(), placed.y(),
                    placed.width(), placed.height(), look.panel(), alpha);
        } finally {
            // Turned off even when the sprite throws, so the scissor never leaks into the rest of
            // the screen.
            if (clipped) graphics.disableScissor();
        }
    }

    public static void afterRender() {
        if (drawn != null) {
            styledFrames++;
            // Plain frames leave the last styled frame's record as it was.
            lastFrame = new Frame(buttons, slots, greyed, links, lines, panel, panelShown, hovered, alpha);
        }
        drawn = null;
        STYLED.clear();
    }

    /** Draws the button's frame in the mod's style; true means the vanilla frame should not be drawn. */
    public static boolean frame(GuiGraphics graphics, AbstractButton button) {
        // Returning false lets the vanilla frame be drawn for unstyled buttons and frames.
        if (drawn == null || !STYLED.contains(button)) return false;

        try {
            var look = colours();
            // The frame fades together with the button.
            float shown = ((AbstractWidgetAccessor) button).createlanterns$alpha();
            boolean lit = button.active && button.isHoveredOrFocused();
            int x = button.getX(), y = button.getY();
            int width = button.getWidth(), height = button.getHeight();

            graphics.setColor(1, 1, 1, 1);
            // Slot kinds count as slots, never as buttons.
            if (TitleStyle.slot(kind(button))) {
                Pixel.sprite(graphics, Pixel.SLOT, x, y, width, height,
                        button.active ? look.slot() : look.slotDim(), shown);
                if (lit)
                    Pixel.sprite(graphics, Pixel.SELECTION, x, y, width, height,
                            look.selection(), shown);
                slots++;
            } else if (!button.active) {
                // Disabled buttons get their own frame.
                Pixel.sprite(graphics, Pixel.BUTTON_DISABLED, x, y, width, height,
                        look.disabled(), shown);
                buttons++;
                greyed++;
            } else {
                var grain = lit ? Pixel.BUTTON_GRAIN_HOVERED : Pixel.BUTTON_GRAIN;
                Pixel.sprite(graphics, grain, x, y, width, height,
                        lit ? look.hovered() : look.button(), shown);
                buttons++;
            }
            // With several lit buttons, the last one drawn is recorded as hovered.
            if (lit) hovered = name(button);
            return true;
        } catch (RuntimeException | LinkageError e) {
            fail(e);
            // This button falls back to the vanilla frame; the failed flag keeps later frames
            // plain too.
            return false;
        }
    }

    /**
     * The label colour of a styled button, by whether it is disabled, hovered or neither; the alpha of the
     * given colour is kept.
     */
    public static int label(AbstractButton button, int colour) {
        if (drawn == null || colours == null || !STYLED.contains(button)) return colour;

        int rgb = !button.active ? colours.labelDisabled()
                : button.isHoveredOrFocused() ? colours.labelHovered() : colours.label();
        // Example: colour 0x80FFFFFF with rgb 0x3F3F3F gives 0x803F3F3F.
        return colour & 0xFF000000 | rgb;
    }

    /** The same for the footer links. */
    public static int link(PlainTextButton button, int colour) {
        if (drawn == null || colours == null || !STYLED.contains(button)) return colour;

        // Counts each call, so a link drawn twice in a frame counts twice.
        links++;
        if (button.isHoveredOrFocused()) hovered = name(button);
        return (colour & 0xFF000000)
                | (button.isHoveredOrFocused() ? colours.linkHovered() : colours.link());
    }

    /**
     * The footer line drawer: on a styled frame the lines are drawn in the footer colour, otherwise the
     * original drawer is kept.
     */
    public static BiConsumer<Integer, String> branding(
            GuiGraphics graphics, TitleScreen screen, BiConsumer<Integer, String> original,
            boolean right) {
        // Only the screen being styled in this frame gets the footer colour.
        if (drawn != screen || colours == null) return original;

        Font dress = Minecraft.getInstance().font;
        // The colour is worked out once per drawer and shared by all its lines.
        int ink = Spectrum.Palette.argb(colours.footer(), alpha);
        return (line, text) -> {
            var place = lineBox(screen, dress, line, text, right);
            Pixel.text(graphics, dress, text, place.x(), place.y(), ink);
            lines++;
        };
    }

    static List<TitleButtons.Box> bottomLines(Screen screen) {
        Font dress = Minecraft.getInstance().font;
        List<TitleButtons.Box> lines = new ArrayList<>();
        BrandingControl.forEachLine(true, true,
                (line, text) -> lines.add(lineBox(screen, dress, line, text, false)));
        BrandingControl.forEachAboveCopyrightLine(
                (line, text) -> lines.add(lineBox(screen, dress, line, text, true)));
        for (var child : screen.children()) {
            if (child instanceof PlainTextButton link && link.visible)
                lines.add(TitleWidgets.box(link));
        }
        return lines;
    }

    static TitleButtons.Box lineBox(Screen screen, Font dress, int line, String text, boolean right) {
        int width = dress.width(text);
        // Right-aligned lines sit flush with the right edge; left ones start 2 pixels in.
        int x = right ? screen.width - width : 2;
        // Right lines sit one row higher. Example with lineHeight 9 and height 240: left line 0 is
        // at y 230, right line 0 at y 220.
        int y = screen.height - (10 + (right ? line + 1 : line) * (dress.lineHeight + 1));
        return new TitleButtons.Box(x, y, width, dress.lineHeight);
    }

    static int ceiling(Screen screen) {
        // Without a logo the ceiling does not depend on any logo position.
        if (!TitleLogo.shown()) return TitleStyle.ceiling(false, 0);

        double centre = screen.width / 2.0;
        var logo = TitleLogo.layout(centre, screen.width, screen.height,
                Minecraft.getInstance().getWindow().getGuiScale(), 30,
                TitleLogo.firstRow(screen, screen.height, centre, 30),
                MenuMods.barBottom(screen), false);
        // The lower of the logo and its splash text bounds the panel from above.
        return TitleStyle.ceiling(true, Math.max(logo.bottom(), logo.splashBottom()));
    }

    private static TitleStyle.Colours colours() {
        // Built once from the two palettes and kept; later palette changes are not picked up.
        if (colours == null)
            colours = TitleStyle.colours(GLRegistries.GREEN.get().palette(), GLRegistries.GOLD.get().palette());
        return colours;
    }

    private static String name(AbstractWidget button) {
        String key = TitleWidgets.key(button);
        // Example: a plain button without a key is named "button".
        return key != null ? key : kind(button).name().toLowerCase(Locale.ROOT);
    }

    private static void say(TitleStyle.Reason reason) {
        lastReason = reason;
        // STYLED is never logged, and each other reason is logged only the first time, since SAID
        // is never cleared.
        if (reason == TitleStyle.Reason.STYLED || !SAID.add(reason)) return;
        String why = switch (reason) {
            // Unreachable, but the switch expression must cover every reason.
            case STYLED -> "";
            case OFF -> "menus.fancyTitle is off";
            case ESSENTIAL -> "Essential is installed";
            case FANCYMENU -> "FancyMenu is installed";
            case NOT_THE_GAMES -> "the title screen is not the game's own";
            case UNKNOWN -> "another mod added something to the title screen";
            case GONE -> "another mod took a button off the title screen";
            case MOVED -> "the title screen's buttons are not where the game puts them";
            case NO_SHADER -> "the mod's interface shader is missing";
        };
        CreateLanterns.LOGGER.info("The main menu keeps the game's own look, as {}.", why);
    }

    private static void fail(Throwable e) {
        // Nothing here resets this flag, so every later frame keeps the game's own look.
        failed = true;
        drawn = null;
        STYLED.clear();
        Tesselator.getInstance().clear(); // drops any half-built vertices
        CreateLanterns.LOGGER.warn(
                "The main menu could not be drawn in the mod's style ({}). It keeps the game's own look.",
                e.toString());
    }

    public static TitleStyle.Reason lastReason() { return lastReason; }
    public static @Nullable Frame lastFrame() { return lastFrame; }
    public static long styledFrames() { return styledFrames; }
    public static long plainFrames() { return plainFrames; }
    public static boolean failed() { return failed; }

    /** Drops the last recorded frame. */
    public static void forget() { lastFrame = null; }
}
