// Stand-in for Ponder's SceneBuilder: records the steps of a scene; nothing is drawn.
package net.createmod.ponder.api.scene;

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
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Splits a scene's steps into world, overlay and effect instruction groups, next to scene-wide
 * settings such as title, base plate, scale, vertical offset, camera turn and idle time;
 * addInstruction takes a ready instruction or a callback run on the scene.
 */
public interface SceneBuilder {
	PonderScene getScene();

	WorldInstructions world();

	OverlayInstructions overlay();

	EffectInstructions effects();

	void title(String sceneId, String title);

	void configureBasePlate(int xOffset, int zOffset, int basePlateSize);

	void scaleSceneView(float factor);

	void setSceneOffsetY(float yOffset);

	void showBasePlate();

	void idle(int ticks);

	void idleSeconds(int seconds);

	void rotateCameraY(float degrees);

	void markAsFinished();

	void addInstruction(PonderInstruction instruction);

	void addInstruction(Consumer<PonderScene> callback);

	interface WorldInstructions {
		void showSection(Selection selection, Direction fadeInDirection);

		void hideSection(Selection selection, Direction fadeOutDirection);

		void setBlock(BlockPos pos, BlockState state, boolean spawnParticles);

		void setBlocks(Selection selection, BlockState state, boolean spawnParticles);

		void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean spawnParticles);

		void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean spawnParticles);

		void destroyBlock(BlockPos pos);

		void incrementBlockBreakingProgress(BlockPos pos);

		void toggleRedstonePower(Selection selection);

		<T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> entityCallBack);

		<T extends BlockEntity> void modifyBlockEntityNBT(Selection selection, Class<T> beType, Consumer<CompoundTag> consumer);

		ElementLink<EntityElement> createEntity(Function<Level, Entity> factory);

		void modifyEntity(ElementLink<EntityElement> link, Consumer<Entity> entityCallBack);

		<T extends Entity> void modifyEntities(Class<T> entityClass, Consumer<T> entityCallBack);

		HolderLookup.Provider getHolderLookupProvider();
	}

	interface OverlayInstructions {
		TextElementBuilder showText(int duration);

		TextElementBuilder showOutlineWithText(Selection selection, int duration);

		InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration);

		void showOutline(PonderPalette color, Object slot, Selection selection, int duration);
	}

	interface EffectInstructions {
		void emitParticles(Vec3 location, ParticleEmitter emitter, float amountPerCycle, int cycles);

		ParticleEmitter simpleParticleEmitter(ParticleOptions data, Vec3 motion);

		void indicateRedstone(BlockPos pos);

		void indicateSuccess(BlockPos pos);
	}
}
