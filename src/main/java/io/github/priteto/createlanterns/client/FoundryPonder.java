/*
 * Registers Create Ponder storyboards and builds the four scenes they show: the Crucible, the
 * Great Foundry, the Lantern and the Ring Band. registerScenes walks the item-to-scenes map from
 * FoundryScenes and binds one storyboard for each entry. Each storyboard's light is captured in a
 * lambda, so one builder method serves every light. Each builder wraps the SceneBuilder in a
 * CreateSceneBuilder and makes a Words object that sets the title and numbers every spoken line.
 * It then runs world edits, overlays and idle ticks in strict sequence. Machines are started for
 * their motion, and the results are written into block entities by hand after a fixed wait, with
 * mix and empty as the shared helpers for Basin contents.
 */
package io.github.priteto.createlanterns.client;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlockEntity;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;
import com.simibubi.create.content.logistics.chute.ChuteBlock;
import com.simibubi.create.content.logistics.funnel.FunnelBlock;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import io.github.priteto.createlanterns.battery.PowerBatteryBlock;
import io.github.priteto.createlanterns.registry.GLFluids;
import io.github.priteto.createlanterns.registry.GLItems;
import io.github.priteto.createlanterns.spectrum.Spectrum;

import java.util.List;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The Ponder scenes for the foundry: the Crucible, the Great Foundry, the
 * Lantern and Ring Bands. Which scenes each item shows, and with which light,
 * comes from {@link FoundryScenes}.
 */
public final class FoundryPonder implements PonderPlugin {

    public static final int GREAT_CRUCIBLE_TICK = 60;
    public static final int GREAT_BELLOWS_TICK = 170;
    public static final int GREAT_RESERVOIR_TICK = 380;
    public static final int GREAT_PILLARS_TICK = 600;
    public static final int GREAT_DRIVE_TICK = 695;
    public static final int GREAT_FOCUS_TICK = 895;
    public static final int GREAT_CHARGE_TICK = 995;
    public static final int GREAT_HEAT_TICK = 1105;
    public static final int GREAT_FORGED_TICK = 1300;
    public static final int GREAT_QUALITY_TICK = 1395;
    public static final int GREAT_FAILURE_TICK = 1515;

    public static final int LANTERN_DISTILLED_TICK = 130;
    public static final int LANTERN_PUMP_TICK = 235;
    public static final int LANTERN_SPOUT_TICK = 340;
    public static final int LANTERN_FILL_TICK = 428;
    public static final int LANTERN_MADE_TICK = 530;

    @Override
    public String getModId() {
        return "createlanterns";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // An item may get several scenes, and every Shown entry becomes its own storyboard under
        // that item's registry id. The scene key is passed as the schematic path, so it also names
        // the structure the scene loads.
        FoundryScenes.all().forEach((item, scenes) -> scenes.forEach(shown -> helper
                .addStoryBoard(id(item), shown.scene().key, storyBoard(shown))));
    }

    /** The storyboard a scene points at, with its light baked in. */
    private static PonderStoryBoard storyBoard(FoundryScenes.Shown shown) {
        // The lambdas capture this light, so the same builder method yields one storyboard per
        // light. RING_BAND takes no light, and its method reference fits the storyboard signature
        // directly.
        var light = shown.light();
        return switch (shown.scene()) {
            case GREAT_FOUNDRY -> (b, u) -> greatFoundry(b, u, light);
            case LANTERN -> (b, u) -> lantern(b, u, light);
            case FOUNDRY -> (b, u) -> foundry(b, u, light);
            case RING_BAND -> FoundryPonder::ringBand;
        };
    }

    private static ResourceLocation id(ItemLike item) {
        // Uses the registry key of the item form, so block-like inputs register under their item
        // id.
        return BuiltInRegistries.ITEM.getKey(item.asItem());
    }

    /**
     * The words and names for one storyboard. The light's names are the
     * format arguments of every line; there are none when there is no light.
     *
     * <p>Scenes told once per light read shared lang keys, numbered
     * {@code text_1}, {@code text_2}, in the order the lines are said. Other
     * scenes use the literal words.
     */
    private static final class Words {
        /**
         * Chooses between shared lang keys and literal text, and supplies the prefix for those
         * keys.
         */
        private final FoundryScenes.Scene scene;
        /**
         * Format arguments for every line, in the order FoundryScenes.names gives them. The
         * literals refer to them by position, from %1$s up to %5$s.
         */
        private final Object[] names;
        /**
         * Count of lines said so far. say raises it before use, so the first line reads text_1.
         * Adding, removing or reordering a say call in an each-light scene shifts every later key.
         */
        private int said;

        private Words(FoundryScenes.Scene scene, Object[] names) {
            this.scene = scene;
            this.names = names;
        }

        /** Sets the scene's title and collects the names of the light. */
        static Words of(CreateSceneBuilder b, FoundryScenes.Scene scene,
                        @Nullable Spectrum light, String title) {
            // Each-light scenes with a light get a per-light title key from light.key. All others,
            // including ringBand with its null light, use the scene key itself. The English title
            // is passed as the default text.
            b.title(scene.eachLight && light != null ? light.key(scene.key) : scene.key, title);
            // The Components are flattened to plain strings here, once, while the scene is built.
            return new Words(scene,
                    light == null ? new Object[0]
                            : FoundryScenes.names(light).stream()
                                    .map(Component::getString).toArray());
        }

        /** One line of the scene, with the light's names filled in. */
        void say(TextElementBuilder text, String literal) {
            // Counted for literal scenes too, so the numbering stays the same in both branches.
            said++;
            // Each-light scenes read scene.key + ".text_" + n; for example, the third line becomes
            // the key ending .text_3. The literal is not used in that branch.
            if (scene.eachLight) text.sharedText(scene.key + ".text_" + said, names);
            else text.text(literal, names);
        }
    }

