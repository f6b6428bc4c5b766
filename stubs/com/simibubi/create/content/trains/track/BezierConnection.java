// Stand-in for Create's BezierConnection: a curved track between two block entity positions.
package com.simibubi.create.content.trains.track;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BezierConnection {
	public Couple<BlockPos> bePositions;
	public Couple<Vec3> starts;
	public Couple<Vec3> axes;
	public Couple<Vec3> normals;

	public BezierConnection(Couple<BlockPos> positions, Couple<Vec3> starts, Couple<Vec3> axes, Couple<Vec3> normals) {
		this.bePositions = positions;
		this.starts = starts;
		this.axes = axes;
		this.normals = normals;
	}

	public BlockPos getKey() {
		return bePositions.getSecond().subtract(bePositions.getFirst());
	}

	/** Drops what the curve was built of; the stand-in curve records no materials, so nothing drops. */
	public void spawnItems(net.minecraft.world.level.Level level) {
	}

	/** Hands what the curve was built of to a player; the stand-in curve records no materials, so nothing is handed. */
	public void addItemsToPlayer(net.minecraft.world.entity.player.Player player) {
	}
}
