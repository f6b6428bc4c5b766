/*
 * Full-screen input layer for the construct wheel. It maps the pointer to a slice every frame and
 * turns clicks, key presses, scrolling and release of the wheel key into one server request. Each
 * render computes a capped frame time and an opening progress, updates hovered, animates and
 * draws. The first action that sends or closes sets finished, after which choose, send, forget,
 * turnPage and close do nothing, so an opening sends at most one payload. Closing hands the final
 * State to RingHud as an afterimage.
 */
package io.github.priteto.createlanterns.client.gui;

import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.GLKeys;
import io.github.priteto.createlanterns.client.fx.RingEffects;
import io.github.priteto.createlanterns.network.ConstructPayload;
import io.github.priteto.createlanterns.power.LanternProfile;
import io.github.priteto.createlanterns.registry.GLAttachments;
import io.github.priteto.createlanterns.registry.GLSounds;
import io.github.priteto.createlanterns.util.Ease;
import io.github.priteto.createlanterns.util.Radial;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public class ConstructWheelScreen extends Screen {
    private static final float OPEN_SECONDS = 0.09f;

    private ConstructWheel.State state;
    private final long openedAt;
    private long lastFrame;
    /**
     * Set once the wheel has acted or closed; every action checks it.
     */
    private boolean finished;

    public ConstructWheelScreen(ConstructWheel.State state) {
        super(Component.translatable("screen.createlanterns.wheel"));
        this.openedAt = Util.getNanos();
        this.lastFrame = openedAt;
        this.state = state;
    }

    @Override
    protected void init() {
        // Hides the system cursor while the wheel is open; removed restores it.
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
    }

    @Override
    public void removed() {
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getNanos();
        // Frame time is capped at 0.1 s so a stalled frame doesn't jump the animations.
        float seconds = Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        float open = Ease.outCubic((now - openedAt) / 1e9f / OPEN_SECONDS);
        float cx = width / 2f;
        float cy = height / 2f;
        // Pointer offset from the centre picks a slice, or -1 inside the dead zone.
        int hovered = Radial.sectorAt(mouseX - cx, mouseY - cy, state.size(), ConstructWheel.deadZone(state, height));
        if (hovered != state.hovered) {
            state.hovered = hovered;
            // Moving to another slice disarms a pending deletion, so confirming needs two presses
            // on the same slice.
            state.forgetting = -1;
            RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.25f);
        }
        state.animate(seconds);
        ConstructWheel.draw(g, font, state, cx, cy, open, 1f);
    }

    public int page() {
        return state.page();
    }

    public void turnPage(int steps) {
        if (finished || state.pages < 2 || minecraft == null || minecraft.player == null) {
            return;
        }
        // Wraps both ways, e.g. page 0 stepped by -1 with 3 pages gives 2.
        int page = Math.floorMod(state.page() + steps, state.pages);
        int hovered = state.hovered;
        // A fresh State restarts fades and disarms deletion; only the hovered slice is carried
        // over.
        state = ConstructWheel.capture(minecraft.player, page);
        state.hovered = hovered;
        // Remembered so the next opening starts on this page.
        ConstructWheel.showPage(page);
        RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.4f);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Scrolling down goes to the next page; scroll events are always consumed.
            turnPage(scrollY < 0 ? 1 : -1);
        }
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (GLKeys.CONSTRUCT_WHEEL.matches(keyCode, scanCode)) {
            // Releasing the wheel key picks the hovered slice, or just closes if a deletion is
            // armed; with nothing hovered, choose closes.
            if (state.forgetting >= 0) {
                close();
            } else {
                choose(state.hovered);
            }
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Number keys 1 to 9 pick a slice directly, limited to the slices on this page.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode < GLFW.GLFW_KEY_1 + Math.min(9, state.size())) {
            choose(keyCode - GLFW.GLFW_KEY_1);
            return true;
        }
        if ((keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE)
                && state.mode() != ConstructWheel.Mode.DESIGNING) {
            forget(state.hovered);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT
                || keyCode == GLFW.GLFW_KEY_PAGE_DOWN
                || keyCode == GLFW.GLFW_KEY_LEFT
                || keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            turnPage(keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // middle means the pointer is in the dead zone, which is the hub while designing.
        boolean middle = state.hovered < 0;
        boolean designing = state.mode() == ConstructWheel.Mode.DESIGNING;
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (designing && middle) {
                finishDesign();
            } else if (middle) {
                close();
            } else {
                choose(state.hovered);
            }
            return true;
        }
        // Right click cancels the design from the hub, closes on empty slots or while designing,
        // deletes shift-clicked or item-based constructs, otherwise asks to redesign.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            boolean filled = !middle && state.at(state.hovered).blueprint() != null;
            if (designing && middle) {
                send(ConstructPayload.of(ConstructPayload.Action.CANCEL));
            } else if (designing || !filled) {
                close();
            } else if (hasShiftDown() || state.at(state.hovered).blueprint().isItem()) {
                forget(state.hovered);
            } else {
                send(ConstructPayload.redesign(state.slot(state.hovered)));
            }
            return true;
        }
        return false;
    }

    private void choose(int slice) {
        if (finished) {
            return;
        }
        // In design mode picking a slice only closes the wheel.
        if (slice < 0 || slice >= state.size() || state.mode() == ConstructWheel.Mode.DESIGNING) {
            close();
            return;
        }
        // Recorded in the State that onClose passes to the afterimage.
        state.hovered = slice;
        // Sends the absolute profile slot, not the slice.
        send(ConstructPayload.useSlot(state.slot(slice)));
    }

    private void finishDesign() {
        if (finished || minecraft == null || minecraft.player == null) {
            return;
        }
        int slot = minecraft.player.getData(GLAttachments.PROFILE).building();
        // With no slot being designed or naming turned off, the design is finished on the server
        // at once.
        if (slot < 0 || !GLConfig.CLIENT.settings().nameConstructs()) {
            send(ConstructPayload.of(ConstructPayload.Action.FINISH));
            return;
        }
        RingEffects.playUi(GLSounds.UI_SELECT.get(), 0.7f);
        // Set before switching screens so nothing else is sent; the save screen replaces this one
        // instead of going through close.
        finished = true;
        RingHud.showWheelAfterimage(state);
        minecraft.setScreen(ConstructSaveScreen.forFinishedDesign(slot));
    }

    public void forget(int slice) {
        if (finished || slice < 0 || slice >= state.size()
                || state.at(slice).blueprint() == null) {
            return;
        }
        // A second press on the armed slice confirms; the first only arms it, turning the label
        // into the warning.
        if (state.forgetting == slice) {
            send(ConstructPayload.forget(state.slot(slice)));
            return;
        }
        state.forgetting = slice;
        RingEffects.playUi(GLSounds.UI_HOVER.get(), 0.5f);
    }

    public int forgetting() {
        return state.forgetting;
    }

    private void send(ConstructPayload payload) {
        if (finished) {
            return;
        }
        PacketDistributor.sendToServer(payload);
        RingEffects.playUi(GLSounds.UI_SELECT.get(), 0.7f);
        close();
    }

    private void close() {
        if (finished) {
            return;
        }
        finished = true;
        onClose();
    }

    @Override
    public void onClose() {
        // Also reached from the base Screen, e.g. on Escape, so it sets finished itself.
        finished = true;
        RingHud.showWheelAfterimage(state);
        super.onClose();
    }
}
