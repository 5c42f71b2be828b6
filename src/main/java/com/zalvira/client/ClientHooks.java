/*
 * Opens the mod's catalogue and building-site screens on the client.
 */
package com.zalvira.client;

import com.zalvira.client.gui.BuildingSiteScreen;
import com.zalvira.client.gui.PrefabCatalogueScreen;
import com.zalvira.client.placement.PlacementController;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class ClientHooks {

    private ClientHooks() {}

    public static void openCatalogue() {
        Minecraft mc = Minecraft.getInstance();
        // A live placement preview is cancelled first, so the catalogue never opens over an active
        // ghost.
        if (PlacementController.isActive()) {
            PlacementController.cancel(false);
        }
        mc.setScreen(new PrefabCatalogueScreen());
    }

    public static void openSite(BlockPos pos) {
        Minecraft.getInstance().setScreen(new BuildingSiteScreen(pos));
    }
}
