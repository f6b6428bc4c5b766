// Stand-in for GeckoLib's model bone: name, parent, children, cubes, pivot, rotation and change flags.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animation.state.BoneSnapshot;

/**
 * Keeps pivot and rotation only; GeckoLib's bone also stores position and scale values, so here
 * the position and scale flags mark changes to no stored value.
 */
public class GeoBone {
    @Nullable
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    @Nullable
    private BoneSnapshot initialSnapshot;
    private boolean positionChanged, rotationChanged, scaleChanged;

    public GeoBone(@Nullable GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() { return name; }
    @Nullable
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public void updatePivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }

    public void updateRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
        markRotationAsChanged();
    }

    @Nullable
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }

    public void saveInitialSnapshot() {
        if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(rotX, rotY, rotZ);
    }

    public boolean hasPositionChanged() { return positionChanged; }
    public boolean hasRotationChanged() { return rotationChanged; }
    public boolean hasScaleChanged() { return scaleChanged; }
    public void markPositionAsChanged() { positionChanged = true; }
    public void markRotationAsChanged() { rotationChanged = true; }
    public void markScaleAsChanged() { scaleChanged = true; }

    public void resetStateChanges() {
        positionChanged = false;
        rotationChanged = false;
        scaleChanged = false;
    }
}