    /**
     * The Crucible: a Blaze Burner on its hearth, a Basin set in brass and a
     * Mixer above it, then melting brass and making liquid light.
     */
    static void foundry(SceneBuilder scene, SceneBuildingUtil util, Spectrum light) {
        var b = new CreateSceneBuilder(scene);
        var words = Words.of(b, FoundryScenes.Scene.FOUNDRY, light, "The Crucible");
        // 5x5 base plate at the origin, so every position below lies within x and z 0 to 4.
        b.configureBasePlate(0, 0, 5);
        b.world().showSection(util.select().layer(0), Direction.UP);
        b.idle(10);

        // Burner at y=1 and the Basin straight on top at y=2. The Mixer at y=4 leaves one empty
        // block at y=3 between them.
        BlockPos burner = util.grid().at(2, 1, 2);
        BlockPos basin = util.grid().at(2, 2, 2);
        BlockPos mixer = util.grid().at(2, 4, 2);

        // The 3x3 layer at y=1 minus the burner gives 9 - 1 = 8 blocks, the eight Industrial Iron
        // of the first line.
        var hearth = util.select().fromTo(1, 1, 1, 3, 1, 3)
                .substract(util.select().position(burner));
        // The four corners of the 3x3 ring at y=2, where the Brass Blocks go.
        var rings = util.select().position(1, 2, 1)
                .add(util.select().position(3, 2, 1))
                .add(util.select().position(1, 2, 3))
                .add(util.select().position(3, 2, 3));
        // The same 3x3 layer minus the Basin and the four corners leaves the four edge-middle
        // blocks where the Brass Casing goes. The inlet and outlet below later replace two of
        // them.
        var seats = util.select().fromTo(1, 2, 1, 3, 2, 3)
                .substract(util.select().position(basin))
                .substract(rings);

        b.world().showSection(util.select().position(burner), Direction.DOWN);
        b.idle(5);

        // Eight Industrial Iron blocks around the burner.
        b.world().showSection(hearth, Direction.DOWN);
        b.idle(10);
        // The outline lasts 70 ticks and the idle after it 80, so the text clears before the next
        // part appears.
        words.say(b.overlay().showOutlineWithText(hearth, 70)
                .colored(PonderPalette.OUTPUT).placeNearTarget().attachKeyFrame(),
                "Start with a Blaze Burner. Put eight Industrial Iron blocks around it");
        b.idle(80);

        // The basin, with brass around it.
        b.world().showSection(util.select().position(basin), Direction.DOWN);
        b.idle(10);
        // The corners drop before the casings, so the two block kinds arrive as separate steps, in
        // the order the next line names them.
        b.world().showSection(rings, Direction.DOWN);
        b.idle(5);
        b.world().showSection(seats, Direction.DOWN);
        b.idle(10);
        // rings.add(seats) outlines all eight brass positions together, leaving out the Basin.
        words.say(b.overlay().showOutlineWithText(rings.add(seats), 80)
                .colored(PonderPalette.OUTPUT).placeNearTarget().attachKeyFrame(),
                "Put a Basin on the burner. Add a Brass Block at each corner and Brass Casing in between");
        b.idle(90);

        // The Mixer two blocks above.
        b.world().showSection(util.select().position(mixer), Direction.DOWN);
        b.idle(10);
        // 64 is the minimum RPM that the line below states.
        b.world().setKineticSpeed(util.select().position(mixer), 64);
        b.effects().rotationSpeedIndicator(mixer);
        words.say(b.overlay().showText(80)
                .pointAt(util.vector().blockSurface(mixer, Direction.WEST))
                .placeNearTarget().attachKeyFrame(),
                "Put a Mechanical Mixer two blocks above the Basin. It needs at least 64 RPM and takes 512 su");
        b.idle(90);

        // KINDLED is the ordinary fuelled heat. The false argument skips the block-change
        // particles.
        b.world().modifyBlock(burner,
                s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.KINDLED),
                false);
        b.idle(10);
        words.say(b.overlay().showText(80)
                .pointAt(util.vector().blockSurface(burner, Direction.WEST))
                .placeNearTarget().attachKeyFrame(),
                "Fuel the burner to heat it up. From 920 \u00b0C it melts Brass Ingots into Molten Brass");
        b.idle(20);

        // This is only a control hint, and no ingot is placed in the Basin. The mix call below
        // writes the 90 mB of Molten Brass directly.
        b.overlay().showControls(util.vector().topOf(basin.above()),
                        Pointing.DOWN, 40)
                .withItem(AllItems.BRASS_INGOT.asStack());
        b.idle(30);
        // 90 mB matches the amount per Ring Blank given in the ring band scene, where 270 mB makes
        // three blanks.
        mix(b, mixer, basin, GLFluids.MOLTEN_BRASS.stack(90));
        b.idle(50);

