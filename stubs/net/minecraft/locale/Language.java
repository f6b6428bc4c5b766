// Stand-in for Minecraft's Language: translations read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) { instance = language; }

    /** The game's, the loader's and Create's own English texts for the keys the stand-ins draw (their lang files are not here). */
    private static final Map<String, String> GAME = Map.ofEntries(Map.entry("menu.singleplayer", "Singleplayer"),
            Map.entry("menu.multiplayer", "Multiplayer"), Map.entry("menu.online", "Minecraft Realms"),
            Map.entry("menu.options", "Options..."), Map.entry("menu.quit", "Quit Game"),
            Map.entry("options.language", "Language..."), Map.entry("options.accessibility", "Accessibility Settings..."),
            Map.entry("title.credits", "Copyright Mojang AB. Do not distribute!"), Map.entry("fml.menu.mods", "Mods"),
            Map.entry("container.inventory", "Inventory"), Map.entry("container.crafting", "Crafting"),
            Map.entry("item.create.goggles", "Engineer's Goggles"), Map.entry("block.minecraft.water", "Water"));

    /** The game's own texts, then every assets/NAMESPACE/lang/en_us.json the class loader can see. */
    public static Language loadDefault() {
        // The game's default language reads only its own English file. This one starts from the
        // fixed table above, then lets each namespace's file on the class path add or replace
        // keys, with later files winning.
        Map<String, String> table = new HashMap<>(GAME);
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) readRoot(roots.nextElement(), table);
        } catch (IOException ignored) {
            // no readable assets: no translations
        }
        return ofMap(table);
    }

    public static Language ofMap(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }

            @Override
            public boolean has(String key) { return copy.containsKey(key); }
        };
    }

    private static void readRoot(URL root, Map<String, String> table) throws IOException {
        try {
            URI uri = root.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                }
                readAssets(fs.getPath("/assets"), table);
            } else {
                readAssets(Path.of(uri), table);
            }
        } catch (java.net.URISyntaxException | IllegalArgumentException e) {
            // not a location we can walk
        }
    }

    private static void readAssets(Path assets, Map<String, String> table) throws IOException {
        if (!Files.isDirectory(assets)) return;
        List<Path> namespaces;
        try (Stream<Path> s = Files.list(assets)) {
            namespaces = s.toList();
        }
        for (Path ns : namespaces) {
            Path file = ns.resolve("lang").resolve(DEFAULT + ".json");
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    loadFromJson(in, table::put);
                }
            }
        }
    }

    /**
     * Unlike the game, this keeps %d and %f style specifiers as written instead of rewriting them
     * to %s. It also skips non-primitive values instead of throwing, and it swallows malformed
     * input.
     */
    public static void loadFromJson(InputStream in, java.util.function.BiConsumer<String, String> out) {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) out.accept(e.getKey(), e.getValue().getAsString());
            }
        } catch (IOException | RuntimeException ignored) {
            // a malformed file adds nothing
        }
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public boolean isDefaultRightToLeft() { return false; }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, piece) -> {
            parts.add(FormattedCharSequence.forward(piece, style));
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) { return texts.stream().map(this::getVisualOrder).toList(); }
}
