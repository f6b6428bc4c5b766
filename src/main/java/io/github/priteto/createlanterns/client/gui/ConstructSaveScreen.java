package io.github.priteto.createlanterns.client.gui;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.construct.ClientConstructs;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.construct.Blueprint;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.util.Ease;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Saving a design — naming it, and giving it a key to recall it by. The screen does not pause the
 * game.
 */
public final class ConstructSaveScreen extends Screen {
    /**
     * The panel size is centred on the screen in init().
     */
    private static final int W = 200;
    private static final int H = 100;
    private static final int PAD = 10;
    /** Top of the name field; the key button sits below it. */
    private static final int FIELDS_TOP = 24;
    /**
     * Save sits at panelX+10 and cancel at panelX+103, which leaves a 6-pixel gap between them.
     */
    private static final int BUTTON_W = 87;
    private static final int BUTTON_H = 16;
    private static final int BUTTONS_TOP = 76;

    /** How far, above where it lands, this rides up from. */
    private static final int RISE = 4;
    /**
     * Over this many milliseconds, shown() eases from 0 to 1; at 60 ms the linear input is 0.5.
     */
    private static final float OPEN_MS = 120.0F;

    /** What this save is doing, so the screen can say so and know which gate to watch. */
    public enum Kind { NEW, REDESIGN, MADE }

    private final Kind kind;

    private final ConstructEditor editor;

    private final long openedAt = Util.getMillis();
    private int panelX;
    private int panelY;

    private boolean keyHovered;
    /**
     * The id of the button under the mouse in the last drawn frame. mouseClicked acts on it, so a
     * click reflects what was drawn.
     */
    @Nullable private String hovered;
    /** Set once saved or closed, so the save is never sent twice. */
    private boolean done;

    private ConstructSaveScreen(Kind kind, int slot, String name, int key) {
        super(Component.translatable(kind == Kind.MADE ? "screen.createlanterns.save.made"
            : kind == Kind.REDESIGN ? "screen.createlanterns.save.redesign" : "screen.createlanterns.save"));
        this.kind = kind;
        this.editor = new ConstructEditor(Minecraft.getInstance().font, slot, name, key);
    }

    /**
     * Assumes a player is present; callers check mc.player first, or run only while a screen is
     * open in game.
     */
    private static LanternProfile profile() {
        return Minecraft.getInstance().player.getData(GLAttachments.PROFILE);
    }

    /** A fresh save for the design just finished, suggesting a name from what it is made of. */
    public static ConstructSaveScreen forFinishedDesign(int slot) {
        LanternProfile profile = profile();
        Blueprint prior = profile.blueprint(slot).orElse(null);
        // A redesign keeps its earlier name; only a brand-new design gets a suggestion.
        String name = prior != null ? prior.name() : suggestion();
        return new ConstructSaveScreen(prior != null ? Kind.REDESIGN : Kind.NEW, slot, name, profile.key(slot));
    }

    /**
     * Asks the name of a design just made, when no other screen is open and the client setting
     * asks for it.
     */
    public static void made(int slot) {
        Minecraft mc = Minecraft.getInstance();
        // This never opens over another screen, and never without a player.
        if (mc.player == null || mc.screen != null) return;
        if (!GLConfig.CLIENT.settings().nameConstructs()) return;
        Blueprint blueprint = profile().blueprint(slot).orElse(null);
        if (blueprint == null) return;
        mc.setScreen(new ConstructSaveScreen(Kind.MADE, slot, blueprint.name(), profile().key(slot)));
    }

    /** A name for the solid just finished, from what its plot holds — read live because it still exists. */
    private static String suggestion() {
        UUID id = ClientConstructs.myDesign();
        ClientLevel level = Minecraft.getInstance().level;
        ClientSubLevelContainer sublevels = level != null ? SubLevelContainer.getContainer(level) : null;
        SubLevel sub = id != null && sublevels != null ? sublevels.getSubLevel(id) : null;
        BoundingBox3ic pen = sub != null ? sub.getPlot().getBoundingBox() : null;
        if (pen == null) return "";
        // Too large a plot is not scanned for a name.
        long cells = (long) (pen.maxX() - pen.minX() + 1) * (pen.maxY() - pen.minY() + 1) * (pen.maxZ() - pen.minZ() + 1);
        // The limit is 2^20 cells, for example 128 × 64 × 128.
        if (cells > 1_048_576) return "";

        List<BlockState> blocks = new ArrayList<>();
        // The box is inclusive at both ends; air is left out, so an all-air plot gives an empty
        // name.
        for (BlockPos at : BlockPos.betweenClosed(pen.minX(), pen.minY(), pen.minZ(), pen.maxX(), pen.maxY(), pen.maxZ())) {
            BlockState state = level.getBlockState(at);
            if (!state.isAir()) blocks.add(state);
        }
        return blocks.isEmpty() ? "" : Blueprint.nameFor(blocks);
    }

    public Kind kind() {
        return kind;
    }

    /**
     * This is the raw field text; the saved name goes through Blueprint.cleanName first.
     */
    public String typed() {
        return editor.name.getValue();
    }

    public int chosenKey() {
        return editor.key;
    }

