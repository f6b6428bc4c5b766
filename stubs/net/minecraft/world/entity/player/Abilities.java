// Stand-in for Minecraft's Abilities: a player's flight, build and invulnerability flags.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float f) { flyingSpeed = f; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float f) { walkingSpeed = f; }

    public void addSaveData(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", invulnerable);
        a.putBoolean("flying", flying);
        a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild);
        a.putBoolean("mayBuild", mayBuild);
        a.putFloat("flySpeed", flyingSpeed);
        a.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", a);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag a = tag.getCompound("abilities");
        invulnerable = a.getBoolean("invulnerable");
        flying = a.getBoolean("flying");
        mayfly = a.getBoolean("mayfly");
        instabuild = a.getBoolean("instabuild");
        if (a.contains("mayBuild")) mayBuild = a.getBoolean("mayBuild");
        if (a.contains("flySpeed")) flyingSpeed = a.getFloat("flySpeed");
        if (a.contains("walkSpeed")) walkingSpeed = a.getFloat("walkSpeed");
    }
}
