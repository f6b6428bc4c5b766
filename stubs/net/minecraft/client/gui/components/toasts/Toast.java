// Stand-in for Minecraft's Toast: a corner notification.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }
}
