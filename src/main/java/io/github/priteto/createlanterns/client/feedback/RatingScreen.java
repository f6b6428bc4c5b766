package io.github.priteto.createlanterns.client.feedback;

import io.github.priteto.createlanterns.feedback.Feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * "How was your experience?" — a row of five stars shown before the game quits.
 *
 * <p>Hovering lights all the stars up to and including the one under the cursor. Choosing one
 * sends the rating and closes the game a few ticks later; skipping closes it at once.
 */
public final class RatingScreen extends Screen {

    /** The star glyph. */
    public static final String STAR = "\u2605";

    /** Number of stars in the row. */
    public static final int STARS = 5;

    /** One star's hit box, and the gap between neighbours. */
    public static final int STAR_SIZE = 36;
    /**
     * Row width is STARS × STAR_SIZE + (STARS − 1) × STAR_GAP: 5 × 36 + 4 × 6 = 204.
     */
    public static final int STAR_GAP = 6;

    /** The scale the star glyph is drawn at inside its hit box. */
    public static final float STAR_SCALE = 4f;

    private static final int LIT = 0xFFFFAA00;     // gold
    private static final int UNLIT = 0xFF555555;   // grey
    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0xA0A0A0;

    /** Ticks after a choice before the game closes. */
    private static final int CLOSE_AFTER_TICKS = 4;

    private final Screen parent;

    private final List<StarButton> stars = new ArrayList<>();

    /** 0 until chosen, then 1–5, or -1 when skipped. The rating is sent at most once. */
    private int chosen;
    private int ticksSinceChosen;

    private int top;

    public RatingScreen(Screen parent) {
        super(Component.translatable("createlanterns.feedback.rating.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on every resize, so old star buttons must be dropped or lit() would also
        // read stale ones.
        stars.clear();
        // Sum of the vertical layout: title 10, gap 12, message 9, gap 14, stars 36, gap 10,
        // caption 9, gap 14, skip 20, 134 in all. At height 240 this gives top = 53; the floor of
        // 8 keeps short windows off the edge.
        int tall = 10 + 12 + 9 + 14 + STAR_SIZE + 10 + 9 + 14 + 20;
        top = Math.max(8, (height - tall) / 2);

        // Same offsets as render's caption and init's skip line; change them together.
        int row = top + 10 + 12 + 9 + 14;
        int wide = STARS * STAR_SIZE + (STARS - 1) * STAR_GAP;
        // At width 427: 213 − 102 = 111.
        int left = width / 2 - wide / 2;
        for (int i = 0; i < STARS; i++) {
            StarButton star = new StarButton(this, left + i * (STAR_SIZE + STAR_GAP), row, i + 1);
            stars.add(addRenderableWidget(star));
        }

        int skip = row + STAR_SIZE + 10 + 9 + 14;
        addRenderableWidget(Button.builder(Component.translatable("createlanterns.feedback.rating.skip"),
                b -> skip()).bounds(width / 2 - 40, skip, 80, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(this.font, this.title, width / 2, top, WHITE);
        graphics.drawCenteredString(this.font, Component.translatable("createlanterns.feedback.rating.message"),
                width / 2, top + 10 + 12, GREY);

        int lit = lit();
        // Caption sits 10 below the star row, in the gap that init leaves above the skip button.
        int caption = top + 10 + 12 + 9 + 14 + STAR_SIZE + 10;
        if (chosen > 0) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("createlanterns.feedback.rating.thanks"), width / 2, caption, WHITE);
        } else if (lit > 0) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("createlanterns.feedback.rating.stars", lit)
                            .withStyle(ChatFormatting.GOLD), width / 2, caption, WHITE);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Increments only after a choice, leaving the thanks line up for 4 ticks before closing.
        if (chosen > 0 && ++ticksSinceChosen >= CLOSE_AFTER_TICKS) {
            minecraft.stop();
        }
    }

    @Override
    public void onClose() {
        // Escape skips. After a choice, skip() does nothing and tick() still closes the game.
        skip();
    }

    /** How many stars are lit right now: the hovered tally during hover, the choice afterwards. */
    public int lit() {
        if (chosen > 0) {
            return chosen;
        }
        int lit = 0;
        // A focused star counts like a hovered one, so keyboard focus lights the row too. The
        // highest count wins.
        for (StarButton star : stars) {
            if (star.isHoveredOrFocused()) {
                lit = Math.max(lit, star.stars);
            }
        }
        return lit;
    }

    /** Records the rating and disables the buttons. Exactly once — a second star is ignored. */
    void choose(int count) {
        if (chosen > 0) {
            return;
        }
        chosen = count;
        Feedback feedback = Feedback.get();
        if (feedback != null) {
            feedback.sendRating(count);
        }
        // Disables every button, Skip included, so nothing further can be pressed while the close
        // timer runs.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractButton button) {
                button.active = false;
            }
        }
    }

    /** Closes the game without a rating. */
    private void skip() {
        // Once a star is chosen, skipping cannot stop the game early or overwrite the choice.
        if (chosen > 0) {
            return;
        }
        chosen = -1;
        minecraft.stop();
    }

    /** One star of the row. */
    static final class StarButton extends AbstractButton {

        private final RatingScreen screen;
        final int stars;

        StarButton(RatingScreen screen, int x, int y, int stars) {
            super(x, y, STAR_SIZE, STAR_SIZE,
                    Component.translatable("createlanterns.feedback.rating.stars", stars));
            this.screen = screen;
            this.stars = stars;
        }

        @Override
        public void onPress() {
            screen.choose(stars);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            Font font = screen.font;
            // Lights this star when its count is within the lit tally; with lit() at 0, none are
            // lit.
            boolean lit = stars <= screen.lit();

            // Scale the glyph, not the button: the hit box stays the square above while
            // the star drawn inside it is large.
            graphics.pose().pushPose();
            // Moves the origin to the box centre, so the scaled glyph grows around the centre and
            // not from the corner.
            graphics.pose().translate(getX() + getWidth() / 2f, getY() + getHeight() / 2f, 0);
            graphics.pose().scale(STAR_SCALE, STAR_SCALE, 1f);
            graphics.drawString(font, STAR,
                    -font.width(STAR) / 2f + 0.5f, -font.lineHeight / 2f + 0.5f,
                    lit ? LIT : UNLIT, true);
            graphics.pose().popPose();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the "n stars" label, since the drawn glyph carries no text.
            output.add(NarratedElementType.TITLE, getMessage());
        }
    }
}
