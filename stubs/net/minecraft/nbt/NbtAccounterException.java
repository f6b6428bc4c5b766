// Stand-in for Minecraft's NbtAccounterException: thrown when NBT reading passes its quota.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
