// Stand-in for Entity Model Features' entity render state: keeps its first-person-hand and manual flags.
package traben.entity_model_features.models.animation.state;

import traben.entity_texture_features.features.state.ETFState;

public class EMFEntityRenderState implements ETFState {
    private final boolean manualPlayerState;
    private boolean firstPersonHand;

    public EMFEntityRenderState(boolean manualPlayerState) {
        this.manualPlayerState = manualPlayerState;
    }

    /** A fresh state made by hand for the local player. */
    public static EMFEntityRenderState manualPlayerState() {
        return new EMFEntityRenderState(true);
    }

    public boolean isManualPlayerState() {
        return manualPlayerState;
    }

    public boolean isFirstPersonHand() {
        return firstPersonHand;
    }

    public void setIsFirstPersonHand(boolean firstPersonHand) {
        this.firstPersonHand = firstPersonHand;
    }
}
