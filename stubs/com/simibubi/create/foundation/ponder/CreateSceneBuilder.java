// Stand-in for Create's CreateSceneBuilder: a scene builder with Create's kinetic, belt and deployer steps.
package com.simibubi.create.foundation.ponder;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderSceneBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class CreateSceneBuilder extends PonderSceneBuilder {
	private final Map<BlockPos, List<ItemStack>> beltItems = new HashMap<>();
	private final Map<BlockPos, Integer> deployerOffsets = new HashMap<>();

	public CreateSceneBuilder(SceneBuilder baseSceneBuilder) {
		super(baseSceneBuilder.getScene());
		this.world = new WorldInstructions();
		this.effects = new EffectInstructions();
	}

	@Override
	public WorldInstructions world() {
		return (WorldInstructions) world;
	}

	@Override
	public EffectInstructions effects() {
		return (EffectInstructions) effects;
	}

	public Map<BlockPos, List<ItemStack>> getBeltItems() {
		return beltItems;
	}

	public class WorldInstructions extends PonderWorldInstructions {
		public void setKineticSpeed(Selection selection, float speed) {
			addInstruction(s -> selection.forEach(pos -> {
				BlockEntity be = s.getWorld().getBlockEntity(pos);
				if (be instanceof KineticBlockEntity kinetic)
					kinetic.setSpeed(speed);
			}));
		}

		public void createItemOnBeltLike(BlockPos location, Direction insertionSide, ItemStack stack) {
			// Stores a copy in beltItems rather than putting it on a belt; insertionSide is
			// ignored.
			addInstruction(s -> beltItems.computeIfAbsent(location, p -> new ArrayList<>()).add(stack.copy()));
		}

		public void removeItemsFromBelt(BlockPos beltLocation) {
			addInstruction(s -> beltItems.remove(beltLocation));
		}

		public void moveDeployer(BlockPos deployerPos, float distance, int duration) {
			// Sums rounded distances per position, ignoring duration; Create's animates the
			// deployer.
			addInstruction(s -> deployerOffsets.merge(deployerPos, Math.round(distance), Integer::sum));
		}
	}

	public class EffectInstructions extends PonderEffectInstructions {
		/**
		 * Empty here; Create's shows a speed indicator effect.
		 */
		public void rotationSpeedIndicator(BlockPos location) {
		}
	}
}
