// Stand-in for Create's PressingBehaviour: a press head's running state and mode.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public class PressingBehaviour extends BlockEntityBehaviour {
	public static final BehaviourType<PressingBehaviour> TYPE = new BehaviourType<>("pressing");

	public enum Mode {
		WORLD, BELT, BASIN
	}

	public Mode mode = Mode.WORLD;
	public boolean running;
	public int runningTicks;

	public PressingBehaviour(SmartBlockEntity be) {
		super(be);
	}

	public void start(Mode mode) {
		this.mode = mode;
		running = true;
		runningTicks = 0;
		blockEntity.sendData();
	}

	@Override
	public void tick() {
		if (!running)
			return;
		// Counts one per tick at any speed; Create's press advances faster as its shaft turns
		// faster.
		if (++runningTicks >= 240) {
			running = false;
			runningTicks = 0;
		}
	}

	@Override
	public BehaviourType<?> getType() {
		return TYPE;
	}
}
