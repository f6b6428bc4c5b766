// Stand-in for Entity Model Features' model interface.
package traben.entity_model_features.models;

public interface IEMFModel {
    boolean emf$isEMFModel();

    Object emf$getEMFRootModel();
}
