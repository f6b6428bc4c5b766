// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab: title, icon and the items it shows.
package net.minecraft.world.item;


import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceLocation> tabsBefore;
    private final List<ResourceLocation> tabsAfter;
    private ItemStack iconItemStack;
    private List<ItemStack> displayItems = List.of();

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.tabsBefore = List.copyOf(builder.tabsBefore);
        this.tabsAfter = List.copyOf(builder.tabsAfter);
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    public ItemStack getIconItem() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }

    public List<ResourceLocation> tabsBefore() { return tabsBefore; }

    public List<ResourceLocation> tabsAfter() { return tabsAfter; }

    /** Runs the display-items generator and keeps what it put out. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> out = new ArrayList<>();
        // The visibility argument is dropped, so every stack goes into the one list; in Minecraft
        // PARENT_TAB_ONLY keeps a stack out of the search list and SEARCH_TAB_ONLY keeps it out of
        // the tab itself.
        displayItemsGenerator.accept(parameters, (stack, visibility) -> out.add(stack));
        displayItems = List.copyOf(out);
    }

    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    /**
     * Returns the same list as getDisplayItems, while Minecraft keeps a separate search-tab list.
     */
    public Collection<ItemStack> getSearchTabDisplayItems() { return displayItems; }

    public boolean contains(ItemStack stack) {
        // A linear scan of the tab's own list, where Minecraft checks its search-tab set.
        for (ItemStack s : displayItems) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    public record ItemDisplayParameters(net.minecraft.world.flag.FeatureFlagSet enabledFeatures, boolean hasPermissions,
                                        net.minecraft.core.HolderLookup.Provider holders) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }

        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void acceptAll(Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {
        };
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();
        private final List<ResourceLocation> tabsAfter = new ArrayList<>();

        public Builder title(Component title) {
            displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            displayItemsGenerator = generator;
            return this;
        }

        public Builder withTabsBefore(ResourceLocation... ids) {
            tabsBefore.addAll(List.of(ids));
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... keys) {
            for (ResourceKey<CreativeModeTab> k : keys) tabsBefore.add(k.location());
            return this;
        }

        public Builder withTabsAfter(ResourceLocation... ids) {
            tabsAfter.addAll(List.of(ids));
            return this;
        }

        @SafeVarargs
        public final Builder withTabsAfter(ResourceKey<CreativeModeTab>... keys) {
            for (ResourceKey<CreativeModeTab> k : keys) tabsAfter.add(k.location());
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
