package io.github.priteto.createlanterns.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.GLConfig;
import io.github.priteto.createlanterns.client.title.MenuMods;
import io.github.priteto.createlanterns.client.title.TitleWidgets;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The animated title logo: the timing of its animation and where it sits on the screen.
 */
public final class TitleLogo {

	/**
	 * The whole animation as one tall strip, with each frame a patch of it.
	 */
	public static final ResourceLocation TEXTURE = CreateLanterns.id("textures/gui/title/createlanterns.png");

	public static final int WIDTH = 144;
	public static final int HEIGHT = 96;
	public static final int FRAMES = 40;

	/** The height of the strip holding every frame. */
	public static final int STRIP_HEIGHT = HEIGHT * FRAMES;

	/*
	 * Where the art sits inside a frame. One box describes every frame.
	 */
	public static final int ART_LEFT = 5;
	public static final int ART_TOP = 8;
	public static final int ART_RIGHT = 143;
	public static final int ART_BOTTOM = 92;

	/**
	 * The art box is 138 wide and 84 high.
	 */
	public static final int ART_WIDTH = ART_RIGHT - ART_LEFT;
	public static final int ART_HEIGHT = ART_BOTTOM - ART_TOP;

	/**
	 * Where the splash goes relative to a frame, in frame pixels.
	 */
	public static final int SPLASH_X = 170;
	public static final int SPLASH_Y = 60;

	/**
	 * The y the game's own title logo is drawn at.
	 */
	public static final int GAME_Y = 30;

	/** Offset from the logo's y to the centre of the art. */
	public static final int MIDDLE = 22;

	/**
	 * How far above the logo's y the art may start.
	 */
	public static final int ABOVE = 26;
	/**
	 * The floor never sits less than 64 below the logo's y, unless the first row or the screen
	 * edge cuts it off.
	 */
	public static final int BELOW = 64;
	public static final int EDGE = 4;

	/**
	 * The gap kept between the art and a row or bar next to it.
	 */
	public static final int GAP = 4;

	/** The margin added below the floor to get the button band. */
	public static final int SIDE = 4;

	/**
	 * Where the title screen's first row is assumed to be, below a quarter of the screen height.
	 */
	public static final int FIRST_ROW = 32;

	/**
	 * The game's splash position: {@code centre + 123} across and {@code 69} down.
	 */
	public static final int GAME_SPLASH_X = 123;
	public static final int GAME_SPLASH_Y = 69;

	/** How far down from the splash position the splash reaches, in frame pixels. */
	public static final int SPLASH_REACH = 31;

	public static final int CLEAR = 6;
	public static final int TEXT_PADDING = 4;

	/**
	 * Stands for no row at all; any real row wins over it in the {@code min}.
	 */
	public static final int NO_ROW = Integer.MAX_VALUE;

	/**
	 * How long each frame shows, in milliseconds.
	 */
	private static final int[] DURATIONS = {
			200, 60, 60, 60, 60, 60, 60, 60, 60, 60,
			200, 60, 60, 60, 60, 60, 60, 60, 60, 60,
			200, 60, 60, 60, 60, 60, 60, 60, 60, 60,
			200, 60, 60, 60, 60, 60, 60, 60, 60, 60
	};

	/** The length of the whole animation, in milliseconds. */
	public static final int LOOP = loop();

	/** Slack for comparing floating-point pixel positions. */
	private static final double EPSILON = 1.0e-6;

	@Nullable
	private static Layout last;

	/** The pose stack of the frame {@link #last} was recorded on. */
	@Nullable
	private static PoseStack lastPose;

	/** Whether {@link #last} was recorded while the title screen was actually on top. */
	private static boolean lastOnTitle;

	/**
	 * -1 until a frame has been drawn, and again after forget().
	 */
	private static int lastFrame = -1;

	/**
	 * NaN until a frame has been drawn, and again after forget().
	 */
	private static float lastAlpha = Float.NaN;

	/**
	 * A bit for every animation frame that has been drawn.
	 */
	private static long framesSeen;

	/**
	 * How many times the game's splash was moved onto the logo.
	 */
	private static long gameSplashes;

	/** How many times Fancy Menu's splash was moved onto the logo. */
	private static long fancyMenuSplashes;

