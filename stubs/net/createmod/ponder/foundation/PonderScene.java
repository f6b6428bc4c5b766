// Stand-in for Ponder's PonderScene: a scene's level, settings, recorded steps and elements; playing applies the steps.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.PonderElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Stores a scene's level, settings, recorded instructions and elements; links resolve through
 * their ElementLink ids, giving null when nothing was linked under that id.
 */
public class PonderScene {
	private final PonderLevel world;
	private final String namespace;
	private final ResourceLocation component;
	private final List<PonderInstruction> schedule = new ArrayList<>();
	private final List<PonderElement> elements = new ArrayList<>();
	private final Map<UUID, PonderElement> linkedElements = new HashMap<>();
	private final Set<BlockPos> shownBlocks = new LinkedHashSet<>();
	private final Map<BlockPos, Integer> breakingProgress = new HashMap<>();
	private String sceneId = "";
	private String title = "";
	private int basePlateOffsetX;
	private int basePlateOffsetZ;
	private int basePlateSize = 5;
	private float scaleFactor = 1;
	private float yOffset;
	private float yRotation;
	private boolean finished;
	private int ticks;

	public PonderScene(PonderLevel world, String namespace, ResourceLocation component) {
		this.world = world;
		this.namespace = namespace;
		this.component = component;
		if (world != null)
			world.scene = this;
	}

	public PonderLevel getWorld() {
		return world;
	}

	public String getNamespace() {
		return namespace;
	}

	public ResourceLocation getComponent() {
		return component;
	}

	public List<PonderInstruction> getSchedule() {
		return schedule;
	}

	public void addElement(PonderElement element) {
		elements.add(element);
	}

	public List<PonderElement> getElements() {
		return elements;
	}

	public <E extends PonderElement> void linkElement(E element, ElementLink<E> link) {
		linkedElements.put(link.getId(), element);
	}

	public <E extends PonderElement> E resolve(ElementLink<E> link) {
		PonderElement element = linkedElements.get(link.getId());
		return element == null ? null : link.cast(element);
	}

	public Set<BlockPos> getShownBlocks() {
		return shownBlocks;
	}

	public Map<BlockPos, Integer> getBreakingProgress() {
		return breakingProgress;
	}

	/**
	 * Applies every recorded instruction at once, in order, looping over a copy so instructions
	 * that add more neither break the loop nor run in this pass; Ponder itself plays them out
	 * across ticks.
	 */
	public void play() {
		for (PonderInstruction instruction : List.copyOf(schedule))
			instruction.apply(this);
	}

	public void tick() {
		ticks++;
		for (PonderElement element : List.copyOf(elements))
			element.tick(this);
	}

	public int getTicks() {
		return ticks;
	}

	public String getSceneId() {
		return sceneId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String sceneId, String title) {
		this.sceneId = sceneId;
		this.title = title;
	}

	public int getBasePlateOffsetX() {
		return basePlateOffsetX;
	}

	public int getBasePlateOffsetZ() {
		return basePlateOffsetZ;
	}

	public int getBasePlateSize() {
		return basePlateSize;
	}

	public void configureBasePlate(int xOffset, int zOffset, int size) {
		basePlateOffsetX = xOffset;
		basePlateOffsetZ = zOffset;
		basePlateSize = size;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public float getYOffset() {
		return yOffset;
	}

	public void setYOffset(float yOffset) {
		this.yOffset = yOffset;
	}

	public float getYRotation() {
		return yRotation;
	}

	public void rotateY(float degrees) {
		yRotation += degrees;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
