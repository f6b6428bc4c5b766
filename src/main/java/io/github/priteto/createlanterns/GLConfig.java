/*
 * Builds three NeoForge config specs, one each for server, client and common settings, and exposes
 * a typed getter for each entry. Each nested holder defines its entries on a ModConfigSpec.Builder
 * in its constructor, and the static block pairs each holder with the spec built from it. Getters
 * return the live value once the matching spec reports loaded and the entry's declared default
 * before that. Entries tied to an edition feature are left null when Edition says the feature is
 * absent, and their getters return a fixed value instead. Server and Client also pass the same
 * builder to ServerSettings or ClientSettings, along with a supplier that tests whether the spec
 * exists and is loaded.
 */
package io.github.priteto.createlanterns;

import io.github.priteto.createlanterns.config.CallingSettings;
import io.github.priteto.createlanterns.config.CentralBatterySettings;
import io.github.priteto.createlanterns.config.ClientSettings;
import io.github.priteto.createlanterns.config.ConstructSettings;
import io.github.priteto.createlanterns.config.CosmonauticsSettings;
import io.github.priteto.createlanterns.config.DustSettings;
import io.github.priteto.createlanterns.config.FlightSettings;
import io.github.priteto.createlanterns.config.FoundrySettings;
import io.github.priteto.createlanterns.config.GripSettings;
import io.github.priteto.createlanterns.config.KnockbackSettings;
import io.github.priteto.createlanterns.config.LandAheadSettings;
import io.github.priteto.createlanterns.config.PotencySettings;
import io.github.priteto.createlanterns.config.PowerSettings;
import io.github.priteto.createlanterns.config.RepairSettings;
import io.github.priteto.createlanterns.config.RideSettings;
import io.github.priteto.createlanterns.config.RingSettings;
import io.github.priteto.createlanterns.config.ServerSettings;
import io.github.priteto.createlanterns.config.SuitSettings;
import io.github.priteto.createlanterns.config.TaczSettings;
import io.github.priteto.createlanterns.config.WeaponSettings;
import io.github.priteto.createlanterns.config.WorldSettings;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;

/** Server, client and common configuration. Each getter falls back to its default until its
 *  spec is loaded. */
public final class GLConfig {

    /**
     * The six constants are assigned in the static block below, so code that runs while a holder
     * is being constructed still sees them as null. That is why the settings suppliers test the
     * spec for null first.
     */
    public static final Server SERVER;
    public static final ModConfigSpec SERVER_SPEC;
    public static final Client CLIENT;
    public static final ModConfigSpec CLIENT_SPEC;
    public static final Common COMMON;
    public static final ModConfigSpec COMMON_SPEC;

    static {
        // configure runs the Server constructor on this builder, builds the spec from what it
        // defined, and returns both as a pair, with the holder on the left and the spec on the
        // right. SERVER_SPEC is set only after the constructor has returned.
        var server = new ModConfigSpec.Builder().configure(Server::new);
        SERVER = server.getLeft();
        SERVER_SPEC = server.getRight();

        // The client entries get their own builder and spec, and each spec tracks its own loaded
        // state apart from the server one.
        var client = new ModConfigSpec.Builder().configure(Client::new);
        CLIENT = client.getLeft();
        CLIENT_SPEC = client.getRight();

        // The common recipe switches follow the same pattern with a third builder and spec.
        var common = new ModConfigSpec.Builder().configure(Common::new);
        COMMON = common.getLeft();
        COMMON_SPEC = common.getRight();
    }

    /**
     * Never instantiated; everything is reached through the static holders.
     */
    private GLConfig() {}

