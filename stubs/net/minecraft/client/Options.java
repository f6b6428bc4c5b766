// Stand-in for Minecraft's Options: the client settings with their usual defaults and the key mappings; kept in memory.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;

public class Options {
    public boolean hideGui;
    public boolean advancedItemTooltips;
    public String language = "en_us";
    public boolean smoothCamera;
    public String lastMpIp = "";
    public final File optionsFile;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Set<PlayerModelPart> modelParts = new HashSet<>(java.util.Arrays.asList(PlayerModelPart.values()));
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);

    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>("options.hideLightningFlashes", false);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>("options.attackIndicator",
            AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<Double> panoramaSpeed = new OptionInstance<>("options.accessibility.panorama_speed", 1.0);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>("options.mainHand", HumanoidArm.RIGHT);
    private final OptionInstance<Boolean> hideSplashTexts = new OptionInstance<>("options.hideSplashTexts", false);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);

    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, 341, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.Type.KEYSYM, 81, "key.categories.inventory");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.Type.KEYSYM, 70, "key.categories.inventory");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, 84, "key.categories.multiplayer");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, 294,
            "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    public Options(Minecraft minecraft, File gameDirectory) {
        // Only the path is kept: nothing is read from this file, whereas Minecraft loads its
        // options from it when constructed.
        this.optionsFile = new File(gameDirectory, "options.txt");
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.Type.KEYSYM, 49 + i, "key.categories.inventory");
        }
        // Only these 23 mappings, 14 here plus the 9 hotbar slots, exist in this stub. Minecraft's
        // Options also has others, such as the screenshot, player-list and command keys.
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift,
                keySprint, keyInventory, keyDrop, keySwapOffhand, keyChat, keyTogglePerspective));
        all.addAll(List.of(keyHotbarSlots));
        keyMappings = all.toArray(new KeyMapping[0]);
        for (SoundSource source : SoundSource.values()) {
            soundVolumes.put(source, new OptionInstance<>("soundCategory." + source.getName(), 1.0));
        }
    }

    /** Adds key mappings registered by mods. */
    public void addKeyMappings(KeyMapping... added) {
        KeyMapping[] next = java.util.Arrays.copyOf(keyMappings, keyMappings.length + added.length);
        System.arraycopy(added, 0, next, keyMappings.length, added.length);
        keyMappings = next;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public boolean isModelPartEnabled(PlayerModelPart part) {
        return modelParts.contains(part);
    }

    public void toggleModelPart(PlayerModelPart part, boolean enabled) {
        if (enabled) modelParts.add(part); else modelParts.remove(part);
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundVolumes.get(source).get().floatValue();
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundVolumes.get(source);
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<AttackIndicatorStatus> attackIndicator() {
        return attackIndicator;
    }

    public OptionInstance<Double> panoramaSpeed() {
        return panoramaSpeed;
    }

    public OptionInstance<HumanoidArm> mainHand() {
        return mainHand;
    }

    public OptionInstance<Boolean> hideSplashTexts() {
        return hideSplashTexts;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /**
     * This is always the client's own setting here, while Minecraft caps it by the server's view
     * distance when one has been sent.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    /**
     * This writes nothing here, unlike Minecraft, which writes each option to the options file.
     */
    public void save() {
    }
}
