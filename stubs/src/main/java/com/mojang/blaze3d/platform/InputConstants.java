// Stand-in of the game for running the mod here: key codes (the GLFW values) and key types.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public static final int KEY_E = 69, KEY_G = 71, KEY_K = 75, KEY_Q = 81, KEY_R = 82;
    public static final int KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_RIGHT = 262, KEY_LEFT = 263;
    public static final int KEY_PAGEUP = 266, KEY_PAGEDOWN = 267, KEY_NUMPADENTER = 335;
}
