// Stand-in for Minecraft's FoodData: food level, saturation and exhaustion.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int lastFoodLevel = 20;

    public void eat(int food, float saturationModifier) {
        foodLevel = Math.max(0, Math.min(20, food + foodLevel));
        saturationLevel = Math.max(0.0F, Math.min(foodLevel, saturationLevel + food * saturationModifier * 2.0F));
    }

    /**
     * With zero nutrition the saturation is lost, since eat multiplies it back by zero; Minecraft
     * adds a food's saturation as is.
     */
    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation() / Math.max(1, food.nutrition()) / 2.0F); }

    /** Turns exhaustion into lost saturation, then lost food. */
    public void tick(Player player) {
        lastFoodLevel = foodLevel;
        // Drains all exhaustion in one call and ignores Peaceful; Minecraft takes one step per
        // tick, and this stub never heals or starves the player.
        while (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    public int getFoodLevel() { return foodLevel; }
    public int getLastFoodLevel() { return lastFoodLevel; }
    public boolean needsFood() { return foodLevel < 20; }
    public void addExhaustion(float e) { exhaustionLevel = Math.min(exhaustionLevel + e, 40.0F); }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setFoodLevel(int f) { foodLevel = f; }
    public void setSaturation(float s) { saturationLevel = s; }
    public void setExhaustion(float e) { exhaustionLevel = e; }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("foodLevel")) {
            foodLevel = tag.getInt("foodLevel");
            saturationLevel = tag.getFloat("foodSaturationLevel");
            exhaustionLevel = tag.getFloat("foodExhaustionLevel");
        }
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel);
        tag.putFloat("foodSaturationLevel", saturationLevel);
        tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