    /**
     * Server-side holder. Entries are grouped into sections by push and pop on the builder, and
     * each push must be matched by a pop so that later sections and the extra settings start at
     * the top level.
     */
    public static final class Server {
        /**
         * Double entries are read through v. Most getters narrow them to float, but batteryRange,
         * crashChance, momentChance and rideHoverBob return double.
         */
        final ModConfigSpec.DoubleValue ringCapacity, willReserve, willTricklePerSecond, deathChargeLoss,
                startingWillpower, blockGrowthSeconds, batteryCapacity, batteryRange,
                noticeThreshold, dreamt, worthy, called, crashChance, momentChance,
                rideHoverBob, foundryFocusDrain, foundryBellowsSpeedup;
        final ModConfigSpec.BooleanValue enforceBond, lanternsKept, ringsChoose, flightCraters, landingShockwave, giveGuide;
        // null on editions without red rings.
        final ModConfigSpec.BooleanValue redRingStays;
        /**
         * Int entries. storyDays and turnedAwayDays are converted to ticks by their getters rather
         * than returned as days.
         */
        final ModConfigSpec.IntValue blockGrowthMax, fullChargeTicks, storyDays, turnedAwayDays, craterBlocksPerTick,
                foundryRingLava, foundryBellowsNeeded;
        /**
         * Further server sections, defined on the same builder after the ones here and reached
         * through the forwarding accessors at the end of this class.
         */
        final ServerSettings more;

