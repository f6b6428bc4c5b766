/*
 * Sets up a folder under the config directory and offers it as a server data pack. On common
 * setup, prepare makes the folder's data tree, rewrites the README and replaces defaults/ with
 * fresh read-only copies of the JSON recipes found in the mod file. Whenever server data packs are
 * gathered, a repository source makes sure the folder exists and supplies the pack built by pack.
 * The two listeners do not depend on each other: pack discovery creates the folder itself, and a
 * failed prepare only logs a warning.
 */
package io.github.priteto.createlanterns.recipe;

import io.github.priteto.createlanterns.CreateLanterns;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;

/**
 * The config folder's recipes: {@code config/createlanterns/recipes} is added as a server data
 * pack that is always on and placed above every other pack, so a recipe in it overrides the
 * same-named one anywhere else.
 *
 * {@code defaults/} is rewritten from the mod's own recipes on every startup, for a player to
 * copy a recipe from into the pack.
 */
public final class ConfigRecipes {

    /**
     * The id given to PackLocationInfo, naming this pack in the pack repository.
     */
    public static final String PACK_ID = "createlanterns/config/recipes";
    /**
     * Name of the reference subfolder inside folder(). Its files sit under defaults/data/, not
     * under data/ at the pack root, so the pack does not load them.
     */
    public static final String DEFAULTS = "defaults";

    /**
     * Written to README.md on every prepare call, replacing whatever that file held.
     */
    static final String README =
            "# Create: Lanterns recipes\n"
                    + "\n"
                    + "This folder is a data pack that every world of this game loads (a server's, or one played alone), always on and\n"
                    + "above every other data pack: what is in it is how Create: Lanterns' recipes are made here.\n"
                    + "\n"
                    + "* **Change a recipe**: copy it from `defaults/` to the same place under `data/` and edit the copy. For example,\n"
                    + "  `defaults/data/createlanterns/recipe/foundry/great/green_ring.json` goes to\n"
                    + "  `data/createlanterns/recipe/foundry/great/green_ring.json`.\n"
                    + "* **Take a recipe away**: put a file of the same name and place under `data/` holding only\n"
                    + "\n"
                    + "      {\"neoforge:conditions\": [{\"type\": \"neoforge:false\"}]}\n"
                    + "\n"
                    + "* **Add a recipe**: put it under `data/createlanterns/recipe/` (or any other namespace's `recipe/` folder) with a\n"
                    + "  name of its own.\n"
                    + "\n"
                    + "Changes take effect as a world loads, or with `/reload`.\n"
                    + "\n"
                    + "`defaults/` holds a copy of every recipe this version of the mod ships, written again each time the game starts:\n"
                    + "it is there to copy from. It is not part of the pack, so editing it does nothing (and the edit is undone).\n"
                    + "\n"
                    + "The heat (°C) a foundry must be at to make each thing is data too, and can be changed here a thing at a time:\n"
                    + "`data/createlanterns/data_maps/fluid/foundry_heat.json` for its liquids and\n"
                    + "`data/createlanterns/data_maps/item/foundry_heat.json` for the rings. This, as the first of them, lets a\n"
                    + "Crucible that is only heated melt gold:\n"
                    + "\n"
                    + "    {\"values\": {\"createlanterns:molten_gold\": 1000}}\n"
                    + "\n"
                    + "Simpler switches, whether each way of making Lanterns and rings is on at all, are in\n"
                    + "`config/createlanterns-common.toml` (`[recipes]`), read as the recipes load; the foundry's numbers (lava and\n"
                    + "charge a ring takes, the bellows it needs, how fast its mixer and bellows must turn, how fast it heats, what\n"
                    + "makes a ring Flawed or a Masterwork, what a forge started wrong does) are world settings, in\n"
                    + "`config/createlanterns-server.toml` (`[foundry]`), which every world reads but one with a copy of its own in\n"
                    + "its `serverconfig` folder.\n"
                    + "\n"
                    + "The game's own rules for this version of the mod hold whatever a recipe here says: a version without the\n"
                    + "foundry makes nothing of the foundry's in a basin and takes its makings away, and nothing of a light a version\n"
                    + "does not have is ever kept.\n";

    private ConfigRecipes() {
    }

    public static Path folder() {
        // Worked out afresh on each call from the loader's config directory, giving for example
        // <config>/createlanterns/recipes.
        return FMLPaths.CONFIGDIR.get().resolve("createlanterns").resolve("recipes");
    }

    /** The mod's own packaged {@code data/createlanterns/recipe} directory, or null. */
    @Nullable
    static Path shipped() {
        // Null here, or a packaged path that is not a directory, both give null, which prepare
        // reads as nothing to copy.
        IModFileInfo file = ModList.get().getModFileById("createlanterns");
        if (file == null) {
            return null;
        }
        // This path lives on the mod file's own file system, which may be a jar, not the default
        // one.
        Path recipes = file.getFile().findResource("data", "createlanterns", "recipe");
        return Files.isDirectory(recipes) ? recipes : null;
    }

