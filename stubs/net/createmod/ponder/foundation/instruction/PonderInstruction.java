// Stand-in for Ponder's PonderInstruction: one recorded step of a scene, applied when the scene is played.
package net.createmod.ponder.foundation.instruction;

import java.util.function.Consumer;
import net.createmod.ponder.foundation.PonderScene;

public abstract class PonderInstruction {
	public abstract void apply(PonderScene scene);

	public static PonderInstruction simple(Consumer<PonderScene> callback) {
		return new PonderInstruction() {
			@Override
			public void apply(PonderScene scene) {
				callback.accept(scene);
			}
		};
	}
}