        Server(ModConfigSpec.Builder b) {
            // Defined before any push, so this key sits at the top level of the server file rather
            // than inside a section.
            giveGuide = b.comment("If true, each player is handed the Book of Oa the first time they log in.")
                    .define("giveGuide", true);
            // Everything up to the matching pop lives under ring. The key capacity here therefore
            // becomes ring.capacity and does not clash with battery.capacity below.
            b.push("ring");
            ringCapacity = b.comment("How much energy a full ring holds. The UI shows it as a percentage.")
                    .defineInRange("capacity", 1000D, 10D, 1_000_000D);
            willReserve = b.comment("The fraction of capacity a ring slowly gets back from its bearer's emotion"
                            + " alone (willpower, fear, rage and so on) while it is not in use.")
                    .defineInRange("willReserve", 0.15D, 0D, 1D);
            willTricklePerSecond = b.comment("The fraction of capacity it gets back each second while it's below that reserve.")
                    .defineInRange("willTricklePerSecond", 0.001D, 0D, 1D);
            deathChargeLoss = b.comment("The fraction of the worn ring's charge that's lost when its bearer dies.")
                    .defineInRange("deathChargeLoss", 0.25D, 0D, 1D);
            enforceBond = b.comment("If true, a bonded ring refuses anyone who isn't its bearer.")
                    .define("enforceBond", true);
            // Only the comment text depends on whether yellow is offered; the key, the default of
            // 25 and the range are the same either way.
            startingWillpower = b.comment(Edition.offers("yellow")
                            ? "How strong (0-100) a new bearer's emotion starts out. Willpower for a green ring,"
                                    + " fear for a yellow one, and so on."
                            : "How strong (0-100) a new bearer's willpower starts out.")
                    .defineInRange("startingWillpower", 25D, 0D, 100D);
            // Passing several strings to comment writes them as separate comment lines in the
            // file, which is why long texts here are split across arguments.
            blockGrowthSeconds = b.comment("How many seconds a ring needs to be lit before its constructs can hold"
                            + " one more block. It's half that",
                            "while the bearer has hard light out. 0 turns growth off.")
                    .defineInRange("blockGrowthSeconds", 60D, 0D, 86_400D);
            blockGrowthMax = b.comment("The most blocks time can add to a construct's limit, on top of what willpower gives.")
                    .defineInRange("blockGrowthMax", 1000, 0, 4096);
            b.pop();

            b.push("battery");
            batteryCapacity = b.comment("How much energy a lantern stores. A lantern only refills at a"
                            + " Central Power Battery (see centralBattery).")
                    .defineInRange("capacity", 10_000D, 100D, 10_000_000D);
            fullChargeTicks = b.comment("How many ticks a charging ritual takes to fill an empty ring, not counting the"
                            + " link phase.")
                    .defineInRange("fullChargeTicks", 70, 1, 12_000);
            batteryRange = b.comment("How many blocks a bearer can move from the battery before the link breaks.")
                    .defineInRange("linkRange", 6D, 2D, 32D);
            // The key in the file is keptByWhoPlacesIt, while the field and its getter are named
            // lanternsKept. Search by the key when matching a file entry to this code.
            lanternsKept = b.comment("If true, a Lantern is kept by whoever places it. Only they, an operator or"
                            + " anyone in creative can pick it",
                            "up, and no wither or dragon can tear it out. Any ring of its light can still charge at it."
                            + " One placed before",
                            "this has no keeper until it's placed again. If false, anyone can pick up any Lantern.")
                    .define("keptByWhoPlacesIt", true);
            b.pop();

            b.push("calling");
            ringsChoose = b.comment("If true, rings choose their bearers. The emotional spectrum watches what every player does.",
                            "A light's ring comes to whoever shows its emotion strongly enough. Put an unbound ring on in survival",
                            "without that and it rejects you and flies off your hand. In creative any ring goes on and works until",
                            "it comes off. If false, any ring goes on any hand and none comes looking.")
                    .define("ringsChoose", true);
            // When red is not offered, nothing is defined on the builder, so no redRingStays key
            // appears in the calling section.
            redRingStays = !Edition.offers("red") ? null
                    : b.comment("If true, a red ring never comes off once it's on. It's taken the place of the bearer's heart.")
                            .define("redRingStays", true);
            // The four threshold defaults rise in the order whisper, dream, worthy, ring: 60, 180,
            // 225, 450. Each has the same 0 to 100,000 range, and the ranges alone do not keep
            // them in that order.
            noticeThreshold = b.comment("How many deed points of a light's emotion a player needs before it notices them"
                            + " (a whisper). Deed points",
                            "are how strongly the emotion shows in what they do. It was 40 before rings asked for more.")
                    .defineInRange("whisperAt", 60D, 0D, 100_000D);
            dreamt = b.comment("How many they need before they dream of it when they sleep through a night. It was 120 before"
                            + " rings asked for more.")
                    .defineInRange("dreamAt", 180D, 0D, 100_000D);
            worthy = b.comment("How many they need before an unbound ring of that light (or one passed on to them) accepts them.",
                            "It's also where its own moment can bring its ring. It was 150 before rings asked for more.")
                    .defineInRange("worthyAt", 225D, 0D, 100_000D);
            called = b.comment("How many they need before that light's ring comes looking for them. It was 300"
                            + " before rings asked for more.")
                    .defineInRange("ringAt", 450D, 0D, 100_000D);
            // Stored as whole in-game days; storyTicks turns the value into ticks for callers.
            storyDays = b.comment("In-game days between each step of a light's story with a player. Whisper to dream, then dream to ring.",
                            "Someone who never dreams waits three times as long from the whisper.")
                    .defineInRange("storyDays", 7, 0, 1000);
            turnedAwayDays = b.comment("In-game days before a light whose ring got turned away tries again. Each refusal raises the bar",
                            "by half too.")
                    .defineInRange("turnedAwayDays", 7, 0, 1000);
            // Without ships the entry is never defined and stays null, and crashChance() then
            // returns 0.
            crashChance = !Edition.ships() ? null
                    : b.comment("The chance each night that a Lantern's ship crashes near a player in the overworld. The pilot's ring",
                            "will be waiting in the wreck.")
                            .defineInRange("shipChancePerNight", 0.01D, 0D, 1D);
            // The comment array depends on whether all five of red, blue, violet, gold and green
            // are offered. With all five, the text adds each light's moment as an example;
            // otherwise only the first sentence is kept. allMatch stops at the first light that is
            // not offered. The key and the 0.01 default do not change.
            momentChance = b.comment(!Stream.of("red", "blue", "violet", "gold", "green")
                                    .allMatch(Edition::offers)
                            ? new String[]{"The chance a light's own moment brings its ring, once the player's shown"
                                    + " enough of its emotion."}
                            : new String[]{"The chance a light's own moment brings its ring, once the player's shown"
                                    + " enough of its emotion. Rage at", "low health, hope at a cure, love in an amethyst cluster,"
                                            + " joy at a celebration, will against a great terror."})
                    .defineInRange("momentChance", 0.01D, 0D, 1D);
            b.pop();

            b.push("flight");
            // Only a switch is defined here. The crater size described in the comment is computed
            // elsewhere.
            flightCraters = b.comment("If true, a bearer crashing at speed digs a crater and wrecks whatever it hits. It's a small dent at",
                            "20 blocks a second and a village wide at 1000. If false, crashes are still shielded and still hurt but don't break anything.")
                    .define("craters", true);
            // Caps the work a crater does in one tick. The lower bound of 500 keeps a user from
            // setting it to zero.
            craterBlocksPerTick = b.comment("The most blocks a crater clears in one server tick. A big one gets dug out over a few seconds.")
                    .defineInRange("craterBlocksPerTick", 16_000, 500, 500_000);
            landingShockwave = b.comment("If true, a bearer landing hard throws back any living thing near them. It",
                            "doesn't hurt or break anything. If false, the landing's just seen and heard.")
                    .define("landingShockwave", true);
            b.pop();

            b.push("ride");
            // The range tops out at half a block; 0 is allowed and is described as holding the
            // construct still.
            rideHoverBob = b.comment("How many blocks a light construct slowly bobs up and down while you ride it at a hover."
                            + " Heavier ones bob less.",
                            "0 keeps it dead still.")
                    .defineInRange("hoverBob", 0.05D, 0D, 0.5D);
            b.pop();

            // The foundry section only exists on editions with the foundry; elsewhere these stay null.
            boolean foundry = Edition.foundry();
            // Push and pop are both guarded by the same flag, so the builder stays balanced
            // whether or not the foundry section exists.
            if (foundry) b.push("foundry");
            // The four foundry entries are null exactly when foundry is false. Their getters and
            // setFoundry rely on that by testing only for null.
            foundryRingLava = !foundry ? null
                    : b.comment("How much lava (mB) a Great Foundry's reservoir uses for each ring it"
                                    + " attunes. It has to hold this much to attune one.")
                            .defineInRange("ringLava", 1000, 0, 1_000_000);
            // A fraction of batteryCapacity rather than an absolute amount, so changing
            // battery.capacity scales the drain with it.
            foundryFocusDrain = !foundry ? null
                    : b.comment("How much of a full Lantern (battery.capacity) a Great Foundry's focus Lantern gives up"
                                    + " for each ring it",
                            "attunes (0.8 is 80%). If the focus has less, it gives up all it has and the forge fails and stops until",
                            "the focus has this much again. The ingredients are kept. The ring it copies doesn't lose anything,"
                                    + " and the new ring",
                            "always comes out charged.")
                            .defineInRange("focusDrain", 0.8D, 0D, 1D);
            // The range 0 to 4 matches the four bellows the comment describes; 0 lets attuning run
            // with none blowing.
            foundryBellowsNeeded = !foundry ? null
                    : b.comment("How many of a Great Foundry's four bellows have to be blowing into its burner for"
                                    + " it to attune a ring.",
                            "All four still have to be built.")
                            .defineInRange("bellowsNeeded", 4, 0, 4);
            // The default of 0.125 is the value the comment ties to four bellows halving the time.
            // The range caps each bellows' cut at 0.25.
            foundryBellowsSpeedup = !foundry ? null
                    : b.comment("How much each blowing bellows cuts off a Great Foundry's mixing time"
                                    + " (0.125 means all four halve it).")
                            .defineInRange("bellowsSpeedup", 0.125D, 0D, 0.25D);
            if (foundry) b.pop();

            // ServerSettings defines its sections after the foundry pop, at the top level. It gets
            // a supplier rather than SERVER_SPEC because the spec is still null here. The supplier
            // tests for null, so it reads false until the spec has been built and loaded.
            more = new ServerSettings(
                    b, () -> SERVER_SPEC != null && SERVER_SPEC.isLoaded());
        }