	/**
	 * Where Fancy Menu's splash was last placed.
	 */
	private static float fancyMenuSplashX = Float.NaN;
	/**
	 * NaN until Fancy Menu's splash has been placed.
	 */
	private static float fancyMenuSplashY = Float.NaN;

	private TitleLogo() {
	}

	/** Whether the logo should be drawn at all. */
	public static boolean shown() {
		return GLConfig.CLIENT.settings().titleLogo();
	}

	/** The logo when it is shown, {@code game} when it is not. */
	public static ResourceLocation logo(ResourceLocation game) {
		return shown() ? TEXTURE : game;
	}

	/**
	 * Valid only for frames 0 to FRAMES - 1. Any other index throws.
	 */
	public static int duration(int frame) {
		return DURATIONS[frame];
	}

	/** Which frame an instant belongs to, wrapping with the animation. */
	public static int frame(long millis) {
		long time = Math.floorMod(millis, LOOP);
		int frame = 0;
		long end = DURATIONS[0];

		// The guard stops at the last frame, so a time rounding up to the loop's end cannot index
		// past the table. floorMod keeps negative instants in range. With a loop of 2960, an
		// instant of 3210 wraps to 250, which falls in frame 1 (frame 0 ends at 200, frame 1 at
		// 260).
		while (time >= end && frame < FRAMES - 1) {
			end += DURATIONS[++frame];
		}

		return frame;
	}

	/**
	 * The highest the art may start: not far above the logo's y, clear of the screen edge and
	 * of a bar stuck to the top, snapped down to a whole physical pixel.
	 *
	 * @param bar The measured bottom of the panel stuck to the top edge, or zero
	 */
	public static double top(
			double scale,
			int gameY,
			double bar
	) {
		// The epsilon keeps an edge that is already on a physical pixel from stepping up a pixel
		// through rounding error. At scale 2.5 with a bar ending at 10.3, the limit is 14.3, which
		// is 35.75 physical pixels; that ceils to 36, giving 14.4.
		return Math.ceil(Math.max(gameY - ABOVE, Math.max(EDGE, bar + GAP)) * scale - EPSILON) / scale;
	}

	/**
	 * The lowest the art may reach: clear of the first row and, unless the screen scrolls,
	 * of the bottom edge.
	 */
	public static double floor(
			int screenHeight,
			double scale,
			int gameY,
			int firstRow,
			double bar,
			boolean scrolling
	) {
		// A first row at or above the logo's y is ignored. NO_ROW lands here as an effectively
		// unbounded floor.
		double lowest = Math.min(
				firstRow > gameY
						? firstRow - GAP
						: Double.MAX_VALUE, scrolling ? Double.MAX_VALUE : screenHeight - EDGE
		);
		// The floor leaves at least room for the art below the top, unless the first row or the
		// bottom edge cuts it off. At gameY 30 with no bar, it is max(94, 4 + 84) = 94 before that
		// cut.
		return Math.min(Math.max(gameY + BELOW, top(scale, gameY, bar) + ART_HEIGHT), lowest);
	}

	/**
	 * The row the layout assumes for the title screen's buttons.
	 */
	public static int gameFirstRow(int screenHeight) {
		// Integer division, so a height of 240 gives 92.
		return screenHeight / 4 + FIRST_ROW;
	}

	/** Where the logo goes in a window of the given size, assuming the default first row. */
	public static Layout layout(int screenWidth, int screenHeight, double scale, int gameY) {
		return layout(
				screenWidth / 2.0D,
				screenWidth,
				screenHeight,
				scale,
				gameY,
				gameFirstRow(screenHeight)
		);
	}

	/**
	 * Where the logo goes. The scale is searched for as a whole number of physical pixels
	 * per art pixel, falling back to whatever fits when none does.
	 *
	 * @param centre  The x the logo is centred on, which is also where the splash tracks it
	 * @param firstRow The highest row anything widget-like occupies, or {@link #NO_ROW}
	 */
	public static Layout layout(
			double centre,
			int screenWidth,
			int screenHeight,
			double scale,
			int gameY,
			int firstRow
	) {
		return layout(centre, screenWidth, screenHeight, scale, gameY, firstRow, 0, false);
	}