    /**
     * Make sure the custom-recipes folder is set up: its {@code data/createlanterns/recipe}
     * folder, the README, and the shipped recipes freshly copied to {@code defaults/} to copy
     * from. Returns how many shipped recipes were copied.
     */
    public static int prepare(Path folder, @Nullable Path shipped) throws IOException {
        // createDirectories does nothing for folders that already exist, so repeating it on every
        // startup leaves files a player put in data/ as they are.
        Files.createDirectories(folder.resolve("data").resolve("createlanterns").resolve("recipe"));
        Files.writeString(folder.resolve("README.md"), README);

        Path defaults = folder.resolve(DEFAULTS);
        // Deletes the whole old defaults tree before copying, so a recipe no longer shipped does
        // not linger.
        if (Files.exists(defaults)) {
            try (Stream<Path> old = Files.walk(defaults)) {
                // Reverse order of the walked paths puts children before their parents, so each
                // directory is already empty when it is deleted.
                for (Path stale : old.sorted(Comparator.reverseOrder()).toList()) {
                    // The copies were made read-only when written, so the flag is cleared first;
                    // on Windows deleting a read-only file fails.
                    stale.toFile().setWritable(true);
                    Files.delete(stale);
                }
            }
        }
        // With no shipped tree, defaults/ stays deleted and 0 is returned.
        if (shipped == null) {
            return 0;
        }
        // Under defaults/data/<namespace>/recipe, so a path here can be copied as-is into the
        // pack one level up and it overrides the shipped one at the same path.
        Path into = defaults.resolve("data").resolve("createlanterns").resolve("recipe");
        // Counts only the files actually copied; an IOException part way through propagates and
        // leaves a partial defaults tree.
        int copied = 0;
        try (Stream<Path> recipes = Files.walk(shipped)) {
            // Only regular files ending in .json are copied; directories appear only as the
            // parents of copied files.
            for (Path recipe : recipes.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                    .toList()) {
                Path copy = into;
                // The shipped tree may be on another file system (inside the jar), so its
                // relative path is resolved here part by part as strings.
                for (Path part : shipped.relativize(recipe)) {
                    copy = copy.resolve(part.toString());
                }
                // Builds nested folders per file, for example foundry/great/ for
                // foundry/great/green_ring.json.
                Files.createDirectories(copy.getParent());
                // Files.copy without REPLACE_EXISTING throws if the target exists, which the
                // earlier delete of defaults/ prevents.
                Files.copy(recipe, copy);
                // read-only, as these copies are only there to copy from
                copy.toFile().setWritable(false);
                copied++;
            }
        }
        return copied;
    }

    /**
     * Built anew each time the repository source is asked; PathResourcesSupplier serves files from
     * the folder itself.
     */
    static Pack pack(Path folder) {
        PackLocationInfo location = new PackLocationInfo(
                PACK_ID,
                Component.literal("Create: Lanterns recipes"),
                PackSource.BUILT_IN,
                Optional.empty());
        // The last argument holds, in order, required, default position and fixed position: the
        // pack cannot be turned off and stays above the others.
        return new Pack(
                location,
                new PathPackResources.PathResourcesSupplier(folder),
                new Pack.Metadata(
                        Component.literal("Create: Lanterns recipes from config/createlanterns/recipes"),
                        PackCompatibility.COMPATIBLE,
                        FeatureFlagSet.of(),
                        List.of(),
                        false),
                new PackSelectionConfig(true, Pack.Position.TOP, true));
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // Files.walk streams report read errors during iteration as UncheckedIOException, so both
        // kinds are caught; a failure only logs and the game goes on.
        try {
            int copied = prepare(folder(), shipped());
            CreateLanterns.LOGGER.info("{} of the mod's recipes copied to {} for reference",
                    copied, folder().resolve(DEFAULTS));
        } catch (IOException | UncheckedIOException e) {
            CreateLanterns.LOGGER.warn("Could not set up {}: {}", folder(), e.toString());
        }
    }

    private static void onAddPackFinders(AddPackFindersEvent event) {
        // The event fires for client resources as well; only server data gets this pack.
        if (event.getPackType() != PackType.SERVER_DATA) {
            return;
        }
        // The source runs whenever the server data repository is scanned, so a folder deleted
        // since startup is made again.
        event.addRepositorySource(packs -> {
            try {
                Files.createDirectories(folder());
            } catch (IOException e) {
                CreateLanterns.LOGGER.warn("Could not create {}: {}", folder(), e.toString());
                // If the folder cannot be made, no pack is offered instead of one pointing at a
                // missing directory.
                return;
            }
            packs.accept(pack(folder()));
        });
    }

    /**
     * Both listeners go on the mod bus; without this call the folder is never prepared and the
     * pack is never added.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(ConfigRecipes::onCommonSetup);
        modBus.addListener(ConfigRecipes::onAddPackFinders);
    }
}