        /**
         * Falls back to the entry's declared default while the server spec is not loaded. It reads
         * SERVER_SPEC without a null check, so it may only run after the static block has assigned
         * it.
         */
        private static double v(ModConfigSpec.DoubleValue value) {
            return SERVER_SPEC.isLoaded() ? value.getAsDouble() : value.getDefault();
        }

        /**
         * Narrowed from double to float; the default 1000.0 becomes 1000.0F.
         */
        public float ringCapacity() { return (float) v(ringCapacity); }

        public float willReserve() { return (float) v(willReserve); }

        public float willTricklePerSecond() { return (float) v(willTricklePerSecond); }

        public float deathChargeLoss() { return (float) v(deathChargeLoss); }

        /**
         * Booleans and ints repeat v's test inline, because v takes only DoubleValue.
         */
        public boolean enforceBond() {
            return SERVER_SPEC.isLoaded() ? enforceBond.getAsBoolean() : enforceBond.getDefault();
        }

        public float startingWillpower() { return (float) v(startingWillpower); }

        public float blockGrowthSeconds() { return (float) v(blockGrowthSeconds); }

        public int blockGrowthMax() {
            return SERVER_SPEC.isLoaded() ? blockGrowthMax.getAsInt() : blockGrowthMax.getDefault();
        }

