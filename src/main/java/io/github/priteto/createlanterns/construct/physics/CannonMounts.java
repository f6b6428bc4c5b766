package io.github.priteto.createlanterns.construct.physics;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import io.github.priteto.createlanterns.CreateLanterns;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The pieces of Create Big Cannons a moving construct is bound to meet: the
 * mount that holds a cannon and what that mount held.
 *
 * <p>Everything here is reached by reflection, so Big Cannons stays an optional
 * dependency.
 */
final class CannonMounts {

	/**
	 * Every lookup below is gated on this namespace, both for loading the classes and for telling
	 * Big Cannons blocks and entities apart.
	 */
	private static final String MOD_ID = "createbigcannons";

	@Nullable
	private static final Class<?> MOUNT;
	@Nullable
	private static final Method CONTROLLER_POS;
	@Nullable
	private static final Method MARK_FOR_REASSEMBLY;

	/** Method lookups, cached per class. */
	private static final ClassValue<Method> GET_CONTRAPTION = finder("getContraption");
	private static final ClassValue<Method> GET_CONTROLLER = finder("getController");

	static {
		Class<?> mount = null;
		Method controllerPos = null;
		Method reassemble = null;

		// The classes are looked up only when Big Cannons is loaded. Otherwise all three fields
		// stay null, and every method below answers null, false or the state unchanged.
		if (ModList.get() != null && ModList.get().isLoaded(MOD_ID)) {
			try {
				mount = Class.forName("rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption$Block");
				controllerPos = mount.getMethod("getControllerBlockPos");
				reassemble = mount.getMethod("markForReassembly");
			} catch (ReflectiveOperationException | RuntimeException e) {
				// Catch things other than the not-found ones too, so any failure only disables the copying.
				CreateLanterns.LOGGER.warn("Create Big Cannons is installed but its cannon mounts could not be reached. "
						+ "Cannons on a construct will not be copied", e);
				// Clearing the mount alone turns everything off. Each entry point checks MOUNT
				// before it uses either method, so a half-filled lookup is never invoked.
				mount = null;
			}
		}

		MOUNT = mount;
		CONTROLLER_POS = controllerPos;
		MARK_FOR_REASSEMBLY = reassemble;
	}

	private CannonMounts() {
	}

	/**
	 * Lookups are cached per concrete class. A class without the named public no-argument method
	 * gives null instead of throwing.
	 */
	private static ClassValue<Method> finder(String name) {
		return new ClassValue<>() {
			@Override
			protected Method computeValue(Class<?> type) {
				try {
					return type.getMethod(name);
				} catch (NoSuchMethodException e) {
					return null;
				}
			}
		};
	}

	/**
	 * Any failure gives null: a missing method, an inaccessible one, or an exception thrown by the
	 * call itself. Callers only have to test the result.
	 */
	@Nullable
	private static Object call(ClassValue<Method> method, Object on) {
		Method found = method.get(on.getClass());
		if (found == null)
			return null;
		try {
			return found.invoke(on);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/** Whether this block entity is a Big Cannons mount. */
	static boolean is(@Nullable BlockEntity blockEntity) {
		// isInstance is false for null, so a null block entity simply is not a mount.
		return MOUNT != null && MOUNT.isInstance(blockEntity);
	}

	/**
	 * The living cannon a mount is holding, or null.
	 */
	@Nullable
	static AbstractContraptionEntity mounted(@Nullable BlockEntity blockEntity) {
		if (!is(blockEntity))
			return null;
		// A cannon entity that is no longer alive counts as no cannon.
		return call(GET_CONTRAPTION, blockEntity) instanceof AbstractContraptionEntity cannon && cannon.isAlive()
				? cannon : null;
	}

	/**
	 * The position of the mount that controls a Big Cannons cannon, if it is one.
	 *
	 * <p>The entity is checked to belong to Big Cannons first, so the method names
	 * can never be asked of something else.
	 */
	@Nullable
	static BlockPos findMountPos(AbstractContraptionEntity entity) {
		if (MOUNT == null || CONTROLLER_POS == null)
			return null;
		if (!BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals(MOD_ID))
			return null;

		Object controller = call(GET_CONTROLLER, entity);
		// This also rejects a null controller, because isInstance is false for null.
		if (!MOUNT.isInstance(controller))
			return null;

		try {
			return CONTROLLER_POS.invoke(controller) instanceof BlockPos pos ? pos : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Has the cannon write out what it holds; a failure is only logged.
	 */
	static void keepLoaded(Contraption cannon, HolderLookup.Provider registries) {
		try {
			cannon.writeNBT(registries, false);
		} catch (RuntimeException e) {
			CreateLanterns.LOGGER.warn("Could not read what a cannon holds. Copying it as it was assembled", e);
		}
	}

	/**
	 * The state of a Big Cannons block with its assembly power switched off.
	 */
	static BlockState stopped(BlockState state) {
		return theirs(state) ? off(state, ASSEMBLY_POWERED) : state;
	}

	/**
	 * The state of a Big Cannons block no longer marked as assembled.
	 */
	static BlockState laid(BlockState state) {
		return theirs(state) ? off(state, ASSEMBLED) : state;
	}

	/**
	 * Drops the keys only an assembled mount keeps from a Big Cannons block's data.
	 */
	static void clearAssembledSettings(BlockState state, @Nullable CompoundTag data) {
		if (data == null || !theirs(state))
			return;
		for (String key : ASSEMBLED_ONLY_KEYS)
			data.remove(key);
	}

	/**
	 * These keys are removed only from Big Cannons blocks. Data of other blocks is left alone.
	 */
	private static final List<String> ASSEMBLED_ONLY_KEYS = List.of("AnimateTicks", "RenderedBlocks");

	private static boolean theirs(BlockState state) {
		return MOUNT != null
				&& BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals(MOD_ID);
	}

	private static final String ASSEMBLY_POWERED = "assembly_powered";
	private static final String ASSEMBLED = "assembled";

	/**
	 * The flag is matched by name rather than by property object, because the Big Cannons property
	 * classes are never linked here. A block without such a flag comes back unchanged.
	 */
	private static BlockState off(BlockState state, String name) {
		for (Property<?> property : state.getProperties()) {
			if (property instanceof BooleanProperty flag && flag.getName().equals(name))
				return state.setValue(flag, false);
		}
		return state; // no such flag on this block
	}

	/**
	 * Puts a mount that came in from a block-entity summon back to the job of
	 * taking up a cannon.
	 */
	static void reassemble(@Nullable BlockEntity blockEntity) {
		if (!is(blockEntity) || MARK_FOR_REASSEMBLY == null)
			return;
		try {
			MARK_FOR_REASSEMBLY.invoke(blockEntity);
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateLanterns.LOGGER.warn("Could not get a summoned cannon mount to take up its cannon", e);
		}
	}
}
