package io.github.priteto.createlanterns.config;

import io.github.priteto.createlanterns.Edition;
import io.github.priteto.createlanterns.compat.DistantHorizons;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-side settings: how the mod looks and shines. */
public final class ClientSettings extends Settings {

	/** The glows' strongest setting. */
	public static final double MAX_GLOW_STRENGTH = 2;

	/** tallRingHeight's default: how far a tall ring stands out of the hand, in pixels of the player's skin. */
	public static final double TALL_RING_HEIGHT = 0.8;

	/** tallRingHeight's highest setting. */
	public static final double MOST_TALL_RING_HEIGHT = 4.0;


	/**
	 * Each value is a handle into the spec. The getters below always read it through on, num or
	 * whole from Settings.
	 */
	private final ModConfigSpec.IntValue hologramOpacity;
	private final ModConfigSpec.BooleanValue otherAuras;
	private final ModConfigSpec.DoubleValue ringGlow;
	private final ModConfigSpec.BooleanValue tallRings;
	private final ModConfigSpec.DoubleValue tallRingHeight;
	private final ModConfigSpec.DoubleValue suitGlow;
	private final ModConfigSpec.BooleanValue masks;
	private final ModConfigSpec.BooleanValue wholeMask;
	private final ModConfigSpec.BooleanValue skinTightSuits;
	private final ModConfigSpec.BooleanValue diveHelmet;
	private final ModConfigSpec.BooleanValue pixelArt;
	private final ModConfigSpec.BooleanValue castLight;
	private final ModConfigSpec.BooleanValue laserLight;
	private final ModConfigSpec.BooleanValue willpowerBar;
	private final ModConfigSpec.BooleanValue chargeSlot;
	private final ModConfigSpec.BooleanValue titles;
	private final ModConfigSpec.IntValue textScale;
	private final ModConfigSpec.BooleanValue nameConstructs;
	private final ModConfigSpec.BooleanValue homeworlds;
	private final ModConfigSpec.BooleanValue titleLogo;
	private final ModConfigSpec.BooleanValue fancyTitle;
	private final DistantHorizonsSettings distantHorizons;
	private final FeedbackSettings feedback;


	/**
	 * Asks once, at construction, whether Distant Horizons is installed and whether this edition
	 * offers feedback, then passes both answers to the full constructor.
	 */
	public ClientSettings (ModConfigSpec.Builder builder, BooleanSupplier loaded) {
		this(builder, loaded, DistantHorizons.installed(), Edition.feedback());
	}

	/** Takes whether Distant Horizons is installed as given. */
	ClientSettings (ModConfigSpec.Builder builder, BooleanSupplier loaded, boolean distantHorizons) {
		// Through this constructor feedback is always off, whatever Edition.feedback() would say.
		this(builder, loaded, distantHorizons, false);
	}

