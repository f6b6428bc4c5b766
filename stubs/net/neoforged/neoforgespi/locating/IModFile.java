// Stand-in for NeoForge SPI's IModFile: a mod's file, able to find resources inside it.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;
import net.neoforged.neoforgespi.language.IModFileInfo;

public interface IModFile {
    Path findResource(String... path);

    Path getFilePath();

    IModFileInfo getModFileInfo();
}
