package io.github.priteto.createlanterns.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.calling.Ledger;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.registry.GLRegistries;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The guide book: a cover with the spectrum wheel, a table of contents, general
 * chapters and one chapter per colour, laid out as two-page spreads that turn
 * like paper.
 *
 * <p>The book is scaled down only to whole screen pixels, so everything drawn
 * into it shares one pixel grid.
 */
public final class GuideScreen extends Screen {
    // ---- the book's geometry ----
    /** The dark rim around the pages. */
    private static final int FRAME = 7;
    /** The dividing gutter. */
    private static final int GUTTER = 8;
    /** The text's own rule off the outer edge. */
    private static final int MARGIN = 13;
    /** Where text begins below the top of a page. */
    private static final int TOP = 15;
    /** A text line's height. */
    private static final int LINE = 10;
    /** Turn / first-open animation length, ms. */
    private static final float TURN_MS = 430;
    /**
     * Length of the opening fade and rise, ms.
     */
    private static final float OPEN_MS = 280;
    /** How far in front of the book the turning sheet is drawn. */
    private static final float SHEET_Z = 300;

    private static final int PAGE = 0xFF121521;
    private static final int PAGE_LOW = 0xFF0C0E17;
    private static final int FRAME_COLOUR = 0xFF05060A;
    private static final int EDGE = 0x24FFFFFF;
    private static final int INK = 0xFFDCDFEA;
    private static final int MUTED = 0xFF8C91A6;
    /** The book's own light, used where no colour is in play. */
    private static final int OWN_LIGHT = 0xE6E2FF;
    /** Text colour for dark bands. */
    private static final int DEATH_INK = 0xB3ABC6;
    /** Glow colour for dark bands. */
    private static final int DEATH_GLOW = 0x8A7FA8;

    private final List<Page> pages = new ArrayList<>();
    /**
     * Chapter id to the index of its first page.
     */
    private final Map<String, Integer> chapters = new HashMap<>();
    /**
     * Clickable regions in book pixels, rebuilt every frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    /** The spread in view (a left page and the right one beside it); the unit
     * a turn moves by. */
    private int spread;
    /**
     * -1 means no turn is in progress.
     */
    private int turningFrom = -1;
    private long turnStart;
    private final long openedAt = Util.getMillis();

    private int pageW;
    private int pageH;
    private float scale = 1;
    private float originX;
    private float originY;
    /** How far below its resting place the book is drawn while it opens. */
    private float lift;
    private ItemStack hovered = ItemStack.EMPTY;

    /** The cover wheel's angle; it turns one full circle every 120 s. */
    private float wheelTurn = (float) (2 * Math.PI * 7 / 40);
    private boolean wheelHeld;
    private long lastFrame = Util.getMillis();

