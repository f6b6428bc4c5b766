package io.github.priteto.createlanterns.client.title;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.compat.Cosmonautics;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;

import org.lwjgl.opengl.GL11;

/**
 * Textures the title screen's homeworlds are drawn with.
 *
 * When Create Cosmonautics is installed and has a planet texture for a
 * homeworld, that texture is copied off the GPU and shrunk to a square face.
 * Otherwise the homeworld is painted from its world file (or its grounds'
 * colours) in the background, the way Create Cosmonautics paints planets.
 *
 * Create Cosmonautics is reached only by reflection, so a missing or changed
 * class only turns the copying off.
 */
@EventBusSubscriber(modid = "createlanterns", value = Dist.CLIENT)
public final class PlanetTextures {

	/** The longest side a homeworld's face is kept at. */
	static final int SIDE = 256;

	/** Copied textures outside these sides are not copied. */
	static final int SMALLEST = 16, LARGEST = 2048;

	/** A copied Cosmonautics texture, with the texture it came from and its commonest colour. */
	private record Copy(ResourceLocation source, @Nullable Texture texture, int commonest) {}

	/** A homeworld painted without Cosmonautics' own texture, with the look it was painted with. */
	private record Painted(Texture texture, PlanetPaint.Look look) {}

	/** The copy last made for each homeworld. */
	private static final Map<Homeworld, Copy> COPIES = new HashMap<>();

	/** The finished paintings, uploaded on the render thread. */
	private static final Map<Homeworld, Painted> PAINTED = new ConcurrentHashMap<>();

	/** Paintings still underway on the background executor. */
	private static final Map<Homeworld, CompletableFuture<PlanetPaint.Face>> PAINTING = new ConcurrentHashMap<>();

	/** Each homeworld's dimension key, made once. */
	private static final Map<Homeworld, ResourceKey<Level>> DIMENSIONS = new HashMap<>();

	/** Whether a world has been joined; Cosmonautics only knows its planets after that. */
	private static boolean joined;

	/** Set once copying failed; nothing is copied after that. */
	private static boolean failed;

	/** Set once painting failed; nothing is painted after that. */
	private static boolean paintingFailed;

	/** The last world border size seen in a level, or NaN before any. */
	private static double border = Double.NaN;

	private PlanetTextures() {}

	@SubscribeEvent
	static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
		joined = true;

		// Cleared so that no size from an earlier world is used before the first tick in this one.
		border = Double.NaN;

		// Copies from an earlier session may no longer match what Cosmonautics shows
		for (Homeworld homeworld : List.copyOf(COPIES.keySet())) {
			drop(homeworld);
		}

