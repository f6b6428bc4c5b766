// Stand-in for Ponder's InputWindowElement: a control hint's settings, kept; never drawn.
package net.createmod.ponder.foundation.element;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.PonderElement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Each builder call sets its field and returns this, so calls chain; the item starts empty and
 * visibility starts true.
 */
public class InputWindowElement implements PonderElement, InputElementBuilder {
	public final Vec3 sceneSpace;
	public final Pointing direction;
	public final int duration;
	public ItemStack item = ItemStack.EMPTY;
	public boolean leftClick;
	public boolean rightClick;
	public boolean scroll;
	public boolean sneaking;
	public boolean ctrl;
	private boolean visible = true;

	public InputWindowElement(Vec3 sceneSpace, Pointing direction, int duration) {
		this.sceneSpace = sceneSpace;
		this.direction = direction;
		this.duration = duration;
	}

	@Override
	public InputElementBuilder withItem(ItemStack stack) {
		item = stack;
		return this;
	}

	@Override
	public InputElementBuilder leftClick() {
		leftClick = true;
		return this;
	}

	@Override
	public InputElementBuilder rightClick() {
		rightClick = true;
		return this;
	}

	@Override
	public InputElementBuilder scroll() {
		scroll = true;
		return this;
	}

	@Override
	public InputElementBuilder whileSneaking() {
		sneaking = true;
		return this;
	}

	@Override
	public InputElementBuilder whileCTRL() {
		ctrl = true;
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
