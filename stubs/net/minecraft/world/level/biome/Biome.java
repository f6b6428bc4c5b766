// Stand-in for Minecraft's Biome: a biome with its base temperature and downfall; no climate or generation here.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class Biome {
    public static final Holder<Biome> PLAIN = Holder.direct(new Biome(0.8F, 0.4F));

    private final float temperature;
    private final float downfall;

    public Biome(float temperature, float downfall) {
        this.temperature = temperature;
        this.downfall = downfall;
    }

    public float getBaseTemperature() { return temperature; }

    public float getDownfall() { return downfall; }
}
