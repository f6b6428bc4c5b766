// Stand-in for Minecraft's MouseHandler: gathers the mouse's movement and turns the player by it once a frame; no window.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The window's cursor moved by this much. */
    public void onMove(double dx, double dy) {
        accumulatedDX += dx;
        accumulatedDY += dy;
    }

    public void handleAccumulatedMovement() {
        turnPlayer();
    }

    /** At the default sensitivity the movement reaches the player as it is. */
    private void turnPlayer() {
        double dx = accumulatedDX;
        double dy = accumulatedDY;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (dx == 0.0 && dy == 0.0) return;
        if (minecraft.player != null) minecraft.player.turn(dx, dy);
    }
}
