/*
 * Creates a custom registry of Spectrum values and fills it through a deferred register with
 * sixteen named lights. Each light is built from a five-shade palette and a Look that sets its
 * pattern and ambient emission. Static initialisation order matters: the key, the registry and the
 * deferred register must exist before the first band call, and BANDS can only be built once every
 * holder field is set. Lookups by name or colour walk BANDS and fall back to green. register hooks
 * both the registry creation and the deferred entries onto the mod event bus.
 */
package io.github.priteto.createlanterns.registry;

import io.github.priteto.createlanterns.CreateLanterns;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

/**
 * The spectrum registry and the lights registered to it.
 *
 * <p>Each light is a palette of five shades, hot fill down to abyss, plus the look its
 * pattern and ambient emission take.
 */
public final class GLRegistries
{
  /**
   * The registry and the deferred register are both created against this key, so the deferred
   * entries land in this registry.
   */
  public static final ResourceKey<Registry<Spectrum>> SPECTRUM_KEY = ResourceKey.createRegistryKey(CreateLanterns.id("spectrum"));

  /**
   * Built with syncing turned on, so its contents are sent to clients. It is usable only after
   * onNewRegistries hands it to NewRegistryEvent.
   */
  public static final Registry<Spectrum> SPECTRUM = new RegistryBuilder<>(SPECTRUM_KEY).sync(true).create();

  /**
   * Holds the spectrum suppliers until registration runs. Every band call adds to it, so it must
   * be initialised before the first light field below.
   */
  private static final DeferredRegister<Spectrum> SPECTRUMS = DeferredRegister.create(SPECTRUM_KEY, "createlanterns");

