// Stand-in for Minecraft's DyeColor: the sixteen dye colours with their ids and map colours.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.material.MapColor;

/**
 * Each colour here stores only an id, a name, a diffuse colour and a map colour; Minecraft's
 * DyeColor also carries firework and text colours.
 */
public enum DyeColor implements StringRepresentable {
    WHITE(0, "white", 0xF9FFFE, MapColor.SNOW), ORANGE(1, "orange", 0xF9801D, MapColor.COLOR_ORANGE),
    MAGENTA(2, "magenta", 0xC74EBD, MapColor.COLOR_MAGENTA), LIGHT_BLUE(3, "light_blue", 0x3AB3DA, MapColor.COLOR_LIGHT_BLUE),
    YELLOW(4, "yellow", 0xFED83D, MapColor.COLOR_YELLOW), LIME(5, "lime", 0x80C71F, MapColor.COLOR_LIGHT_GREEN),
    PINK(6, "pink", 0xF38BAA, MapColor.COLOR_PINK), GRAY(7, "gray", 0x474F52, MapColor.COLOR_GRAY),
    LIGHT_GRAY(8, "light_gray", 0x9D9D97, MapColor.COLOR_LIGHT_GRAY), CYAN(9, "cyan", 0x169C9C, MapColor.COLOR_CYAN),
    PURPLE(10, "purple", 0x8932B8, MapColor.COLOR_PURPLE), BLUE(11, "blue", 0x3C44AA, MapColor.COLOR_BLUE),
    BROWN(12, "brown", 0x835432, MapColor.COLOR_BROWN), GREEN(13, "green", 0x5E7C16, MapColor.COLOR_GREEN),
    RED(14, "red", 0xB02E26, MapColor.COLOR_RED), BLACK(15, "black", 0x1D1D21, MapColor.COLOR_BLACK);

    public static final Codec<DyeColor> CODEC = StringRepresentable.fromEnum(DyeColor::values);

    private final int id;
    private final String name;
    private final int textureDiffuseColor;
    private final MapColor mapColor;

    DyeColor(int id, String name, int textureDiffuseColor, MapColor mapColor) {
        this.id = id;
        this.name = name;
        this.textureDiffuseColor = textureDiffuseColor;
        this.mapColor = mapColor;
    }

    public static DyeColor byId(int id) { return id >= 0 && id < values().length ? values()[id] : WHITE; }

    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor c : values()) if (c.name.equals(name)) return c;
        return fallback;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    /**
     * Gives the plain RGB value with a zero alpha byte, while Minecraft stores this colour fully
     * opaque.
     */
    public int getTextureDiffuseColor() { return textureDiffuseColor; }

    public MapColor getMapColor() { return mapColor; }

    @Override
    public String getSerializedName() { return name; }
}