        public float batteryCapacity() { return (float) v(batteryCapacity); }

        public int fullChargeTicks() {
            return SERVER_SPEC.isLoaded() ? fullChargeTicks.getAsInt() : fullChargeTicks.getDefault();
        }

        public double batteryRange() { return v(batteryRange); }

        public boolean lanternsKept() {
            return SERVER_SPEC.isLoaded() ? lanternsKept.getAsBoolean() : lanternsKept.getDefault();
        }

        public boolean giveGuide() {
            return SERVER_SPEC.isLoaded() ? giveGuide.getAsBoolean() : giveGuide.getDefault();
        }

        public boolean ringsChoose() {
            return SERVER_SPEC.isLoaded() ? ringsChoose.getAsBoolean() : ringsChoose.getDefault();
        }

        /** Always true on editions without red rings. */
        public boolean redRingStays() {
            // The null test comes first and short-circuits, so an absent entry is never
            // dereferenced and reads as true. When the entry exists, the loaded value decides, or
            // its default of true before load.
            return redRingStays == null
                    || (SERVER_SPEC.isLoaded() ? redRingStays.getAsBoolean() : redRingStays.getDefault());
        }

        public float noticeThreshold() { return (float) v(noticeThreshold); }

        public float dreamt() { return (float) v(dreamt); }

        public float worthy() { return (float) v(worthy); }

        public float called() { return (float) v(called); }

        /**
         * Multiplies in-game days by 24,000 ticks per day in long arithmetic. The default of 7
         * days gives 168,000 ticks, and 0 gives 0.
         */
        public long storyTicks() {
            return 24_000L * (SERVER_SPEC.isLoaded() ? storyDays.getAsInt() : storyDays.getDefault());
        }

        /**
         * Same conversion for turnedAwayDays, so the key counts days but callers get ticks; the
         * default of 7 gives 168,000.
         */
        public long callCooldownTicks() {
            return 24_000L * (SERVER_SPEC.isLoaded() ? turnedAwayDays.getAsInt() : turnedAwayDays.getDefault());
        }

        /** Zero on editions without crash sites. */
        public double crashChance() { return crashChance == null ? 0 : v(crashChance); }

        /**
         * momentChance is defined on every edition, so unlike crashChance it needs no null
         * fallback.
         */
        public double momentChance() { return v(momentChance); }

        public boolean flightCraters() {
            return SERVER_SPEC.isLoaded() ? flightCraters.getAsBoolean() : flightCraters.getDefault();
        }

        public int craterBlocksPerTick() {
            return SERVER_SPEC.isLoaded() ? craterBlocksPerTick.getAsInt() : craterBlocksPerTick.getDefault();
        }