  /**
   * After the name come the five palette shades, in the order band takes them: hot, primary,
   * secondary, shadow, abyss. The Look chain that follows picks the pattern and tunes it.
   */
  public static final DeferredHolder<Spectrum, Spectrum> RED = band(
    "red",
    0xFFDAD4, 0xFF3A2E, 0xC21D14, 0x4A0A07, 0x140403,
    Spectrum.Look.of(Spectrum.Pattern.BOIL)
                 .cells(1.5F).speed(0.35F).strength(0.7F).opacity(1.05F)
                 .edge(0.05F, 0.05F, 0.03F)
                 .heart(0.12F, 1.2F)
                 .dips(1.0F, 0.06F)
                 .ambient(Spectrum.Emission.DRIPS, 0.25F, 40, 0.06F, 0.0F, 0.95F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> ORANGE = band(
    "orange",
    0xFFE8D2, 0xFF8A1E, 0xC25F0E, 0x4A2306, 0x140A03,
    Spectrum.Look.of(Spectrum.Pattern.HUNGER)
                 .cells(1.0F).speed(0.8F).strength(0.65F)
                 .edge(0.04F, 0.03F, 0.015F)
                 .breath(0.05F, 0.5F)
                 .dips(2.0F, 0.15F)
                 .ambient(Spectrum.Emission.DRAWN_IN, 0.05F, 20, 0.07F, 0.05F, 0.9F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> YELLOW = band(
    "yellow",
    0xFFF6D2, 0xFFD52E, 0xC79F12, 0x4A3906, 0x141003,
    Spectrum.Look.of(Spectrum.Pattern.CRAWL)
                 .cells(2.5F).speed(0.9F).strength(0.55F).opacity(0.95F)
                 .edge(0.03F, 0.015F, 0.07F)
                 .dips(2.0F, 0.12F)
                 .ambient(Spectrum.Emission.CRAWL_SPARKS, 0.08F, 7, 0.02F, 0.12F, 0.9F)
  );

  /** Green, also the fallback when a lookup finds nothing. */
  public static final DeferredHolder<Spectrum, Spectrum> GREEN = band(
    "green",
    0xDDFFE6, 0x3DFF74, 0x22C255, 0x0B4A20, 0x04130A,
    Spectrum.Look.of(Spectrum.Pattern.PANELS)
                 .cells(1.0F).speed(0.15F).strength(0.25F)
                 .edge(0.015F, 0.04F, 0.00F)
                 .breath(0.03F, 0.25F)
                 .ambient(Spectrum.Emission.EDGE_RUN, 0.02F, 16, 0.10F, 0.06F, 0.8F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> BLUE = band(
    "blue",
    0xD8EBFF, 0x3D9BFF, 0x1F6ECC, 0x0B2A4D, 0x040B14,
    Spectrum.Look.of(Spectrum.Pattern.GLOW)
                 .cells(0.5F).speed(0.08F).strength(0.15F).opacity(0.9F)
                 .edge(0.05F, 0.14F, 0.0F)
                 .breath(0.1F, 0.2F)
                 .ambient(Spectrum.Emission.RISE, 0.06F, 50, 0.1F, 0.015F, 0.75F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> INDIGO = band(
    "indigo",
    0xE2DAFF, 0x6B4DFF, 0x4630C2, 0x1C1250, 0x070515,
    Spectrum.Look.of(Spectrum.Pattern.TIDE)
                 .cells(0.375F).speed(0.12F).strength(0.6F).opacity(0.95F)
                 .edge(0.04F, 0.07F, 0.0F)
                 .ambient(Spectrum.Emission.TIDE_WISPS, 0.02F, 60, 0.14F, 0.02F, 0.4F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> VIOLET = band(
    "violet",
    0xFFDAF4, 0xDA4DFF, 0xA02EC2, 0x3E0F4A, 0x110414,
    Spectrum.Look.of(Spectrum.Pattern.FACETS)
                 .cells(2.25F).speed(0.05F).strength(0.6F).opacity(0.92F)
                 .edge(0.03F, 0.012F, 0.0F)
                 .prism(0.25F)
                 .breath(0.04F, 0.3F)
                 .ambient(Spectrum.Emission.GLINTS, 0.06F, 14, 0.12F, 0.0F, 0.95F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> ULTRAVIOLET = band(
    "ultraviolet",
    0xEBD1FF, 0x9B2CFF, 0x7A2AC9, 0x28094D, 0x0B0316,
    Spectrum.Look.of(Spectrum.Pattern.VEIL)
                 .cells(0.75F).speed(0.2F).strength(0.7F).opacity(0.5F)
                 .edge(0.025F, 0.02F, 0.02F)
                 .dips(1.0F, 0.05F)
                 .ambient(Spectrum.Emission.SWIRL, 0.02F, 30, 0.12F, 0.04F, 0.35F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> GOLD = band(
    "gold",
    0xFFF1CC, 0xF2A93B, 0xC98A2A, 0x4A3008, 0x140C02,
    Spectrum.Look.of(Spectrum.Pattern.SHIMMER)
                 .cells(2.5F).speed(0.5F).strength(0.7F)
                 .edge(0.04F, 0.03F, 0.0F)
                 .prism(0.1F)
                 .breath(0.08F, 0.6F)
                 .ambient(Spectrum.Emission.STARS, 0.05F, 30, 0.14F, 0.06F, 0.95F)
  );

  /** Black, the one dark light. */
  public static final DeferredHolder<Spectrum, Spectrum> BLACK = band(
    "black",
    0xE2DDEC, 0x9A92AA, 0x7A7288, 0x1E1B24, 0x070609,
    Spectrum.Look.of(Spectrum.Pattern.DECAY)
                 .cells(1.25F).speed(0.12F).strength(0.6F).opacity(1.1F)
                 .edge(0.045F, 0.06F, 0.05F)
                 .breath(0.05F, 0.15F)
                 .ambient(Spectrum.Emission.DARK_WISPS, 0.03F, 50, 0.18F, 0.012F, 0.45F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> WHITE = band(
    "white",
    0xFFFFFF, 0xF2F4FA, 0xC3C7D2, 0x5C606C, 0x16171C,
    Spectrum.Look.of(Spectrum.Pattern.RADIANCE)
                 .cells(1.0F).speed(0.4F).strength(0.35F)
                 .edge(0.04F, 0.04F, 0.0F)
                 .prism(1.0F).seams(0.0F)
                 .heart(0.15F, 1.0F)
                 .ambient(Spectrum.Emission.PRISM_RISE, 0.04F, 30, 0.08F, 0.03F, 0.85F)
  );

  /**
   * The lights from here on are the ones named in CREATIVE_ONLY. They are still registered and
   * listed in BANDS, so the name and colour lookups can return them.
   */
  public static final DeferredHolder<Spectrum, Spectrum> XBOX = band(
    "xbox",
    0xE6FFC8, 0x9BF00B, 0x107C10, 0x0B3B0B, 0x030803,
    Spectrum.Look.of(Spectrum.Pattern.PANELS)
                 .cells(2.0F).speed(0.3F).strength(0.4F)
                 .edge(0.02F, 0.03F, 0.0F)
                 .breath(0.05F, 0.5F)
                 .ambient(Spectrum.Emission.EDGE_RUN, 0.03F, 12, 0.08F, 0.08F, 0.85F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> PLAYSTATION = band(
    "playstation",
    0xD6E9FF, 0x2E7DFF, 0x0070D1, 0x003087, 0x00071C,
    Spectrum.Look.of(Spectrum.Pattern.FACETS)
                 .cells(1.5F).speed(0.2F).strength(0.45F)
                 .edge(0.03F, 0.02F, 0.0F)
                 .breath(0.05F, 0.5F)
                 .ambient(Spectrum.Emission.GLINTS, 0.05F, 14, 0.12F, 0.0F, 0.9F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> STEAM = band(
    "steam",
    0xE4F2FB, 0x66C0F4, 0x2A475E, 0x1B2838, 0x0B0F16,
    Spectrum.Look.of(Spectrum.Pattern.VEIL)
                 .cells(0.75F).speed(0.2F).strength(0.5F).opacity(0.8F)
                 .edge(0.025F, 0.02F, 0.02F)
                 .ambient(Spectrum.Emission.RISE, 0.06F, 50, 0.1F, 0.015F, 0.75F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> WHATSAPP = band(
    "whatsapp",
    0xE7FBE0, 0x25D366, 0x128C7E, 0x075E54, 0x021A17,
    Spectrum.Look.of(Spectrum.Pattern.GLOW)
                 .cells(1.0F).speed(0.12F).strength(0.3F)
                 .edge(0.04F, 0.1F, 0.0F)
                 .breath(0.05F, 0.5F)
                 .ambient(Spectrum.Emission.EDGE_RUN, 0.03F, 16, 0.1F, 0.06F, 0.8F)
  );

  public static final DeferredHolder<Spectrum, Spectrum> MIKU = band(
    "miku",
    0xDFFBF8, 0x39C5BB, 0x1D9A93, 0x0D4F4C, 0x03171E,
    Spectrum.Look.of(Spectrum.Pattern.SHIMMER)
                 .cells(2.0F).speed(0.6F).strength(0.55F)
                 .edge(0.04F, 0.03F, 0.0F)
                 .prism(0.15F)
                 .breath(0.06F, 0.5F)
                 .ambient(Spectrum.Emission.STARS, 0.05F, 24, 0.12F, 0.06F, 0.9F)
  );

  /** Every palette light, in registration order. */
  public static final List<DeferredHolder<Spectrum, Spectrum>> BANDS = List.of(RED, ORANGE, YELLOW, GREEN, BLUE, INDIGO, VIOLET, ULTRAVIOLET, GOLD, BLACK, WHITE, XBOX, PLAYSTATION, STEAM, WHATSAPP, MIKU);

  /** The lights only available in creative. */
  public static final List<String> CREATIVE_ONLY = List.of("xbox", "playstation", "steam", "whatsapp", "miku");

  /** The seven rainbow lights. */
  public static final List<DeferredHolder<Spectrum, Spectrum>> RAINBOW_LIGHTS = List.of(RED, ORANGE, YELLOW, GREEN, BLUE, INDIGO, VIOLET);

  private GLRegistries()
  {
  }

  /**
   * The id of a light's item: the bare name for green, prefixed with the band for every
   * other light.
   */
  public static String idFor(DeferredHolder<Spectrum, Spectrum> spectrum, String what)
  {
    // The holder's path is the name that was passed to band. For example, with what = "block", RED
    // gives "red_block" while GREEN gives plain "block".
    String band = spectrum.getId().getPath();

    return band.equals("green") ? what : band + "_" + what;
  }

  public static boolean creativeOnly(Spectrum light)
  {
    // Matches on the light's own name, which band sets to the same string as its registry path, so
    // this agrees with the String overload.
    return creativeOnly(light.name());
  }

  public static boolean creativeOnly(String light)
  {
    // This is an exact, case-sensitive match against the five names in CREATIVE_ONLY. Any other
    // string, including one that names no light, gives false.
    return CREATIVE_ONLY.contains(light);
  }

  /** The light whose hard light is this colour. Green when nothing matches. */
  public static Spectrum byHardLight(int colour)
  {
    // Walks the lights in BANDS order, so the first light whose hard light matches wins. The
    // input's top byte is masked off, so an ARGB value such as 0xFF123456 is compared as 0x123456.
    for (DeferredHolder<Spectrum, Spectrum> band : BANDS)
      if (band.get().hardLight() == (colour & 0xFFFFFF))
        return band.get();

    // Unmatched colours land here, so callers get green rather than null. It calls get on the
    // holders, so it is meant for use after registration has run.
    return GREEN.get();
  }

  /** The light with this name. Green when nothing matches. */
  public static Spectrum byName(String name)
  {
    // Compares each light's name with equals. The match is case-sensitive, and a null name matches
    // nothing, so it also ends at the green fallback.
    for (DeferredHolder<Spectrum, Spectrum> band : BANDS)
      if (band.get().name().equals(name))
        return band.get();

    return GREEN.get();
  }

  /**
   * The supplier runs only when the deferred register fires, so the Spectrum itself is built late.
   * The name serves as both the registry path and the Spectrum's own name. The dark flag is true
   * for black alone.
   */
  private static DeferredHolder<Spectrum, Spectrum> band(String name, int hot, int primary, int secondary, int shadow, int abyss, Spectrum.Look look)
  {
    return SPECTRUMS.register(name, () -> new Spectrum(name, new Spectrum.Palette(hot, primary, secondary, shadow, abyss), name.equals("black"), look));
  }

  public static void register(IEventBus modBus)
  {
    // The listener creates the custom registry on NewRegistryEvent. The platform fires that event
    // before the deferred registers add their entries, so SPECTRUM exists by the time SPECTRUMS
    // fills it.
    modBus.addListener(GLRegistries::onNewRegistries);
    SPECTRUMS.register(modBus);
  }

  private static void onNewRegistries(NewRegistryEvent event)
  {
    // Handing the built registry to the event makes its key resolvable, and that is what SPECTRUMS
    // registers against.
    event.register(SPECTRUM);
  }
}