	/** Takes whether Distant Horizons is installed and whether feedback is offered as given. */
	ClientSettings (ModConfigSpec.Builder builder, BooleanSupplier loaded, boolean distantHorizons, boolean feedback) {
		super(loaded);
		// Every push below is paired with a pop before the next push. That keeps each option in
		// its own section, and lets the two groups built at the end start from the top level
		// again.
		Spec spec = new Spec(builder);
		spec.push("visuals", "How rings and their light look to you.");
		// Stored as a whole percent from 25 to 150. hologramOpacity() divides by 100, so the
		// multiplier runs from 0.25 to 1.5.
		hologramOpacity = spec.whole("hologramOpacity", 100, 25, 150,
				"How solid hard light looks, in percent. 100 is how each light is normally drawn. Go lower to see",
				"through it more, higher to make it stand out.");
		otherAuras = spec.flag("otherAuras", true,
				"If true, other players carried by a ring glow in their light's aura, same as you. If false, you only",
				"see your own aura.");
		// Capped at MAX_GLOW_STRENGTH, which is 2. suitGlow uses the same 0 to 2 range.
		ringGlow = spec.number("ringGlow", 1, 0, MAX_GLOW_STRENGTH,
				"How strongly worn rings glow for you, on your hand and everyone else's. The",
				"ring itself always shines in its own colours in the dark. 0 is no glow, 1 is a faint light just behind it,",
				"2 is the light and halo rings used to have. A ring coming for its bearer, and the light of powers and flight, keep their glow.");
		tallRings = spec.flag("tallRings", false,
				"If true, worn rings stand a lot further out of the hand, so some of the band shows around the",
				"signet (on every ring you see, yours too). If false, a ring sits low on the hand with only its signet showing.");
		// Both the default and the ceiling come from the public constants, so other code can use
		// the same 0 to 4 bounds.
		tallRingHeight = spec.number("tallRingHeight", TALL_RING_HEIGHT, 0, MOST_TALL_RING_HEIGHT,
				"How far a tall ring stands out of the hand, in pixels of the player's skin (a hand is 4 pixels wide,",
				"3 on a slim arm). It's measured from the hand to the front of the ring, and only used while tallRings is true. At 0.8",
				"the front of the band shows. Past about 1.4 (1 on a slim arm) the ring floats clear of the hand.");
		suitGlow = spec.number("suitGlow", 1, 0, MAX_GLOW_STRENGTH,
				"How strongly the emblem on a suit's chest glows for you, on yours and everyone else's.",
				"The emblem itself always shines in its own colours in the dark. 0 is no glow, 1 is a faint light just",
				"behind it, 2 is the light and halo emblems used to have.");
		masks = spec.flag("masks", true,
				"If true, every suit drawn with a mask wears it, the way the artists drew it. If false, no suit has a mask",
				"and the bearer's own face shows (on every suit you see, yours too).");
		wholeMask = spec.flag("wholeMask", false,
				"If true, a suit of two lights wears one whole mask. It uses the first ring's light, or the other one",
				"if the first one's suit hasn't got a mask. If false, each light's half of the suit wears its own half mask, split down the",
				"middle like the rest of the suit.");
		skinTightSuits = spec.flag("skinTightSuits", false,
				"If true, a suit is drawn on the bearer's skin, so it fits like a skin tight suit. The skin's own",
				"outer layer (jacket, sleeves, trouser legs and hat) is hidden where the suit covers it. If false, the suit is drawn over",
				"the skin like armour (on every suit you see, yours too).");
		diveHelmet = spec.flag("diveHelmet", true,
				"If true, a lit ring makes a helmet of its light around its bearer's head while it breathes for them",
				"under water (on everyone you see, yours too). In first person you only see a faint tint of the light at the edge of the",
				"screen. If false, there's no helmet and no tint.");
		pixelArt = spec.flag("pixelArt", true,
				"If true, what a power makes, holds or lays down is drawn as pixel art. Its shapes are faced with",
				"the nether portal's swirl in the light's colours, with a bright rim one texel wide, and its glows, sparks and smoke are",
				"made of square texels in the same colours. Beams, bolts and threads stay laser beams. If false, it's all drawn smooth.");
		spec.pop();

		spec.push("constructs", "Hard light constructs. You design, copy and summon them with the construct wheel.");
		castLight = spec.flag("castLight", true,
				"If true, lamps on a construct or any other moving body, like an Aeronautics ship (glowstone, torches,",
				"sea lanterns and the like), light up the ground and everything around it, and the light moves with it. It's only on your",
				"screen. If false, their light doesn't reach past the body.");
		spec.pop();

		spec.push("weapons", "Weapons that Create's rotation drives, like the Laser Rifle.");
		laserLight = spec.flag("laserLight", true,
				"If true, a laser's beam, a ring's beam, the spot each hits and a laser's charge light up the ground",
				"and everything around them, and an overcharged laser lights up the ground round itself. It's only on your screen.");
		spec.pop();

		spec.push("hud", "What the ring puts on your screen.");
		willpowerBar = spec.flag("willpowerBar", true,
				"If true, the bar above the experience bar shows how strongly each worn ring's light shows in what",
				"you do (its deed points, compared to the points where its ring comes) while you're wearing a ring. It's also the design",
				"meter while you're designing.");
		chargeSlot = spec.flag("chargeSlot", true,
				"If true, a slot to the right of the hotbar shows your ring's charge in percent while you're wearing one,",
				"in its light (with two rings, both lights blend across it).");
		titles = spec.flag("titles", true, "If true, the ring's big moments pop up as titles below the crosshair.");
		// Whole percent from 50 to 200. textScale() turns 150 into 1.5.
		textScale = spec.whole("textScale", 100, 50, 200, "How big the ring's titles are, in percent.");
		nameConstructs = spec.flag("nameConstructs", true,
				"If true, you get asked for a name and a summon key when you save a construct, copy it or make it from",
				"a schematic. If false, it names itself.");
		spec.pop();

		spec.push("menus", "The title screen and the menus before a world loads.");
		homeworlds = spec.flag("homeworlds", true,
				"If true, the title screen and the menus before a world loads show space in place of the game's",
				"panorama. With Create Cosmonautics, that's Oa and the other Lantern homeworlds. Without it, it's you, flying through space",
				"and changing from one Lantern suit to the next. A background from another mod, like a FancyMenu layout's, still shows",
				"instead. If false, the game's own panorama shows, or a resource pack's.");
		titleLogo = spec.flag("titleLogo", true,
				"If true, the title screen shows the Create: Lanterns logo where the game's Minecraft logo goes,",
				"with no Java Edition under it. If false, the game's own logo and Java Edition show, as they do without the mod.");
		fancyTitle = spec.flag("fancyTitle", true,
				"If true, the title screen's buttons and the panel behind them are drawn in the mod's own pixel style,",
				"in the green light's colours with gold touches. It stays the game's own look when Essential or FancyMenu is installed, or when",
				"another mod adds a widget to the title screen, takes one away or moves one. If false, the title screen's buttons look as they do",
				"without the mod.");
		spec.pop();
		// Built last, once every section above is popped, so these groups add their options at the
		// top level of the same spec. The installed and feedback flags are passed through
		// unchanged.
		this.distantHorizons = new DistantHorizonsSettings(spec, loaded, distantHorizons);
		this.feedback = new FeedbackSettings(spec, loaded, feedback);
	}


