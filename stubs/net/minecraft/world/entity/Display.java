// Stand-in for Minecraft's Display entities: keep the display settings they are loaded with; no rendering.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final String[] KEYS = {"billboard", "brightness", "transformation", "teleport_duration", "interpolation_duration",
            "start_interpolation", "view_range", "shadow_radius", "shadow_strength", "width", "height", "glow_color_override"};
    /** The display settings as last loaded or saved. */
    protected CompoundTag settings = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        noCulling = true;
    }

    /**
     * Nothing is synced here, whereas Minecraft's displays keep these settings as synced entity
     * data that clients draw and interpolate.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        for (String k : KEYS) if (tag.contains(k)) settings.put(k, tag.get(k).copy());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        for (String k : settings.getAllKeys()) tag.put(k, settings.get(k).copy());
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private String itemTransform = "none";

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack stack) { itemStack = stack; }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("item")) itemStack = ItemStack.parse(level().registryAccess(), tag.getCompound("item")).orElse(ItemStack.EMPTY);
            if (tag.contains("item_display")) itemTransform = tag.getString("item_display");
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            if (!itemStack.isEmpty()) tag.put("item", itemStack.save(level().registryAccess()));
            tag.putString("item_display", itemTransform);
        }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int background;
        private boolean seeThrough;
        private boolean shadow;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public Component getText() { return text; }
        public void setText(Component c) { text = c; }
        public int getBackgroundColor() { return background; }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("text")) {
                // Malformed text throws here, where Minecraft catches and logs it; line_width,
                // text_opacity, alignment and default_background are never read.
                Component parsed = Component.Serializer.fromJson(tag.getString("text"), level().registryAccess());
                text = parsed == null ? Component.empty() : parsed;
            }
            if (tag.contains("background")) background = tag.getInt("background");
            seeThrough = tag.getBoolean("see_through");
            shadow = tag.getBoolean("shadow");
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putString("text", Component.Serializer.toJson(text, level().registryAccess()));
            tag.putInt("background", background);
            tag.putBoolean("see_through", seeThrough);
            tag.putBoolean("shadow", shadow);
        }
    }
}
