// Stand-in for Catnip's Outliner: keeps the outlines asked for, by slot, until their time runs out; draws nothing.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.minecraft.world.phys.AABB;

/**
 * Keeps one entry per slot, refreshed on repeat calls; tickOutlines drops an entry once its count
 * falls below zero, and nothing is drawn, unlike Catnip.
 */
public class Outliner {
	private static final Outliner INSTANCE = new Outliner();

	private final Map<Object, OutlineEntry> outlines = new HashMap<>();

	public static Outliner getInstance() {
		return INSTANCE;
	}

	public OutlineParams showAABB(Object slot, AABB bb, int ttl) {
		OutlineEntry entry = outlines.get(slot);
		if (entry == null) {
			entry = new OutlineEntry(bb, ttl);
			outlines.put(slot, entry);
		} else {
			entry.box = bb;
			entry.ticksTillRemoval = ttl;
		}
		return entry.params;
	}

	public OutlineParams showAABB(Object slot, AABB bb) {
		return showAABB(slot, bb, 1);
	}

	public void remove(Object slot) {
		outlines.remove(slot);
	}

	public Map<Object, OutlineEntry> getOutlines() {
		return outlines;
	}

	public void tickOutlines() {
		Iterator<OutlineEntry> it = outlines.values().iterator();
		while (it.hasNext())
			if (--it.next().ticksTillRemoval < 0)
				it.remove();
	}

	public static class OutlineEntry {
		public AABB box;
		public int ticksTillRemoval;
		public final OutlineParams params = new OutlineParams();

		OutlineEntry(AABB box, int ttl) {
			this.box = box;
			this.ticksTillRemoval = ttl;
		}
	}

	public static class OutlineParams {
		public int rgb = 0xFFFFFF;
		public float lineWidth = 1 / 32f;
		public boolean lineNormals = true;

		public OutlineParams colored(int color) {
			rgb = color;
			return this;
		}

		public OutlineParams lineWidth(float width) {
			lineWidth = width;
			return this;
		}

		public OutlineParams disableLineNormals() {
			lineNormals = false;
			return this;
		}
	}
}
