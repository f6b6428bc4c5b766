package io.github.priteto.createlanterns.client.title;

import io.github.priteto.createlanterns.client.gui.LanternTheme;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The title screen's restyled look, as pure rules: whether it applies, where its panel goes and
 * which colours it uses.
 *
 * <p>Everything in here is a pure question or a pure number, so it is tested without a Minecraft
 * instance.
 */
public final class TitleStyle {
    public static final int SIDE = 3;

    /** Space between the panel's edge and the widgets it covers. */
    public static final int PAD = 3;

    public static final int CLEAR = 1;

    public static final int GAME_LOGO_FOOT = 81;

    public static final float FILL = 0.55f;

    /** The language icon's key. */
    public static final String LANGUAGE = "options.language";

    /** The accessibility icon's key. */
    public static final String ACCESSIBILITY = "options.accessibility";

    /** The demo's play button key. */
    public static final String PLAY_DEMO = "menu.playdemo";

    /** The demo's reset button key. */
    public static final String RESET_DEMO = "menu.resetdemo";

    /** The keys of the column buttons the style knows. */
    static final Set<String> BUTTONS =
            Set.of(
                    "menu.singleplayer",
                    "menu.multiplayer",
                    "menu.online",
                    "menu.options",
                    "menu.quit",
                    PLAY_DEMO,
                    RESET_DEMO,
                    "createlanterns.feedback.bug.button");

    private static final int BLACK = 0xFF_000000;

    private static final int GREY = 0x00_A9A9A9;

    private static final int WHITE = 0x00_FFFFFF;

    private TitleStyle() {}

    /** What sort of widget is in question. */
    public enum Kind {
        BUTTON,
        MODS,
        ICON,
        LINK,
        RINGS,
        CREATE,
        OTHER
    }

    /** Why the screen looks as it does. {@link #STYLED} is the only reason to restyle. */
    public enum Reason {
        STYLED,
        /** The setting is off. */
        OFF,
        ESSENTIAL,
        FANCYMENU,
        NOT_THE_GAMES,
        /** A widget the style does not know is on the screen. */
        UNKNOWN,
        /** A widget has no box. */
        GONE,
        /** A widget is not where it was placed. */
        MOVED,
        /** No shader is available. */
        NO_SHADER
    }

    /** Whether to restyle the title screen, and if not, why. */
    public static Reason decide(Conditions conditions, int screenWidth, List<Widget> widgets) {
        // The checks run in a fixed order and the first that fails names the reason, so a screen
        // that is both off and moved reports OFF.
        if (!conditions.on()) {
            return Reason.OFF;
        }
        if (conditions.essential()) {
            return Reason.ESSENTIAL;
        }
        if (conditions.fancyMenu()) {
            return Reason.FANCYMENU;
        }
        if (!conditions.gamesScreen()) {
            return Reason.NOT_THE_GAMES;
        }
        // Every widget's kind and key is checked before any box is, so an unknown widget reports
        // UNKNOWN even when another widget has no box.
        for (Widget widget : widgets) {
            if (!known(widget.kind(), widget.key())) {
                return Reason.UNKNOWN;
            }
        }
        // This pass rules out null boxes, which the loop below relies on when it calls
        // box().equals.
        for (Widget widget : widgets) {
            if (widget.box() == null) {
                return Reason.GONE;
            }
        }
        if (!conditions.shaped()) {
            return Reason.MOVED;
        }
        for (Widget widget : widgets) {
            // CREATE widgets are exempt from the placement check. Any other widget with a null
            // placed box always counts as moved, because equals(null) is false.
            if (widget.kind() != Kind.CREATE && !widget.box().equals(widget.placed())) {
                return Reason.MOVED;
            }
            // A visible column widget has to stay inside the button column.
            if (widget.visible() && column(widget.kind()) && !inColumn(widget.box(), screenWidth)) {
                return Reason.MOVED;
            }
        }
        // The shader is checked last, so NO_SHADER is reported only when every other condition
        // allows the style.
        if (!conditions.shader()) {
            return Reason.NO_SHADER;
        }
        return Reason.STYLED;
    }

    /** Whether a box lies within the 200 px button column centred on the screen. */
    public static boolean inColumn(TitleButtons.Box box, int screenWidth) {
        // For example, a screen width of 427 gives a left edge of 113, so a box fits when x is at
        // least 113 and its right edge is at most 313.
        int left = screenWidth / 2 - 100;
        return box.x() >= left && box.right() <= left + 200;
    }

