// Stand-in of the game for running the mod here: a key mapping the console presses; counts clicks until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name, category;
    private final IKeyConflictContext context;
    private final InputConstants.Type type;
    private final int key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name; this.context = context; this.type = type; this.key = key; this.category = category;
    }

    public KeyMapping(String name, InputConstants.Type type, int key, String category) { this(name, KeyConflictContext.UNIVERSAL, type, key, category); }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public IKeyConflictContext getKeyConflictContext() { return context; }

    public InputConstants.Type getType() { return type; }

    public int getKey() { return key; }

    /** A press: counted when the mapping's context is active. */
    public void click() { if (context.isActive()) clickCount++; }

    public void setDown(boolean down) { this.down = down; }

    public boolean isDown() { return down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        // The game names a key through its translated key name; this stub gives Left Button, Right
        // Button or Button N for the mouse, and otherwise the character for codes 32 to 126 or Key
        // N, so 256 gives Key 256.
        if (type == InputConstants.Type.MOUSE) return Component.literal(key == 0 ? "Left Button" : key == 1 ? "Right Button" : "Button " + (key + 1));
        return Component.literal(key >= 32 && key < 127 ? String.valueOf((char) key) : "Key " + key);
    }
}
