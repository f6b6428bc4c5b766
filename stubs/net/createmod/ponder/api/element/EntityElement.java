// Stand-in for Ponder's EntityElement: a scene element wrapping one entity.
package net.createmod.ponder.api.element;

import java.util.function.Consumer;
import net.minecraft.world.entity.Entity;

public interface EntityElement extends PonderElement {
	Entity getEntity();

	default void ifPresent(Consumer<Entity> action) {
		if (getEntity() != null)
			action.accept(getEntity());
	}
}
