// Stand-in for Ponder's TextWindowElement: a text window's settings, kept; never drawn.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.PonderElement;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Each builder call records its setting and returns this for chaining; text and sharedText both
 * replace params, so the last call supplies them, and their forms without params reset them to an
 * empty array.
 */
public class TextWindowElement implements PonderElement, TextElementBuilder {
	public final int duration;
	public final Selection outline;
	public PonderPalette color = PonderPalette.WHITE;
	public Vec3 pointAt;
	public Integer independentY;
	public String defaultText;
	public String sharedKey;
	public Object[] params = new Object[0];
	public boolean nearTarget;
	public boolean keyFrame;
	private boolean visible = true;

	public TextWindowElement(int duration, Selection outline) {
		this.duration = duration;
		this.outline = outline;
	}

	@Override
	public TextElementBuilder colored(PonderPalette color) {
		this.color = color;
		return this;
	}

	@Override
	public TextElementBuilder pointAt(Vec3 vec) {
		this.pointAt = vec;
		return this;
	}

	@Override
	public TextElementBuilder independent(int y) {
		this.independentY = y;
		return this;
	}

	@Override
	public TextElementBuilder text(String defaultText) {
		return text(defaultText, new Object[0]);
	}

	@Override
	public TextElementBuilder text(String defaultText, Object... params) {
		this.defaultText = defaultText;
		this.params = params;
		return this;
	}

	@Override
	public TextElementBuilder sharedText(ResourceLocation key) {
		return sharedText(key.toString(), new Object[0]);
	}

	@Override
	public TextElementBuilder sharedText(ResourceLocation key, Object... params) {
		return sharedText(key.toString(), params);
	}

	@Override
	public TextElementBuilder sharedText(String key) {
		return sharedText(key, new Object[0]);
	}

	@Override
	public TextElementBuilder sharedText(String key, Object... params) {
		this.sharedKey = key;
		this.params = params;
		return this;
	}

	@Override
	public TextElementBuilder placeNearTarget() {
		nearTarget = true;
		return this;
	}

	@Override
	public TextElementBuilder attachKeyFrame() {
		keyFrame = true;
		return this;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