	public static Layout layout(
			double centre,
			int screenWidth,
			int screenHeight,
			double scale,
			int gameY,
			int firstRow,
			double barBottom,
			boolean scrolling
	) {
		double top = top(scale, gameY, barBottom);
		double floor = floor(screenHeight, scale, gameY, firstRow, barBottom, scrolling);

		/*
		 * The room between the top and the floor, and across the screen less its margins.
		 */
		double room = Math.max(1.0D, floor - top);
		double across = Math.max(1, screenWidth - GAP - EDGE);

		double fit = 0.0D;
		// At gui scale 3 on a 320 by 240 screen, the floor is min(94, 92 - 4) = 88 and the room is
		// 84. Three physical pixels per art pixel (fit 1) just fits the 84-high art.
		int wanted = (int) Math.floor(scale + EPSILON);

		/* Prefer the largest scale that draws each art pixel as whole physical pixels. */
		for (int pixels = wanted; pixels >= 1; pixels--) {
			double tried = pixels / scale;

			// The epsilon lets an exact fit like that one pass.
			if (ART_HEIGHT * tried > room + EPSILON || ART_WIDTH * tried > across + EPSILON) {
				continue;
			}

			fit = tried;
			break;
		}

		/* Too small for a whole pixel to fit - fit the room exactly. */
		if (fit == 0.0D)
			fit = Math.min(room / ART_HEIGHT, across / ART_WIDTH);

		double frameHeight = ART_HEIGHT * fit;

		/* Centre the art on the logo's line, then snap its top to a physical pixel inside the room. */
		double y = Math.clamp(gameY + MIDDLE - frameHeight / 2.0D, top, Math.max(top, floor - frameHeight));
		// The floor cap comes before the top bound, so when the two conflict the top wins.
		double pixelY = Math.round(y * scale);
		pixelY = Math.min(pixelY, Math.floor((floor - frameHeight) * scale + EPSILON));
		pixelY = Math.max(pixelY, Math.ceil(top * scale - EPSILON));
		// pixelY is the art's top. Subtracting the art's inset gives the frame's top. In the
		// example, y becomes 12 / 3 - 8 = -4.
		y = pixelY / scale - ART_TOP * fit;

		/*
		 * Snap the x too, and place the splash from the snapped position so the two stay
		 * aligned.
		 */
		double x = Math.round((centre - (ART_LEFT + ART_RIGHT) * fit / 2.0D) * scale) / scale;

		// The splash is placed from the snapped x and y so it moves in whole pixels with the art.
		return new Layout(screenWidth, screenHeight, scale, x, y, fit,
				floor, x + SPLASH_X * fit, y + SPLASH_Y * fit);
	}

	/**
	 * The lowest point the logo and its splash reach on the default title layout, plus
	 * clearance.
	 */
	public static double band(int screenWidth, int screenHeight, double scale, double barBottom) {
		return layout(
				screenWidth / 2.0D,
				screenWidth,
				screenHeight,
				scale,
				GAME_Y,
				gameFirstRow(screenHeight),
				barBottom,
				false
		).band();
	}

	/**
	 * The first screen row below the logo's floor, with a margin.
	 */
	public static int buttonBand(int screenHeight, double scale, double barBottom) {
		// The epsilon stops a floor that is already whole from being pushed one row down.
		return (int) Math.ceil(floor(screenHeight, scale, GAME_Y, gameFirstRow(screenHeight), barBottom, false) - EPSILON) + SIDE;
	}

