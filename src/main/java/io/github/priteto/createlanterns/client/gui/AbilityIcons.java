/*
 * Supplies and draws the item icons that stand for abilities in the GUI. stack builds each
 * ItemStack once and caches it until clear is called. draw hands ordinary icons to GuiGraphics.
 * Abilities that ShoulderLasers.is accepts are instead drawn by hand through the item renderer,
 * into a buffer from HardLightItemLooks.hologram made from the spectrum and its hard light.
 */
package io.github.priteto.createlanterns.client.gui;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.calling.Calling;
import io.github.priteto.createlanterns.client.render.HardLightItemLooks;
import io.github.priteto.createlanterns.ring.Ability;
import io.github.priteto.createlanterns.ring.ShoulderLasers;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class AbilityIcons {

	private static final Map<String, ItemStack> STACKS = new HashMap<>();

	private static final float ITEM = 16.0F;

	private static final float MIDDLE = 8.0F;

	private static final float ABOVE = 150.0F;

	private AbilityIcons() {}

	public static boolean drawnInLight(@Nullable Ability ability) {
		return ShoulderLasers.is(ability);
	}

	/**
	 * A non-null ability is keyed by its icon id alone, so the light is ignored and abilities
	 * sharing an icon share one stack instance. That icon must parse as a resource location.
	 */
	public static ItemStack stack(@Nullable Ability ability, Spectrum light) {
		return STACKS.computeIfAbsent(key(ability, light),
				id -> ability != null
								? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)))
								: new ItemStack(Calling.ring(light)));
	}

	public static void clear() {
		STACKS.clear();
	}

	private static String key(@Nullable Ability ability, Spectrum light) {
		return ability == null ? "ring:" + light.name() : ability.icon();
	}

	public static void draw(GuiGraphics g, @Nullable Ability ability, Spectrum light, int centerX, int centerY) {
		ItemStack stack = stack(ability, light);

		if (!drawnInLight(ability)) {
			g.renderItem(stack, centerX, centerY);
			return;
		}

		Minecraft client = Minecraft.getInstance();
		ItemRenderer render = client.getItemRenderer();
		BakedModel model = render.getModel(stack, client.level, null, 0);
		boolean flat = !model.usesBlockLight();


		// Pending batched GUI draws are written out first so they are not drawn after the
		// hand-rendered model.
		g.flush();

		PoseStack pose = g.pose();

		pose.pushPose();
		// The given point is treated as the top-left of a 16-pixel square, as renderItem does;
		// adding MIDDLE centres the model in it.
		pose.translate(centerX + MIDDLE, centerY + MIDDLE, ABOVE);
		// Y is negated because model space points up while GUI y grows downward.
		pose.scale(ITEM, -ITEM, ITEM);


		if (flat) {
			Lighting.setupForFlatItems();
		}

		render.render(stack, ItemDisplayContext.GUI, false, pose,
				HardLightItemLooks.hologram(light, light.hardLight(), g.bufferSource()),
				LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, model);


		// Flushes while the flat lighting is still set, so the hologram is drawn with the lighting
		// chosen for it.
		g.flush();

		if (flat) {
			Lighting.setupFor3DItems();
		}

		pose.popPose();
	}
}
