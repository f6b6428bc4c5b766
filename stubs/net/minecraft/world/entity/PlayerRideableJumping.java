// Stand-in for Minecraft's PlayerRideableJumping: a vehicle its rider can make jump.
package net.minecraft.world.entity;

public interface PlayerRideableJumping extends PlayerRideable {
    void onPlayerJump(int power);

    boolean canJump();

    void handleStartJump(int power);

    void handleStopJump();

    default int getJumpCooldown() { return 0; }
}
