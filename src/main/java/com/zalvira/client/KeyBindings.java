/*
 * Declares the mod's two key mappings, K for the catalogue and R for rotating, under one controls
 * category; ClientForgeEvents registers and polls them.
 */
package com.zalvira.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public final class KeyBindings {

    private KeyBindings() {}

    public static final String CATEGORY = "key.categories.zalvira";

    /**
     * The IN_GAME context limits conflicts to other in-game keys and keeps the key from acting
     * while a screen is open.
     */
    public static final KeyMapping OPEN_CATALOGUE = new KeyMapping(
            "key.zalvira.open_catalogue",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            CATEGORY);

    /** Rotates the ghost while previewing a placement, or steps the expansion or fixture spot. */
    public static final KeyMapping ROTATE = new KeyMapping(
            "key.zalvira.rotate",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_R,
            CATEGORY);
}