    /** The expected box, shifted and resized by the change from {@code before} to {@code after}. */
    public static TitleButtons.Box follow(
            TitleButtons.Box expected, TitleButtons.Box before, TitleButtons.Box after) {
        // Each field moves by the same amount as the observed change. Expected (10, 20, 50, 20),
        // before (0, 0, 100, 20) and after (5, 10, 120, 20) give (15, 30, 70, 20).
        return new TitleButtons.Box(
                expected.x() + after.x() - before.x(),
                expected.y() + after.y() - before.y(),
                expected.width() + after.width() - before.width(),
                expected.height() + after.height() - before.height());
    }

    /** Whether a widget of this kind and key is one the style knows. */
    public static boolean known(Kind kind, @Nullable String key) {
        return switch (kind) {
            // The null test comes first because Set.of sets throw on contains(null).
            case BUTTON -> key != null && BUTTONS.contains(key);
            case MODS -> "fml.menu.mods".equals(key);
            case ICON -> LANGUAGE.equals(key) || ACCESSIBILITY.equals(key);
            case LINK -> "title.credits".equals(key);
            case RINGS -> "createlanterns.smp.join".equals(key);
            // Any CREATE widget is known, whatever its key.
            case CREATE -> true;
            case OTHER -> false;
        };
    }

    /** The kinds that sit in the button column. */
    public static boolean column(Kind kind) {
        return kind == Kind.BUTTON || kind == Kind.MODS || kind == Kind.RINGS;
    }

    /** The kinds drawn as slots. */
    public static boolean slot(Kind kind) {
        return kind == Kind.ICON || kind == Kind.CREATE;
    }

    /**
     * Where the panel may start: just below our logo when it is shown, otherwise a fixed line.
     */
    public static int ceiling(boolean ourLogo, double logoBottom) {
        // The small epsilon keeps float noise just above a whole number from costing a pixel. A
        // logoBottom of 80.0000001 gives 81, and 80.5 gives 82.
        return ourLogo ? (int) Math.ceil(logoBottom - 1.0e-6) + 1 : 82;
    }

