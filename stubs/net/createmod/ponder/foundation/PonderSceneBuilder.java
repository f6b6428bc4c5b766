// Stand-in for Ponder's PonderSceneBuilder: records a storyboard's steps into its scene; world steps act on the scene's level.
package net.createmod.ponder.foundation;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.ParticleEmitter;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.element.EntityElementImpl;
import net.createmod.ponder.foundation.element.InputWindowElement;
import net.createmod.ponder.foundation.element.TextWindowElement;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Title, base-plate, scale and offset settings change the scene at once, while steps go through
 * addInstruction onto the scene's schedule, to run in order when played.
 */
public class PonderSceneBuilder implements SceneBuilder {
	protected final PonderScene scene;
	protected WorldInstructions world;
	protected OverlayInstructions overlay;
	protected EffectInstructions effects;

	public PonderSceneBuilder(PonderScene scene) {
		this.scene = scene;
		this.world = new PonderWorldInstructions();
		this.overlay = new PonderOverlayInstructions();
		this.effects = new PonderEffectInstructions();
	}

	@Override
	public PonderScene getScene() {
		return scene;
	}

	@Override
	public WorldInstructions world() {
		return world;
	}

	@Override
	public OverlayInstructions overlay() {
		return overlay;
	}

	@Override
	public EffectInstructions effects() {
		return effects;
	}

	@Override
	public void title(String sceneId, String title) {
		scene.setTitle(sceneId, title);
	}

