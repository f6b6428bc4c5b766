// Stand-in for Create's SchematicPromptScreen: a name box; Enter saves the marked area under the typed name.
package com.simibubi.create.content.schematics.client;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SchematicPromptScreen extends Screen {
	private EditBox nameField;

	public SchematicPromptScreen() {
		super(Component.literal("Schematic title"));
	}

	@Override
	protected void init() {
		nameField = addRenderableWidget(new EditBox(font, width / 2 - 100, height / 2, 200, 20, Component.empty()));
		setInitialFocus(nameField);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 257 && !nameField.getValue().isBlank()) {
			SchematicAndQuillHandler.saveSchematic(nameField.getValue());
			onClose();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}
}
