// Stand-in for Distant Horizons' config value.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfigValue<T> {
    T getValue();

    boolean setValue(T value);
}
