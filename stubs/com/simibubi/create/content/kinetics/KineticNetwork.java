// Stand-in for Create's KineticNetwork: the sources and members of one rotating network, with their stress and capacity.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.LevelAccessor;

public class KineticNetwork {
	private static final Map<LevelAccessor, Map<Long, KineticNetwork>> NETWORKS = new WeakHashMap<>();

	public Long id;
	public boolean initialized;
	public Map<KineticBlockEntity, Float> sources = new LinkedHashMap<>();
	public Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();
	private float currentCapacity;
	private float currentStress;

	public KineticNetwork() {
	}

	/**
	 * Networks live in a static per-level weak map here rather than in Create's torque propagator,
	 * and a network emptied by remove stays in this map, whereas Create drops it once its last
	 * member leaves.
	 */
	public static KineticNetwork of(LevelAccessor level, Long id) {
		Map<Long, KineticNetwork> map = NETWORKS.computeIfAbsent(level, l -> new HashMap<>());
		return map.computeIfAbsent(id, i -> {
			KineticNetwork network = new KineticNetwork();
			network.id = i;
			return network;
		});
	}

	public void add(KineticBlockEntity be) {
		if (members.containsKey(be))
			return;
		if (be.isSource())
			sources.put(be, be.calculateAddedStressCapacity());
		members.put(be, be.calculateStressApplied());
		sync();
	}

	public void remove(KineticBlockEntity be) {
		if (!members.containsKey(be))
			return;
		sources.remove(be);
		members.remove(be);
		be.updateFromNetwork(0, 0, 0);
		sync();
	}

	public void updateCapacityFor(KineticBlockEntity be, float capacity) {
		sources.put(be, capacity);
		sync();
	}

	public void updateStressFor(KineticBlockEntity be, float stress) {
		members.put(be, stress);
		sync();
	}

	public float calculateCapacity() {
		float total = 0;
		for (Map.Entry<KineticBlockEntity, Float> entry : sources.entrySet())
			total += entry.getValue() * Math.abs(entry.getKey().getTheoreticalSpeed());
		return total;
	}

	public float calculateStress() {
		float total = 0;
		for (Map.Entry<KineticBlockEntity, Float> entry : members.entrySet())
			total += entry.getValue() * Math.abs(entry.getKey().getTheoreticalSpeed());
		return total;
	}

	public void sync() {
		currentCapacity = calculateCapacity();
		currentStress = calculateStress();
		for (KineticBlockEntity be : members.keySet())
			be.updateFromNetwork(currentCapacity, currentStress, getSize());
	}

	public float getActualCapacityOfSource(KineticBlockEntity be) {
		Float capacity = sources.get(be);
		return capacity == null ? 0 : capacity * Math.abs(be.getTheoreticalSpeed());
	}

	public int getSize() {
		return members.size();
	}
}
