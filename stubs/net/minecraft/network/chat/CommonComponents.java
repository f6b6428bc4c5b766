// Stand-in for Minecraft's CommonComponents: shared ready-made components.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_OK = Component.translatable("gui.ok");
    public static final Component GUI_PROCEED = Component.translatable("gui.proceed");
    public static final Component NEW_LINE = Component.literal("\n");
    public static final Component NARRATION_SEPARATOR = Component.literal(". ");
    public static final Component ELLIPSIS = Component.literal("...");
    public static final Component SPACE = Component.literal(" ");

    public static MutableComponent space() {
        return Component.literal(" ");
    }

    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(NARRATION_SEPARATOR);
            out.append(parts[i]);
        }
        return out;
    }

    /**
     * Builds a new component on each call, where the game hands back shared constants for these
     * two keys.
     */
    public static Component optionStatus(boolean on) {
        return on ? Component.translatable("options.on") : Component.translatable("options.off");
    }
}
