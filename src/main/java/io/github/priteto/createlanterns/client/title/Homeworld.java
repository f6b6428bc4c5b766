package io.github.priteto.createlanterns.client.title;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record Homeworld(String world, String light, int radius,
                        int lightColour, int rimColour, boolean dark,
                        float pitch, float roll, float turnSeconds, int seed,
                        List<Ground> grounds) {

    /**
     * A ground band: heights below {@code limit} are drawn with this sprite and tint.
     */
    public record Ground(String name, double limit, ResourceLocation sprite,
                         int tint, int sampled, boolean sea) {
    }

    /** First ground whose limit lies above the height; the last one otherwise. */
    public int groundIndex(double height) {
        // Bands are tested in list order, so limits should rise along the list. Heights at or
        // above every limit take the last band, and an empty list gives -1.
        for (int i = 0; i < grounds.size(); i++)
            if (height < grounds.get(i).limit()) return i;
        return grounds.size() - 1;
    }
}