	/**
	 * Draws the logo for the current screen and records the layout, pose and frame the
	 * splash hooks read.
	 */
	public static void draw(GuiGraphics graphics, double centre, int gameY) {
		Minecraft minecraft = Minecraft.getInstance();
		Window window = minecraft.getWindow();

		/*
		 * The screen's own size, or the window's when there is no screen.
		 */
		Screen screen = minecraft.screen;
		int screenWidth = screen != null ? screen.width : window.getGuiScaledWidth();
		int screenHeight = screen != null ? screen.height : window.getGuiScaledHeight();

		Layout layout = layout(
				centre,
				screenWidth,
				screenHeight,
				window.getGuiScale(),
				gameY,
				firstRow(screen, screenHeight, centre, gameY),
				MenuMods.barBottom(screen),
				screen instanceof WinScreen
		);
		int frame = frame(Util.getMillis());

		draw(graphics, layout, frame);

		// This is recorded only after drawing. The splash hooks compare against it later in the
		// same frame.
		last = layout;
		lastPose = graphics.pose();
		lastOnTitle = screen instanceof TitleScreen;
		lastFrame = frame;
		lastAlpha = RenderSystem.getShaderColor()[3];

		// One bit per frame only works while FRAMES stays at 64 or fewer. Past that, Java masks
		// the shift and bits would wrap onto earlier frames.
		framesSeen = framesSeen | 1L << frame;
	}

	/**
	 * Draws one frame of the strip at an already computed layout.
	 */
	public static void draw(GuiGraphics graphics, Layout layout, int frame) {
		PoseStack pose = graphics.pose();

		// Push and pop keep the translate and scale from leaking into later drawing.
		pose.pushPose();
		pose.translate(layout.x(), layout.y(), 0.0D);
		pose.scale((float) layout.scale(), (float) layout.scale(), 1.0F);
		// The strip is 144 by 3840. Each frame is read 96 rows further down.
		graphics.blit(
				TEXTURE,
				0,
				0,
				0.0F,
				HEIGHT * frame,
				WIDTH,
				HEIGHT,
				WIDTH,
				STRIP_HEIGHT
		);
		pose.popPose();
	}

	public static int firstRow(@Nullable Screen screen, int screenHeight, double centre, int gameY) {
		boolean title = screen instanceof TitleScreen;

		int row = title ? gameFirstRow(screenHeight) : NO_ROW;

		// With no screen, or a customised title screen, the default row is used without scanning
		// widgets.
		if (screen == null || (title && MenuMods.customised(screen)))
			return row;

		for (net.minecraft.client.gui.components.AbstractWidget widget : TitleWidgets.widgets(screen.children())) {
			if (!widget.visible)
				continue;

			if (!(widget instanceof net.minecraft.client.gui.components.AbstractButton)
					&& !(widget instanceof net.minecraft.client.gui.components.AbstractStringWidget))
				continue;

			// Widgets at or above the logo's y never limit the floor.
			if (widget.getY() <= gameY)
				continue;

			// Only widgets overlapping the full frame width centred on the logo count.
			if (widget.getX() >= centre + WIDTH / 2.0D) /* right of the logo's column */
				continue;

			if (widget.getRight() <= centre - WIDTH / 2.0D)
				continue;

			/*
			 * Focusable text is kept a gap clear of its top; buttons count from their top.
			 */
			row = Math.min(
					row,
					widget instanceof net.minecraft.client.gui.components.FocusableTextWidget
							? widget.getY() - GAP
							: widget.getY()
			);
		}

		return row;
	}

	/**
	 * The layout to move the game's splash onto.
	 *
	 * @return The layout to translate by, or null when the logo was not drawn on the title
	 *         screen this frame at this width
	 */
	@Nullable
	public static Layout splashOnLogo(GuiGraphics graphics, int screenWidth) {
		/*
		 * Only a layout recorded on this pose stack while the title screen was on top counts.
		 */
		Layout layout = onTitleThisFrame(graphics.pose());

		// A layout recorded at another width is stale, for example after a resize.
		if (layout == null || layout.screenWidth() != screenWidth)
			return null;

		gameSplashes += 1L;
		return layout;
	}

	/**
	 * Moves the pose so a splash drawn at the game's position lands on the logo's splash
	 * position, scaled with the logo.
	 */
	public static void moveSplash(
			PoseStack pose,
			Layout layout,
			double gameX,
			double gameY
	) {
		// The order matters. The pose first moves the game's splash point to the origin, then
		// scales it, then places it at the logo's splash, so (gameX, gameY) lands exactly on
		// (splashX, splashY).
		pose.translate(layout.splashX(), layout.splashY(), 0.0D);
		pose.scale((float) layout.scale(), (float) layout.scale(), 1.0F);
		pose.translate(-gameX, -gameY, 0.0D);
	}

