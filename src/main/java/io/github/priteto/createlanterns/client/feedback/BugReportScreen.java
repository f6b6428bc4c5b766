/*
 * A form that collects a bug report's title, severity and description and sends it through
 * Feedback. Each call to init rebuilds every widget, first copying what the old widgets held into
 * the saved fields, so resizing keeps the player's input. submit checks the input, that feedback
 * is available and not too soon, then sends asynchronously; the sending flag blocks another send
 * until finished runs on the client thread. Errors show in red and progress in grey, and a red
 * message is cleared as soon as the player types again.
 */
package io.github.priteto.createlanterns.client.feedback;

import io.github.priteto.createlanterns.feedback.Feedback;
import io.github.priteto.createlanterns.feedback.Severity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * "Report a Bug": a title, a severity and a description, sent through {@link Feedback}.
 */
public final class BugReportScreen extends Screen {

    public static final String KEYS = "createlanterns.feedback.bug.";

    private static final SystemToast.SystemToastId SENT_TOAST = new SystemToast.SystemToastId(5_000L);

    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0xA0A0A0;
    private static final int RED = 0xFF5555;

    private final Screen parent;

    private EditBox titleBox;
    private CycleButton<Severity> severityButton;
    private MultiLineEditBox descriptionBox;
    private Button submitButton;

    /**
     * What has been typed survives the screen being rebuilt.
     */
    private String titleText = "", descriptionText = "";
    /**
     * Preselected severity until the player cycles the button.
     */
    private Severity severity = Severity.MEDIUM;

    @Nullable
    private Component status;
    /**
     * The colour also marks the message as an error: clearProblem only drops a status whose colour
     * is RED.
     */
    private int statusColour = GREY;
    /**
     * True from the moment submit starts sending until finished runs; it is kept across init so a
     * rebuilt submit button stays disabled.
     */
    private boolean sending;

    public BugReportScreen(Screen parent) {
        super(Component.translatable(KEYS + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // On the first init the widgets are still null and the saved fields keep their defaults;
        // on later calls the old widgets are read first so nothing typed is lost.
        if (titleBox != null) titleText = titleBox.getValue();
        if (severityButton != null) severity = severityButton.getValue();
        if (descriptionBox != null) descriptionText = descriptionBox.getValue();

        // The form is at most 300 px wide and otherwise leaves 10 px each side; on a 250 px screen
        // it is 230 wide and starts at x = 125 - 115 = 10.
        int width = Math.min(300, this.width - 20);
        int x = this.width / 2 - width / 2;

        titleBox = new EditBox(font, x, 43, width, 20, Component.translatable(KEYS + "name"));
        titleBox.setMaxLength(100);
        titleBox.setHint(Component.translatable(KEYS + "name.hint"));
        titleBox.setValue(titleText);
        // Typing again clears an error message.
        titleBox.setResponder(text -> clearProblem());
        addRenderableWidget(titleBox);

        severityButton = addRenderableWidget(CycleButton
                .<Severity>builder(severity -> Component.translatable(severity.translationKey()))
                .withValues(Severity.values())
                .withInitialValue(severity)
                .create(x, 69, width, 20, Component.translatable(KEYS + "severity")));

        // The description fills the space down to the buttons, at least 36 px tall.
        int top = 69 + 15 + 24;
        // With top = 108, the box ends 52 px above the bottom, leaving room for the status line at
        // height - 42 and the buttons at height - 28; a 240 px screen gives 80, a 180 px screen
        // gives 20, raised to 36.
        int boxHeight = Math.max(36, height - top - 52);
        descriptionBox = new MultiLineEditBox(font, x, top, width, boxHeight,
                Component.translatable(KEYS + "description.hint"),
                Component.translatable(KEYS + "description"));
        descriptionBox.setCharacterLimit(3_000);
        descriptionBox.setValue(descriptionText);
        descriptionBox.setValueListener(text -> clearProblem());
        addRenderableWidget(descriptionBox);

        int buttonY = height - 28;
        submitButton = addRenderableWidget(Button.builder(Component.translatable(KEYS + "submit"), button -> submit())
                .bounds(this.width / 2 - 155, buttonY, 150, 20).build());
        // A send started before the rebuild is still pending, so the new button must not allow
        // another.
        submitButton.active = !sending;

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(this.width / 2 + 5, buttonY, 150, 20)
                .build());
    }

    @Override
    protected void setInitialFocus() {
        setInitialFocus(titleBox);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
        super.render(graphics, mouseX, mouseY, tick);
        graphics.drawCenteredString(font, title, width / 2, 15, WHITE);
        // The labels sit at fixed heights above their widgets: the name label at 32 over the box
        // at 43, the description label at 97 over the box at 108.
        graphics.drawString(font, Component.translatable(KEYS + "name"), titleBox.getX(), 32, GREY);
        graphics.drawString(font, Component.translatable(KEYS + "description"), descriptionBox.getX(), 97, GREY);
        if (status != null)
            graphics.drawCenteredString(font, status, width / 2, height - 42, statusColour);
    }

    // Closing returns to the screen this was opened from.

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /**
     * Fills the form with a prepared report.
     */
    public void fill(String title, Severity severity, String description) {
        // The widgets exist only after init has run, so this must be called once the screen is
        // shown.
        titleBox.setValue(title);
        severityButton.setValue(severity);
        descriptionBox.setValue(description);
    }

    private void submit() {
        // Guards against a second send while one is in flight, for example from a repeated key
        // press.
        if (sending) return;

        // These locals hide the saved fields, which only init updates; stripping makes a
        // whitespace-only entry count as empty.
        String titleText = titleBox.getValue().strip();
        String descriptionText = descriptionBox.getValue().strip();
        if (titleText.isEmpty()) {
            show(Component.translatable(KEYS + "no_title"), RED);
            setFocused(titleBox);
            return;
        }
        if (descriptionText.isEmpty()) {
            show(Component.translatable(KEYS + "no_description"), RED);
            setFocused(descriptionBox);
            return;
        }

        Feedback feedback = Feedback.get();
        // A missing Feedback instance is reported the same way as one that is switched off.
        if (feedback == null || !feedback.on()) {
            show(Component.translatable(KEYS + "failed"), RED);
            return;
        }
        if (feedback.bugReportTooSoon()) {
            show(Component.translatable(KEYS + "too_soon"), RED);
            return;
        }

        sending = true;
        submitButton.active = false;
        show(Component.translatable(KEYS + "sending"), GREY);
        // The future may complete off the client thread, so finished is handed to
        // minecraft.execute; a null result or an exceptional completion counts as not delivered.
        feedback.sendBugReport(titleText, severityButton.getValue(), descriptionText)
                .whenComplete((delivered, failure) -> minecraft.execute(
                        () -> finished(delivered != null && delivered)));
    }

    private void finished(boolean delivered) {
        sending = false;
        if (delivered) {
            SystemToast.add(minecraft.getToasts(), SENT_TOAST,
                    Component.translatable(KEYS + "sent"),
                    Component.translatable(KEYS + "sent.message"));
            // Only leave if this screen is still the one shown.
            if (minecraft.screen == this) minecraft.setScreen(parent);
        } else {
            // Re-enables the button so the player can try again with the same text.
            submitButton.active = true;
            show(Component.translatable(KEYS + "failed"), RED);
        }
    }


    private void clearProblem() {
        // Only error messages are dropped; a grey "sending" message stays while typing.
        if (statusColour == RED) status = null;
    }

    private void show(Component message, int colour) {
        status = message;
        statusColour = colour;
    }
}