        public boolean landingShockwave() {
            return SERVER_SPEC.isLoaded() ? landingShockwave.getAsBoolean()
                    : landingShockwave.getDefault();
        }

        public double rideHoverBob() { return v(rideHoverBob); }

        /**
         * Without a foundry this returns 1000, the same number as the defined default. If that
         * default ever changes, change this literal with it so both editions agree.
         */
        public int foundryRingLava() {
            return foundryRingLava == null ? 1000
                    : SERVER_SPEC.isLoaded() ? foundryRingLava.getAsInt() : foundryRingLava.getDefault();
        }

        /**
         * The 0.8F fallback mirrors the focusDrain default above and must be kept in step with it.
         */
        public float foundryFocusDrain() {
            return foundryFocusDrain == null ? 0.8F : (float) v(foundryFocusDrain);
        }

        /**
         * The fallback of 4 mirrors the bellowsNeeded default, so editions without the entry still
         * expect all four bellows.
         */
        public int foundryBellowsNeeded() {
            return foundryBellowsNeeded == null ? 4
                    : SERVER_SPEC.isLoaded()
                    ? foundryBellowsNeeded.getAsInt() : foundryBellowsNeeded.getDefault();
        }

        /**
         * The 0.125F fallback mirrors the bellowsSpeedup default above.
         */
        public float foundryBellowsSpeedup() {
            return foundryBellowsSpeedup == null ? 0.125F : (float) v(foundryBellowsSpeedup);
        }

        /** Sets the foundry numbers; does nothing without a foundry or before the config loads. */
        public void setFoundry(int ringLava, double focusDrain, int bellowsNeeded, double bellowsSpeedup) {
            // Only foundryRingLava is tested because the four foundry fields are null together.
            // Values are set in memory only; unlike setEffects, this method has no save call.
            if (foundryRingLava == null || !SERVER_SPEC.isLoaded()) return;
            foundryRingLava.set(ringLava);
            foundryFocusDrain.set(focusDrain);
            foundryBellowsNeeded.set(bellowsNeeded);
            foundryBellowsSpeedup.set(bellowsSpeedup);
        }

        /**
         * The accessors from here to the end of the class forward to ServerSettings, one per
         * section it defines.
         */
        public RingSettings rings() { return more.ring(); }

        public CallingSettings calling() { return more.calling(); }

        public FlightSettings flight() { return more.flight(); }

        public RideSettings ride() { return more.ride(); }

        public FoundrySettings foundry() { return more.foundry(); }

        public CentralBatterySettings centralBattery() { return more.centralBattery(); }

        public ConstructSettings constructs() { return more.constructs(); }

        public RepairSettings repairs() { return more.repairs(); }

        public GripSettings grip() { return more.grip(); }

        public SuitSettings suit() { return more.suit(); }

        public KnockbackSettings knockback() { return more.knockback(); }

        public PowerSettings powers() { return more.powers(); }

        public PotencySettings potency() { return more.potency(); }

        public WorldSettings world() { return more.world(); }

        public LandAheadSettings landAhead() { return more.landAhead(); }

        public DustSettings dust() { return more.dust(); }

        public CosmonauticsSettings cosmonautics() { return more.cosmonautics(); }

        public TaczSettings tacz() { return more.tacz(); }

        public WeaponSettings weapons() { return more.weapons(); }

    }

    /**
     * Effect density presets that the client entry stores by name and that the config screen
     * labels through getTranslatedName.
     */
    public enum EffectsLevel implements TranslatableEnum {
        /**
         * Density factors: FULL keeps all effects, REDUCED half and MINIMAL a fifth.
         */
        FULL(1.0F), REDUCED(0.5F), MINIMAL(0.2F);

        /** How dense the ring's energy effects are at this level. */
        public final float density;

        EffectsLevel(float density) {
            this.density = density;
        }

        public EffectsLevel next() {
            // Cycles in declaration order and wraps around: FULL goes to REDUCED, REDUCED to
            // MINIMAL, and MINIMAL back to FULL, since (2 + 1) % 3 is 0.
            return values()[(ordinal() + 1) % values().length];
        }

