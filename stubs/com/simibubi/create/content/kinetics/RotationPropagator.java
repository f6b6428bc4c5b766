// Stand-in for Create's RotationPropagator: passes rotation from block to block through facing shafts and meshing cogs.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RotationPropagator {
	private static float getConveyedSpeed(KineticBlockEntity from, KineticBlockEntity to) {
		BlockState stateFrom = from.getBlockState();
		BlockState stateTo = to.getBlockState();
		// Only face-adjacent blocks are checked here, so cogs never mesh diagonally; in Create a
		// large cogwheel also drives a small one diagonally at a changed ratio.
		if (!(stateFrom.getBlock() instanceof IRotate defFrom) || !(stateTo.getBlock() instanceof IRotate defTo))
			return 0;
		BlockPos diff = to.getBlockPos().subtract(from.getBlockPos());
		Direction direction = null;
		for (Direction d : Direction.values())
			if (d.getStepX() == diff.getX() && d.getStepY() == diff.getY() && d.getStepZ() == diff.getZ())
				direction = d;
		if (direction == null)
			return 0;
		Level world = from.getLevel();
		if (defFrom.hasShaftTowards(world, from.getBlockPos(), stateFrom, direction)
				&& defTo.hasShaftTowards(world, to.getBlockPos(), stateTo, direction.getOpposite()))
			return from.getTheoreticalSpeed();
		if (defFrom instanceof ICogWheel && defTo instanceof ICogWheel) {
			Direction.Axis axis = defFrom.getRotationAxis(stateFrom);
			if (axis == defTo.getRotationAxis(stateTo) && direction.getAxis() != axis)
				return -from.getTheoreticalSpeed();
		}
		return 0;
	}

	private static List<KineticBlockEntity> getConnectedNeighbours(KineticBlockEntity be) {
		List<KineticBlockEntity> neighbours = new ArrayList<>();
		Level world = be.getLevel();
		if (world == null)
			return neighbours;
		for (Direction d : Direction.values()) {
			BlockEntity other = world.getBlockEntity(be.getBlockPos().relative(d));
			if (other instanceof KineticBlockEntity kinetic)
				neighbours.add(kinetic);
		}
		return neighbours;
	}

	public static void handleAdded(Level world, BlockPos pos, KineticBlockEntity addedBE) {
		if (world == null || world.isClientSide || addedBE.isSource() && addedBE.getTheoreticalSpeed() != 0)
			return;
		for (KineticBlockEntity neighbour : getConnectedNeighbours(addedBE)) {
			if (!neighbour.hasNetwork() || neighbour.getTheoreticalSpeed() == 0)
				continue;
			float conveyed = getConveyedSpeed(neighbour, addedBE);
			if (conveyed == 0)
				continue;
			addedBE.setSource(neighbour.getBlockPos());
			addedBE.setSpeed(conveyed);
			addedBE.setNetwork(neighbour.network);
			propagateNewSource(addedBE);
			return;
		}
	}

	public static void propagateNewSource(KineticBlockEntity start) {
		Deque<KineticBlockEntity> frontier = new ArrayDeque<>();
		Set<BlockPos> visited = new HashSet<>();
		frontier.add(start);
		visited.add(start.getBlockPos());
		while (!frontier.isEmpty()) {
			KineticBlockEntity current = frontier.poll();
			for (KineticBlockEntity neighbour : getConnectedNeighbours(current)) {
				if (!visited.add(neighbour.getBlockPos()) || neighbour.isSource() && neighbour.getTheoreticalSpeed() != 0)
					continue;
				float conveyed = getConveyedSpeed(current, neighbour);
				if (conveyed == 0)
					continue;
				// An already-turning neighbour is simply overwritten here, whereas Create breaks a
				// block when two sources meet with conflicting speeds.
				neighbour.setSource(current.getBlockPos());
				neighbour.setSpeed(conveyed);
				neighbour.setNetwork(current.network);
				neighbour.sendData();
				frontier.add(neighbour);
			}
		}
		if (start.hasNetwork())
			start.getOrCreateNetwork().sync();
	}

	public static void handleRemoved(Level world, BlockPos pos, KineticBlockEntity removedBE) {
		if (world == null || world.isClientSide)
			return;
		Deque<KineticBlockEntity> frontier = new ArrayDeque<>();
		frontier.add(removedBE);
		Set<BlockPos> visited = new HashSet<>();
		visited.add(pos);
		while (!frontier.isEmpty()) {
			KineticBlockEntity current = frontier.poll();
			for (KineticBlockEntity neighbour : getConnectedNeighbours(current)) {
				if (!visited.add(neighbour.getBlockPos()) || !current.getBlockPos().equals(neighbour.source))
					continue;
				neighbour.removeSource();
				neighbour.setNetwork(null);
				neighbour.sendData();
				frontier.add(neighbour);
			}
		}
	}
}
