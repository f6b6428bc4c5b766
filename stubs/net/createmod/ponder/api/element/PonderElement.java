// Stand-in for Ponder's PonderElement: something living in a scene that ticks and can be hidden.
package net.createmod.ponder.api.element;

import net.createmod.ponder.foundation.PonderScene;

public interface PonderElement {
	default void whileSkipping(PonderScene scene) {
	}

	default void tick(PonderScene scene) {
	}

	default void reset(PonderScene scene) {
	}

	boolean isVisible();

	void setVisible(boolean visible);
}
