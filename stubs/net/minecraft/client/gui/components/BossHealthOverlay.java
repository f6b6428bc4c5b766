// Stand-in for Minecraft's BossHealthOverlay: keeps the boss events it was told about by id.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;

public class BossHealthOverlay {
    final Map<UUID, Object> events = new LinkedHashMap<>();
    private final Minecraft minecraft;

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void reset() {
        events.clear();
    }
}
