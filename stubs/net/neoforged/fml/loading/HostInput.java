// Host logic beside the launcher: the client's input as the game takes it (keys, the game's own mappings, the mouse wheel, clicks at a point, the crosshair), handed on to the server's side as its packets would.
package net.neoforged.fml.loading;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;

final class HostInput {
    private HostInput() {
    }

    /**
     * A mapping's key (with its modifier key) going down or up, as the keyboard handler takes it: an open screen
     * hears it first; the mapping is pressed only with no screen open, and let go unless the screen took the release.
     */
    static void keyDown(KeyMapping key, boolean down) {
        int modifier = switch (key.getKeyModifier()) {
            case CONTROL -> InputConstants.KEY_LCONTROL;
            case SHIFT -> InputConstants.KEY_LSHIFT;
            case ALT -> InputConstants.KEY_LALT;
            default -> -1;
        };
        boolean keyboard = key.getKey().getType() == InputConstants.Type.KEYSYM;
        if (modifier >= 0 && down) InputConstants.setKeyDown(modifier, true);
        if (keyboard) InputConstants.setKeyDown(key.getKey().getValue(), down);
        Screen screen = Minecraft.getInstance().screen;
        int mods = (Screen.hasShiftDown() ? 1 : 0) | (Screen.hasControlDown() ? 2 : 0) | (Screen.hasAltDown() ? 4 : 0);
        boolean taken = screen != null && keyboard && (down ? screen.keyPressed(key.getKey().getValue(), 0, mods)
                : screen.keyReleased(key.getKey().getValue(), 0, mods));
        if (modifier >= 0 && !down) InputConstants.setKeyDown(modifier, false);
        if (!taken && (!down || Minecraft.getInstance().screen == null)) key.press(down);
    }

