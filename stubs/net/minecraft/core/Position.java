// Stand-in for Minecraft's Position: a point with x, y and z.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
