package io.github.priteto.createlanterns.client;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.client.title.FancyTitle;
import io.github.priteto.createlanterns.client.title.MenuMods;
import io.github.priteto.createlanterns.client.title.TitleButtons;
import io.github.priteto.createlanterns.client.title.TitleWidgets;
import io.github.priteto.createlanterns.registry.GLItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The "Join The SMP" button on the vanilla title screen, connecting straight
 * to the companion server. It shows the Power Ring icons on either side of its
 * label.
 *
 * <p>Where the button sits is decided by {@link TitleButtons}; this class owns
 * the injection and the button.</p>
 */
public final class SmpButton {
    /** The companion server. */
    public static final String HOST = "smp-server.example";

    /**
     * The entry name shown for this server in the connect flow.
     */
    public static final String NAME = "Create: Lanterns SMP";

    /** Translation key for the button's text. */
    public static final String LABEL = "createlanterns.smp.join";

    private SmpButton() {
    }

    /** Registers the title screen hook, only for editions that join the SMP. */
    static void register() {
        if (!Edition.joinsSmp()) {
            return;
        }
        // Registering the class subscribes its static handlers only, so onScreenInit must stay
        // static.
        NeoForge.EVENT_BUS.register(SmpButton.class);
        TitleWidgets.register();
    }

    /**
     * Runs before default-priority handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof TitleScreen title)) {
            return;
        }
        // Any runtime failure is only logged, without a stack trace, and the screen is left as
        // built.
        try {
            addJoin(event, title);
        } catch (RuntimeException e) {
            CreateLanterns.LOGGER.warn(
                    "Join The Smp could not be added to the title screen ({}). "
                            + "The title screen stays as it was.",
                    e.toString());
        }
    }

    /** Adds the join button, only when the vanilla singleplayer and multiplayer buttons are present. */
    private static void addJoin(ScreenEvent.Init.Post event, TitleScreen title) {
        // A snapshot, so the later addListener does not change the list being read.
        List<AbstractWidget> widgets = TitleWidgets.widgets(List.copyOf(event.getListenersList()));
        AbstractWidget single = TitleWidgets.named(widgets, "menu.singleplayer");
        // Both vanilla buttons must be present, or nothing is added.
        if (single == null || TitleWidgets.named(widgets, "menu.multiplayer") == null) {
            return;
        }

        List<TitleButtons.Item> items = TitleWidgets.items(widgets);
        // A screen customised by another menu mod is never rearranged.
        TitleButtons.Insert insert = MenuMods.customised(title)
                ? null
                : TitleButtons.insertJoin(title.width, title.height, items);
        TitleButtons.Box spot;
        if (insert != null) {
            // Shift the existing buttons to their new rows.
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget widget = widgets.get(i);
                // Only widgets that actually moved are reported, each with its box from before the
                // move.
                if (insert.ys()[i] != widget.getY()) {
                    TitleButtons.Box before = TitleWidgets.box(widget);
                    widget.setY(insert.ys()[i]);
                    FancyTitle.moved(title, widget, before);
                }
            }
            spot = insert.join();
        } else {
            // Otherwise look for a free slot without moving anything.
            spot = TitleButtons.freeSlot(title.width, title.height, TitleWidgets.logoBand(title),
                    items, single.getWidth(), single.getHeight(),
                    TitleButtons.joinSpots(title.width, items, single.getWidth(), single.getHeight()));
        }
        // With no spot, the singleplayer box is borrowed just to size the hidden button.
        TitleButtons.Box at = spot != null ? spot : TitleWidgets.box(single);
        Button join = new RingsButton(at.x(), at.y(), at.width(), at.height(),
                button -> join(title));
        // Starts inactive, and hidden when no free spot was found.
        join.active = false;
        if (spot == null) {
            TitleWidgets.hide(join);
        }
        FancyTitle.added(title, join);
        event.addListener(join);
    }

    /** Hands off to the vanilla connect flow with the fixed name and address. */
    public static void join(Screen from) {
        Minecraft minecraft = Minecraft.getInstance();
        ConnectScreen.startConnecting(
                from,
                minecraft,
                ServerAddress.parseString(HOST),
                new ServerData(NAME, HOST, ServerData.Type.OTHER),
                false,
                null);
    }

    /**
     * The vanilla button with a Power Ring drawn at either side of its label,
     * painted over the finished button.
     */
    public static final class RingsButton extends Button {
        private static final int ICON = 16;
        private static final int SPACE = 4;

        private final ItemStack green = new ItemStack((ItemLike) GLItems.POWER_RING.get());
        private final ItemStack yellow = new ItemStack((ItemLike) GLItems.YELLOW_POWER_RING.get());

        RingsButton(int x, int y, int width, int height, Button.OnPress onPress) {
            super(x, y, width, height, Component.translatable(LABEL), onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
            // Centres the 16 px icon; a 20 px button puts it 2 px below the top.
            int top = getY() + (getHeight() - ICON) / 2;
            graphics.renderItem(green, greenX(), top);
            graphics.renderItem(yellow, yellowX(), top);
        }

        /** The green ring's left edge, left of the label. */
        public int greenX() {
            // The label is centred, and the icon ends SPACE px left of it. With x 100, width 200
            // and text 80: 100 + 100 − 40 − 4 − 16 = 140.
            return getX() + getWidth() / 2 - Minecraft.getInstance().font.width(getMessage()) / 2 - SPACE - ICON;
        }

        /** The yellow ring's left edge, right of the label. */
        public int yellowX() {
            // Rounds half the text width up, so odd widths still clear the text. For text 81 the
            // icon starts at centre + 41 + 4.
            return getX() + getWidth() / 2 + (Minecraft.getInstance().font.width(getMessage()) + 1) / 2 + SPACE;
        }
    }
}
