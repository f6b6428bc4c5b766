// Stand-in for NeoForge's FluidType: a fluid's kind and its plain properties (light, density, sounds...).
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundAction;
import org.jetbrains.annotations.Nullable;

public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final String descriptionId;
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;
    private final boolean canSwim;
    private final boolean canDrown;
    private final boolean canPushEntity;
    private final boolean canExtinguish;
    private final boolean canHydrate;
    private final boolean canConvertToSource;
    private final boolean supportsBoating;
    private final float fallDistanceModifier;
    private final double motionScale;
    @Nullable
    private final PathType pathType;
    @Nullable
    private final PathType adjacentPathType;
    private final Map<SoundAction, SoundEvent> sounds;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
        this.canSwim = properties.canSwim;
        this.canDrown = properties.canDrown;
        this.canPushEntity = properties.canPushEntity;
        this.canExtinguish = properties.canExtinguish;
        this.canHydrate = properties.canHydrate;
        this.canConvertToSource = properties.canConvertToSource;
        this.supportsBoating = properties.supportsBoating;
        this.fallDistanceModifier = properties.fallDistanceModifier;
        this.motionScale = properties.motionScale;
        this.pathType = properties.pathType;
        this.adjacentPathType = properties.adjacentPathType;
        this.sounds = Map.copyOf(properties.sounds);
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public int getDensity() {
        return density;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getViscosity() {
        return viscosity;
    }

    public boolean canSwim() {
        return canSwim;
    }

    public boolean canDrown() {
        return canDrown;
    }

    public boolean canPushEntity() {
        return canPushEntity;
    }

    public boolean canExtinguish() {
        return canExtinguish;
    }

    public boolean canHydrate() {
        return canHydrate;
    }

    public boolean canConvertToSource() {
        return canConvertToSource;
    }

    public boolean supportsBoating() {
        return supportsBoating;
    }

    public float getFallDistanceModifier() {
        return fallDistanceModifier;
    }

    public double motionScale() {
        return motionScale;
    }

    @Nullable
    public PathType getPathType() {
        return pathType;
    }

    @Nullable
    public PathType getAdjacentPathType() {
        return adjacentPathType;
    }

    @Nullable
    public SoundEvent getSound(SoundAction action) {
        return sounds.get(action);
    }

    /**
     * In this stub isAir always gives false, while NeoForge gives true for its own empty fluid
     * type.
     */
    public boolean isAir() {
        return false;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public static final class Properties {
        /**
         * If descriptionId is never set, every type here has the fixed id "fluid_type", while
         * NeoForge builds the id from the type's registry name.
         */
        private String descriptionId = "fluid_type";
        private int lightLevel;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;
        private boolean canSwim = true;
        private boolean canDrown;
        private boolean canPushEntity = true;
        private boolean canExtinguish;
        private boolean canHydrate;
        private boolean canConvertToSource;
        private boolean supportsBoating;
        private float fallDistanceModifier = 0.5F;
        private double motionScale = 0.014D;
        private PathType pathType = PathType.WATER;
        private PathType adjacentPathType = PathType.WATER_BORDER;
        private final Map<SoundAction, SoundEvent> sounds = new HashMap<>();

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties canPushEntity(boolean canPushEntity) {
            this.canPushEntity = canPushEntity;
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            this.canExtinguish = canExtinguish;
            return this;
        }

        public Properties canHydrate(boolean canHydrate) {
            this.canHydrate = canHydrate;
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            this.canConvertToSource = canConvertToSource;
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            this.supportsBoating = supportsBoating;
            return this;
        }

        public Properties fallDistanceModifier(float fallDistanceModifier) {
            this.fallDistanceModifier = fallDistanceModifier;
            return this;
        }

        public Properties motionScale(double motionScale) {
            this.motionScale = motionScale;
            return this;
        }

        public Properties pathType(@Nullable PathType pathType) {
            this.pathType = pathType;
            return this;
        }

        public Properties adjacentPathType(@Nullable PathType adjacentPathType) {
            this.adjacentPathType = adjacentPathType;
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            sounds.put(action, sound);
            return this;
        }
    }
}