    /** The game's own mappings, read once a client tick as the game's keybind handling does. */
    static void handleKeybinds(ServerPlayer owner) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Options options = mc.options;
        if (player == null || mc.screen != null) return;
        while (options.keyInventory.consumeClick()) {
            // In creative the inventory is the creative screen; the operator items tab is off unless chosen in the options.
            mc.setScreen(mc.gameMode.hasInfiniteItems() ? new CreativeModeInventoryScreen(player, FeatureFlagSet.of(), false) : new InventoryScreen(player));
        }
        while (options.keySwapOffhand.consumeClick()) {
            if (!player.isSpectator()) swapHands(owner);
        }
        while (options.keyDrop.consumeClick()) {
            if (player.isSpectator()) continue;
            boolean all = Screen.hasControlDown();
            // The client takes the stack from its hand, the server throws its own.
            boolean thrown = !player.getInventory().removeFromSelected(all).isEmpty();
            owner.drop(owner.getInventory().removeFromSelected(all), true);
            if (thrown) player.swing(InteractionHand.MAIN_HAND);
        }
        while (options.keyAttack.consumeClick()) startAttack(mc, owner);
        while (options.keyUse.consumeClick()) startUseItem(mc, owner);
    }

    /** The server's hand swap: the event may change or refuse it. */
    private static void swapHands(ServerPlayer owner) {
        LivingSwapItemsEvent.Hands event = NeoForge.EVENT_BUS.post(new LivingSwapItemsEvent.Hands(owner));
        if (event.isCanceled()) return;
        owner.setItemInHand(InteractionHand.OFF_HAND, event.getItemSwappedToOffHand());
        owner.setItemInHand(InteractionHand.MAIN_HAND, event.getItemSwappedToMainHand());
        owner.stopUsingItem();
    }

    private static void startAttack(Minecraft mc, ServerPlayer owner) {
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
        if (!event.isCanceled()) {
            if (mc.hitResult instanceof EntityHitResult hit) {
                Entity target = owner.level().getEntity(hit.getEntity().getId());
                if (target != null) Launcher.attack(owner, target, 1.0F);
            } else if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && owner.isCreative()) {
                owner.gameMode.destroyBlock(hit.getBlockPos());
            }
        }
        if (!event.isCanceled() || event.shouldSwingHand()) mc.player.swing(InteractionHand.MAIN_HAND);
    }

    /** Each hand in turn: the event, then the entity or block in the crosshair, then the item; the client's side first, then the server's. */
    private static void startUseItem(Minecraft mc, ServerPlayer owner) {
        LocalPlayer player = mc.player;
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, mc.options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            ItemStack stack = player.getItemInHand(hand);
            if (mc.hitResult instanceof EntityHitResult hit) {
                Entity target = owner.level().getEntity(hit.getEntity().getId());
                InteractionResult result = Launcher.interactOn(player, hit.getEntity(), hand);
                if (target != null) Launcher.interactOn(owner, target, hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
            } else if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = Launcher.useItemOn(player, hand, hit);
                Launcher.useItemOn(owner, hand, hit);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
            }
            if (!stack.isEmpty()) {
                InteractionResult result = Launcher.useItem(player, hand);
                Launcher.useItem(owner, hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
            }
        }
    }

    /** What the crosshair is on, as the game picks it each tick: the nearest entity within reach, else the block looked at. */
    static void pick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) return;
        double blockRange = 4.5;
        double entityRange = 3.0;
        HitResult hit = player.pick(blockRange, 1.0F, false);
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 view = player.getViewVector(1.0F);
        double reach = hit.getType() == HitResult.Type.MISS ? entityRange * entityRange : Math.min(hit.getLocation().distanceToSqr(eye), entityRange * entityRange);
        AABB area = player.getBoundingBox().expandTowards(view.scale(entityRange)).inflate(1.0);
        EntityHitResult entity = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(player, eye, eye.add(view.scale(entityRange)), area,
                e -> !e.isSpectator() && e.isPickable(), reach);
        mc.hitResult = entity != null ? entity : hit;
        mc.crosshairPickEntity = entity != null ? entity.getEntity() : null;
    }

    /** The mouse wheel: an open screen takes it; else the scroll event, and the hotbar moves if nothing took it. */
    static void scroll(ServerPlayer owner, double delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) {
            cursor().mouseScrolled(cursorX, cursorY, 0, delta);
            return;
        }
        if (mc.player == null) return;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, delta, false, false, false,
                mc.getWindow().getScreenWidth() / 2.0, mc.getWindow().getScreenHeight() / 2.0)).isCanceled()) return;
        if (mc.player.isSpectator()) return;
        mc.player.getInventory().swapPaint(delta);
        // The carried-item packet tells the server which slot is now in hand.
        owner.getInventory().selected = mc.player.getInventory().selected;
        System.out.println("scroll: hotbar slot " + mc.player.getInventory().selected);
    }

    private static Screen cursorOver;
    private static double cursorX;
    private static double cursorY;

    /** The cursor over the open screen: at its centre when it opened, then where the mouse took it. */
    private static Screen cursor() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != cursorOver) {
            cursorOver = screen;
            cursorX = screen.width / 2.0;
            cursorY = screen.height / 2.0;
        }
        return screen;
    }

    /** Where the cursor is over the open screen (0 0 with none), for a frame drawn there. */
    static int[] cursorAt() {
        if (Minecraft.getInstance().screen == null) return new int[2];
        cursor();
        return new int[] {(int) cursorX, (int) cursorY};
    }

    /** The mouse moved over the open screen: the cursor follows and the next frame draws the screen under it. */
    static void moveCursor(double dx, double dy) {
        Screen screen = cursor();
        cursorX = Math.clamp(cursorX + dx, 0, screen.width);
        cursorY = Math.clamp(cursorY + dy, 0, screen.height);
        screen.mouseMoved(cursorX, cursorY);
        screen.render(Minecraft.getInstance().guiGraphics(), (int) cursorX, (int) cursorY, 0F);
        System.out.println("mouse: the cursor is at " + (int) cursorX + " " + (int) cursorY);
    }

    /** The open screen drawn once with the mouse at X Y (where the cursor is, if not given), then a click there (pressed and let go). */
    static void click(int button, Double x, Double y) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = cursor();
        if (x != null) {
            cursorX = x;
            cursorY = y;
        }
        screen.render(mc.guiGraphics(), (int) cursorX, (int) cursorY, 0F);
        screen.mouseClicked(cursorX, cursorY, button);
        if (mc.screen == screen) screen.mouseReleased(cursorX, cursorY, button);
    }
}
