// Stand-in for Create's BlockBreakingMovementBehaviour: named as a mixin target.
package com.simibubi.create.content.kinetics.base;

public class BlockBreakingMovementBehaviour {
}
