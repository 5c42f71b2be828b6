// Stand-in of the game for running the mod here: a pressable widget (mouse click, enter or space).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override public void onClick(double mx, double my) { onPress(); }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!active || !visible || key != 257 && key != 32 && key != 335) return false;
        onPress();
        return true;
    }

    protected void defaultButtonNarrationText(NarrationElementOutput output) {}
}
