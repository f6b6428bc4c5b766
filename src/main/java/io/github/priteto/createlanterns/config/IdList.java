package io.github.priteto.createlanterns.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

/**
 * A list of ids the admin writes into the config by hand: one id, a whole
 * {@code namespace:*}, or a tag.
 *
 * <p>Whether an entry is well formed is one pure function (see
 * {@link #valid}); malformed entries are skipped when the list is read.
 *
 * <p>Matching is cached against the raw list (see {@link #read}), so the
 * same list isn't parsed again until the config hands back a new one.
 *
 * @param <T> the registry the things being matched live in
 */
public final class IdList<T> {

    /** The registry tags are read from, or {@code null} to accept no tags at all. */
    private final @Nullable ResourceKey<? extends Registry<T>> registry;

    /**
     * Parsed is replaced as a whole and never changed, so volatile is enough to publish it without
     * a lock. If two threads parse the same new list at once, they both build the same result, and
     * whichever one is stored last wins.
     */
    private volatile Parsed<T> parsed;

    /**
     * The list, understood once: its ids, its {@code namespace:*}s and its
     * tags, kept apart so a match against an id doesn't have to walk all
     * of them.
     */
    record Parsed<T>(List<?> raw, Set<ResourceLocation> ids, Set<String> namespaces, List<TagKey<T>> tags) {

        /**
         * Whether a thing named {@code id} is on the list: its name,
         * something from its mod, or a tag it's in, per {@code inTag}. The
         * cheap things settle it before a single tag is asked.
         */
        boolean matches(ResourceLocation id, Predicate<TagKey<T>> inTag) {
            // The set lookups happen first, so the tag checks, which cost more, only run when the
            // id and namespace lookups don't match.
            if (ids.contains(id) || namespaces.contains(id.getNamespace())) {
                return true;
            }
            for (TagKey<T> tag : tags) {
                if (inTag.test(tag)) {
                    return true;
                }
            }
            return false;
        }

        /** Whether there's nothing on the list. */
        boolean isEmpty() {
            return ids.isEmpty() && namespaces.isEmpty() && tags.isEmpty();
        }
    }

    /**
     * A list that reads its tags as {@code registry}'s, or accepts no tags
     * at all when the registry is {@code null}.
     */
    public IdList(@Nullable ResourceKey<? extends Registry<T>> registry) {
        this.registry = registry;
        // The list starts out parsed as empty, so read never sees a null cache.
        this.parsed = new Parsed<>(List.of(), Set.of(), Set.of(), List.of());
    }

    /**
     * A check for whether an entry is well formed: an id, a
     * {@code namespace:*}, or, when tags are allowed, a {@code #tag}.
     * Blanks and anything that isn't a string are refused.
     */
    public static Predicate<Object> validator(boolean tags) {
        return entry -> valid(entry, tags);
    }

    /** {@link #validator}, as a plain check on one entry. */
    public static boolean valid(@Nullable Object entry, boolean tags) {
        if (entry instanceof String text) {
            String name = text.trim();
            if (name.isEmpty()) {
                return false;
            }
            if (name.startsWith("#")) {
                // A tag counts only where tags are allowed. A lone "#" fails because it gives no
                // id with a path.
                return tags && names(name.substring(1));
            }
            if (name.endsWith(":*")) {
                // The length check refuses a bare ":*", which would leave an empty namespace.
                return name.length() > 2 && ResourceLocation.isValidNamespace(name.substring(0, name.length() - 2));
            }
            return names(name);
        }
        return false;
    }

    /** Whether {@code name} is a {@code namespace:path} id with a path. */
    private static boolean names(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        // tryParse gives null for characters that aren't allowed. An empty path, as in
        // "minecraft:", is refused too.
        return id != null && !id.getPath().isEmpty();
    }

    /**
     * Whether {@code id} is on the list: exactly, from its mod, or in any
     * of its tags, per {@code inTag}. An empty list matches nothing.
     */
    public boolean matches(List<? extends String> raw, ResourceLocation id,
            Predicate<TagKey<T>> inTag) {
        Parsed<T> list = read(raw);
        return !list.isEmpty() && list.matches(id, inTag);
    }

    /** Whether {@code raw} lists nothing well formed. */
    public boolean isEmpty(List<? extends String> raw) {
        return read(raw).isEmpty();
    }

    /**
     * The list, parsed: recomputed only when the config hands back a
     * different list than the one last parsed.
     */
    Parsed<T> read(List<? extends String> raw) {
        Parsed<T> last = parsed;
        // This compares by identity, not by equals. An equal list that is a different object is
        // simply parsed again, which gives the same result.
        if (last.raw() == raw) {
            return last;
        }
        Parsed<T> next = parse(raw, registry);
        parsed = next;
        return next;
    }

    /** Sorts {@code raw} into its ids, namespaces and tags. */
    static <T> Parsed<T> parse(List<? extends String> raw,
            @Nullable ResourceKey<? extends Registry<T>> registry) {
        Set<ResourceLocation> ids = new HashSet<>();
        Set<String> namespaces = new HashSet<>();
        List<TagKey<T>> tags = new ArrayList<>();
        for (String entry : raw) {
            // Filtering through valid first means the parse calls below can't throw. Tags are
            // allowed only when there's a registry, so TagKey.create is never given a null one.
            if (!valid(entry, registry != null)) {
                continue;
            }
            // valid trims the entry only for its own check, so it has to be trimmed again here
            // before sorting.
            String name = entry.trim();
            if (name.startsWith("#")) {
                tags.add(TagKey.create(registry, ResourceLocation.parse(name.substring(1))));
            } else if (name.endsWith(":*")) {
                namespaces.add(name.substring(0, name.length() - 2));
            } else {
                ids.add(ResourceLocation.parse(name));
            }
        }
        // The copies are unmodifiable, so a Parsed shared between threads can't change once it's
        // built.
        return new Parsed<>(raw, Set.copyOf(ids), Set.copyOf(namespaces), List.copyOf(tags));
    }
}
