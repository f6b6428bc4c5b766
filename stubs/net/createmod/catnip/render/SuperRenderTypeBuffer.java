// Stand-in for Catnip's SuperRenderTypeBuffer: a buffer source whose draw calls draw nothing.
package net.createmod.catnip.render;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public interface SuperRenderTypeBuffer extends MultiBufferSource {
	void draw(RenderType type);

	default void draw() {
	}
}
