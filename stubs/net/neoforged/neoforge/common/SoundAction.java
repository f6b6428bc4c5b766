// Stand-in for NeoForge's SoundAction: a named moment a fluid can play a sound for.
package net.neoforged.neoforge.common;

public record SoundAction(String name) {
    public static SoundAction get(String name) {
        return new SoundAction(name);
    }
}