	/** The Distant Horizons options. */
	public DistantHorizonsSettings distantHorizons () {
		return distantHorizons;
	}

	/** The feedback options. */
	public FeedbackSettings feedback () {
		return feedback;
	}


	/** The hologram's opacity, as a fraction, and so its alpha multiplier. */
	public float hologramOpacity () {
		// Whole percent to fraction: 100 gives 1.0, the light's normal alpha. With the range set
		// above, the result stays between 0.25 and 1.5 and never reaches 0.
		return whole(hologramOpacity) / 100f;
	}

	/** Whether other players' auras glow for us. */
	public boolean otherAuras () {
		return on(otherAuras);
	}

	/** How strongly worn rings glow. */
	public float ringGlow () {
		// Stored as a double. Callers get a float between 0 and MAX_GLOW_STRENGTH.
		return (float) num(ringGlow);
	}

	/** Whether worn rings stand tall out of the hand, so some of the band shows around the signet. */
	public boolean tallRings () {
		return on(tallRings);
	}

	/** How far a tall ring stands out of the hand, in pixels of the player's skin. Only mattered while tallRings is on. */
	public float tallRingHeight () {
		// Returned whether tallRings is on or not, so callers check tallRings() themselves.
		return (float) num(tallRingHeight);
	}

	/** How strongly a suit's emblem glows. */
	public float suitGlow () {
		return (float) num(suitGlow);
	}

	/** Whether suits wear the masks their artists drew. */
	public boolean masks () {
		return on(masks);
	}

	/** Whether a two-light suit wears one mask instead of each half its own. */
	public boolean wholeMask () {
		return on(wholeMask);
	}

	/** Whether a suit is drawn on the skin, fitting the bearer like a skin tight suit. */
	public boolean skinTightSuits () {
		return on(skinTightSuits);
	}

	/** Whether a lit ring's helmet shows around a bearer under water. */
	public boolean diveHelmet () {
		return on(diveHelmet);
	}

	/** Whether a power's shapes, glows, sparks and smoke are drawn as pixel art. */
	public boolean pixelArt () { return on(pixelArt); }

	/** Whether beams, the spots they hit and a laser's charge light up the ground around them. */
	public boolean laserLight () {
		return on(laserLight);
	}

	/** Whether a construct's lamps light the ground around it. */
	public boolean castLight () {
		return on(castLight);
	}

	/** Whether the willpower bar shows above the experience. */
	public boolean willpowerBar () {
		return on(willpowerBar);
	}

	/** Whether the charge slot shows beside the hotbar. */
	public boolean chargeSlot () {
		return on(chargeSlot);
	}

	/** Whether the ring's big moments pop up as titles on screen. */
	public boolean titles () {
		return on(titles);
	}

	/** How big those titles are drawn, as a fraction. */
	public float textScale () {
		// Same conversion as hologramOpacity: 100 gives 1.0 and 200 gives 2.0.
		return whole(textScale) / 100f;
	}

	/** Whether saving, copying or making from a schematic asks what to call the construct and what key it's summoned from. */
	public boolean nameConstructs () {
		return on(nameConstructs);
	}

	/** Whether the title screen and the menus before a world loads are drawn with the homeworlds' space in place of the game's panorama. */
	public boolean homeworlds () {
		return on(homeworlds);
	}

	/** Whether the title screen shows the Create: Lanterns logo where the game's Minecraft logo goes. */
	public boolean titleLogo () {
		return on(titleLogo);
	}

	/** Whether the title screen's own widgets are drawn in the mod's own style rather than the game's. */
	public boolean fancyTitle () {
		return on(fancyTitle);
	}
}