	@Override
	public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
		scene.configureBasePlate(xOffset, zOffset, basePlateSize);
	}

	@Override
	public void scaleSceneView(float factor) {
		scene.setScaleFactor(factor);
	}

	@Override
	public void setSceneOffsetY(float yOffset) {
		scene.setYOffset(yOffset);
	}

	@Override
	public void showBasePlate() {
		addInstruction(s -> {
			int x = s.getBasePlateOffsetX();
			int z = s.getBasePlateOffsetZ();
			int size = s.getBasePlateSize();
			for (BlockPos pos : Selection.of(new BlockPos(x, 0, z), new BlockPos(x + size - 1, 0, z + size - 1)))
				s.getShownBlocks().add(pos);
		});
	}

	/**
	 * Ticks the scene that many times within one step, unlike Ponder, whose idle waits that many
	 * ticks before the next step.
	 */
	@Override
	public void idle(int ticks) {
		addInstruction(s -> {
			for (int i = 0; i < ticks; i++)
				s.tick();
		});
	}

	@Override
	public void idleSeconds(int seconds) {
		idle(seconds * 20);
	}

	@Override
	public void rotateCameraY(float degrees) {
		addInstruction(s -> s.rotateY(degrees));
	}

	@Override
	public void markAsFinished() {
		addInstruction(s -> s.setFinished(true));
	}

	@Override
	public void addInstruction(PonderInstruction instruction) {
		scene.getSchedule().add(instruction);
	}

	@Override
	public void addInstruction(Consumer<PonderScene> callback) {
		addInstruction(PonderInstruction.simple(callback));
	}

	public class PonderWorldInstructions implements WorldInstructions {
		/**
		 * The fade direction is ignored and blocks show at once, unlike Ponder, which animates
		 * them in from that side; hideSection likewise skips its fade.
		 */
		@Override
		public void showSection(Selection selection, Direction fadeInDirection) {
			addInstruction(s -> selection.forEach(s.getShownBlocks()::add));
		}

		@Override
		public void hideSection(Selection selection, Direction fadeOutDirection) {
			addInstruction(s -> selection.forEach(s.getShownBlocks()::remove));
		}

		/**
		 * spawnParticles is ignored here and in setBlocks, modifyBlock and modifyBlocks; Ponder
		 * spawns break particles when it is true.
		 */
		@Override
		public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
			addInstruction(s -> s.getWorld().setBlock(pos, state, 3));
		}

		@Override
		public void setBlocks(Selection selection, BlockState state, boolean spawnParticles) {
			addInstruction(s -> selection.forEach(pos -> s.getWorld().setBlock(pos, state, 3)));
		}

		@Override
		public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean spawnParticles) {
			addInstruction(s -> s.getWorld().setBlock(pos, stateFunc.apply(s.getWorld().getBlockState(pos)), 3));
		}

		@Override
		public void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean spawnParticles) {
			addInstruction(s -> selection.forEach(pos -> s.getWorld().setBlock(pos, stateFunc.apply(s.getWorld().getBlockState(pos)), 3)));
		}

		@Override
		public void destroyBlock(BlockPos pos) {
			addInstruction(s -> s.getWorld().setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
		}

		@Override
		public void incrementBlockBreakingProgress(BlockPos pos) {
			addInstruction(s -> {
				int progress = s.getBreakingProgress().merge(pos, 1, Integer::sum);
				if (progress >= 10) {
					s.getBreakingProgress().remove(pos);
					s.getWorld().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
				}
			});
		}

		@Override
		public void toggleRedstonePower(Selection selection) {
			addInstruction(s -> selection.forEach(pos -> {
				BlockState state = s.getWorld().getBlockState(pos);
				if (state.hasProperty(BlockStateProperties.POWERED))
					state = state.setValue(BlockStateProperties.POWERED, !state.getValue(BlockStateProperties.POWERED));
				if (state.hasProperty(BlockStateProperties.POWER))
					state = state.setValue(BlockStateProperties.POWER, state.getValue(BlockStateProperties.POWER) == 0 ? 15 : 0);
				s.getWorld().setBlock(pos, state, 3);
			}));
		}

		@Override
		public <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> entityCallBack) {
			addInstruction(s -> {
				BlockEntity be = s.getWorld().getBlockEntity(position);
				if (beType.isInstance(be))
					entityCallBack.accept(beType.cast(be));
			});
		}

		@Override
		public <T extends BlockEntity> void modifyBlockEntityNBT(Selection selection, Class<T> beType, Consumer<CompoundTag> consumer) {
			addInstruction(s -> selection.forEach(pos -> {
				BlockEntity be = s.getWorld().getBlockEntity(pos);
				if (!beType.isInstance(be))
					return;
				HolderLookup.Provider registries = s.getWorld().registryAccess();
				CompoundTag tag = be.saveWithFullMetadata(registries);
				consumer.accept(tag);
				be.loadWithComponents(tag, registries);
			}));
		}

		@Override
		public ElementLink<EntityElement> createEntity(Function<Level, Entity> factory) {
			ElementLink<EntityElement> link = new ElementLink<>(EntityElement.class);
			addInstruction(s -> {
				PonderLevel level = s.getWorld();
				Entity entity = factory.apply(level);
				level.addFreshEntity(entity);
				EntityElementImpl element = new EntityElementImpl(entity);
				s.addElement(element);
				s.linkElement(element, link);
			});
			return link;
		}

		@Override
		public void modifyEntity(ElementLink<EntityElement> link, Consumer<Entity> entityCallBack) {
			addInstruction(s -> {
				EntityElement element = s.resolve(link);
				if (element != null)
					element.ifPresent(entityCallBack);
			});
		}

		@Override
		public <T extends Entity> void modifyEntities(Class<T> entityClass, Consumer<T> entityCallBack) {
			addInstruction(s -> s.getWorld().getEntitiesOfClass(entityClass, new AABB(-1.0E6, -1.0E6, -1.0E6, 1.0E6, 1.0E6, 1.0E6))
					.forEach(entityCallBack));
		}

		@Override
		public HolderLookup.Provider getHolderLookupProvider() {
			return scene.getWorld().registryAccess();
		}
	}

	public class PonderOverlayInstructions implements OverlayInstructions {
		@Override
		public TextElementBuilder showText(int duration) {
			TextWindowElement element = new TextWindowElement(duration, null);
			addInstruction(s -> s.addElement(element));
			return element;
		}

		@Override
		public TextElementBuilder showOutlineWithText(Selection selection, int duration) {
			TextWindowElement element = new TextWindowElement(duration, selection);
			addInstruction(s -> s.addElement(element));
			return element;
		}

		@Override
		public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
			InputWindowElement element = new InputWindowElement(sceneSpace, direction, duration);
			addInstruction(s -> s.addElement(element));
			return element;
		}

		/**
		 * Draws nothing in this stub; Ponder outlines the selection in that colour for the
		 * duration.
		 */
		@Override
		public void showOutline(PonderPalette color, Object slot, Selection selection, int duration) {
		}
	}

	public class PonderEffectInstructions implements EffectInstructions {
		/**
		 * All cycles run within one step here, where Ponder spreads them over that many ticks;
		 * fractions carry over, so 0.5 per cycle for 4 cycles gives 2 particles.
		 */
		@Override
		public void emitParticles(Vec3 location, ParticleEmitter emitter, float amountPerCycle, int cycles) {
			addInstruction(s -> {
				float pending = 0;
				for (int cycle = 0; cycle < cycles; cycle++) {
					pending += amountPerCycle;
					for (; pending >= 1; pending--)
						emitter.create(s.getWorld(), location.x, location.y, location.z);
				}
			});
		}

		@Override
		public ParticleEmitter simpleParticleEmitter(ParticleOptions data, Vec3 motion) {
			return (world, x, y, z) -> world.addParticle(data, x, y, z, motion.x, motion.y, motion.z);
		}

		/**
		 * Both indicate calls do nothing here; Ponder shows a particle effect at the block.
		 */
		@Override
		public void indicateRedstone(BlockPos pos) {
		}

		@Override
		public void indicateSuccess(BlockPos pos) {
		}
	}
}
