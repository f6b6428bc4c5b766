// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text would do; kept, never run.
package net.minecraft.network.chat;

import java.util.Locale;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof ClickEvent e && e.action == action && e.value.equals(value); }

    @Override
    public int hashCode() { return action.hashCode() * 31 + value.hashCode(); }

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;

        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
