// Stand-in for NeoForge's ModelProperty: a key for one value in model data.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
