// Stand-in for Minecraft's SoundType: a block's volume, pitch and its break/step/place/hit/fall sounds (never played here).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /**
     * Here EMPTY gets five events named block.intentionally_empty.<action>, whereas Minecraft's
     * EMPTY uses the single intentionally_empty event for all five sounds.
     */
    public static final SoundType EMPTY = of("intentionally_empty");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "metal");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType NETHERITE_BLOCK = of("netherite_block");
    public static final SoundType AMETHYST = of("amethyst_block");
    public static final SoundType AMETHYST_CLUSTER = of("amethyst_cluster");
    public static final SoundType COPPER = of("copper");
    public static final SoundType DEEPSLATE = of("deepslate");
    public static final SoundType BASALT = of("basalt");
    public static final SoundType NETHERRACK = of("netherrack");
    public static final SoundType ANVIL = new SoundType(0.3F, 1.0F, "anvil");
    public static final SoundType HONEY_BLOCK = of("honey_block");
    public static final SoundType SCAFFOLDING = of("scaffolding");
    public static final SoundType MUD = of("mud");
    public static final SoundType CALCITE = of("calcite");
    public static final SoundType TUFF = of("tuff");
    public static final SoundType BONE_BLOCK = of("bone_block");
    public static final SoundType SCULK = of("sculk");
    public static final SoundType POWDER_SNOW = of("powder_snow");
    public static final SoundType CANDLE = of("candle");
    /**
     * Every sound here follows block.crop.<action>, whereas Minecraft's CROP takes its step, hit
     * and fall sounds from grass and its place sound from item.crop.plant.
     */
    public static final SoundType CROP = of("crop");
    public static final SoundType LADDER = of("ladder");
    public static final SoundType SLIME_BLOCK = of("slime_block");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private SoundType(float volume, float pitch, String material) {
        this(volume, pitch, event(material, "break"), event(material, "step"), event(material, "place"), event(material, "hit"), event(material, "fall"));
    }

    private static SoundType of(String material) { return new SoundType(1.0F, 1.0F, material); }

    private static SoundEvent event(String material, String action) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + material + "." + action));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getStepSound() { return stepSound; }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }

    public SoundEvent getFallSound() { return fallSound; }
}
