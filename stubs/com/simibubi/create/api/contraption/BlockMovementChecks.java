// Stand-in for Create's BlockMovementChecks: registered checks deciding whether blocks move with and stick to contraptions.
package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockMovementChecks {
	private static final List<MovementAllowedCheck> MOVEMENT_ALLOWED_CHECKS = new ArrayList<>();
	private static final List<AttachedCheck> ATTACHED_CHECKS = new ArrayList<>();

	public static void registerMovementAllowedCheck(MovementAllowedCheck check) {
		MOVEMENT_ALLOWED_CHECKS.add(check);
	}

	public static void registerAttachedCheck(AttachedCheck check) {
		ATTACHED_CHECKS.add(check);
	}

	public static boolean isMovementAllowed(BlockState state, Level world, BlockPos pos) {
		for (int i = MOVEMENT_ALLOWED_CHECKS.size() - 1; i >= 0; i--) {
			CheckResult result = MOVEMENT_ALLOWED_CHECKS.get(i).isMovementAllowed(state, world, pos);
			if (result != CheckResult.PASS)
				return result.toBoolean();
		}
		// Any non-air block moves here without a deciding check, while Create's fallback also
		// refuses unbreakable blocks like bedrock.
		return !state.isAir();
	}

	public static boolean isBlockAttachedTowards(BlockState state, Level world, BlockPos pos, Direction direction) {
		for (int i = ATTACHED_CHECKS.size() - 1; i >= 0; i--) {
			CheckResult result = ATTACHED_CHECKS.get(i).isBlockAttachedTowards(state, world, pos, direction);
			if (result != CheckResult.PASS)
				return result.toBoolean();
		}
		// Nothing attaches here without a check, while Create's fallback attaches blocks such as
		// ladders to their support.
		return false;
	}

	@FunctionalInterface
	public interface MovementAllowedCheck {
		CheckResult isMovementAllowed(BlockState state, Level world, BlockPos pos);
	}

	@FunctionalInterface
	public interface AttachedCheck {
		CheckResult isBlockAttachedTowards(BlockState state, Level world, BlockPos pos, Direction direction);
	}

	public enum CheckResult {
		SUCCESS, FAIL, PASS;

		public boolean toBoolean() {
			if (this == PASS)
				throw new IllegalStateException("PASS does not have a boolean value");
			return this == SUCCESS;
		}

		public static CheckResult of(boolean b) {
			return b ? SUCCESS : FAIL;
		}
	}
}
