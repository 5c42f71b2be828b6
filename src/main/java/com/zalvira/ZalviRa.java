/*
 * Wires the mod into the game: the constructor attaches the item, block, block-entity and
 * creative-tab registers and the network and tab listeners to the mod bus, registers a server
 * config, and subscribes lifecycle handlers on the game bus. While the server runs, placement jobs
 * advance on each server tick, pending placements are completed once the server has started, a
 * sweep follows each tick, and each player who logs in is passed to PlacementService. Data-pack
 * reloads and server shutdown drop cached structure and material data, and shutdown also empties
 * the placement, expansion and fixture state.
 */
package com.zalvira;

import com.zalvira.command.PrefabHouseCommand;
import com.zalvira.config.PrefabConfig;
import com.zalvira.expansion.ExpansionService;
import com.zalvira.expansion.Fixtures;
import com.zalvira.network.ModNetwork;
import com.zalvira.placement.Materials;
import com.zalvira.placement.PlacementJob;
import com.zalvira.placement.PlacementService;
import com.zalvira.registry.ModBlocks;
import com.zalvira.registry.ModCreativeTabs;
import com.zalvira.registry.ModItems;
import com.zalvira.structure.StructureRepository;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(ZalviRa.MODID)
public final class ZalviRa {

    public static final String MODID = "zalvira";

    /**
     * Builds an id in any namespace; the one-argument overload below delegates here with MODID.
     */
    public static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /**
     * Shorthand for an id in this mod's own namespace, e.g. id("hammer") gives
     * "zalvira:hammer".
     */
    public static ResourceLocation id(String path) {
        return id(MODID, path);
    }

    public ZalviRa(IEventBus modBus, ModContainer container) {
        // Deferred registers must be attached to the mod bus during construction, or their entries
        // never reach the registry events.
        ModItems.ITEMS.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.BLOCK_ENTITIES.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        modBus.addListener(ModNetwork::register);
        modBus.addListener(this::addToVanillaTabs);

        // SERVER-type config is loaded per world, so PrefabConfig values exist only while a server
        // is running.
        container.registerConfig(ModConfig.Type.SERVER, PrefabConfig.SPEC);

        NeoForge.EVENT_BUS.addListener(this::registerCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
        NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);
        NeoForge.EVENT_BUS.addListener(PlacementJob::onServerTick);
        // Jobs are finished when the server begins stopping, before onServerStopped later clears
        // what is left.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> PlacementJob.finishAll());
        // Pending placements are completed only once the server has fully started and its worlds
        // are available.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) ->
                PlacementService.completePending(e.getServer()));
        // The sweep runs in the Post phase, after each server tick's other work.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                PlacementService.sweep(e.getServer()));
        // The login event is typed to Player, so the instanceof check passes only server-side
        // players to PlacementService.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            Player player = e.getEntity();
            if (player instanceof ServerPlayer sp) {
                PlacementService.onLogin(sp);
            }
        });
    }

    private void addToVanillaTabs(BuildCreativeModeTabContentsEvent event) {
        // Only the Tools & Utilities tab gets these two items; every other vanilla tab is left
        // unchanged.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(ModItems.PREFAB_CATALOGUE);
            event.accept(ModItems.BUILDERS_HAMMER);
        }
    }

    private void registerCommands(RegisterCommandsEvent event) {
        PrefabHouseCommand.register(event.getDispatcher());
    }

    private void onAddReloadListeners(AddReloadListenerEvent event) {
        // The listener runs on each data-pack reload, including /reload, so cached structures and
        // materials are read again from the new data.
        event.addListener((ResourceManagerReloadListener) manager -> {
            StructureRepository.clearServerCache();
            Materials.forget();
        });
    }

    private void onServerStopped(ServerStoppedEvent event) {
        // Static state lives for the whole JVM, so without this a second world opened in the same
        // session would inherit caches and jobs from the first.
        StructureRepository.clearServerCache();
        PlacementJob.clear();
        PlacementService.clear();
        ExpansionService.clear();
        Fixtures.onServerStopped();
    }
}