    /** The padded box around the visible column widgets, or null when there are none. */
    @Nullable
    public static TitleButtons.Box panel(List<Widget> widgets) {
        // If no widget contributes, these sentinels stay crossed (left above right), and the check
        // below returns null.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (Widget widget : widgets) {
            if (widget.visible() && column(widget.kind()) && widget.box() != null) {
                TitleButtons.Box box = widget.box();
                left = Math.min(left, box.x());
                top = Math.min(top, box.y());
                right = Math.max(right, box.right());
                bottom = Math.max(bottom, box.bottom());
            }
        }
        if (left > right || top > bottom) {
            return null;
        }
        // Widgets spanning x 100 to 300 and y 50 to 150 give (97, 47, 206, 106).
        return new TitleButtons.Box(
                left - PAD, top - PAD, right - left + 2 * PAD, bottom - top + 2 * PAD);
    }

    /**
     * The top edge of the highest box that overlaps the panel sideways and reaches below its
     * top, or the screen's height when there is none.
     */
    public static int floor(int screenHeight, TitleButtons.Box panel, List<TitleButtons.Box> clear) {
        int floor = screenHeight;
        for (TitleButtons.Box box : clear) {
            // A box must overlap the panel strictly sideways. A box that ends at or above the
            // panel's top is ignored. A box that starts above the top but reaches below it still
            // counts, so the floor can be above the panel's top.
            if (box.x() < panel.right() && box.right() > panel.x() && box.bottom() > panel.y()) {
                floor = Math.min(floor, box.y());
            }
        }
        return floor;
    }

    /** Clip a region to the visible screen, or null when nothing of it is visible. */
    @Nullable
    public static TitleButtons.Box shown(
            TitleButtons.Box panel, int screenWidth, int top, int bottom) {
        int left = Math.max(0, panel.x());
        int right = Math.min(screenWidth, panel.right());
        top = Math.max(top, panel.y());
        bottom = Math.min(bottom, panel.bottom());
        // A clip with zero or negative width or height yields null.
        return right > left && bottom > top
                ? new TitleButtons.Box(left, top, right - left, bottom - top)
                : null;
    }

    /** The whole palette, derived from the two palettes. */
    public static Colours colours(Spectrum.Palette green, Spectrum.Palette gold) {
        LanternTheme g = new LanternTheme(green);
        LanternTheme o = new LanternTheme(gold);
        // One text colour is shared by the labels, the footer and the base of the disabled label.
        int vanillaText = Spectrum.Palette.mix(green.secondary(), GREY, 0.6f);

        // The hovered button: green's dark tones under gold's rim.
        LanternTheme.Tones hovered =
                new LanternTheme.Tones(
                        BLACK,
                        Spectrum.Palette.argb(
                                Spectrum.Palette.mix(green.abyss(), green.shadow(), 0.85f), 1.0f),
                        Spectrum.Palette.argb(green.shadow(), 1.0f),
                        Spectrum.Palette.argb(
                                Spectrum.Palette.mix(green.shadow(), green.secondary(), 0.6f), 1.0f),
                        Spectrum.Palette.argb(gold.hot(), 1.0f));

        // This is used for three of the disabled tones.
        int recessed = Spectrum.Palette.argb(Spectrum.Palette.mix(green.abyss(), green.shadow(), 0.25f), 1.0f);
        LanternTheme.Tones disabled =
                new LanternTheme.Tones(
                        Spectrum.Palette.argb(Spectrum.Palette.mix(green.abyss(), 0, 0.5f), 1.0f),
                        recessed,
                        recessed,
                        recessed,
                        Spectrum.Palette.argb(green.shadow(), 1.0f));

        LanternTheme.Tones slotDim =
                new LanternTheme.Tones(
                        BLACK,
                        Spectrum.Palette.argb(Spectrum.Palette.mix(green.abyss(), 0, 0.3f), 1.0f),
                        Spectrum.Palette.argb(
                                Spectrum.Palette.mix(green.abyss(), green.shadow(), 0.3f), 1.0f),
                        Spectrum.Palette.argb(
                                Spectrum.Palette.mix(green.abyss(), green.shadow(), 0.6f), 1.0f),
                        Spectrum.Palette.argb(green.shadow(), 1.0f));

        // The panel: green's darkest tone, partly see-through, under gold's rim.
        LanternTheme.Tones panel =
                new LanternTheme.Tones(
                        BLACK,
                        Spectrum.Palette.argb(green.abyss(), 0.55f),
                        Spectrum.Palette.argb(gold.secondary(), 1.0f),
                        Spectrum.Palette.argb(gold.primary(), 1.0f),
                        Spectrum.Palette.argb(gold.hot(), 1.0f));

        // The arguments are positional and must follow the record's component order. The hovered
        // label and the link are both gold's hot tone.
        return new Colours(
                g.buttonTones(),
                hovered,
                disabled,
                g.slotTones(),
                slotDim,
                o.selectionTones(),
                panel,
                vanillaText,
                gold.hot(),
                Spectrum.Palette.mix(vanillaText, 0, 0.25f),
                gold.hot(),
                Spectrum.Palette.mix(green.hot(), WHITE, 0.4f),
                vanillaText);
    }

    /** One widget on the title screen. */
    public record Widget(
            Kind kind,
            @Nullable String key,
            @Nullable TitleButtons.Box box,
            @Nullable TitleButtons.Box placed,
            boolean visible) {
        /** A widget that has been removed from the screen. */
        public static Widget gone(Kind kind, @Nullable String key, TitleButtons.Box placed) {
            // A gone widget has no box and is not visible, so decide reports GONE and panel skips
            // it.
            return new Widget(kind, key, null, placed, false);
        }
    }

    /** The facts that {@link #decide} rules on. */
    public record Conditions(
            boolean on,
            boolean essential,
            boolean fancyMenu,
            boolean gamesScreen,
            boolean shaped,
            boolean shader) {}

    /** The title screen's whole palette. */
    public record Colours(
            LanternTheme.Tones button,
            LanternTheme.Tones hovered,
            LanternTheme.Tones disabled,
            LanternTheme.Tones slot,
            LanternTheme.Tones slotDim,
            LanternTheme.Tones selection,
            LanternTheme.Tones panel,
            int label,
            int labelHovered,
            int labelDisabled,
            int link,
            int linkHovered,
            int footer) {}
}
