// Stand-in of the game for running the mod here: the client: player, level, screen, window, font, key mappings, ticks and frames.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final File gameDirectory = FMLPaths.GAMEDIR.get().toFile();
    public final GameRenderer gameRenderer = new GameRenderer();
    /** The HUD layers mods registered. */
    public final LayeredDraw guiLayers = new LayeredDraw();
    /** Where the console's mouse last was, in GUI pixels. */
    public int mouseX = -1, mouseY = -1;
    private final Window window = new Window();
    private final RenderTarget mainTarget = new RenderTarget(window.getWidth(), window.getHeight());
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final PackRepository packs = new PackRepository();
    private final SoundManager soundManager = new SoundManager();
    private MinecraftServer bound;

    /**
     * The game makes its instance once at startup; this makes it on first call and, on every call,
     * rejoins the console's current server through bind.
     */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        instance.bind();
        return instance;
    }

    /** Joins the console's integrated server once its player is in, leaving a previous one. */
    private void bind() {
        MinecraftServer s = Main.server();
        if (s == bound || s != null && s.getPlayerList().getPlayers().isEmpty()) return;
        bound = s;
        LocalPlayer old = player;
        player = null;
        level = null;
        if (old != null) {
            setScreen(null);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(old));
        }
        if (s != null) {
            level = new ClientLevel(s.overworld());
            player = new LocalPlayer(level, s.getPlayerList().getPlayers().get(0));
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        }
    }

    /**
     * Passing null leaves no screen open here; the game instead opens the title screen when no
     * level is loaded, or the death screen for a dead player.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: the open screen ticks between the pre and post events. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) player.sync();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: the world stages, then the HUD layers and the open screen, drawn into a recording GuiGraphics. */
    public GuiGraphics renderFrame() {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
        if (player != null) {
            player.sync();
            Camera camera = new Camera(player.getEyePosition(), player.getYRot(), player.getXRot());
            // Only the AFTER_TRANSLUCENT_BLOCKS stage is posted, with identity matrices, where
            // NeoForge posts each stage with the game's real matrices.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    camera, new PoseStack(), new Matrix4f(), new Matrix4f()));
        }
        GuiGraphics g = new GuiGraphics(this, renderBuffers.bufferSource());
        if (!options.hideGui) guiLayers.render(g, DeltaTracker.ONE);
        if (screen != null) screen.render(g, mouseX, mouseY, 1f);
        g.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(DeltaTracker.ONE));
        return g;
    }

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() { return mainTarget; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public TextureManager getTextureManager() { return textureManager; }

    public PackRepository getResourcePackRepository() { return packs; }

    public SoundManager getSoundManager() { return soundManager; }
}
