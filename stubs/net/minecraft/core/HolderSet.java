// Stand-in for Minecraft's HolderSet: a list of holders, either given directly or named by a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    default Optional<Holder<T>> getRandomElement(RandomSource random) {
        return size() == 0 ? Optional.empty() : Optional.of(get(random.nextInt(size())));
    }

    default boolean canSerializeIn(HolderOwner<T> owner) { return true; }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }

    @SafeVarargs
    static <E, T> Direct<T> direct(Function<E, Holder<T>> f, E... values) { return direct(Stream.of(values).map(f).toList()); }

    static <E, T> Direct<T> direct(Function<E, Holder<T>> f, java.util.Collection<E> values) { return direct(values.stream().map(f).toList()); }

    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();

        @Override
        public Stream<Holder<T>> stream() { return contents().stream(); }

        @Override
        public int size() { return contents().size(); }

        @Override
        public Holder<T> get(int index) { return contents().get(index); }

        @Override
        public Iterator<Holder<T>> iterator() { return contents().iterator(); }

        @Override
        public boolean contains(Holder<T> holder) {
            // A holder counts as a member when it is the same object or wraps the same value
            // object, so a direct holder of a registered value matches that value's reference
            // holder; the game's Direct set instead checks its holders through a set.
            for (Holder<T> h : contents()) if (h == holder || h.value() == holder.value()) return true;
            return false;
        }
    }

    final class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

        @Override
        protected List<Holder<T>> contents() { return contents; }

        @Override
        public String toString() { return "DirectSet[" + contents + "]"; }
    }

    class Named<T> extends ListBacked<T> {
        private final HolderOwner<T> owner;
        private final TagKey<T> key;
        /**
         * An unbound tag reads as an empty list here; the game's Named set throws
         * IllegalStateException when its contents are used before the tag is bound.
         */
        private List<Holder<T>> contents = List.of();

        public Named(HolderOwner<T> owner, TagKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        public void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

        public TagKey<T> key() { return key; }

        @Override
        protected List<Holder<T>> contents() { return contents; }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public boolean contains(Holder<T> holder) { return holder.is(key) || super.contains(holder); }

        @Override
        public boolean canSerializeIn(HolderOwner<T> o) { return owner.canSerializeIn(o); }

        @Override
        public String toString() { return "NamedSet(" + key + ")[" + contents + "]"; }
    }
}
