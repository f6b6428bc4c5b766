// Stand-in for Flywheel's VisualManager: keeps the objects queued to gain or lose a visual.
package dev.engine_room.flywheel.api.visualization;

import java.util.LinkedHashSet;
import java.util.Set;

public class VisualManager<T> {
	private final Set<T> visualized = new LinkedHashSet<>();

	public void queueAdd(T obj) {
		visualized.add(obj);
	}

	public void queueRemove(T obj) {
		visualized.remove(obj);
	}

	public void queueUpdate(T obj) {
	}

	public int visualCount() {
		return visualized.size();
	}

	public boolean contains(T obj) {
		return visualized.contains(obj);
	}
}