        @Override
        public Component getTranslatedName() {
            // Builds the key from the constant's name in lower case, for example
            // createlanterns.configuration.effects.reduced. Locale.ROOT keeps the lowercasing from
            // depending on the system locale.
            return Component.translatable(
                    "createlanterns.configuration.effects." + name().toLowerCase(Locale.ROOT));
        }

    }

    /**
     * The three ways the view can follow a barrel roll, stored by name in the client file.
     */
    public enum RollView implements TranslatableEnum {
        TURN_OVER, TIP, LEVEL;

        @Override
        public Component getTranslatedName() {
            // Same pattern as EffectsLevel, for example
            // createlanterns.configuration.rollView.turn_over.
            return Component.translatable(
                    "createlanterns.configuration.rollView." + name().toLowerCase(Locale.ROOT));
        }

    }

    /**
     * Client-side holder. All of its entries are at the top level, since no section is pushed
     * here.
     */
    public static final class Client {

        final ModConfigSpec.EnumValue<EffectsLevel> effects;

        final ModConfigSpec.IntValue cameraMotion;

        final ModConfigSpec.EnumValue<RollView> rollView;

        final ClientSettings more;

        Client(ModConfigSpec.Builder b) {
            // translation gives the config screen a translated name for the entry; each enum
            // constant supplies its own label through getTranslatedName.
            effects = b.translation("createlanterns.configuration.effects")
                    .comment("How dense the ring's energy effects are. The vanilla particle setting scales it too.")
                    .defineEnum("effects", EffectsLevel.FULL);
            // Stored as an integer percent so the file shows whole numbers; the getter turns it
            // into a fraction.
            cameraMotion = b.translation("createlanterns.configuration.cameraMotion")
                    .comment("How much the ring moves your view, in percent. That's the dip of a landing, the jolt of a crash, the kick of a",
                            "gear shift, the lean into a turn and the shake of a hit. 0 keeps your view still. View turns also follow",
                            "the game's Distortion Effects, and the widening and narrowing follows FOV Effects. With View Bobbing off the eye moves half as far.")
                    .defineInRange("cameraMotion", 100, 0, 100);
            rollView = b.translation("createlanterns.configuration.rollView")
                    .comment("How your view follows a barrel roll. TURN_OVER rolls it right over with you. TIP only tips it",
                            "toward the roll and back. LEVEL keeps it level. It only turns over when Camera motion and Distortion"
                                    + " Effects are both at",
                            "full. If either's turned down it tips instead. At 0 it stays level.")
                    .defineEnum("rollView", RollView.TURN_OVER);

            // ClientSettings gets the same builder after the entries above, along with a supplier
            // that stays false until CLIENT_SPEC is assigned and loaded.
            more = new ClientSettings(
                    b, () -> CLIENT_SPEC != null && CLIENT_SPEC.isLoaded());
        }

        public EffectsLevel effects() {
            return CLIENT_SPEC.isLoaded() ? effects.get() : effects.getDefault();
        }

        /** The camera motion setting as a fraction from 0 to 1. */
        public float cameraMotion() {
            // Like the server getters, this reads CLIENT_SPEC directly, so it only works after the
            // static block has run.
            int motion = CLIENT_SPEC.isLoaded() ? cameraMotion.getAsInt() : cameraMotion.getDefault();
            // Dividing by 100F keeps the fraction; integer division would give 0 for anything
            // below 100. For example, 75 becomes 0.75, and the 0 to 100 range keeps the result
            // between 0 and 1.
            return motion / 100F;
        }

        public RollView rollView() {
            return CLIENT_SPEC.isLoaded() ? rollView.get() : rollView.getDefault();
        }

        public void setEffects(EffectsLevel level) {
            // Before load there is no file to write to, so the call is silently ignored.
            if (CLIENT_SPEC.isLoaded()) {
                // Sets the value and saves it right away, so the file holds the new level as soon
                // as this returns.
                effects.set(level);
                effects.save();
            }
        }

