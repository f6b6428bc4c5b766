// Stand-in for Minecraft's Lighting: shader light setup does nothing.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupForEntityInInventory() {
    }

    public static void setupLevel() {
    }
}