    /** The on-screen centre of the named widget, or {@code null} for an unknown name. */
    public double @Nullable [] findWidgetCentre(String name) {
        int y = top();
        return switch (name) {
            case "name" -> new double[]{panelX + W / 2.0, y + FIELDS_TOP + BUTTON_H / 2.0};
            case "key" -> new double[]{panelX + W / 2.0, y + FIELDS_TOP + ConstructEditor.KEY_TOP + BUTTON_H / 2.0};
            case "save" -> new double[]{saveX() + BUTTON_W / 2.0, y + BUTTONS_TOP + BUTTON_H / 2.0};
            case "cancel" -> new double[]{cancelX() + BUTTON_W / 2.0, y + BUTTONS_TOP + BUTTON_H / 2.0};
            default -> null;
        };
    }

    private float shown() {
        return Ease.outCubic((Util.getMillis() - openedAt) / OPEN_MS);
    }

    /** The panel's top, risen into place as it opens. */
    private int top() {
        // At shown 0 the panel sits RISE (4) pixels below panelY; at 1 it rests on panelY.
        return panelY + Math.round((1.0F - shown()) * RISE);
    }

    private int saveX() {
        return panelX + PAD;
    }

    private int cancelX() {
        return panelX + W - PAD - BUTTON_W;
    }

    @Override
    protected void init() {
        panelX = (width - W) / 2;
        panelY = (height - H) / 2;
        addRenderableWidget(editor.name);
        setInitialFocus(editor.name);
        editor.name.moveCursorToEnd(false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Once saved or closed, tick never tries to close again.
        if (minecraft == null || minecraft.player == null || done) return;
        // Shut once the design this screen names is gone or no longer being built.
        boolean stale = kind == Kind.MADE
            ? profile().blueprint(editor.slot).isEmpty()
            : profile().building() != editor.slot;
        if (stale) onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Nothing behind it. The level is the backdrop.
        if (minecraft == null || minecraft.player == null) return;
        LanternTheme t = LanternTheme.of(minecraft.player);
        float a = shown();
        int y = top();

        Pixel.sprite(g, Pixel.POPUP, panelX, y, W, H, t.panelTones(), a);
        Pixel.textCentred(g, font, title, panelX + W / 2, y + 8, t.text(a));

        int fieldsTop = y + FIELDS_TOP;
        // keyHovered is refreshed here each frame; mouseClicked relies on the value from the last
        // frame.
        keyHovered = ConstructEditor.isOverKey(mouseX, mouseY, panelX + PAD, fieldsTop, W - PAD * 2);
        editor.render(g, font, t, panelX + PAD, fieldsTop, W - PAD * 2, keyHovered, a);

        // Reset each frame so a button counts as hovered only while it is drawn under the mouse.
        hovered = null;
        button(g, t, "save", Component.translatable("screen.createlanterns.save.confirm"),
            saveX(), y + BUTTONS_TOP, mouseX, mouseY, a);
        // For a construct already made, cancelling keeps it as it is.
        button(g, t, "cancel", Component.translatable(kind == Kind.MADE
                ? "screen.createlanterns.save.keep" : "screen.createlanterns.save.cancel"),
            cancelX(), y + BUTTONS_TOP, mouseX, mouseY, a);
    }

    private void button(GuiGraphics g, LanternTheme t, String id, Component label,
            int x, int y, int mouseX, int mouseY, float a) {
        boolean over = mouseX >= x && mouseX < x + BUTTON_W && mouseY >= y && mouseY < y + BUTTON_H;
        if (over) hovered = id;
        Pixel.sprite(g, over ? Pixel.BUTTON_HOVERED : Pixel.BUTTON, x, y, BUTTON_W, BUTTON_H,
            over ? t.buttonHoveredTones() : t.buttonTones(), a);
        Pixel.textCentred(g, font, label, x + BUTTON_W / 2, y + 4, t.text(a));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // The key button is checked before the name field can take the click.
            if (keyHovered) {
                // Caught here, never by the name field.
                editor.capture();
                RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.4F);
                return true;
            }
            if ("save".equals(hovered)) {
                save();
                return true;
            }
            if ("cancel".equals(hovered)) {
                onClose();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A capturing button is waiting on the press, and takes it even when Enter or Escape is
        // what was pressed.
        if (editor.keyPressed(keyCode, scanCode)) return true;

        // GLFW Enter (257) and keypad Enter (335) both save.
        if (keyCode == 257 || keyCode == 335) {
            save();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public void save() {
        // Guards against a double send, for example from a click and Enter arriving together.
        if (done) return;
        done = true;
        // The caught key is only bound when saving; closing any other way leaves the bindings as they were.
        editor.bind();
        // A made construct is renamed in place; otherwise the design being built is finished.
        PacketDistributor.sendToServer(
            kind == Kind.MADE
                ? ConstructPayload.rename(editor.slot, editor.chosenName(), editor.key)
                : ConstructPayload.finish(editor.chosenName(), editor.key)
        );
        RingEffects.playUi(GLSounds.UI_SELECT.get(), 0.7F);
        // done is already set, so the override's work is skipped and the screen goes straight to
        // the base close.
        super.onClose();
    }

    @Override
    public void onClose() {
        // Set before closing so tick() and save() do nothing afterwards.
        done = true;
        super.onClose();
    }
}
