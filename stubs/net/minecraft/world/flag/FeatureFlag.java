// Stand-in for Minecraft's FeatureFlag: one experimental feature switch.
package net.minecraft.world.flag;

public class FeatureFlag {
    final int index;

    FeatureFlag(int index) {
        this.index = index;
    }
}
