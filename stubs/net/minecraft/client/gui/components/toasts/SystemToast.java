// Stand-in for Minecraft's SystemToast: a toast with an id, title and message, added to or updated in a ToastComponent.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    @Nullable
    private Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastComponent toasts, SystemToastId id, Component title, @Nullable Component message) {
        toasts.addToast(new SystemToast(id, title, message));
    }

    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, @Nullable Component message) {
        SystemToast existing = toasts.getToast(SystemToast.class, id);
        if (existing == null) add(toasts, id, title, message);
        else existing.reset(title, message);
    }

    /**
     * Only swaps the texts in this stub; in the game a reset toast also starts its display time
     * again.
     */
    public void reset(Component title, @Nullable Component message) {
        this.title = title;
        this.message = message;
    }

    public Component title() {
        return title;
    }

    @Nullable
    public Component message() {
        return message;
    }

    @Override
    public SystemToastId getToken() {
        return id;
    }

    public static class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }
}