    private GuideScreen() {
        super(Component.translatable("item.createlanterns.guide"));
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new GuideScreen());
    }

    // ---- queries -------------------------------------------------------------

    /** The spread currently in view - the index {@link #turnTo} takes. */
    public int spread() {
        return spread;
    }

    /** How many spreads the book has. */
    public int spreads() {
        // Rounds up: 5 pages make 3 spreads. finish() keeps the page count even, so normally this
        // is exact.
        return (pages.size() + 1) / 2;
    }

    /** The spread a chapter begins on, or -1 if there is no such chapter. */
    public int spreadOf(String chapter) {
        var page = chapters.get(chapter);
        // Integer halving: a chapter on page 3, the right page, lies on spread 1.
        return page == null ? -1 : page / 2;
    }

    /** Turns to the spread a chapter begins on, if there is such a chapter. */
    public void showChapter(String chapter) {
        int target = spreadOf(chapter);
        if (target >= 0) turnTo(target);
    }

    /** The centre of the last drawn hit region with the given target, in
     * screen coordinates, or null if there is none. */
    public double @Nullable [] whereIs(String target) {
        // hits is rebuilt every frame, so this reflects the last drawn frame. The first matching
        // region is returned, and its book-pixel centre is mapped back through scale, origin and
        // lift.
        for (var hit : hits)
            if (target.equals(hit.target()))
                return new double[] {originX + (hit.x0() + hit.x1()) / 2 * scale,
                        originY + lift + (hit.y0() + hit.y1()) / 2 * scale};
        return null;
    }

    /** Whether the whole book lies within the screen. */
    public boolean fitsOnScreen() {
        // The 0.01 allows for float rounding in the scaled size.
        return originX >= 0 && originY >= 0
                && originX + bookW() * scale <= width + 0.01f
                && originY + bookH() * scale <= height + 0.01f;
    }

    /** The first page a line is too wide for or whose lines are too tall for
     * it, described, or null if everything fits. */
    @Nullable
    public String overflow() {
        for (int i = 0; i < pages.size(); i++) {
            int used = 0;
            for (var line : pages.get(i).lines()) {
                used += line.height();
                // Page numbers in the message are 1-based. Widths are checked line by line, while
                // heights are summed over the page.
                if (line.width(this) > textW()) return "page " + (i + 1)
                        + ": a line " + line.width(this) + " wide, of " + textW();
            }
            if (used > contentH()) return "page " + (i + 1)
                    + ": " + used + " high, of " + contentH();
        }
        return null;
    }

    // ---- layout --------------------------------------------------------------

    @Override
    protected void init() {
        // Pages as large as the screen allows, within fixed bounds; the book is
        // then scaled down to fit if needed.
        pageW = Mth.clamp((width - 14 - GUTTER - 16) / 2, 141, 196);
        pageH = Mth.clamp(height - 14 - 16, 180, 262);
        float bookW = bookW(), bookH = bookH();
        // Leaves 4 pixels each side; never above 1, so the book is only ever shrunk.
        float shrink = Math.min(1,
                Math.min((width - 8f) / bookW, (height - 8f) / bookH));
        double guiScale = minecraft.getWindow().getGuiScale();
        // Scale is floored so that one book pixel covers a whole number of device pixels. With a
        // GUI scale of 3 and a shrink of 0.8, floor(2.4) = 2 gives 2/3. The max with 1 keeps at
        // least one device pixel per book pixel, so at a GUI scale of 2 a shrink of 0.3 still
        // yields 0.5 and the book can run past the screen, which fitsOnScreen reports.
        scale = shrink >= 1
                ? 1 : (float) (Math.max(1, Math.floor(guiScale * shrink)) / guiScale);
        originX = Gfx.snap((width - bookW * scale) / 2);
        originY = Gfx.snap((height - bookH * scale) / 2);

        build();
        // init runs again on every resize and rebuilds the pages at the new size, so the
        // remembered spread is clamped to the new spread count.
        spread = Mth.clamp(remembered, 0, spreads() - 1);
        // Any turn in progress is dropped, since its spread indices belong to the old paging.
        turningFrom = -1;
    }

    /** The book: two pages, the gutter between them and the frame around them. */
    private int bookW() { return 2 * pageW + GUTTER + FRAME * 2; }
    private int bookH() { return pageH + FRAME * 2; }

    private int textW() { return pageW - MARGIN * 2; }

    /** The ink may not rise above TOP nor sink into the foot band. */
    private int contentH() { return pageH - TOP - BOTTOM; }
    private static final int BOTTOM = 22;

    private void build() {
        pages.clear();
        chapters.clear();
        Flow flow = new Flow();

        // ---- the cover: the title, the subtitle and the wheel
        flow.chapter("title", null, true);
        flow.add(new Gap(4));
        flow.title(Component.translatable("guide.createlanterns.title"), OWN_LIGHT);
        flow.centred(Component.translatable("guide.createlanterns.subtitle").withStyle(ChatFormatting.ITALIC),
                MUTED);
        flow.add(new Gap(6));
        flow.add(new Wheel());

        // Contents begins on the page facing the cover.
        flow.page();

        // Contents: the general chapters first, then one entry per colour.
        flow.section(Component.translatable("guide.createlanterns.contents"), OWN_LIGHT, true);
        flow.add(new Gap(2));
        flow.add(new Link(Component.translatable("guide.createlanterns.spectrum.title"),
                OWN_LIGHT, "spectrum", null));
        flow.add(new Link(Component.translatable("guide.createlanterns.finding.title"),
                OWN_LIGHT, "finding", null));
        flow.add(new Link(Component.translatable("guide.createlanterns.wearing.title"),
                OWN_LIGHT, "wearing", null));
        flow.add(new Gap(3));
        // Registry order sets the order of the contents, the colour chapters and the wheel.
        for (var band : GLRegistries.BANDS) {
            var spectrum = band.get();
            flow.add(new Link(spectrum.corps().copy(),
                    spectrum.palette().primary(), spectrum.name(), spectrum));
        }

        // ---- about the spectrum
        flow.chapter("spectrum", null, true);
        flow.section(Component.translatable("guide.createlanterns.spectrum.title"), OWN_LIGHT, true);
        flow.paragraph(Component.translatable("guide.createlanterns.spectrum.text"));
        flow.add(new Gap(6));
        flow.section(Component.translatable("guide.createlanterns.opposites.title"), OWN_LIGHT, false);
        flow.paragraph(Component.translatable("guide.createlanterns.opposites.text"));

        // ---- finding your ring
        flow.chapter("finding", null, false);
        flow.section(Component.translatable("guide.createlanterns.finding.title"), OWN_LIGHT, true);
        flow.paragraph(Component.translatable("guide.createlanterns.finding.text"));
        flow.add(new Gap(6));
        flow.section(Component.translatable("guide.createlanterns.rare.title"), OWN_LIGHT, false);
        flow.paragraph(Component.translatable("guide.createlanterns.rare.text"));

        // ---- wearing your ring: the keys, then the battery
        flow.chapter("wearing", null, false);
        flow.section(Component.translatable("guide.createlanterns.wearing.title"), OWN_LIGHT, true);
        // Argument order must match the placeholders in the translation.
        flow.paragraph(Component.translatable("guide.createlanterns.wearing.text",
                key(GLKeys.MODIFIER), key(GLKeys.POWER), key(GLKeys.SUIT),
                key(GLKeys.GRIP), key(GLKeys.CONSTRUCT_WHEEL), key(GLKeys.SWITCH_POWER)));
        flow.add(new Gap(6));
        flow.section(Component.translatable("guide.createlanterns.battery.title"), OWN_LIGHT, false);
        flow.paragraph(Component.translatable("guide.createlanterns.battery.text"));

        // ---- one chapter per colour
        for (var band : GLRegistries.BANDS) {
            var spectrum = band.get();
            String name = spectrum.name();
            int ink = ink(spectrum);
            flow.chapter(name, spectrum, true);

            flow.add(new Mark(spectrum));
            flow.centred(spectrum.corps().copy().withStyle(ChatFormatting.BOLD), ink);
            flow.centred(Component.translatable("guide.createlanterns.about", spectrum.colour())
                    .append(": ").append(spectrum.emotion())
                    .withStyle(ChatFormatting.ITALIC), MUTED);
            flow.add(new Rule(glow(spectrum)));
            flow.centred(Component.literal("“")
                    .append(Component.translatable("guide.createlanterns." + name + ".motto"))
                    .append("”").withStyle(ChatFormatting.ITALIC), INK);

            flow.add(new Gap(5));
            flow.paragraph(Component.translatable("guide.createlanterns." + name + ".about"));
            flow.add(new Gap(4));
            String opposite = Ledger.OPPOSITES.get(name);
            // With no opposite, or a name with no band, the "none" line is shown.
            var oppositeBand = opposite != null ? Calling.band(opposite) : null;
            flow.paragraph(oppositeBand != null
                            ? Component.translatable("guide.createlanterns.opposite",
                                      oppositeBand.corps().copy().withColor(ink(oppositeBand)))
                            : Component.translatable("guide.createlanterns.opposite.none"),
                    MUTED);
            // The home line appears only where the language has one.
            String home = "guide.createlanterns." + name + ".home";
            if (Language.getInstance().has(home))
                flow.paragraph(Component.translatable(home), MUTED);

            // What the colour seeks, its power and where it comes from go on a
            // new page while the chapter is still on its first one.
            flow.page();
            flow.section(Component.translatable("guide.createlanterns.seeks"), ink, false);
            flow.paragraph(Component.translatable("guide.createlanterns." + name + ".seeks"));

            flow.add(new Gap(5));
            flow.section(Component.translatable("guide.createlanterns.power").append(": ")
                    .append(Component.translatable("power.createlanterns." + name)), ink, false);
            flow.paragraph(capitalised(Component.translatable("power.createlanterns." + name + ".use")));
            flow.add(new Gap(2));
            flow.paragraph(Component.translatable("guide.createlanterns.lit")
                    .withStyle(ChatFormatting.ITALIC).append(": ")
                    .append(Component.translatable("power.createlanterns." + name + ".lit")), MUTED);

            flow.add(new Gap(5));
            flow.section(Component.translatable("guide.createlanterns.comes"), ink, false);
            flow.paragraph(Component.translatable("guide.createlanterns." + name + ".comes"));
        }

        flow.finish();
    }

    /** A key's name in bold, because it is a thing to press. */
    private static Component key(KeyMapping mapping) {
        return mapping.getTranslatedKeyMessage().copy().withStyle(ChatFormatting.BOLD);
    }

    /** The text as a sentence that stands alone: capitalised, with a period. */
    private static Component capitalised(Component words) {
        String text = words.getString();
        // An empty string keeps the original component. Otherwise the result is a literal built
        // from the resolved text, so the original's style is lost.
        return text.isEmpty() ? words
                : Component.literal(Character.toUpperCase(text.charAt(0))
                        + text.substring(1) + ".");
    }

    /** The colour a band's text is set in: a fixed ink for dark bands, else the
     * primary nudged toward the hot tone. */
    static int ink(Spectrum band) {
        if (band.dark()) return DEATH_INK;
        // The primary moved 18% of the way toward the hot tone.
        return Spectrum.Palette.mix(band.palette().primary(), band.palette().hot(), 0.18f);
    }

    /** A band's glow colour: a fixed glow for dark bands, else the primary;
     * the book's own light when there is no band. */
    private static int glow(@Nullable Spectrum band) {
        if (band == null) return OWN_LIGHT;
        return band.dark() ? DEATH_GLOW : band.palette().primary();
    }

    // ---- paging --------------------------------------------------------------

    /** Lays lines out into pages and records the page each chapter begins on. */
    private final class Flow {
        private final List<Line> lines = new ArrayList<>();
        private Spectrum band;
        private int used;
        /** The index of the current chapter's first page. */
        private int chapterStart;

        void chapter(String id, @Nullable Spectrum band, boolean newSpread) {
            // Before the first chapter there is nothing to close. Otherwise the open page is
            // emitted, and an odd page count means the next page would be a right-hand page. A
            // blank page is added so the chapter opens on a left page, and that blank keeps the
            // outgoing chapter's band.
            if (!lines.isEmpty() || !pages.isEmpty()) {
                emit();
                if (newSpread && pages.size() % 2 == 1)
                    pages.add(new Page(List.of(), this.band));
            }
            this.band = band;
            // Read after any padding, so the recorded page is the chapter's true first page.
            chapterStart = pages.size();
            chapters.put(id, chapterStart);
        }

        /** Starts a new page while the chapter is still on its first page;
         * otherwise only leaves a gap. */
        void page() {
            // True until the chapter's first page has been emitted. If nothing has been added yet,
            // emit does nothing and no page is started.
            if (pages.size() == chapterStart) emit();
            else add(new Gap(6));
        }

        void add(Line line) {
            // A leading gap carries no meaning at the top of a page.
            if (line instanceof Gap && lines.isEmpty()
                    && pages.size() > chapterStart) return;
            int h = line.height();
            // Breaks only when the page already holds something, so a line taller than the whole
            // content area sits alone on a page and overflows; overflow() reports that case.
            if (used + h > contentH() && !lines.isEmpty()) breakPage();
            lines.add(line);
            used += h;
        }

        private void breakPage() {
            // A heading is never stranded at the foot of a page above the
            // text it introduces.
            Line carried = lines.getLast() instanceof Heading ? lines.removeLast() : null;
            // A page never ends in trailing gaps.
            while (!lines.isEmpty() && lines.getLast() instanceof Gap g) {
                lines.removeLast();
                used -= g.height();
            }
            emit();
            if (carried != null) {
                lines.add(carried);
                used += carried.height();
            }
        }

        /** Adds a block of text lines without leaving one of its lines alone on
         * a page: if at most one line fits here, the whole block starts on the
         * next page; if all but one fit, the last two go over together. */
        private void lines(List<FormattedCharSequence> split, int colour, boolean centred) {
            int n = split.size();
            // Whole text lines still free: 225 high with 200 used gives 2.
            int room = (contentH() - used) / LINE;
            int breakAt = -1;
            // Splitting only helps for a block of two or more lines that does not fit a page
            // already holding something. A lone line, or a block on an empty page, goes through
            // add unchanged.
            if (n >= 2 && room < n && !lines.isEmpty()) {
                // Breaking before line 0 moves the whole block.
                if (room <= 1) breakAt = 0;            // at most one fits: move the block
                else if (room == n - 1) breakAt = n - 2; // one would be left: take two over
            }
            for (int i = 0; i < n; i++) {
                // Forces the break even though this line would fit. With breakAt 0, a heading just
                // above the block is carried along by breakPage.
                if (i == breakAt) breakPage();
                add(new Text(split.get(i), colour, centred));
            }
        }

        /** The cover's title, drawn at twice the body size; it may break over
         * several lines rather than overrun the page. */
        void title(Component text, int colour) {
            // Split at half the width because Title draws at twice the size.
            for (var line : font.split(text, textW() / 2))
                add(new Title(line, colour));
        }

        void section(Component title, int colour, boolean major) {
            add(new Heading(font.split(title.copy().withStyle(ChatFormatting.BOLD), textW()),
                    colour, major));
        }

        void paragraph(Component text) { paragraph(text, INK); }

        void paragraph(Component text, int colour) {
            lines(font.split(text, textW()), colour, false);
        }

        void centred(Component text, int colour) {
            lines(font.split(text, textW()), colour, true);
        }

        private void emit() {
            if (lines.isEmpty()) return;
            // Copied because the same list is cleared and reused for the next page.
            pages.add(new Page(List.copyOf(lines), band));
            lines.clear();
            used = 0;
        }

        void finish() {
            emit();
            // The book is made of spreads: a lone last page gets an empty
            // facing page.
            if (pages.size() % 2 == 1) pages.add(new Page(List.of(), band));
        }
    }

    private record Page(List<Line> lines, @Nullable Spectrum band) {}

    private record Hit(float x0, float y0, float x1, float y1, String target, Runnable action) {
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    private void hit(float x0, float y0, float x1, float y1, String target, Runnable action) {
        hits.add(new Hit(x0, y0, x1, y1, target, action));
    }

    // ---- the lines -----------------------------------------------------------

    /** One printed line. Lines draw themselves at a shared y and collect their
     * own hit regions while the page is being drawn live. */
    private interface Line {
        int height();

        default int width(GuideScreen screen) { return 0; }

        void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live);
    }

    private record Gap(int height) implements Line {
        @Override
        public void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live) {
        }
    }

    private record Text(FormattedCharSequence text, int colour, boolean centred) implements Line {
        @Override public int height() { return LINE; }
        @Override public int width(GuideScreen screen) { return screen.font.width(text); }

        @Override
        public void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live) {
            float left = centred ? x + (screen.textW() - screen.font.width(text)) / 2 : x;
            Gfx.text(g, screen.font, text,
                    left, y + 1, Gfx.fade(0xFF000000 | colour, alpha), false);
        }
    }

    /** The cover title: twice the body size over a soft glow. The cell is
     * taller than a line, so following lines keep their own rhythm beneath. */
    private record Title(FormattedCharSequence text, int colour) implements Line {
        @Override public int height() { return LINE * 2; }
        @Override public int width(GuideScreen screen) { return 2 * screen.font.width(text); }

        @Override
        public void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live) {
            int w = width(screen);
            float cx = x + screen.textW() / 2;
            Gfx.boxGlow(g, cx - w / 2f + 4, y + 7, w - 8, 6, 3, 14,
                    Gfx.fade(0x40000000 | colour, alpha));
            Gfx.textLarge(g, screen.font, text, cx, y + 2,
                    Gfx.fade(0xFF000000 | colour, alpha), false);
        }
    }

    /** A section heading: bold, over a faint glow of its colour. Major headings
     * rule under themselves. */
    private record Heading(List<FormattedCharSequence> lines, int colour, boolean major)
            implements Line {
        /**
         * A two-line major heading is 10 * 2 + 3 + 4 = 27 high.
         */
        @Override public int height() { return LINE * lines.size() + 3 + (major ? 4 : 0); }

        @Override
        public int width(GuideScreen screen) {
            int w = 0;
            for (var line : lines) w = Math.max(w, screen.font.width(line));
            return w;
        }

        @Override
        public void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live) {
            for (int i = 0; i < lines.size(); i++) {
                var line = lines.get(i);
                float top = y + i * LINE;
                Gfx.boxGlow(g, x - 2, top + 3, screen.font.width(line) + 4, 6, 3, 8,
                        Gfx.fade(0x30000000 | colour & 0xFFFFFF, alpha));
                Gfx.text(g, screen.font, line, x, top + 2,
                        Gfx.fade(0xFF000000 | colour, alpha), false);
            }
            if (major)
                fadingRule(g, x, y + LINE * lines.size() + 3, screen.textW(),
                        Gfx.fade(0x60000000 | colour & 0xFFFFFF, alpha));
        }
    }

    /** A centred fading rule across most of the text width. */
    private record Rule(int colour) implements Line {
        @Override public int height() { return 9; }

        @Override
        public void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live) {
            float w = screen.textW() * 0.7f;
            fadingRule(g, x + (screen.textW() - w) / 2, y + 4, w,
                    Gfx.fade(0x90000000 | colour & 0xFFFFFF, alpha));
        }
    }

    /** A rule that fades out toward both ends. */
    private static void fadingRule(GuiGraphics g, float x, float y, float w, int argb) {
        int steps = 12;
        for (int i = 0; i < steps; i++) {
            // Segment midpoints. a rises 0 to 1 to 0 across the rule and is then smoothed; for 12
            // steps the first segment has t = 1/24 and a = 1/12.
            float t = (i + 0.5f) / steps;
            float a = 1 - Math.abs(t * 2 - 1);
            // Each segment runs half a pixel into the next, so no gap shows between them.
            Gfx.box(g, x + w * i / steps, y, w / steps + 0.5f, 1, 0, Gfx.fade(argb, a * a * (3 - 2 * a)));
        }
    }

    /** A contents entry: the colour's orb next to its name, glowing on hover,
     * turning to its chapter when clicked. */
    private record Link(Component text, int colour, String chapter,
                        @Nullable Spectrum band) implements Line {
        private static final int INDENT = 11;

        @Override public int height() { return LINE; }
        @Override public int width(GuideScreen screen) { return INDENT + screen.font.width(shown(screen)); }

        /** The name, cut with an ellipsis if it would not fit the page. */
        private FormattedText shown(GuideScreen screen) {
            int room = screen.textW() - INDENT;
            if (screen.font.width(text) <= room) return text;
            // Room is kept for the ellipsis itself.
            var cut = screen.font.substrByWidth(text, room - screen.font.width("…"));
            return FormattedText.composite(cut, FormattedText.of("…"));
        }

        @Override
        public void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live) {
            // Visual order, so right-to-left text draws correctly.
            var text = Language.getInstance().getVisualOrder(shown(screen));
            int w = screen.font.width(text) + INDENT + 1;
            // The hover box matches the hit region below: two pixels wider on each side.
            boolean over = live && mouseX >= x - 2 && mouseX < x + w + 2
                    && mouseY >= y && mouseY < y + LINE;
            float cy = y + LINE / 2f - 0.5f;
            orb(g, band, x + 4, cy, 2.6f, alpha * (over ? 1.0f : 0.85f));
            if (over) Gfx.boxGlow(g, x + INDENT - 3, y + 1, w - INDENT + 3, 7, 3, 7,
                    Gfx.fade(0x40000000 | glow(band) & 0xFFFFFF, alpha));
            int ink = band != null ? ink(band) : colour;
            Gfx.text(g, screen.font, text, x + INDENT, y + 1,
                    Gfx.fade(over ? 0xFF000000 | ink : Gfx.blend(0xFF000000 | ink, INK, 0.35f), alpha), false);
            if (live) screen.hit(x - 2, y, x + w + 2, y + LINE, chapter,
                    () -> screen.showChapter(chapter));
        }
    }

    /** A colour drawn as a small orb of light centred at (cx, cy): a glow with
     * a hot core for luminous bands, a dark disc in a ring for dark ones, and
     * the book's own light when there is no band. */
    private static void orb(GuiGraphics g, @Nullable Spectrum band,
            float cx, float cy, float r, float alpha) {
        if (band == null) {
            // The same colour as OWN_LIGHT.
            Gfx.glow(g, cx, cy, r * 0.6f, r * 1.8f, Gfx.fade(0x60E6E2FF, alpha));
            Gfx.circle(g, cx, cy, r * 0.75f, Gfx.fade(0xFFE6E2FF, alpha));
            return;
        }
        int light = band.palette().primary();
        if (band.dark()) {
            Gfx.softCircle(g, cx, cy, r * 1.1f, r * 1.4f, Gfx.fade(0xCC000000, alpha));
            // The same colour as DEATH_GLOW.
            Gfx.ring(g, cx, cy, r * 0.82f, r * 1.05f, Gfx.fade(0xFF8A7FA8, alpha));
            Gfx.circle(g, cx, cy, r * 0.8f, Gfx.fade(0xFF07060A, alpha));
        } else {
            Gfx.glow(g, cx, cy, r * 0.7f, r * 2.2f, Gfx.fade(0x70000000 | light, alpha));
            Gfx.circle(g, cx, cy, r, Gfx.fade(0xFF000000 | light, alpha));
            Gfx.circle(g, cx - r * 0.25f, cy - r * 0.25f, r * 0.45f,
                    Gfx.fade(0xC0000000 | band.palette().hot(), alpha));
        }
    }

    /** The cover's wheel: one orb per colour on a slowly turning ring around a
     * white heart. Hovering an orb names it and holds the turn; clicking it
     * opens its chapter. */
    private static final class Wheel implements Line {
        /** The radius of the ring the orbs sit on, in book pixels. */
        private static final float RADIUS = 38;

        /**
         * 2 * 38 + 32 = 108. The label at y + 98 fits inside.
         */
        @Override public int height() { return (int) (2 * RADIUS) + 32; }
        @Override public int width(GuideScreen screen) { return Math.round(2 * RADIUS + 14); }

        @Override
        public void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live) {
            float cx = x + screen.textW() / 2, cy = y + RADIUS + 12;
            long now = Util.getMillis();
            float turn = screen.wheelTurn;

            Gfx.ring(g, cx, cy, RADIUS - 0.5f, RADIUS + 0.5f, Gfx.fade(0x30FFFFFF, alpha));
            int count = GLRegistries.BANDS.size();
            for (int i = 0; i < count; i++) {
                var band = GLRegistries.BANDS.get(i).get();
                // The quarter-turn offset puts the first band at the top when turn is zero.
                float a = turn + (float) (Math.PI * 2 * i / count) - (float) (Math.PI / 2);
                float ox = cx + Mth.cos(a) * (RADIUS - 6);
                float oy = cy + Mth.sin(a) * (RADIUS - 6);
                Gfx.line(g, cx + Mth.cos(a) * 5, cy + Mth.sin(a) * 5, ox, oy,
                        0.5f, 1.5f, Gfx.fade(0x2C000000 | glow(band), alpha), true);
            }

            // The heart: white, with a glow behind it that slowly pulses.
            float heart = 0.85f + 0.15f * Mth.sin((now % 100000L) / 600f);
            Gfx.glow(g, cx, cy, 2.5f, 15, Gfx.fade(
                    (Math.round(128 * heart) << 24) | 0xE6E2FF, alpha));
            Gfx.circle(g, cx, cy, 2.4f, Gfx.fade(0xFFFFFFFF, alpha));

            Spectrum named = null;
            for (int i = 0; i < count; i++) {
                var band = GLRegistries.BANDS.get(i).get();
                float a = turn + (float) (Math.PI * 2 * i / count) - (float) (Math.PI / 2);
                float ox = cx + Mth.cos(a) * RADIUS, oy = cy + Mth.sin(a) * RADIUS;
                // 36 is 6 squared, a hover radius of 6 book pixels, matching the 12-pixel square
                // hit region.
                boolean over = live && (mouseX - ox) * (mouseX - ox) + (mouseY - oy) * (mouseY - oy) < 36;
                // Each orb breathes a little, out of step with its neighbours,
                // and grows when hovered.
                float breathe = 0.5f + 0.5f * Mth.sin((now % 100000L) / 900f + i * 0.9f);
                orb(g, band, ox, oy, (over ? 6.2f : 4.6f) + breathe * 0.4f, alpha);
                if (over) named = band;
                if (live) screen.hit(ox - 6, oy - 6, ox + 6, oy + 6,
                        "wheel:" + band.name(), () -> screen.showChapter(band.name()));
            }
            // A hovered member holds the turn so it can be reached at all.
            screen.wheelHeld = named != null;

            // The hovered member names itself beneath the ring; otherwise the
            // label names the spectrum.
            Component label = named != null ? named.corps().copy()
                    : Component.translatable("guide.createlanterns.spectrum.title");
            int colour = named != null ? ink(named) : MUTED;
            Gfx.textCentered(g, screen.font, label, cx, y + RADIUS * 2 + 22,
                    Gfx.fade(0xFF000000 | colour, alpha), false);
        }
    }

    /** A chapter's emblem in a lit well, with the band's ring and battery on
     * either side. */
    private record Mark(Spectrum band) implements Line {
        private static final float RADIUS = 19;

        @Override public int height() { return (int) (RADIUS * 2) + 6; }

        /** The gap between the well and the items, no wider than the page
         * leaves room for. */
        private static float side(GuideScreen screen) {
            // For pageW 196, textW is 170, so (170 - 38 - 64) / 2 = 34 and the gap is capped at
            // 10. For pageW 141 it is 6.5.
            return Math.min(10, (screen.textW() - RADIUS * 2 - 32 * 2) / 2);
        }

        @Override public int width(GuideScreen screen) { return Math.round(2 * (RADIUS + side(screen) + 32)); }

        @Override
        public void draw(GuiGraphics g, GuideScreen screen, float x, float y, float alpha,
                double mouseX, double mouseY, boolean live) {
            float cx = x + screen.textW() / 2, cy = y + RADIUS + 2;
            int light = glow(band);
            // The well's breathing glow: a coloured glow for luminous bands, a
            // dark pool with a pulsing ring for dark ones.
            float breathe = 0.82f + 0.18f * Mth.sin((Util.getMillis() % 100000L) / 700f);
            if (band.dark()) {
                Gfx.softCircle(g, cx, cy, RADIUS + 1, 8, Gfx.fade(0xE0000000, alpha));
                Gfx.ring(g, cx, cy, RADIUS - 1, RADIUS, Gfx.fade(0x80000000 | light, alpha * breathe));
            } else {
                Gfx.glow(g, cx, cy, RADIUS - 8, RADIUS - 1, Gfx.fade(
                        Math.round(96 * breathe) << 24 | light, alpha));
                // The well and its lip.
                Gfx.circle(g, cx, cy, RADIUS, Gfx.fade(0xF0080910, alpha));
                Gfx.ring(g, cx, cy, RADIUS - 1.5f, RADIUS, Gfx.fade(0xC0000000 | light, alpha));
            }

            // The emblem: a 6x8 region of the band's 64x64 suit emblem texture,
            // drawn at 24x32 and tinted with the band's colour.
            var emblem = CreateLanterns.id("textures/entity/hardlight_suit_emblem_"
                    + band.name() + ".png");
            int mark = band.dark() ? DEATH_INK : band.palette().primary();
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor((mark >> 16 & 0xFF) / 255f,
                    (mark >> 8 & 0xFF) / 255f, (mark & 0xFF) / 255f, alpha);
            g.pose().pushPose();
            g.pose().translate(cx - 12, cy - 16, 0);
            // A 6x8 region at (21, 21) is stretched to 24x32, four times its size.
            g.blit(emblem, 0, 0, 24, 32, 21, 21, 6, 8, 64, 64);
            g.pose().popPose();
            // The tint is reset, or every later draw would be tinted too.
            RenderSystem.setShaderColor(1, 1, 1, 1);

            // The band's ring and battery, drawn only once the book has mostly
            // faded in.
            if (alpha > 0.6f) {
                float reach = RADIUS + side(screen);
                item(g, screen, new ItemStack(Calling.ring(band)),
                        "ring", cx - reach - 32, cy - 16, mouseX, mouseY, live);
                item(g, screen, new ItemStack(Calling.battery(band)),
                        "battery", cx + reach, cy - 16, mouseX, mouseY, live);
            }
        }

        private static void item(GuiGraphics g, GuideScreen screen, ItemStack stack,
                String target, float x, float y, double mouseX, double mouseY, boolean live) {
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            // Items draw at 16 pixels; doubled to the 32-pixel square used for hover and hits.
            g.pose().scale(2, 2, 1);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
            // Tooltips and hit regions only on pages drawn live.
            if (!live) return;
            if (mouseX >= x && mouseX < x + 32 && mouseY >= y && mouseY < y + 32)
                screen.hovered = stack;
            // A hit region that does nothing when clicked.
            screen.hit(x, y, x + 32, y + 32, target, () -> {});
        }
    }

    // ---- rendering -----------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        long now = Util.getMillis();
        // The wheel turns unless a member is hovered. Frame time is capped at
        // 100 ms, so a hitch does not spin the wheel all at once.
        if (!wheelHeld)
            wheelTurn = (wheelTurn + Math.min(now - lastFrame, 100) / 120000f
                    * (float) (2 * Math.PI)) % (float) (2 * Math.PI);
        lastFrame = now;
        // Hover state and hit regions are rebuilt from scratch as the book is drawn below.
        wheelHeld = false;
        hits.clear();
        hovered = ItemStack.EMPTY;

        float open = Math.clamp((Util.getMillis() - openedAt) / OPEN_MS, 0f, 1f);
        // Cubic ease-out: open 0.5 gives shown 0.875.
        float shown = 1 - (1 - open) * (1 - open) * (1 - open);
        // The book rises into place from a little below as it fades in.
        lift = (1 - shown) * 10 * scale;

        // Mouse position in book pixels; this must undo exactly the translate and scale applied
        // below, lift included.
        double bx = (mouseX - originX) / scale;
        double by = (mouseY - originY - lift) / scale;

        g.pose().pushPose();
        g.pose().translate(originX, originY + lift, 0);
        g.pose().scale(scale, scale, 1);
        drawBook(g, shown, bx, by);
        g.pose().popPose();

        if (!hovered.isEmpty())
            g.renderTooltip(font, hovered, mouseX, mouseY);
    }

    /** A soft dark pool behind the book. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        Gfx.softCircle(g, width / 2f, height / 2f,
                Math.min(width, height) * 0.35f, Math.max(width, height) * 0.5f, 0x8C000000);
    }

    /** The whole book, in book pixels, alpha applied here so it composes with
     * the open animation. */
    private void drawBook(GuiGraphics g, float alpha, double mouseX, double mouseY) {
        float turn = turningFrom < 0 ? 1
                : Math.clamp((Util.getMillis() - turnStart) / TURN_MS, 0f, 1f);
        if (turn >= 1) turningFrom = -1;
        boolean turning = turningFrom >= 0;
        int to = spread;
        int from = turning ? turningFrom : spread;
        boolean forward = to > from;

        // The book's glow follows the spread's colour, blending during a turn.
        int glow = spreadLight(to);
        if (turning) glow = Spectrum.Palette.mix(spreadLight(from), glow, ease(turn));

        int bw = bookW(), bh = bookH();
        // The glow around the book, the dark frame and its tinted edge.
        Gfx.boxGlow(g, 0, 0, bw, bh, 10, 16, Gfx.fade(0x46000000 | glow, alpha));
        Gfx.box(g, 0, 0, bw, bh, 9, Gfx.fade(FRAME_COLOUR, alpha));
        Gfx.boxStroke(g, 0, 0, bw, bh, 9, 1, Gfx.fade(0x30000000 | glow, alpha));

        float lx = FRAME, rx = FRAME + pageW + GUTTER, py = FRAME;
        // The gutter's dark groove between the pages.
        Gfx.box(g, FRAME + pageW - 2, py + 2, GUTTER + 4, pageH - 4, 2,
                Gfx.fade(0xFF020205, alpha));

        if (!turning) {
            // Only pages at rest are drawn live. During a turn no hit regions are gathered and no
            // arrows are drawn, so clicks find nothing.
            drawPage(g, 2 * to, lx, py, alpha, mouseX, mouseY, true);
            drawPage(g, 2 * to + 1, rx, py, alpha, mouseX, mouseY, true);
        } else {
            float k = ease(turn);
            // Forward turn: the right leaf lifts off and folds onto the left.
            // Backward: the left leaf comes back over from the other side.
            if (forward) {
                // Beneath the sheet the pages already show what the turn uncovers: the old left
                // page and the new right page, or the reverse going back.
                drawPage(g, 2 * from, lx, py, alpha, mouseX, mouseY, false);
                drawPage(g, 2 * to + 1, rx, py, alpha, mouseX, mouseY, false);
            } else {
                drawPage(g, 2 * to, lx, py, alpha, mouseX, mouseY, false);
                drawPage(g, 2 * from + 1, rx, py, alpha, mouseX, mouseY, false);
            }
            // The turning sheet folds about the spine, squeezed by |cos| so it
            // reads as paper in the round, and shaded by sin.
            float wag = Math.abs(Mth.cos(k * Mth.PI)), lift = Mth.sin(k * Mth.PI);
            boolean first = k < 0.5f;
            // The sheet leaves one cell and lands in another: (source leaf,
            // left x, pivot x).
            int page; float x, pivot;
            if (forward) {
                // In the first half the sheet shows the leaf being lifted, and in the second half
                // the leaf it lands as.
                page = first ? 2 * from + 1 : 2 * to;
                x = first ? rx : lx;
                // The sheet always folds about the spine side of the page it stands on. That is
                // the right page's left edge rx in the first half and the left page's right edge
                // lx + pageW in the second.
                pivot = first ? rx : lx + pageW;
            } else {
                page = first ? 2 * from : 2 * to + 1;
                x = first ? lx : rx;
                pivot = first ? lx + pageW : rx;
            }
            // Shadow falls on the half the sheet is not over at that moment.
            float shadowX = (forward == first) ? lx : rx; // the leaf opposite the sheet
            Gfx.box(g, shadowX, py, pageW, pageH, 5, Gfx.fade(Math.round(80 * lift) << 24, alpha));

            // The sheet is drawn in front of the rest of the book.
            g.pose().pushPose();
            // The sheet is pushed toward the viewer so it covers the pages beneath it, including
            // their items. Scaling about the pivot x folds it toward the spine.
            g.pose().translate(pivot, 0, SHEET_Z);
            // At k = 0.5 cos is zero; the floor keeps the x scale from collapsing to zero.
            g.pose().scale(Math.max(0.001f, wag), 1, 1);
            g.pose().translate(-pivot, 0, 0);
            drawPage(g, page, x, py, alpha, mouseX, mouseY, false);
            Gfx.box(g, x, py, pageW, pageH, 5, Gfx.fade(Math.round(112 * lift) << 24, alpha));
            g.pose().popPose();
        }

        // The page-turns, only while at rest.
        if (!turning) {
            arrow(g, rx + pageW - 15, py + pageH - 13, true, spread < spreads() - 1, alpha, mouseX, mouseY);
            arrow(g, lx + 15, py + pageH - 13, false, spread > 0, alpha, mouseX, mouseY);
            // A way back to the contents from any other spread.
            if (spread > 0) {
                var back = Component.translatable("guide.createlanterns.back");
                // Integer halving, so the label is centred on a whole pixel.
                float cx = bw / 2, ty = py + pageH - 6;
                int w = font.width(back);
                boolean over = mouseX >= cx - w / 2f - 4 && mouseX < cx + w / 2f + 4
                        && mouseY >= ty - 1 && mouseY < ty + 9;
                Gfx.box(g, cx - w / 2f - 4, ty - 1, w + 8, 10, 3,
                        Gfx.fade(over ? 0xFF1E2233 : 0xFF0B0D14, alpha));
                Gfx.textCentered(g, font, back, cx, ty,
                        Gfx.fade(over ? 0xFFE6E2FF : 0xFF8C91A6, alpha), false);
                hit(cx - w / 2f - 4, ty - 1, cx + w / 2f + 4, ty + 9, "contents", () -> turnTo(0));
            }
        }
    }

    /** One page at (x, y) in book pixels; a missing index draws a blank page. */
    private void drawPage(GuiGraphics g, int index, float x, float y, float alpha,
            double mouseX, double mouseY, boolean live) {
        var page = index >= 0 && index < pages.size() ? pages.get(index) : null;

        Gfx.box(g, x, y, pageW, pageH, 5, Gfx.fade(PAGE_LOW, alpha));
        Gfx.box(g, x + 1, y + 1, pageW - 2, pageH * 0.55f, 4, Gfx.fade(PAGE, alpha));
        // A faint glow of the chapter's colour near the top of a printed page.
        if (page != null && page.band() != null && !page.lines().isEmpty()) {
            var band = page.band();
            // Dark bands glow black, at the stronger alpha 0x50.
            int light = band.dark() ? 0 : band.palette().primary();
            Gfx.boxGlow(g, x + pageW * 0.2f, y + 6, pageW * 0.6f, 2, 2, 34,
                    Gfx.fade((band.dark() ? 0x50 : 0x1C) << 24 | light, alpha));
        }
        // The page's faint edge.
        Gfx.boxStroke(g, x, y, pageW, pageH, 5, 1, Gfx.fade(EDGE, alpha));

        if (page == null) return;
        float lineY = y + TOP;
        for (var line : page.lines()) {
            line.draw(g, this, x + MARGIN, lineY, alpha, mouseX, mouseY, live);
            lineY += line.height();
        }

        // The page number; an empty page carries none.
        if (!page.lines().isEmpty())
            Gfx.textCentered(g, font, Component.literal(Integer.toString(index + 1)),
                    x + pageW / 2, y + pageH - 12, Gfx.fade(0x70FFFFFF, alpha), false);
    }

    private void arrow(GuiGraphics g, float cx, float cy, boolean next, boolean enabled,
            float alpha, double mouseX, double mouseY) {
        if (!enabled) return;
        // A hover radius of 8; the hit region is the 16-pixel square around it.
        boolean over = (mouseX - cx) * (mouseX - cx) + (mouseY - cy) * (mouseY - cy) < 64;
        int light = spreadLight(spread);
        if (over) Gfx.glow(g, cx, cy, 5, 9, Gfx.fade(0x70000000 | light, alpha));
        Gfx.circle(g, cx, cy, 6.5f, Gfx.fade(over ? 0xFF1E2233 : 0xFF0B0D14, alpha));
        Gfx.ring(g, cx, cy, 5.8f, 6.5f, Gfx.fade(over ? 0xFF000000 | light : 0x50FFFFFF, alpha));
        // A small chevron pointing the way of the turn.
        float d = next ? 1 : -1;
        int ink = Gfx.fade(over ? 0xFFE6E2FF : 0xFFB8BCCB, alpha);
        for (int i = -2; i <= 2; i++)
            Gfx.box(g, cx + d * (1.2f - Math.abs(i) * 0.9f) - 0.5f - 0.6f, cy + i - 0.5f, 1.6f, 1, 0, ink);
        hit(cx - 8, cy - 8, cx + 8, cy + 8, next ? "next" : "previous", () -> turnTo(spread + (next ? 1 : -1)));
    }

    // ---- colour and turning --------------------------------------------------

    /** The glow of the band a spread's left page belongs to, or the book's own
     * light if it has none. */
    private int spreadLight(int spreadIndex) {
        // Only the left page's band counts.
        int i = 2 * spreadIndex;
        return glow(i < pages.size() ? pages.get(i).band() : null);
    }

    /**
     * Smoothstep: 0 and 1 stay put, and 0.5 stays 0.5.
     */
    private static float ease(float t) {
        return t * t * (3 - 2 * t);
    }

    /** The spread last turned to, kept between openings of the book. */
    private static int remembered;

    private void turnTo(int spreadIndex) {
        spreadIndex = Mth.clamp(spreadIndex, 0, spreads() - 1);
        // Turning to the spread already shown plays no sound and starts no turn.
        if (spreadIndex == spread) return;
        turningFrom = spread;
        turnStart = Util.getMillis();
        spread = spreadIndex;
        remembered = spreadIndex;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left button only, and never mid-turn, since spread has already moved to the target.
        if (button == 0 && turningFrom < 0) {
            double bx = (mouseX - originX) / scale;
            double by = (mouseY - originY - lift) / scale;
            // Iterates a copy, so an action that changes the hit list cannot disturb the loop. The
            // first region in draw order that contains the point wins.
            for (var hit : List.copyOf(hits)) {
                if (hit.contains(bx, by)) {
                    hit.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && turningFrom < 0)
            turnTo(spread + (scrollY < 0 ? 1 : -1));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (turningFrom < 0) {
            // Right, Page Down or D turns forward; Left, Page Up or A turns back.
            if (keyCode == 262 || keyCode == 267 || keyCode == 68) {
                turnTo(spread + 1);
                return true;
            }
            if (keyCode == 263 || keyCode == 266 || keyCode == 65) {
                turnTo(spread - 1);
                return true;
            }
            if (keyCode == 268) { // home - back to the cover
                turnTo(0);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }
}