        /**
         * Returns the ClientSettings holder itself rather than forwarding section by section as
         * Server does.
         */
        public ClientSettings settings() { return more; }

    }

    /** Per-route recipe switches, read when the recipes load. */
    public static final class Common {

        /**
         * Lists the keys that route and setRoute accept. When a route is added, this list and both
         * switches must change together.
         */
        public static final List<String> ROUTES = List.of(
                "craftingTableLanterns", "foundryLanterns", "foundryRings", "foundryChain");

        /**
         * The three foundry routes are null on editions without the foundry.
         */
        final ModConfigSpec.BooleanValue craftingTableLanterns, foundryLanterns, foundryRings, foundryChain;

        Common(ModConfigSpec.Builder b) {
            // The comment is attached to the recipes section itself, because push follows the
            // comment call.
            b.comment("Which ways of making things the recipes offer. It's read when the recipes load (at"
                            + " /reload and when a world loads).",
                    "You can also change or remove each recipe in config/createlanterns/recipes (see its README.md).")
                    .push("recipes");
            craftingTableLanterns = b.comment("If true, you can craft each light's Lantern at a crafting table.")
                    .define("craftingTableLanterns", true);
            // Read again here rather than shared with Server, since each holder is built
            // separately.
            boolean foundry = Edition.foundry();
            foundryLanterns = !foundry ? null
                    : b.comment("If true, the foundry makes Lanterns. You craft a Lantern Frame, then fill it at a"
                                    + " spout with a light's liquid light.")
                            .define("foundryLanterns", true);
            foundryRings = !foundry ? null
                    : b.comment("If true, a Great Foundry attunes a Ring Band in a light's liquid light into its ring.")
                            .define("foundryRings", true);
            foundryChain = !foundry ? null
                    : b.comment("If true, the foundry's in-between steps are on. A Crucible melts brass and"
                                    + " gold and distils liquid light, a press",
                            "casts a Ring Blank, and sequenced assembly shapes it into a Ring Band. If false, the"
                                    + " last steps for Lanterns and rings",
                            "need their ingredients from your own recipes.")
                            .define("foundryChain", true);
            b.pop();
        }

        private static boolean on(@Nullable ModConfigSpec.BooleanValue value) {
            // A null entry reads as closed, so a route an edition drops is off even though its key
            // stays in ROUTES.
            return value != null && (COMMON_SPEC.isLoaded() ? value.getAsBoolean() : value.getDefault());
        }

        /** Whether a route is open; a route dropped by an edition is closed. */
        public boolean route(String key) {
            // An unknown key falls to default and reads as closed rather than throwing. For
            // example, route("foundryRings") on an edition without the foundry returns false
            // through on's null check.
            return switch (key) {
                case "craftingTableLanterns" -> on(craftingTableLanterns);
                case "foundryLanterns" -> on(foundryLanterns);
                case "foundryRings" -> on(foundryRings);
                case "foundryChain" -> on(foundryChain);
                default -> false;
            };
        }

        /** Sets a route, true when it actually flipped. */
        public boolean setRoute(String key, boolean open) {
            // Maps the key to its entry, giving null both for unknown keys and for routes this
            // edition does not define.
            var value = switch (key) {
                case "craftingTableLanterns" -> craftingTableLanterns;
                case "foundryLanterns" -> foundryLanterns;
                case "foundryRings" -> foundryRings;
                case "foundryChain" -> foundryChain;
                default -> (ModConfigSpec.BooleanValue) null;
            };
            // Returns false for an unknown or dropped route, before load, or when the value
            // already equals open, so true means the stored value changed. For example, with
            // foundryChain on, setRoute("foundryChain", false) turns it off and returns true, and
            // a second identical call returns false.
            if (value == null || !COMMON_SPEC.isLoaded() || value.getAsBoolean() == open) return false;
            // Changes the value in memory only; unlike setEffects, no save follows.
            value.set(open);
            return true;
        }

    }

}
