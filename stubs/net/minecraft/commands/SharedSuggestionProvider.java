// Stand-in for Minecraft's SharedSuggestionProvider: what a command source can offer as completions, and the helpers that filter them.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    default Collection<String> getSelectedEntities() {
        return java.util.List.of();
    }

    Set<ResourceKey<Level>> levels();

    RegistryAccess registryAccess();

    boolean hasPermission(int level);

    /** Whether the typed text starts the candidate, or starts one of its words after '_' or '.' or '/'. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; !candidate.startsWith(typed, i); i++) {
            int next = -1;
            for (char c : new char[] {'_', '.', '/', ':'}) {
                int at = candidate.indexOf(c, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> options, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (matchesSubStr(typed, option.toLowerCase(Locale.ROOT))) builder.suggest(option);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> options, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) options::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] options, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(options), builder);
    }

    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> options, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (ResourceLocation id : options) {
            String full = id.toString();
            // Here the path is matched in any namespace, whether or not the typed text holds ':'.
            // Minecraft's matches the full id only when the text has ':'. Otherwise it matches the
            // namespace, or the path only for the minecraft namespace.
            if (matchesSubStr(typed, full) || matchesSubStr(typed, id.getPath())) builder.suggest(full);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> options, SuggestionsBuilder builder) {
        return suggestResource((Iterable<ResourceLocation>) options::iterator, builder);
    }
}
