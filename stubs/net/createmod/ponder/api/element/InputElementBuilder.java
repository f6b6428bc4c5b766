// Stand-in for Ponder's InputElementBuilder: sets up an on-screen control hint of a scene.
package net.createmod.ponder.api.element;

import net.minecraft.world.item.ItemStack;

public interface InputElementBuilder {
	InputElementBuilder withItem(ItemStack stack);

	InputElementBuilder leftClick();

	InputElementBuilder rightClick();

	InputElementBuilder scroll();

	InputElementBuilder whileSneaking();

	InputElementBuilder whileCTRL();
}
