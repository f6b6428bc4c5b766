// Stand-in for Minecraft's CycleButton: steps through a list of values on each press, showing the value's name.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange, boolean displayOnlyValue) {
        super(x, y, width, height, displayOnlyValue ? valueStringifier.apply(value)
                : Component.empty().append(name).append(": ").append(valueStringifier.apply(value)));
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(b -> Component.translatable(b ? "options.on" : "options.off"))
                .withValues(List.of(Boolean.TRUE, Boolean.FALSE)).withInitialValue(initial);
    }

    @Override
    public void onPress() {
        if (values.isEmpty()) return;
        // Each press always advances one step and wraps to the first value after the last. The
        // game's CycleButton steps backwards instead while Shift is held, and it also cycles on
        // mouse scroll, which this stub does not handle.
        index = (index + 1) % values.size();
        setValue(values.get(index));
        onValueChange.onValueChange(this, value);
    }

    public void setValue(T value) {
        int i = values.indexOf(value);
        if (i >= 0) index = i;
        this.value = value;
        setMessage(displayOnlyValue ? valueStringifier.apply(value)
                : Component.empty().append(name).append(": ").append(valueStringifier.apply(value)));
    }

    public T getValue() {
        return value;
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        @Nullable
        private T initialValue;
        private boolean displayOnlyValue;
        @Nullable
        private net.minecraft.client.OptionInstance.TooltipSupplier<T> tooltip;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        public Builder<T> withTooltip(net.minecraft.client.OptionInstance.TooltipSupplier<T> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (b, v) -> {
            });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T initial = initialValue != null ? initialValue : values.getFirst();
            int index = Math.max(0, values.indexOf(initial));
            CycleButton<T> button = new CycleButton<>(x, y, width, height, name, values, index, initial, valueStringifier,
                    onValueChange, displayOnlyValue);
            // The tooltip is computed once, for the initial value, and setValue never refreshes
            // it. The game's CycleButton rebuilds the tooltip from the supplier on every value
            // change.
            if (tooltip != null) button.setTooltip(tooltip.apply(initial));
            return button;
        }
    }
}
