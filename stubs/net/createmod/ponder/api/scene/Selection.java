// Stand-in for Ponder's Selection: a set of block positions of a scene.
package net.createmod.ponder.api.scene;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;

/**
 * An immutable, insertion-ordered set of positions; add, substract and copy return new selections,
 * and of(from, to) fills the whole box between two corners, both included.
 */
public class Selection implements Iterable<BlockPos>, Predicate<BlockPos> {
	private final Set<BlockPos> positions;

	protected Selection(Collection<BlockPos> positions) {
		this.positions = Collections.unmodifiableSet(new LinkedHashSet<>(positions));
	}

	public static Selection of(Collection<BlockPos> positions) {
		return new Selection(positions);
	}

	public static Selection of(BlockPos from, BlockPos to) {
		Set<BlockPos> set = new LinkedHashSet<>();
		for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++)
			for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++)
				for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++)
					set.add(new BlockPos(x, y, z));
		return new Selection(set);
	}

	public Selection add(Selection other) {
		Set<BlockPos> set = new LinkedHashSet<>(positions);
		set.addAll(other.positions);
		return new Selection(set);
	}

	public Selection substract(Selection other) {
		Set<BlockPos> set = new LinkedHashSet<>(positions);
		set.removeAll(other.positions);
		return new Selection(set);
	}

	public Selection copy() {
		return new Selection(positions);
	}

	public Set<BlockPos> positions() {
		return positions;
	}

	@Override
	public boolean test(BlockPos pos) {
		return positions.contains(pos);
	}

	@Override
	public Iterator<BlockPos> iterator() {
		return positions.iterator();
	}
}
