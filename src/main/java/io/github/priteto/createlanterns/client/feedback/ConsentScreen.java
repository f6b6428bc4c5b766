/*
 * Shows a yes/no consent question with a wrapped explanation, centred vertically on the screen.
 * init wraps both texts to the width and works out the block's top and the button row from the
 * line counts, and render uses the same offsets to draw the text above the buttons. Both buttons
 * and the Escape key go through choose, which passes the answer to the consumer and then opens the
 * next screen.
 */
package io.github.priteto.createlanterns.client.feedback;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Asks the player a yes/no feedback consent question, hands the answer to {@code answer} and moves on to {@code next}.
 */
public final class ConsentScreen extends Screen {

    public static final String QUESTION = "createlanterns.feedback.consent.title";
    public static final String DETAILS = "createlanterns.feedback.consent.message";

    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0xA0A0A0;

    private final Screen next;
    private final BooleanConsumer answer;

    /**
     * The explanation shown under the question.
     */
    private final Component details = Component.translatable(DETAILS);

    private MultiLineLabel question = MultiLineLabel.EMPTY;
    private MultiLineLabel detailLines = MultiLineLabel.EMPTY;
    private int top;

    public ConsentScreen(Screen next, BooleanConsumer answer) {
        super(Component.translatable(QUESTION));
        this.next = next;
        this.answer = answer;
    }

    @Override
    public Component getNarrationMessage() {
        return CommonComponents.joinForNarration(super.getNarrationMessage(), details);
    }

    @Override
    protected void init() {
        int width = Math.min(this.width - 40, 380);
        question = MultiLineLabel.create(font, title, width);
        detailLines = MultiLineLabel.create(font, details, width);

        // Height of the whole block: question lines at 10 px, a 12 px gap, detail lines at 9 px, a
        // 16 px gap and the 20 px buttons; one question line and four detail lines give 10 + 12 +
        // 36 + 16 + 20 = 94.
        int block = question.getLineCount() * 10 + 12
                + detailLines.getLineCount() * 9 + 16 + 20;
        // Centres the block but keeps 8 px margins; when the block is taller than the screen the
        // Math.max keeps the upper bound at 8 so it is pinned to the top. A 240 px screen with a
        // 94 px block gives (240 - 94) / 2 = 73.
        top = Mth.clamp((height - block) / 2, 8, Math.max(8, height - block - 8));
        // The buttons go directly under the text, at the same sums used for the block minus the
        // button height.
        int buttons = top + question.getLineCount() * 10 + 12
                + detailLines.getLineCount() * 9 + 16;

        addRenderableWidget(Button.builder(CommonComponents.GUI_YES, button -> choose(true))
                .bounds(this.width / 2 - 155, buttons, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_NO, button -> choose(false))
                .bounds(this.width / 2 + 5, buttons, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
        super.render(graphics, mouseX, mouseY, tick);
        question.renderCentered(graphics, width / 2, top, 10, WHITE);
        // Must match the offsets init used, or the text and buttons would overlap.
        int detailTop = top + question.getLineCount() * 10 + 12;
        // The details are left-aligned as a block centred on the screen.
        detailLines.renderLeftAligned(graphics, width / 2 - detailLines.getWidth() / 2, detailTop, 9, GREY);
    }

    // Escape counts as "No" rather than just closing the screen.

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            choose(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void choose(boolean yes) {
        // The answer is delivered before the screen changes, so the next screen can already see
        // it.
        answer.accept(yes);
        minecraft.setScreen(next);
    }
}
