// Stand-in of the loader (NeoForge) for running the mod here: extra data a block model may carry.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
