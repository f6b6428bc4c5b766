// Stand-in for Create's CreatePaths: the game-directory folders Create keeps files in.
package com.simibubi.create.foundation.utility;

import java.nio.file.Path;
import net.neoforged.fml.loading.FMLPaths;

public class CreatePaths {
	public static final Path GAME_DIR = FMLPaths.GAMEDIR.get();
	public static final Path SCHEMATICS_DIR = GAME_DIR.resolve("schematics");
	public static final Path UPLOADED_SCHEMATICS_DIR = SCHEMATICS_DIR.resolve("uploaded");
}
