// Stand-in for FML's FMLPaths: the game and config folders, under -Dcreatelanterns.gamedir (default ./run).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Each get() rereads createlanterns.gamedir, resolves the folder under it, and creates it.
 */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path game = Paths.get(System.getProperty("createlanterns.gamedir", "run")).toAbsolutePath().normalize();
        Path path = relative.isEmpty() ? game : game.resolve(relative);
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
