package io.github.priteto.createlanterns.config;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A readable piece of the config. Each reader gives the value in the file once it has loaded, and
 * the default before that.
 */
abstract class Settings {

    private final BooleanSupplier loaded;

    /**
     * Takes what tells whether the config has loaded yet.
     *
     * @param loaded true once the config file has been read
     */
    Settings(BooleanSupplier loaded) {
        this.loaded = loaded;
    }

    /**
     * Reads a setting that can only be true or false.
     *
     * @param value the setting
     * @return true or false
     */
    final boolean on(ModConfigSpec.BooleanValue value) {
        return loaded.getAsBoolean() ? value.getAsBoolean() : value.getDefault();
    }

    /**
     * Reads a setting that can be any number between limits.
     *
     * @param value the setting
     * @return the number
     */
    final double num(ModConfigSpec.DoubleValue value) {
        return loaded.getAsBoolean() ? value.getAsDouble() : value.getDefault();
    }

    /**
     * Reads a setting that can be any whole number between limits.
     *
     * @param value the setting
     * @return the number
     */
    final int whole(ModConfigSpec.IntValue value) {
        return loaded.getAsBoolean() ? value.getAsInt() : value.getDefault();
    }

    /**
     * Reads a setting that can be any list of words.
     *
     * @param value the setting
     * @return the list
     */
    final List<? extends String> list(ModConfigSpec.ConfigValue<List<? extends String>> value) {
        return loaded.getAsBoolean() ? value.get() : value.getDefault();
    }

    /**
     * Reads a setting that can be any list of whole numbers.
     *
     * @param value the setting
     * @return the list
     */
    final List<? extends Number> intList(ModConfigSpec.ConfigValue<List<? extends Number>> value) {
        return loaded.getAsBoolean() ? value.get() : value.getDefault();
    }

    /**
     * Reads a setting that can be any one of a set of words.
     *
     * @param value the setting
     * @param <T> the set
     * @return the one in force
     */
    final <T extends Enum<T>> T choice(ModConfigSpec.EnumValue<T> value) {
        return loaded.getAsBoolean() ? value.get() : value.getDefault();
    }
}