	/**
	 * The layout to move Fancy Menu's splash onto, or null when it is not at the game's
	 * splash position on the title screen.
	 */
	@Nullable
	public static Layout fancyMenuSplash(PoseStack pose, float x, float y) {
		Layout layout = onTitleThisFrame(pose);

		/*
		 * Both coordinates must match the game's splash position.
		 */
		if (
				layout == null
						|| (int) x != (int) (layout.screenWidth() / 2.0F + GAME_SPLASH_X)
						|| (int) y != GAME_SPLASH_Y
		) {
			return null;
		}

		fancyMenuSplashes += 1L;
		fancyMenuSplashX = (float) layout.splashX();
		fancyMenuSplashY = (float) layout.splashY();
		return layout;
	}

	@Nullable
	private static Layout onTitleThisFrame(PoseStack pose) {
		// Identity comparison: only the same pose stack object the logo was drawn with counts as
		// this frame.
		return shown() && lastOnTitle && lastPose == pose ? last : null;
	}

	@Nullable
	public static Layout last() {
		return last;
	}

	public static int lastFrame() {
		return lastFrame;
	}

	/** The shader alpha the logo was last drawn at. */
	public static float lastAlpha() {
		return lastAlpha;
	}

	public static long framesSeen() {
		return framesSeen;
	}

	public static long gameSplashes() {
		return gameSplashes;
	}

	public static long fancyMenuSplashes() {
		return fancyMenuSplashes;
	}

	public static float fancyMenuSplashX() {
		return fancyMenuSplashX;
	}

	public static float fancyMenuSplashY() {
		return fancyMenuSplashY;
	}

	/** Clears the last layout, pose, frame and alpha, the frames seen and Fancy Menu's splash position. */
	public static void forget() {
		last = null;
		lastPose = null;
		lastOnTitle = false;
		lastFrame = -1;
		lastAlpha = Float.NaN;
		// The splash counters are left as they are.
		framesSeen = 0L;
		fancyMenuSplashX = Float.NaN;
		fancyMenuSplashY = Float.NaN;
	}

	/** Whether a value is a whole number, within a relative epsilon. */
	private static boolean wholeNumber(double value) {
		// The tolerance scales with the value, so large coordinates get proportionally more slack.
		return Math.abs(value - Math.rint(value)) < EPSILON * Math.max(1.0D, Math.abs(value));
	}

	private static int loop() {
		int total = 0;
		for (int duration : DURATIONS)
			total += duration;
		return total;
	}

	/**
	 * @param screenWidth  Screen width the layout was computed for
	 * @param screenHeight Screen height the layout was computed for
	 * @param guiScale     The gui-scale factor of the window
	 * @param x            Screen x of the frame's top-left corner
	 * @param y            Screen y of the frame's top-left corner
	 * @param scale        Screen units per frame pixel
	 * @param floor        The lowest screen y the placement clamp allowed down to
	 */
	public record Layout(
			int screenWidth,
			int screenHeight,
			double guiScale,
			double x,
			double y,
			double scale,
			double floor,
			double splashX,
			double splashY
	) {

		public double left() {
			return x + ART_LEFT * scale;
		}

		public double right() {
			return x + ART_RIGHT * scale;
		}

		public double top() {
			return y + ART_TOP * scale;
		}

		public double bottom() {
			return y + ART_BOTTOM * scale;
		}

		/** Physical pixels per frame pixel. */
		public double pixels() {
			return scale * guiScale;
		}

		/**
		 * Whether both the edges and the scale land on physical-pixel boundaries.
		 */
		public boolean whole() {
			// True only when the scale and both corners fall on physical-pixel boundaries, as the
			// whole-pixel search in layout aims for.
			return wholeNumber(pixels()) && wholeNumber(x * guiScale) && wholeNumber(y * guiScale);
		}

		/** The lowest point the splash reaches. */
		public double splashBottom() {
			return splashY + SPLASH_REACH * scale;
		}

		/**
		 * The line below both the art and its splash, with clearance.
		 */
		public double band() {
			// CLEAR (6) is added below whichever of the art and the splash reaches lower.
			return Math.max(bottom(), splashBottom()) + CLEAR;
		}
	}
}
