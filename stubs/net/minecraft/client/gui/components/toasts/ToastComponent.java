// Stand-in for Minecraft's ToastComponent: keeps the toasts added to it; shows nothing.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class ToastComponent {
    private final List<Toast> toasts = new ArrayList<>();

    /**
     * Added toasts stay until clear, while Minecraft queues them and drops each once shown.
     */
    public void addToast(Toast toast) {
        toasts.add(toast);
    }

    @Nullable
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast t : toasts) {
            if (type.isInstance(t) && token.equals(t.getToken())) return type.cast(t);
        }
        return null;
    }

    public List<Toast> toasts() {
        return toasts;
    }

    public void clear() {
        toasts.clear();
    }
}
