// Stand-in of the game for running the mod here: the HUD layers drawn over the world.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker delta);
    }

    public final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) { layers.add(layer); return this; }

    public void render(GuiGraphics g, DeltaTracker delta) { for (Layer l : layers) l.render(g, delta); }
}
