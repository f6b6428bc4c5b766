package io.github.priteto.createlanterns.client.feedback;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.title.FancyTitle;
import io.github.priteto.createlanterns.client.title.MenuMods;
import io.github.priteto.createlanterns.client.title.TitleButtons;
import io.github.priteto.createlanterns.client.title.TitleWidgets;
import io.github.priteto.createlanterns.feedback.Feedback;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side wiring for the feedback module, on the game bus (title screen, quit and shutdown). A
 * pure no-op when {@link Edition#feedback()} is off.
 *
 * <p>The mechanics live in {@link Feedback}; this class only puts it on screen.
 */
public final class FeedbackClient {

    /** Translation key of the "Report a Bug" button. */
    public static final String REPORT_BUTTON = "createlanterns.feedback.bug.button";

    private FeedbackClient() {
    }

    /**
     * Returns before Feedback.start and before any listener is registered, so with the edition off
     * nothing below ever runs.
     */
    public static void register(ModContainer container) {
        if (!Edition.feedback()) {
            return;
        }
        Feedback.start(container.getModInfo().getVersion().toString(),
                FMLPaths.GAMEDIR.get(), FMLPaths.CONFIGDIR.get());
        NeoForge.EVENT_BUS.register(FeedbackClient.class);
        TitleWidgets.register();
    }

    /** Shows the consent screen in place of the title screen, until the player has their say. */
    @SubscribeEvent
    static void onScreenOpening(ScreenEvent.Opening event) {
        Feedback feedback = Feedback.get();
        if (feedback == null) {
            return;
        }
        // Only the title screen is intercepted; every other screen opens untouched.
        if (!(event.getNewScreen() instanceof TitleScreen title)) {
            return;
        }
        if (feedback.needsAnswer(GLConfig.CLIENT.settings().feedback().askAgain())) {
            // The title screen is handed on so the consent screen has somewhere to return. The
            // callback stores the answer and marks the question asked in the client config.
            event.setNewScreen(new ConsentScreen(title, yes -> {
                feedback.answer(yes);
                GLConfig.CLIENT.settings().feedback().asked();
            }));
            // Returns early, so no crash report goes out before the player has answered.
            return;
        }
        // Already answered: send a pending crash report, once.
        feedback.sendCrashReportOnce();
    }

    /** Adds the "Report a Bug" button, and swaps Quit for the one-off rating prompt. */
    @SubscribeEvent
    static void onScreenInit(ScreenEvent.Init.Post event) {
        Feedback feedback = Feedback.get();
        if (feedback == null || !feedback.on()) {
            return;
        }
        if (!(event.getScreen() instanceof TitleScreen title)) {
            return;
        }
        // Snapshot the buttons once, before the list is changed below.
        List<GuiEventListener> widgets = List.copyOf(event.getListenersList());

        // A failure here costs only the report button, never the rest of the title screen.
        try {
            addReport(event, title, TitleWidgets.widgets(widgets));
        } catch (RuntimeException e) {
            CreateLanterns.LOGGER.warn(
                    "Report a Bug could not be added to the title screen ({}). The title screen stays as it was.",
                    e.toString());
        }

        // Quit asks for the rating first, when one is due.
        Button quit = named(widgets, "menu.quit");
        // Looked up in the snapshot, so the report button added above is never searched. Nothing
        // changes when no button carries the "menu.quit" key.
        if (quit != null && feedback.shouldAskForRating()) {
            event.removeListener(quit);
            // The new button keeps Quit's message and bounds, so the layout is unchanged and only
            // the click action differs.
            Button asking = Button
                    .builder(quit.getMessage(), b -> quitGame(title))
                    .bounds(quit.getX(), quit.getY(), quit.getWidth(), quit.getHeight()).build();
            // FancyTitle is told about the swap before the new button is added as a listener.
            FancyTitle.replaced(title, quit, asking);
            event.addListener(asking);
        }
    }

    /** Places "Report a Bug", or leaves it hidden when the title has no room for it anywhere. */
    private static void addReport(ScreenEvent.Init.Post event, TitleScreen title,
                                  List<AbstractWidget> widgets) {
        List<TitleButtons.Item> items = TitleWidgets.items(widgets);

        // A customised title menu gets no split beside the mods button.
        TitleButtons.Split split = MenuMods.customised(title)
                ? null : TitleButtons.besideMods(title.width, items);

        TitleButtons.Box spot;
        if (split != null) {
            // Narrow the mods button to make room for the report button beside it.
            AbstractWidget beside = TitleWidgets.named(widgets, "fml.menu.mods");
            if (beside == null) beside = TitleWidgets.named(widgets, "modmenu.title");
            if (beside == null) beside = TitleWidgets.named(widgets, "menu.online");

            // Captured before the width change, so FancyTitle.moved receives the old bounds.
            TitleButtons.Box before = TitleWidgets.box(beside);
            beside.setWidth(split.beside().width());
            FancyTitle.moved(title, beside, before);
            spot = split.report();
        } else {
            // With no split, a free 98×20 slot is searched for, outside the logo band and clear of
            // the existing items.
            spot = TitleButtons.freeSlot(title.width, title.height, TitleWidgets.logoBand(title),
                    items, 98, 20,
                    TitleButtons.reportSpots(title.width, items, 98, 20));
        }
        TitleButtons.Box at =
                spot != null ? spot : new TitleButtons.Box(0, 0, 98, 20);
        Button report = Button
                .builder(Component.translatable(REPORT_BUTTON),
                        b -> Minecraft.getInstance().setScreen(new BugReportScreen(title)))
                .bounds(at.x(), at.y(), at.width(), at.height()).build();
        if (spot == null) {
            // Nowhere free: hide it rather than lie on top of another control.
            TitleWidgets.hide(report);
        }
        FancyTitle.added(title, report);
        event.addListener(report);
    }

    /** Tells the feedback module the game is closing. */
    @SubscribeEvent
    static void onGameShuttingDown(GameShuttingDownEvent event) {
        Feedback feedback = Feedback.get();
        if (feedback != null) {
            feedback.gameClosing();
        }
    }

    /** Quits, asking for the rating first when it is due. */
    static void quitGame(TitleScreen title) {
        Feedback feedback = Feedback.get();
        Minecraft minecraft = Minecraft.getInstance();
        if (feedback != null && feedback.shouldAskForRating()) {
            // Recorded before the rating screen opens, so it is recorded even if the player then
            // skips.
            feedback.ratingAsked();
            minecraft.setScreen(new RatingScreen(title));
            return;
        }
        minecraft.stop();
    }

    /** The button whose message is the translatable for {@code key}, or null. */
    @Nullable
    static Button named(
            List<GuiEventListener> widgets,
            String key) {
        // Returns the first match. A button whose message is not translatable never matches,
        // whatever its text.
        for (GuiEventListener widget : widgets) {
            if (widget instanceof Button button
                    && isKey(button, key)) {
                return button;
            }
        }
        return null;
    }

    private static boolean isKey(AbstractWidget widget,
                                  String key) {
        // Only the translation key is compared; style and arguments are ignored.
        return widget.getMessage().getContents() instanceof TranslatableContents translatable
                && translatable.getKey().equals(key);
    }

}