        // Clears the brass from the output tank before the second recipe, so it is not shown
        // beside the liquid light.
        empty(b, basin);
        b.idle(10);
        b.overlay().showControls(util.vector().topOf(basin.above()), Pointing.DOWN, 40)
                .rightClick().withItem(AllItems.BLAZE_CAKE.asStack());
        b.idle(10);
        // SEETHING is the superheated state that the Blaze Cake gives.
        b.world().modifyBlock(burner,
                s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SEETHING),
                false);

        // The key block and 250 mB of lava go in; the mix gives 500 mB of
        // liquid light.
        var key = new ItemStack(FoundryScenes.keyBlock(light));
        // %5$s and %3$s are the key block and liquid names from the light's name list.
        words.say(b.overlay().showText(100)
                .pointAt(util.vector().blockSurface(basin, Direction.WEST))
                .placeNearTarget().attachKeyFrame().colored(PonderPalette.GREEN),
                "Superheat it with a Blaze Cake to melt gold and make liquid light. %5$s in 250 mB of Lava makes 500 mB of %3$s");
        b.idle(20);

        b.overlay().showControls(util.vector().topOf(basin.above()), Pointing.DOWN, 40)
                .withItem(key);
        // Lava goes into the first tank, which is the input. mix then empties it and puts 500 mB
        // of the light's liquid in the second tank, so 250 mB in becomes 500 mB out.
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class, be ->
                be.getTanks().getFirst().getPrimaryHandler().setFluid(new FluidStack(Fluids.LAVA, 250)));
        b.idle(30);
        mix(b, mixer, basin, FoundryScenes.liquid(light).stack(500));
        b.idle(50);

        // Two casings swapped for a funnel and a chute.
        BlockPos inlet = util.grid().at(2, 2, 3);
        // The inlet at (2,2,3) is the south casing and the outlet at (1,2,2) is the west one, both
        // taken from the seats positions.
        BlockPos outlet = util.grid().at(1, 2, 2);
        // The funnel faces south, away from the Basin at (2,2,2). The true argument shows
        // placement particles.
        b.world().setBlock(inlet,
                AllBlocks.BRASS_FUNNEL.getDefaultState()
                        .setValue(FunnelBlock.FACING, Direction.SOUTH), true);
        b.idle(5);
        // An encased chute pointing down takes the place of the west casing.
        b.world().setBlock(outlet,
                AllBlocks.CHUTE.getDefaultState()
                        .setValue(ChuteBlock.FACING, Direction.DOWN)
                        .setValue(ChuteBlock.SHAPE, ChuteBlock.Shape.ENCASED), true);
        b.idle(10);
        words.say(b.overlay()
                .showOutlineWithText(util.select().position(inlet)
                        .add(util.select().position(outlet)), 80)
                .colored(PonderPalette.INPUT).placeNearTarget().attachKeyFrame(),
                "Swap any Brass Casing for a funnel, chute or pipe to move things in and out");
        b.idle(90);

        // basin.above(1) is the same block as basin.above(), one block over the Basin.
        b.overlay().showControls(util.vector().topOf(basin.above(1)), Pointing.DOWN, 60)
                .withItem(AllItems.GOGGLES.asStack());
        words.say(b.overlay().showText(70)
                .pointAt(util.vector().centerOf(basin)).placeNearTarget(),
                "Engineer's Goggles show its heat. Missing blocks show up as ghosts");
        b.idle(80);

        // Red and keyframed as the closing caution. markAsFinished after the last idle ends the
        // scene.
        words.say(b.overlay().showText(90)
                .pointAt(util.vector().blockSurface(mixer, Direction.WEST))
                .placeNearTarget().colored(PonderPalette.RED).attachKeyFrame(),
                "Cast the brass into Ring Blanks and fill Lantern Frames with %3$s. Rings need a Great Foundry");
        b.idle(100);
        b.markAsFinished();
    }

    /**
     * The Great Foundry, built around a Crucible: fans, corner tanks of lava,
     * windows and roof, brass pillars and a charged lantern as the focus, then
     * forging a ring, its quality and what goes wrong.
     */
    static void greatFoundry(SceneBuilder scene, SceneBuildingUtil util, Spectrum light) {
        var b = new CreateSceneBuilder(scene);
        var words = Words.of(b, FoundryScenes.Scene.GREAT_FOUNDRY, light, "Forging a Ring");

        // 7x7 plate scaled to 0.65 so the five-high build fits in view.
        b.configureBasePlate(0, 0, 7);
        b.scaleSceneView(0.65f);

        // Burner at y=1, Basin at y=2 and Mixer at y=4. The focus sits at y=5, directly over the
        // Mixer in the middle of the roof.
        BlockPos crucible = util.grid().at(3, 1, 3);
        BlockPos basin = util.grid().at(3, 2, 3);
        BlockPos mixer = util.grid().at(3, 4, 3);
        BlockPos focus = util.grid().at(3, 5, 3);

        // The focus lantern is placed now and shown later.
        b.world().setBlock(focus, Block.byItem(FoundryScenes.lantern(light))
                .defaultBlockState()
                .setValue(PowerBatteryBlock.FACING, Direction.SOUTH), false);

        b.world().showSection(util.select().layer(0), Direction.UP);
        b.idle(10);

        // The Crucible, the fans, the corner tanks and the shell.
        Selection crucibleCore = util.select().fromTo(2, 1, 2, 4, 2, 4)
                .add(util.select().position(mixer));
        // The fan positions are the middles of the four sides of the 5x5 shell at y=1: (3,1,1),
        // (5,1,3), (3,1,5) and (1,1,3).
        BlockPos nE = util.grid().at(3, 1, 1);
        BlockPos sE = util.grid().at(5, 1, 3);
        BlockPos sS = util.grid().at(3, 1, 5);
        BlockPos sW = util.grid().at(1, 1, 3);
        BlockPos[] fans = {nE, sE, sS, sW};
        // Selections are joined by add, so the loop starts from the first fan and folds the other
        // three in.
        Selection fansSel = util.select().position(fans[0]);
        for (int i = 1; i < fans.length; i++) fansSel = fansSel.add(util.select().position(fans[i]));
        // Four corner columns, each three blocks tall from y=1 to y=3, hold the stacked Fluid
        // Tanks.
        Selection firebox = util.select().fromTo(1, 1, 1, 1, 3, 1)
                .add(util.select().fromTo(5, 1, 1, 5, 3, 1))
                .add(util.select().fromTo(1, 1, 5, 1, 3, 5))
                .add(util.select().fromTo(5, 1, 5, 5, 3, 5));
        // Outer ring of the 5x5 layer at y=1: 25 minus the 9 inner blocks leaves 16. Taking away 4
        // fans and 4 tank corners leaves 8 Industrial Iron blocks.
        Selection hearth = util.select().fromTo(1, 1, 1, 5, 1, 5)
                .substract(util.select().fromTo(2, 1, 2, 4, 1, 4))
                .substract(fansSel)
                .substract(firebox);
        // Walls at y=2: the 16 ring blocks minus the 4 tank columns leave 12 window spots. There
        // are no fans at this height.
        Selection nave = util.select().fromTo(1, 2, 1, 5, 2, 5)
                .substract(util.select().fromTo(2, 2, 2, 4, 2, 4))
                .substract(firebox);
        // The same 12-block ring one layer up at y=3, shown after the nave.
        Selection rim = util.select().fromTo(1, 3, 1, 5, 3, 5)
                .substract(util.select().fromTo(2, 3, 2, 4, 3, 4))
                .substract(firebox);

        b.world().showSection(crucibleCore, Direction.DOWN);
        b.idle(15);
        words.say(b.overlay().showOutlineWithText(crucibleCore, 80)
                .colored(PonderPalette.OUTPUT).placeNearTarget().attachKeyFrame(),
                "Every %1$s is forged in a Great Foundry. Build it around a Crucible, 5x5 and five high");
        b.idle(90);

        b.world().showSection(fansSel, Direction.DOWN);
        b.idle(10);
        // All four fans are set to 128, the full-heat speed the line names. Only the fan at
        // (5,1,3) gets a speed indicator.
        b.world().setKineticSpeed(fansSel, 128);
        b.effects().rotationSpeedIndicator(util.grid().at(5, 1, 3));
        words.say(b.overlay().showOutlineWithText(fansSel, 100)
                .colored(PonderPalette.INPUT).placeNearTarget().attachKeyFrame(),
                "Put an Encased Fan in the middle of each side, blowing at the burner. Run all four at 64 RPM or more, or 128 for full heat");
        b.idle(110);

        b.world().showSection(hearth, Direction.DOWN);
        b.idle(10);
        words.say(b.overlay().showOutlineWithText(hearth, 70)
                .colored(PonderPalette.OUTPUT).placeNearTarget(),
                "Fill the rest of the hearth with Industrial Iron");
        b.idle(80);

        b.world().showSection(firebox, Direction.DOWN);
        b.idle(10);
        // Fill each corner tank with lava.
        for (BlockPos corner : List.of(util.grid().at(1, 1, 1), util.grid().at(5, 1, 1),
                util.grid().at(1, 1, 5), util.grid().at(5, 1, 5))) {
            // Each corner tank at y=1 is offered 16000 mB of lava with EXECUTE, so the fill really
            // applies. How much it takes depends on the tank's capacity.
            b.world().modifyBlockEntity(corner, FluidTankBlockEntity.class, be ->
                    be.getTankInventory().fill(new FluidStack(Fluids.LAVA, 16000), IFluidHandler.FluidAction.EXECUTE));
        }
        words.say(b.overlay().showOutlineWithText(firebox, 90)
                .colored(PonderPalette.RED).placeNearTarget().attachKeyFrame(),
                "Stack three Fluid Tanks at each corner and fill them with lava. Each ring uses a bucket");
        b.idle(100);

        b.world().showSection(nave, Direction.DOWN);
        b.idle(5);
        b.world().showSection(rim, Direction.DOWN);
        b.idle(10);
        words.say(b.overlay().showOutlineWithText(nave.add(rim), 90)
                .colored(PonderPalette.OUTPUT).placeNearTarget(),
                "Put Framed Glass, Tiled Glass or iron windows between the tanks. Top them with Copper Shingles or Copper Tiles");
        b.idle(100);

        // Brass pillars stand from y=3 to y=5 over the four corners of the Crucible's 3x3, at x
        // and z of 2 and 4.
        Selection pillars = util.select().fromTo(2, 3, 2, 2, 5, 2)
                .add(util.select().fromTo(4, 3, 2, 4, 5, 2))
                .add(util.select().fromTo(2, 3, 4, 2, 5, 4))
                .add(util.select().fromTo(4, 3, 4, 4, 5, 4));
        b.world().showSection(pillars, Direction.DOWN);
        b.idle(10);
        words.say(b.overlay().showOutlineWithText(pillars, 80)
                .colored(PonderPalette.OUTPUT).placeNearTarget().attachKeyFrame(),
                "Build a pillar of Brass Blocks up from each corner of the crucible");
        b.idle(90);

        // The Mixer has had no speed since it appeared with the core. It gets 128 here, the
        // minimum this line gives.
        b.world().setKineticSpeed(util.select().position(mixer), 128);
        b.effects().rotationSpeedIndicator(mixer);
        words.say(b.overlay().showText(90)
                .pointAt(util.vector().blockSurface(mixer, Direction.WEST))
                .placeNearTarget().attachKeyFrame().colored(PonderPalette.RED),
                "Here the Mixer needs at least 128 RPM. It takes 4096 su, so give it plenty of power");
        b.idle(100);

        // The roof fills the four edge-middles at y=5 between the pillar tops. (3,5,3) is left for
        // the focus.
        Selection roof = util.select().position(3, 5, 2)
                .add(util.select().position(4, 5, 3))
                .add(util.select().position(3, 5, 4))
                .add(util.select().position(2, 5, 3));
        b.world().showSection(roof, Direction.DOWN);
        b.idle(10);
        words.say(b.overlay().showOutlineWithText(roof, 70)
                .colored(PonderPalette.OUTPUT).placeNearTarget(),
                "Fill the gaps between the pillar tops with shingles or tiles. Leave the middle open");
        b.idle(80);

        // Reveals the lantern that was set at the start.
        b.world().showSection(util.select().position(focus), Direction.DOWN);
        b.idle(10);
        words.say(b.overlay().showText(90).pointAt(util.vector().centerOf(focus))
                .placeNearTarget().attachKeyFrame().colored(PonderPalette.GREEN),
                "Put a charged %2$s in the middle as the focus. Now it forges %4$s rings");
        b.idle(100);
        // 80%% is the format escape for a literal percent sign, needed because the line is
        // formatted with the names.
        words.say(b.overlay().showText(90).pointAt(util.vector().centerOf(focus))
                .placeNearTarget().attachKeyFrame().colored(PonderPalette.RED),
                "Each ring uses 80%% of a full charge from the %2$s. If it runs short, the forge just stops");
        b.idle(100);

        // Superheat the burner with a Blaze Cake.
        b.overlay().showControls(util.vector().topOf(basin.above()), Pointing.DOWN, 40)
                .rightClick().withItem(AllItems.BLAZE_CAKE.asStack());
        b.idle(10);
        // Switched to SEETHING here, before the Basin is loaded.
        b.world().modifyBlock(crucible,
                s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SEETHING),
                false);
        words.say(b.overlay().showOutlineWithText(fansSel, 100)
                .colored(PonderPalette.RED).placeNearTarget().attachKeyFrame(),
                "Superheat the burner with a Blaze Cake. With all four fans at full speed it's hot enough for rings in about 40 seconds");
        b.idle(110);

        // A Ring Band, liquid light and the ring to copy go in; two rings come
        // out.
        var band = new ItemStack(GLItems.RING_BAND.get());
        // The light's ring serves both as the ring to copy and as each of the two outputs.
        var ring = new ItemStack(FoundryScenes.ring(light));
        words.say(b.overlay().showText(160)
                .pointAt(util.vector().blockSurface(basin, Direction.WEST))
                .placeNearTarget().attachKeyFrame().colored(PonderPalette.GREEN),
                "At 1500 \u00b0C, put in a Ring Band, 250 mB of %3$s and the %1$s to copy. You get a new ring and the old one back");
        b.idle(20);

        b.overlay().showControls(util.vector().topOf(basin.above()), Pointing.DOWN, 40)
                .withItem(band);
        b.overlay().showControls(util.vector().topOf(basin.above()).add(0, 0.8, 0), Pointing.DOWN, 40)
                .withItem(ring);
        // Band in input slot 0, ring in slot 1 and 250 mB of liquid in the input tank. copy gives
        // each slot its own stack, since band and ring are reused for later slots.
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class, be -> {
            be.getInputInventory().setStackInSlot(0, band.copy());
            be.getInputInventory().setStackInSlot(1, ring.copy());
            be.getTanks().getFirst().getPrimaryHandler().setFluid(FoundryScenes.liquid(light).stack(250));
        });
        b.idle(30);
        // Only the mixer motion is started. After 50 ticks the inputs are cleared and the outputs
        // are written by hand.
        b.world().modifyBlockEntity(mixer, MechanicalMixerBlockEntity.class,
                MechanicalMixerBlockEntity::startProcessingBasin);
        b.idle(50);
        // Clears the inputs and both tanks, so the band, ring and liquid vanish before the results
        // appear.
        empty(b, basin);
        // The new ring and the old one come out.
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class, be -> {
            // Two copies of the same ring fill output slots 0 and 1: the new ring and the one
            // given back.
            be.getOutputInventory().setStackInSlot(0, ring.copy());
            be.getOutputInventory().setStackInSlot(1, ring.copy());
        });
        b.overlay().showControls(util.vector().topOf(basin), Pointing.DOWN, 60)
                .withItem(ring);
        b.idle(80);
        // Leaves an empty Basin for the failure demo, which loads it again.
        empty(b, basin);

        // The doubled percent again formats to a single % sign.
        words.say(b.overlay().showText(110)
                .pointAt(util.vector().centerOf(focus)).placeNearTarget()
                .attachKeyFrame().colored(PonderPalette.GREEN),
                "Hotter makes better rings. Forge at 1700 \u00b0C with all four fans blowing and the focus 90%% full for a Masterwork");
        b.idle(120);

        // A wrong start: the burner only kindled, the whole foundry outlined
        // in red.
        b.world().modifyBlock(crucible,
                s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.KINDLED),
                false);
        // Same inputs as the good run, but now with the burner only KINDLED.
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class, be -> {
            be.getInputInventory().setStackInSlot(0, band.copy());
            be.getInputInventory().setStackInSlot(1, ring.copy());
            be.getTanks().getFirst().getPrimaryHandler().setFluid(FoundryScenes.liquid(light).stack(250));
        });
        // The basin position serves as the overlay's slot key. The outline covers the whole
        // foundry from (1,1,1) to (5,5,5) for 110 ticks, the same time as the text.
        b.overlay().showOutline(PonderPalette.RED, basin, util.select().fromTo(1, 1, 1, 5, 5, 5), 110);
        words.say(b.overlay().showText(110).pointAt(util.vector().centerOf(focus))
                .placeNearTarget().attachKeyFrame().colored(PonderPalette.RED),
                "Start it wrong, or let it pass 2100 \u00b0C, and it hisses and whistles. Stop it within 10 seconds or it blows up");
        b.idle(120);
        // The Basin is then emptied and the burner set back to SEETHING, so the closing goggles
        // line shows the foundry in working state.
        empty(b, basin);
        b.world().modifyBlock(crucible,
                s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SEETHING),
                false);

        // In this scene the goggles hint sits over the focus rather than the Basin.
        b.overlay().showControls(util.vector().topOf(focus), Pointing.DOWN, 60)
                .withItem(AllItems.GOGGLES.asStack());
        words.say(b.overlay().showText(90).pointAt(util.vector().centerOf(focus))
                .placeNearTarget(), "Engineer's Goggles show its heat. Missing blocks show up as ghosts");
        b.idle(100);
        b.markAsFinished();
    }

    /**
     * The Lantern: liquid light made in a superheated Crucible, pumped to a
     * Spout and filled into a Lantern Frame on a Depot.
     */
    static void lantern(SceneBuilder scene, SceneBuildingUtil util, Spectrum light) {
        var b = new CreateSceneBuilder(scene);
        var words = Words.of(b, FoundryScenes.Scene.LANTERN, light, "Making a Lantern");
        // 6x6 plate at 0.8 scale. The Crucible sits at x=4 and the Spout line at x=0.
        b.configureBasePlate(0, 0, 6);
        b.scaleSceneView(0.8f);
        b.world().showSection(util.select().layer(0), Direction.UP);
        b.idle(10);

        // The Crucible column stands at x=4, z=3. The pipe at (3,2,3) replaces a casing on its
        // west side with the pump west of it, and the Spout hangs at y=3 over the depot at
        // (0,1,3).
        BlockPos burner = util.grid().at(4, 1, 3);
        BlockPos basin = util.grid().at(4, 2, 3);
        BlockPos mixer = util.grid().at(4, 4, 3);
        BlockPos pipe = util.grid().at(3, 2, 3);
        BlockPos pump = util.grid().at(2, 2, 3);
        BlockPos spout = util.grid().at(0, 3, 3);
        BlockPos belt = util.grid().at(0, 1, 3);

        // The 3x4x3 block from (3,1,2) to (5,4,4) holds the burner, hearth, brass ring and Mixer.
        // The pipe is cut out so it can appear later with the pump.
        var hearth = util.select().fromTo(3, 1, 2, 5, 4, 4)
                .substract(util.select().position(pipe));
        var plant = util.select().position(pipe).add(util.select().position(pump));
        // Two blocks at x=1, at y=2 and y=3, between the pump and the Spout.
        var track = util.select().fromTo(1, 2, 3, 1, 3, 3);
        var builtPlant = util.select().position(spout).add(util.select().position(belt));
        // Fetched once and used for the 500 mB mix and the 1000 mB Spout load.
        var liquid = FoundryScenes.liquid(light);

        b.world().showSection(hearth, Direction.DOWN);
        b.idle(15);

        // A superheated Crucible makes the stuff
        b.world().modifyBlock(burner,
                s -> s.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.SEETHING),
                false);
        // The Mixer turns at 64 with no speed indicator in this scene.
        b.world().setKineticSpeed(util.select().position(mixer), 64);
        words.say(b.overlay().showText(150)
                .pointAt(util.vector().blockSurface(basin, Direction.WEST))
                .placeNearTarget().attachKeyFrame(),
                "Every %2$s is filled with %3$s. A superheated Crucible makes it from %5$s and 250 mB of Lava");
        b.idle(20);

        b.overlay().showControls(util.vector().topOf(basin.above()), Pointing.DOWN, 40)
                .withItem(new ItemStack(FoundryScenes.keyBlock(light)));
        // Lava goes in the input tank. mix then moves the result into the output tank as 500 mB.
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class, be ->
                be.getTanks().getFirst().getPrimaryHandler().setFluid(new FluidStack(Fluids.LAVA, 250)));
        b.idle(30);
        mix(b, mixer, basin, liquid.stack(500));
        b.idle(60);

        // Pump it out
        b.world().showSection(plant, Direction.DOWN);
        b.idle(10);
        // The pump runs at 32 RPM.
        b.world().setKineticSpeed(util.select().position(pump), 32);
        words.say(b.overlay().showOutlineWithText(plant, 80)
                .colored(PonderPalette.INPUT).placeNearTarget().attachKeyFrame(),
                "Swap a Brass Casing for a pipe and pump the %3$s out");
        b.idle(90);

        b.world().showSection(track, Direction.DOWN);
        b.idle(5);
        b.world().showSection(builtPlant, Direction.DOWN);
        b.idle(10);
        // The liquid moves from the Basin's output tank into the Spout.
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class,
                be -> be.getTanks().getSecond().getPrimaryHandler().setFluid(FluidStack.EMPTY));
        // The Spout's tank is reached through its SmartFluidTankBehaviour and set to 1000 mB, the
        // amount the later line says one frame takes.
        b.world().modifyBlockEntity(spout, SpoutBlockEntity.class,
                be -> ((SmartFluidTankBehaviour) be.getBehaviour(SmartFluidTankBehaviour.TYPE))
                        .getPrimaryHandler().setFluid(liquid.stack(1000)));
        words.say(b.overlay().showText(80)
                .pointAt(util.vector().blockSurface(spout, Direction.WEST))
                .placeNearTarget().attachKeyFrame(),
                "Pipe it to a Spout over a Depot or a Belt");
        b.idle(90);

        // The empty frame goes in, and the light's lantern item comes out.
        var frame = new ItemStack(GLItems.LANTERN_FRAME.get());
        var filled = new ItemStack(FoundryScenes.lantern(light));
        // Direction.UP drops the frame onto the depot from above.
        b.world().createItemOnBeltLike(belt, Direction.UP, frame);
        b.idle(10);
        words.say(b.overlay().showText(80)
                .pointAt(util.vector().blockSurface(belt, Direction.WEST))
                .placeNearTarget().attachKeyFrame(),
                "Put a Lantern Frame under it. It takes 1000 mB of %3$s");
        b.idle(40);

        // Start the Spout's filling animation.
        b.world().modifyBlockEntityNBT(util.select().position(spout), SpoutBlockEntity.class, tag ->
                tag.putInt("ProcessingTicks", 20));
        b.idle(20);

        // After 20 idle ticks, matching the ProcessingTicks value, the frame is swapped for the
        // filled lantern and the Spout tank is cleared.
        b.world().removeItemsFromBelt(belt);
        b.world().createItemOnBeltLike(belt, Direction.UP, filled);
        b.world().modifyBlockEntity(spout, SpoutBlockEntity.class,
                be -> ((SmartFluidTankBehaviour) be.getBehaviour(SmartFluidTankBehaviour.TYPE))
                        .getPrimaryHandler().setFluid(FluidStack.EMPTY));

        // The 100-tick hint outlasts the 30-tick idle, so it stays up while the closing line
        // appears.
        b.overlay().showControls(util.vector().topOf(belt), Pointing.DOWN, 100)
                .withItem(filled);
        b.idle(30);

        words.say(b.overlay().showText(100)
                .pointAt(util.vector().topOf(belt)).placeNearTarget()
                .attachKeyFrame().colored(PonderPalette.GREEN),
                "Out comes an empty %2$s. Charge it at a Central Power Battery");
        b.idle(110);
        b.markAsFinished();
    }

    /**
     * Ring Bands: a Ring Blank cast from Molten Brass, then Sequenced Assembly
     * with Molten Gold from a Spout, Polished Rose Quartz from a Deployer and
     * a Press.
     */
    static void ringBand(SceneBuilder scene, SceneBuildingUtil util) {
        var b = new CreateSceneBuilder(scene);
        // No light here: the title uses the plain scene key and names is empty, and no literal
        // below uses a format position.
        var words = Words.of(b, FoundryScenes.Scene.RING_BAND, null, "Making Ring Bands");
        b.configureBasePlate(0, 0, 7);
        b.scaleSceneView(0.8f);
        b.world().showSection(util.select().layer(0), Direction.UP);
        b.idle(10);

        // The casting corner is at (1,1,1) with its Press two blocks above at y=3. The assembly
        // line runs along +x at z=3, with depots at x=3, 4 and 5 under the Spout, Deployer and
        // Press.
        BlockPos basin = util.grid().at(1, 1, 1);
        BlockPos press = util.grid().at(1, 3, 1);
        BlockPos spoutDepot = util.grid().at(3, 1, 3);
        BlockPos deployDepot = util.grid().at(4, 1, 3);
        BlockPos pressDepot = util.grid().at(5, 1, 3);
        BlockPos spout = util.grid().at(3, 3, 3);
        BlockPos deployer = util.grid().at(4, 3, 3);
        BlockPos mechPress = util.grid().at(5, 3, 3);

        // The three depots at y=1 and the three heads at y=3 are shown as two separate steps.
        var depots = util.select().fromTo(3, 1, 3, 5, 1, 3);
        var stamps = util.select().fromTo(3, 3, 3, 5, 3, 3);
        // Only the Deployer and Press are driven. The Spout at x=3 gets no rotation.
        var drive = util.select().fromTo(4, 3, 3, 5, 3, 3);

        b.world().showSection(util.select().position(basin), Direction.DOWN);
        b.idle(5);

        // Enough brass for three blanks.
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class,
                be -> be.getTanks().getFirst().getPrimaryHandler()
                        .setFluid(GLFluids.MOLTEN_BRASS.stack(270)));
        b.world().showSection(util.select().position(press), Direction.DOWN);
        b.idle(10);
        b.world().setKineticSpeed(util.select().position(press), 64);
        words.say(b.overlay().showText(110)
                .pointAt(util.vector().blockSurface(basin, Direction.WEST))
                .placeNearTarget().attachKeyFrame(),
                "Pipe Molten Brass from a Crucible into a Basin. A Mechanical Press above casts each 90 mB into a Ring Blank");
        b.idle(30);

        // BASIN mode lowers the press into the Basin below for the casting motion.
        b.world().modifyBlockEntity(press, MechanicalPressBlockEntity.class,
                be -> be.getPressingBehaviour().start(PressingBehaviour.Mode.BASIN));
        b.idle(30);

        // One blank cast, 90 mB used.
        var blank = new ItemStack(GLItems.RING_BLANK.get());
        // 270 - 90 = 180 mB is left, and the blank goes in output slot 0.
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class, be -> {
            be.getTanks().getFirst().getPrimaryHandler().setFluid(GLFluids.MOLTEN_BRASS.stack(180));
            be.getOutputInventory().setStackInSlot(0, blank.copy());
        });
        b.overlay().showControls(util.vector().topOf(basin), Pointing.DOWN, 40)
                .withItem(blank);
        b.idle(60);

        b.world().showSection(depots, Direction.DOWN);
        b.idle(10);
        b.world().showSection(stamps, Direction.DOWN);
        b.idle(10);
        // Both heads turn at -32 RPM.
        b.world().setKineticSpeed(drive, -32);
        b.world().modifyBlockEntity(spout, SpoutBlockEntity.class,
                be -> ((SmartFluidTankBehaviour) be.getBehaviour(SmartFluidTankBehaviour.TYPE))
                        .getPrimaryHandler().setFluid(GLFluids.MOLTEN_GOLD.stack(1000)));
        words.say(b.overlay().showText(90)
                .pointAt(util.vector().blockSurface(deployer, Direction.WEST))
                .placeNearTarget().attachKeyFrame(),
                "Shape the blank into a Ring Band with Sequenced Assembly, on a Belt or on Depots");
        b.idle(100);

        // Step one: the Spout adds Molten Gold.
        var incomplete = new ItemStack(GLItems.INCOMPLETE_RING_BAND.get());
        // The first step starts on the Spout's depot, with the blank dropped from above.
        b.world().createItemOnBeltLike(spoutDepot, Direction.UP, blank);
        b.idle(10);
        words.say(b.overlay().showText(70)
                .pointAt(util.vector().blockSurface(spout, Direction.WEST))
                .placeNearTarget(), "A Spout adds 30 mB of Molten Gold...");
        b.idle(20);
        // The same ProcessingTicks trigger as in the Lantern scene. The swap to the incomplete
        // band follows 20 ticks later.
        b.world().modifyBlockEntityNBT(util.select().position(spout), SpoutBlockEntity.class, tag ->
                tag.putInt("ProcessingTicks", 20));
        b.idle(20);
        b.world().removeItemsFromBelt(spoutDepot);
        b.world().createItemOnBeltLike(spoutDepot, Direction.UP, incomplete);
        b.idle(40);

        // Step two: the Deployer, holding Polished Rose Quartz.
        b.world().removeItemsFromBelt(spoutDepot);
        // WEST is the side the item enters from, since the Spout's depot lies at lower x.
        b.world().createItemOnBeltLike(deployDepot, Direction.WEST, incomplete);
        var quartz = AllItems.POLISHED_ROSE_QUARTZ.asStack();
        // The Deployer's held item is written into its NBT. saveOptional needs the world's
        // registry lookup to encode the stack.
        b.world().modifyBlockEntityNBT(util.select().position(deployer), DeployerBlockEntity.class, tag ->
                tag.put("HeldItem", quartz.saveOptional(b.world().getHolderLookupProvider())));

        words.say(b.overlay().showText(70)
                .pointAt(util.vector().blockSurface(deployer, Direction.WEST))
                .placeNearTarget(), "...a Deployer adds Polished Rose Quartz...");
        b.idle(20);
        // Extends one block over 25 ticks. The 26-tick idle lets the move finish before the hand
        // is emptied.
        b.world().moveDeployer(deployer, 1, 25);
        b.idle(26);
        // An empty hand is saved the same way, so the quartz is gone before the arm retracts.
        b.world().modifyBlockEntityNBT(util.select().position(deployer), DeployerBlockEntity.class, tag ->
                tag.put("HeldItem", ItemStack.EMPTY.saveOptional(b.world().getHolderLookupProvider())));
        // Retracts by -1 over 25 ticks.
        b.world().moveDeployer(deployer, -1, 25);
        b.idle(40);

        // Step three: the Press.
        b.world().removeItemsFromBelt(deployDepot);
        b.world().createItemOnBeltLike(pressDepot, Direction.WEST, incomplete);

        words.say(b.overlay().showText(70)
                .pointAt(util.vector().blockSurface(mechPress, Direction.WEST))
                .placeNearTarget(), "...and a Press presses it");
        b.idle(20);
        // BELT mode presses onto the depot below instead of into a Basin.
        b.world().modifyBlockEntity(mechPress, MechanicalPressBlockEntity.class,
                be -> be.getPressingBehaviour().start(PressingBehaviour.Mode.BELT));
        b.idle(50);

        var band = new ItemStack(GLItems.RING_BAND.get());
        // After the 50-tick press, the band replaces the incomplete item.
        b.world().removeItemsFromBelt(pressDepot);
        b.world().createItemOnBeltLike(pressDepot, Direction.UP, band);
        words.say(b.overlay().showText(90)
                .pointAt(util.vector().topOf(pressDepot)).placeNearTarget()
                .attachKeyFrame().colored(PonderPalette.GREEN),
                "Do that three times and you have a Ring Band. A Great Foundry turns it into a ring");
        b.overlay().showControls(util.vector().topOf(pressDepot), Pointing.DOWN, 60)
                .withItem(band);
        b.idle(100);
        b.markAsFinished();
    }

    /** Runs the mixer, then empties the basin's input tank and puts the
     *  product in its output tank. */
    private static void mix(CreateSceneBuilder b, BlockPos mixer, BlockPos basin, FluidStack made) {
        // Starts the mixer first, waits 50 ticks, then swaps the contents, so the fluids change
        // after the mixer has run.
        b.world().modifyBlockEntity(mixer, MechanicalMixerBlockEntity.class,
                MechanicalMixerBlockEntity::startProcessingBasin);
        b.idle(50);
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class, be -> {
            // getFirst is the input tank and getSecond the output tank, as used across all the
            // scenes.
            be.getTanks().getFirst().getPrimaryHandler().setFluid(FluidStack.EMPTY);
            // made.copy() gives the tank its own stack, so a caller's stack such as
            // liquid.stack(500) is not placed into the tank itself.
            be.getTanks().getSecond().getPrimaryHandler().setFluid(made.copy());
        });
    }

    /**
     * Clears every input and output slot, whatever the slot count, and both tanks. It is called
     * between steps so staged items and fluids do not carry over.
     */
    private static void empty(CreateSceneBuilder b, BlockPos basin) {
        b.world().modifyBlockEntity(basin, BasinBlockEntity.class, be -> {
            for (int i = 0; i < be.getInputInventory().getSlots(); i++)
                be.getInputInventory().setStackInSlot(i, ItemStack.EMPTY);
            for (int i = 0; i < be.getOutputInventory().getSlots(); i++)
                be.getOutputInventory().setStackInSlot(i, ItemStack.EMPTY);
            be.getTanks().getFirst().getPrimaryHandler().setFluid(FluidStack.EMPTY);
            be.getTanks().getSecond().getPrimaryHandler().setFluid(FluidStack.EMPTY);
        });
    }
}
