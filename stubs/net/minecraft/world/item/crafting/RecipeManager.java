// Stand-in for Minecraft's RecipeManager: the recipes read from data/<ns>/recipe/ (class path, then the selected packs), kept by id, found by type and input.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.conditions.ICondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);

    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /**
     * The data reload's part: every data/<ns>/recipe/**.json of the class path, then of each pack in order (a later
     * file of the same id replaces an earlier one). A file whose neoforge:conditions do not hold is left out; the rest
     * are read by the serializer their "type" names. A file that does not read is logged and left out.
     */
    public void load(Collection<Pack> packs) {
        Map<ResourceLocation, JsonElement> files = new TreeMap<>();
        TagLoader.eachFile("recipe", files::put);
        for (Pack pack : packs) {
            try (PackResources resources = pack.open()) {
                for (String namespace : resources.getNamespaces(PackType.SERVER_DATA)) {
                    resources.listResources(PackType.SERVER_DATA, namespace, "recipe", (file, open) -> {
                        String path = file.getPath();
                        if (!path.endsWith(".json")) return;
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path.substring("recipe/".length(), path.length() - ".json".length()));
                        try (Reader reader = new InputStreamReader(open.get(), StandardCharsets.UTF_8)) {
                            files.put(id, JsonParser.parseReader(reader));
                        } catch (IOException | RuntimeException e) {
                            LOGGER.error("Couldn't read recipe {} from pack {}", id, pack.getId(), e);
                        }
                    });
                }
            }
        }
        Map<ResourceLocation, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        int skipped = 0;
        for (Map.Entry<ResourceLocation, JsonElement> file : files.entrySet()) {
            try {
                if (!ICondition.conditionsMatched(JsonOps.INSTANCE, file.getValue(), TAGS)) {
                    skipped++;
                    continue;
                }
                Recipe<?> recipe = Recipe.CODEC.parse(JsonOps.INSTANCE, file.getValue()).getOrThrow(JsonParseException::new);
                loaded.put(file.getKey(), new RecipeHolder<>(file.getKey(), recipe));
            } catch (IllegalArgumentException | JsonParseException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", file.getKey(), e.getMessage());
            }
        }
        byName = loaded;
        LOGGER.info("Loaded {} recipes ({} skipped by their conditions)", loaded.size(), skipped);
    }

    /** What a condition may ask while recipes load: the tags bound in the built-in registries. */
    private static final ICondition.IContext TAGS = new ICondition.IContext() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> key) {
            Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
            Map<ResourceLocation, Collection<Holder<T>>> tags = new LinkedHashMap<>();
            if (registry != null) {
                registry.getTagNames().forEach(tag -> registry.getTag(tag).ifPresent(set -> {
                    List<Holder<T>> members = new ArrayList<>();
                    set.forEach(members::add);
                    tags.put(tag.location(), members);
                }));
            }
            return tags;
        }
    };

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName = new LinkedHashMap<>();
        for (RecipeHolder<?> r : recipes) byName.put(r.id(), r);
    }

    /** Stand-in hook: adds one recipe (data loading would do this). */
    public void add(RecipeHolder<?> recipe) { byName.put(recipe.id(), recipe); }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : byName.values()) if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        return out;
    }

    /**
     * This stub searches even when the input is empty, whereas Minecraft returns empty at once for
     * an empty input.
     */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<T> r : getAllRecipesFor(type)) if (r.value().matches(input, level)) return Optional.of(r);
        return Optional.empty();
    }

    /**
     * The matches come back in load order here, whereas Minecraft sorts them by the description id
     * of each recipe's result item.
     */
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<T> r : getAllRecipesFor(type)) if (r.value().matches(input, level)) out.add(r);
        return out;
    }
}
