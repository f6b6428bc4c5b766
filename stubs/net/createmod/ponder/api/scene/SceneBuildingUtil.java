// Stand-in for Ponder's SceneBuildingUtil: the position, vector and selection helpers given to a storyboard.
package net.createmod.ponder.api.scene;

public class SceneBuildingUtil {
	private final PositionUtil grid;
	private final VectorUtil vector;
	private final SelectionUtil select;

	public SceneBuildingUtil(PositionUtil grid, VectorUtil vector, SelectionUtil select) {
		this.grid = grid;
		this.vector = vector;
		this.select = select;
	}

	public PositionUtil grid() {
		return grid;
	}

	public VectorUtil vector() {
		return vector;
	}

	public SelectionUtil select() {
		return select;
	}
}
