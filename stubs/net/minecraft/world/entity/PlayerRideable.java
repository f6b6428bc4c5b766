// Stand-in for Minecraft's PlayerRideable: marks entities a player can ride.
package net.minecraft.world.entity;

public interface PlayerRideable {
}
