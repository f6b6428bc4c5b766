// Stand-in for Minecraft's OptionInstance: one option value with a caption; get gives back what set put in.
package net.minecraft.client;

import java.util.function.Consumer;

public final class OptionInstance<T> {
    /** Gives the tooltip shown for a value. */
    public interface TooltipSupplier<T> {
        net.minecraft.client.gui.components.Tooltip apply(T value);
    }

    private final String caption;
    private T value;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(String caption, T initial) {
        this(caption, initial, v -> {
        });
    }

    public OptionInstance(String caption, T initial, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.value = initial;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        if (value == null) return;
        if (!value.equals(this.value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }

    public String caption() {
        return caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
