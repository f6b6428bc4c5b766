// Stand-in for Distant Horizons' API entry: the delayed config handle, set when Distant Horizons starts (it is not loaded here).
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;

public final class DhApi {
    private DhApi() {
    }

    public static final class Delayed {
        public static IDhApiConfig configs;

        private Delayed() {
        }
    }
}
