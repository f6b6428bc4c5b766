// Stand-in for Distant Horizons' graphics config.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiGraphicsConfig {
    IDhApiConfigValue<Integer> chunkRenderDistance();
}
