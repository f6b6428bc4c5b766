// Stand-in for Ponder's entity element: holds the entity a scene added.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.element.EntityElement;
import net.minecraft.world.entity.Entity;

/**
 * Holds the given entity and a visibility flag that starts true.
 */
public class EntityElementImpl implements EntityElement {
	private final Entity entity;
	private boolean visible = true;

	public EntityElementImpl(Entity entity) {
		this.entity = entity;
	}

	@Override
	public Entity getEntity() {
		return entity;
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