		// Started now, so the title screen seldom has to wait on a painting later.
		paintAhead();
	}

	@SubscribeEvent
	static void onClientTick(ClientTickEvent.Post event) {
		Level level = Minecraft.getInstance().level;
		if (level != null) {
			// Read only while a level exists, so the last size seen stays after the world is left.
			border = level.getWorldBorder().getSize();
		}
	}

	/** Starts painting every kept homeworld that is not painted yet, in the background. */
	public static void paintAhead() {
		if (Cosmonautics.installed() && !paintingFailed) {
			try {
				for (Homeworld homeworld : Homeworlds.kept()) {
					if (!PAINTED.containsKey(homeworld)) {
						// A painting already underway is reused, since painting() keeps one future
						// per homeworld.
						painting(homeworld);
					}
				}
			} catch (RuntimeException e) {
				CreateLanterns.LOGGER.warn("The title screen's homeworlds could not start painting ahead ({}). They paint when the title screen first needs them.", e.toString());
			}
		}
	}

	private static CompletableFuture<PlanetPaint.Face> painting(Homeworld homeworld) {
		// computeIfAbsent on the concurrent map makes one background job per homeworld, even if
		// this is called twice before the job ends.
		return PAINTING.computeIfAbsent(homeworld, kept ->
				CompletableFuture.supplyAsync(() -> PlanetPaint.paint(kept, sampler(kept)), Util.backgroundExecutor()));
	}

	/** Samples the homeworld's own world file when the mod ships one, and its grounds' colours otherwise. */
	static PlanetPaint.Sampler sampler(Homeworld homeworld) {
		try {
			// ModList can be null here, and then the grounds' colours are used.
			IModFileInfo mod = ModList.get() == null ? null : ModList.get().getModFileById("createlanterns");
			if (mod != null) {
				Path file = mod.getFile().findResource("data", "createlanterns", "universe_planets", homeworld.world() + ".json");

				// Without a shipped world file this falls through to the grounds' colours below.
				if (Files.isRegularFile(file)) {
					return PlanetPaint.sampler(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
				}
			}
		} catch (IOException | RuntimeException e) {
			CreateLanterns.LOGGER.warn("{}'s world file could not be read for the title screen ({}). Its grounds' own colours paint it.", homeworld.world(), e.toString());
		}
		return PlanetPaint.sampler(homeworld);
	}

	/** The texture a homeworld is drawn with: the copy when there is one, else the painting, else null. */
	@Nullable
	static AbstractTexture of(Homeworld homeworld) {
		Copy copy = COPIES.get(homeworld);
		// A copy without a texture was tried and rejected, so the painting is used instead.
		if (copy != null && copy.texture() != null) {
			return copy.texture();
		}
		Painted painted = painted(homeworld);
		return painted == null ? null : painted.texture();
	}

	/** The homeworld's painting, waiting for it if it is still underway. */
	@Nullable
	private static Painted painted(Homeworld homeworld) {
		if (!Cosmonautics.installed() || paintingFailed) {
			return null;
		}

		Painted painted = PAINTED.get(homeworld);
		if (painted != null) {
			return painted;
		}

		try {
			// Blocks the calling thread until the background painting ends; the upload below runs
			// on this thread, not the executor. A failure inside the painting arrives here wrapped
			// in a RuntimeException.
			PlanetPaint.Face face = painting(homeworld).join();
			// Once uploaded, the painting lives only in PAINTED.
			PAINTING.remove(homeworld);
			painted = new Painted(new Texture(face.pixels(), SIDE), face.look());
			PAINTED.put(homeworld, painted);
			return painted;
		} catch (RuntimeException | LinkageError e) {
			// One failure turns painting off for the rest of the run and frees every uploaded
			// painting.
			paintingFailed = true;
			CreateLanterns.LOGGER.warn("The title screen's homeworlds could not be painted the way Create Cosmonautics paints planets ({}). They keep their block faces.", e.toString());

			for (Homeworld kept : List.copyOf(PAINTED.keySet())) {
				dropPainted(kept);
			}
			PAINTING.clear();
			return null;
		}
	}

	public static int shown() {
		int shown = 0;
		// Only usable copies count; rejected ones are kept with a null texture.
		for (Copy copy : COPIES.values()) {
			if (copy.texture() != null) {
				shown++;
			}
		}
		return shown;
	}

	public static int painted() {
		return PAINTED.size();
	}

	public static int commonest(Homeworld homeworld) {
		Copy copy = COPIES.get(homeworld);
		// -1 when there is no usable copy.
		return copy == null || copy.texture() == null ? -1 : copy.commonest();
	}

	/** The look the homeworld was painted with, or null when it is not painted. */
	@Nullable
	public static PlanetPaint.Look paintedLook(Homeworld homeworld) {
		Painted painted = PAINTED.get(homeworld);
		return painted == null ? null : painted.look();
	}

	public static double border() {
		return border;
	}

	public static boolean speckled() {
		return PlanetPaint.speckled(border);
	}

	/** How many of these homeworlds Cosmonautics has a loaded texture for. */
	public static int held(List<Homeworld> homeworlds) {
		int held = 0;
		Object universe = universe();
		Map<?, ?> known = known();

		for (Homeworld homeworld : homeworlds) {
			if (source(homeworld, universe, known) != null) {
				held++;
			}
		}
		return held;
	}

	/** Brings the copies in line with the textures Cosmonautics now has for these homeworlds. */
	static void refresh(List<Homeworld> homeworlds) {
		if (failed) {
			return;
		}

		try {
			// While the border is speckled, universe and known stay null, so every source is null
			// and every existing copy is dropped in favour of the painting.
			boolean clear = !PlanetPaint.speckled(border);
			Object universe = clear ? universe() : null;
			Map<?, ?> known = clear ? known() : null;

			// At most one texture is copied per call
			boolean copied = false;

			for (Homeworld homeworld : homeworlds) {
				ResourceLocation source = source(homeworld, universe, known);
				Copy copy = COPIES.get(homeworld);

				// A copy always has a non-null source, so a kept copy whose source has vanished is
				// dropped here. A rejected copy stays under its source and is not retried until
				// the source changes.
				if (copy == null || !copy.source().equals(source)) {
					if (copy != null) {
						drop(homeworld);
					}

					// A homeworld passed over here, because another was already copied, has had
					// its old copy dropped and is copied on a later call.
					if (source != null && !copied) {
						copied = true;
						copy = copy(source);
						COPIES.put(homeworld, copy);

						// A usable copy replaces the painting
						if (copy.texture() != null) {
							dropPainted(homeworld);
						}
					}
				}
			}
		} catch (RuntimeException | LinkageError e) {
			// Permanent: no copying is tried again in this run.
			failed = true;
			CreateLanterns.LOGGER.warn("Create Cosmonautics' planet textures could not be copied for the title screen ({}). The homeworlds keep the look painted for them.", e.toString());

			for (Homeworld homeworld : List.copyOf(COPIES.keySet())) {
				drop(homeworld);
			}
		}
	}

	/** Cosmonautics' client universe, once a world was joined. */
	@Nullable
	private static Object universe() {
		// Before a world is joined, Cosmonautics knows no planets.
		if (!joined || !Bridge.BRIDGE_READY) {
			return null;
		}
		return Bridge.call(Bridge.UNIVERSE, null);
	}

	/** Cosmonautics' render data by planet id, once a world was joined. */
	@Nullable
	private static Map<?, ?> known() {
		return joined && Bridge.BRIDGE_READY && Bridge.read(Bridge.KNOWN) instanceof Map<?, ?> known ? known : null;
	}

	/** The texture Cosmonautics has loaded for the homeworld's planet, or null. */
	@Nullable
	private static ResourceLocation source(Homeworld homeworld, @Nullable Object universe, @Nullable Map<?, ?> known) {
		if (universe == null || known == null) {
			return null;
		}

		// The dimension key is built once per homeworld, in this mod's namespace.
		ResourceKey<Level> dimension = DIMENSIONS.computeIfAbsent(homeworld, kept ->
				ResourceKey.create(Registries.DIMENSION, CreateLanterns.id(kept.world())));

		Object planet = Bridge.call(Bridge.PLANET, universe, dimension);
		// Any reflective failure comes back as null, which reads as no texture.
		if (planet == null || !(Bridge.call(Bridge.ID, planet) instanceof Integer id)) {
			return null;
		}

		// Render data is keyed by the planet's Integer id, and the pair's right side holds the
		// prepared texture.
		if (!(known.get(id) instanceof Pair<?, ?> entry) || entry.right() == null) {
			return null;
		}
		if (!(Bridge.call(Bridge.TEXTURE, entry.right()) instanceof ResourceLocation location)) {
			return null;
		}

		// Only a texture that is actually loaded is worth copying
		AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(location, null);
		// An unregistered location gives null, and the missing-texture placeholder is not worth
		// copying either.
		return texture == null || texture == MissingTextureAtlasSprite.getTexture() ? null : location;
	}

	/** The source texture downloaded from the GPU and shrunk to a square face, with its commonest colour. */
	private static Copy copy(ResourceLocation source) {
		AbstractTexture from = Minecraft.getInstance().getTextureManager().getTexture(source, null);
		if (from == null) {
			return new Copy(source, null, -1);
		}

		// The size queries and the download below read whatever texture is bound, so this bind
		// must come first.
		GlStateManager._bindTexture(from.getId());
		int width = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
		int height = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
		// For example, 8×512 or 4096×4096 is rejected, and the homeworld keeps its painting.
		if (Math.min(width, height) < SMALLEST || Math.max(width, height) > LARGEST) {
			return new Copy(source, null, -1);
		}

		int[] pixels;
		// try-with-resources frees the native image once its pixels are read out.
		try (NativeImage image = new NativeImage(width, height, true)) {
			image.downloadTexture(0, false);
			pixels = image.getPixelsRGBA();
		}

		int side = PlanetMap.side(width, height, SIDE);
		int[] face = PlanetMap.shrink(pixels, width, height, side);

		// A face PlanetMap.seen rejects is stored without a texture, so the painting stays.
		if (!PlanetMap.seen(face)) {
			return new Copy(source, null, -1);
		}
		return new Copy(source, new Texture(face, side), PlanetMap.rgb(PlanetMap.commonest(face)));
	}

	private static void drop(Homeworld homeworld) {
		Copy copy = COPIES.remove(homeworld);
		if (copy != null && copy.texture() != null) {
			copy.texture().releaseId();
		}
	}

	private static void dropPainted(Homeworld homeworld) {
		Painted painted = PAINTED.remove(homeworld);
		if (painted != null) {
			painted.texture().releaseId();
		}
	}

	/** A square face uploaded with a full mipmap chain, each level shrunk from the one before. */
	private static final class Texture extends AbstractTexture {

		Texture(int[] face, int side) {
			// A side of 256 gives 9 levels (256 down to 1). A side of 192 gives 7 levels, stopping
			// at 3, the first odd side.
			int levels = Integer.numberOfTrailingZeros(side) + 1;
			TextureUtil.prepareImage(getId(), levels - 1, side, side);

			int[] level = face;
			for (int step = 0; step < levels; step++) {
				int size = side >> step;
				if (step > 0) {
					// size * 2 is the previous level's side, which is halved into this one.
					level = PlanetMap.shrink(level, size * 2, size * 2, size);
				}

				NativeImage image = new NativeImage(size, size, false);
				for (int y = 0; y < size; y++) {
					for (int x = 0; x < size; x++) {
						// Row-major: the pixel at (x, y) is at y * size + x.
						image.setPixelRGBA(x, y, level[y * size + x]);
					}
				}

				// Uploaded with auto-close, which frees the image
				image.upload(step, 0, 0, 0, 0, size, size, false, true, true, true);
			}
		}

		/**
		 * Everything is uploaded in the constructor; there is nothing to load from resources.
		 */
		@Override
		public void load(ResourceManager manager) {

		}
	}

	/** Create Cosmonautics' client classes, reached by reflection. */
	private static final class Bridge {
		private static final String API = "dev.devce.rocketnautics.";

		@Nullable
		static final Method UNIVERSE, PLANET, ID, TEXTURE;
		@Nullable
		static final Field KNOWN;

		static final boolean BRIDGE_READY;

		static {
			Method universe = null, planet = null, id = null, texture = null;
			Field known = null;
			boolean reached = false;

			if (Cosmonautics.installed()) {
				try {
					ClassLoader loader = PlanetTextures.class.getClassLoader();

					// false: the class is looked up without running its static initialiser.
					Class<?> handler = Class.forName(API + "client.DeepSpaceHandler", false, loader);

					universe = handler.getMethod("getUniverse");
					// Each class is reached through the return type of the method before it, so
					// only two class names are needed.
					planet = universe.getReturnType().getMethod("getPlanetByDimension", ResourceKey.class);
					id = planet.getReturnType().getMethod("id");

					texture = Class.forName(API + "client.PreparedTexture", false, loader).getMethod("getId");
					// The render data table is private
					known = handler.getDeclaredField("KNOWN_RENDER_DATA");
					known.setAccessible(true);
					reached = true;
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					CreateLanterns.LOGGER.warn("Create Cosmonautics' planet textures could not be reached. The title screen's homeworlds keep the look painted for them", e);
				}
			}

			UNIVERSE = universe;
			PLANET = planet;
			ID = id;
			TEXTURE = texture;
			KNOWN = known;
			// True only when every method and the field were found.
			BRIDGE_READY = reached;
		}

		@Nullable
		static Object call(@Nullable Method method, @Nullable Object on, Object... args) {
			if (method == null) {
				return null;
			}
			try {
				// A failure inside the called method is also swallowed and gives null.
				return method.invoke(on, args);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				return null;
			}
		}

		@Nullable
		static Object read(@Nullable Field field) {
			if (field == null) {
				return null;
			}
			try {
				// Static field, so no instance is passed.
				return field.get(null);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				return null;
			}
		}
	}
}
