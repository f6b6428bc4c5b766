// Stand-in for Entity Model Features' current state: the mounted render state when it is one of EMF's.
package traben.entity_model_features.models.animation.state;

import org.jetbrains.annotations.Nullable;
import traben.entity_texture_features.features.state.ETFState;

public final class EMFState {
    private EMFState() {
    }

    @Nullable
    public static EMFEntityRenderState state() {
        return ETFState.mounted() instanceof EMFEntityRenderState state ? state : null;
    }
}
