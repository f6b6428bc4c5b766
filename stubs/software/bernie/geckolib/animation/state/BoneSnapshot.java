// Stand-in for GeckoLib's bone snapshot: a bone's rotation as captured.
package software.bernie.geckolib.animation.state;

/**
 * Rotation only; GeckoLib's snapshot also keeps position and scale.
 */
public class BoneSnapshot {
    private float rotX, rotY, rotZ;

    public BoneSnapshot(float rotX, float rotY, float rotZ) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }

    public void updateRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }
}
