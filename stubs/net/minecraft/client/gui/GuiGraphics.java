// Stand-in for Minecraft's GuiGraphics: keeps the GUI pose stack, scissor stack, colour and size, and the text and item names drawn; nothing is drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.LivingEntity;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1f, 1f, 1f, 1f};
    private final List<String> drawn = new java.util.ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** The text drawn so far, and the names of the items drawn, in drawing order (what the launcher's frame prints). */
    public List<String> drawn() {
        return drawn;
    }

    /**
     * Null or blank text is not recorded. Keeping a list of drawn text is particular to this stub;
     * Minecraft's class keeps no such list.
     */
    private void keep(String text) {
        if (text != null && !text.isBlank()) drawn.add(text);
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void drawManaged(Runnable draw) {
        draw.run();
        flush();
    }

    /**
     * In this stub the colour is only stored, whereas Minecraft hands it to the shader colour used
     * by later drawing.
     */
    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /**
     * The rectangle is pushed as given and not cut down to the enclosing scissor, unlike
     * Minecraft, which pushes the intersection with the scissor already on top.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(new int[]{x0, y0, x1, y1});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        if (scissors.isEmpty()) return true;
        int[] s = scissors.peek();
        return x >= s[0] && x < s[2] && y >= s[1] && y < s[3];
    }

    /**
     * In this stub, line, fill, gradient, outline and blit calls draw nothing, unlike Minecraft,
     * which puts these shapes and textures into the frame.
     */
    public void hLine(int x0, int x1, int y, int color) {
    }

    public void vLine(int x, int y0, int y1, int color) {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fill(int x0, int y0, int x1, int y1, int z, int color) {
    }

    public void fill(RenderType type, int x0, int y0, int x1, int y1, int color) {
    }

    public void fill(RenderType type, int x0, int y0, int x1, int y1, int z, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int from, int to) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        keep(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        keep(text.getString());
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        keep(plain(text));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        keep(text);
        return text == null ? 0 : x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        keep(text);
        return text == null ? 0 : (int) x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        keep(plain(text));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        keep(plain(text));
        return (int) x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        keep(text.getString());
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) keep(plain(line));
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height,
                     int texWidth, int texHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int texWidth, int texHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int texWidth, int texHeight) {
    }

    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {
    }

    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite, float r, float g, float b,
                     float a) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int z, int width, int height) {
    }

    /**
     * Only the item's hover name is recorded and the item is not drawn, unlike Minecraft, which
     * renders the item model.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) keep(stack.getHoverName().getString());
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
        renderItem(stack, x, y);
    }

    public void renderItem(LivingEntity entity, ItemStack stack, int x, int y, int seed) {
        renderItem(stack, x, y);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    /**
     * No stack count or durability bar is drawn here, unlike Minecraft.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
    }

    /**
     * The tooltip text is only recorded, unlike Minecraft, which draws it in a tooltip box.
     */
    public void renderTooltip(Font font, Component text, int x, int y) {
        keep(text.getString());
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) keep(plain(line));
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        renderComponentTooltip(font, net.minecraft.client.gui.screens.Screen.getTooltipFromItem(minecraft, stack), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) keep(line.getString());
    }
}
