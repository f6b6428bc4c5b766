package io.github.priteto.createlanterns.client.title;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.client.TitleLogo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * The title screen's widgets, as the position engine sees them.
 *
 * <p>Our own buttons are recorded when the screen is built and settled again over its first
 * frames into a free spot below the logo, since other mods may move widgets after we have.
 */
public final class TitleWidgets {
    /** Where one of our widgets was when the screen was built, and whether it was active. */
    private record Home(TitleButtons.Box box, boolean active) {}

    /** Names already reported as hidden, so each is logged once. */
    private static final Set<String> HIDDEN = new HashSet<>();

    /** Our widgets as found when the screen was built. */
    private static final Map<AbstractWidget, Home> HOMES = new WeakHashMap<>();

    /**
     * This guards against a second registration, which would deliver each event twice.
     */
    private static boolean registered;

    /** The title screen whose buttons are still being settled. */
    @Nullable
    private static Screen settling;

    /** Frames rendered since {@link #settling} was built. */
    private static int frames;

    private TitleWidgets() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.register(TitleWidgets.class);
    }

    /** The listeners that are widgets. */
    public static List<AbstractWidget> widgets(List<? extends GuiEventListener> listeners) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener listener : listeners) {
            if (listener instanceof AbstractWidget widget) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    /** The given widgets, as the engine sees them. */
    public static List<TitleButtons.Item> items(List<AbstractWidget> widgets) {
        List<TitleButtons.Item> items = new ArrayList<>(widgets.size());
        for (AbstractWidget widget : widgets) {
            items.add(item(widget));
        }
        return items;
    }

    /** One widget, as the engine sees it. */
    public static TitleButtons.Item item(AbstractWidget widget) {
        return new TitleButtons.Item(
                box(widget), key(widget), widget instanceof AbstractButton, widget.visible);
    }

    public static TitleButtons.Box box(AbstractWidget widget) {
        return new TitleButtons.Box(
                widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
    }

    /** The widget's translation key, or null when its message is not translated. */
    @Nullable
    public static String key(AbstractWidget widget) {
        // A null message, or one that is not a translation, gives a null key.
        return widget.getMessage() != null
                        && widget.getMessage().getContents() instanceof TranslatableContents words
                ? words.getKey()
                : null;
    }

    /** The first button with this key, or null. */
    @Nullable
    public static AbstractWidget named(List<AbstractWidget> widgets, String key) {
        for (AbstractWidget widget : widgets) {
            // Only buttons match; other widgets with the same key are skipped.
            if (widget instanceof AbstractButton && key.equals(key(widget))) {
                return widget;
            }
        }
        return null;
    }

    /** Move a widget and report the move to {@link FancyTitle}. */
    public static void place(Screen screen, AbstractWidget widget, TitleButtons.Box box) {
        TitleButtons.Box before = box(widget);
        // The old box is read first so that FancyTitle.moved receives the box as it was before the
        // move.
        widget.setPosition(box.x(), box.y());
        widget.setWidth(box.width());
        widget.setHeight(box.height());
        FancyTitle.moved(screen, widget, before);
    }

    /** Hide and disable a widget, logging each name once. */
    public static void hide(AbstractWidget widget) {
        widget.visible = false;
        widget.active = false;

        String name = widget.getMessage().getString();
        // HIDDEN is static and never cleared, so each name is logged once for as long as the class
        // is loaded, across screens.
        if (HIDDEN.add(name)) {
            CreateLanterns.LOGGER.info(
                    "There is no room on the title screen for {}. It is hidden.", name);
        }
    }

    /** Record where our visible buttons are once the title screen is built. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof TitleScreen)) {
            return;
        }

        // A new title screen replaces the one being settled and restarts the frame count.
        settling = event.getScreen();
        frames = 0;

        // The map is keyed weakly, so widgets of discarded screens are not kept alive by it.
        HOMES.clear();
        for (AbstractWidget widget : widgets(event.getListenersList())) {
            String key = key(widget);
            // Only widgets that are visible at build time are recorded, so a widget hidden then is
            // never settled.
            if (key != null && TitleButtons.OURS.contains(key) && widget.visible) {
                HOMES.put(widget, new Home(box(widget), widget.active));
            }
        }
    }

    /** Settle our buttons on a few of the screen's first frames. */
    @SubscribeEvent
    static void onScreenRender(ScreenEvent.Render.Pre event) {
        if (event.getScreen() != settling) {
            return;
        }

        frames++;

        // Settling happens only on frames 2, 10 and 40. After frame 40 the counter keeps rising
        // and nothing else happens.
        if (frames != 2 && frames != 10 && frames != 40) {
            return;
        }
        // A failure stops the settling for this screen; the buttons stay where they are.
        try {
            settle(event.getScreen());
        } catch (RuntimeException failure) {
            // Clearing the screen makes every later frame return early.
            settling = null;
            CreateLanterns.LOGGER.warn(
                    "The title screen's buttons could not be checked ({}). They stay where they are.",
                    failure.toString());
        }
    }

    /**
     * Move each of our widgets to a free spot of its own size, preferring where it was built,
     * then where it is now; a widget with no free spot is hidden.
     */
    public static void settle(Screen screen) {
        List<AbstractWidget> widgets = widgets(screen.children());

        for (AbstractWidget ours : widgets) {
            Home home = HOMES.get(ours);

            // Not one of ours as recorded when the screen was built.
            if (home == null) {
                continue;
            }

            // The widget itself is left out so that it cannot collide with its own box.
            List<AbstractWidget> others = new ArrayList<>(widgets);
            others.remove(ours);
            List<TitleButtons.Item> items = items(others);
            // The size comes from build time, so a widget resized since then is placed back at its
            // built size.
            TitleButtons.Box box = home.box();

            List<TitleButtons.Box> preferred = new ArrayList<>();
            preferred.add(box);
            // The widget's current spot is tried only while it is visible. A widget hidden by an
            // earlier pass stays in HOMES and can come back here.
            if (ours.visible) {
                preferred.add(box(ours));
            }
            preferred.addAll(
                    "createlanterns.smp.join".equals(key(ours))
                            ? TitleButtons.joinSpots(
                                    screen.width, items, box.width(), box.height())
                            : TitleButtons.reportSpots(
                                    screen.width, items, box.width(), box.height()));

            TitleButtons.Box settled =
                    TitleButtons.freeSlot(
                            screen.width,
                            screen.height,
                            logoBand(screen),
                            items,
                            box.width(),
                            box.height(),
                            preferred);
            if (settled == null) {
                hide(ours);
            } else {
                // An unchanged box is not re-placed, so FancyTitle is not told of a move that did
                // not happen.
                if (!settled.equals(box(ours))) {
                    place(screen, ours, settled);
                }
                ours.visible = true;
                // This restores the build-time active state that hide cleared.
                ours.active = home.active();
            }
        }
    }

    /** The bottom edge of the logo's band, which our buttons must not land in. */
    public static int logoBand(Screen screen) {
        return TitleButtons.logoBand(
                screen.height,
                Minecraft.getInstance().getWindow().getGuiScale(),
                MenuMods.barBottom(screen),
                TitleLogo.shown());
    }

    /**
     * How far the Realms button sits from its vanilla spot, across and down.
     *
     * @return the offset, or null when Realms is absent or has not moved.
     */
    @Nullable
    public static int[] realmsShift(Screen screen) {
        AbstractWidget realms = named(widgets(screen.children()), "menu.online");
        if (realms == null) {
            return null;
        }

        // Offsets are measured from (width / 2 - 100, height / 4 + 80). On a 427 by 240 screen
        // that is (113, 140), so Realms at (113, 164) gives {0, 24}.
        int across = realms.getX() - (screen.width / 2 - 100);
        int down = realms.getY() - (screen.height / 4 + 80);
        // A null result is returned both when Realms is absent and when it has not moved.
        return across == 0 && down == 0 ? null : new int[] {across, down};
    }
}
