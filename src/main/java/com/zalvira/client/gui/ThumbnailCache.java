package com.zalvira.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * The catalogue's picture of each design, kept as PNG files in the game directory so it can be
 * loaded instead of drawn again.
 *
 * <p>Each picture is filed under a key that changes whenever anything it could have been drawn
 * with changes: every installed mod and every selected pack, the game version, the cache revision
 * and the design itself.
 */
final class ThumbnailCache {
    private ThumbnailCache() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A loaded picture: its texture and its square edge in pixels. */
    record Thumb(ResourceLocation texture, int size) {
    }

    /** Loaded textures by key, and keys whose file is known to be absent (to avoid repeated stats). */
    private static final Map<String, Thumb> LOADED = new HashMap<>();
    /**
     * A key is in at most one of LOADED and MISSING; register removes it from MISSING when a
     * capture fills the gap.
     */
    private static final Set<String> MISSING = new HashSet<>();
    /** Keys whose picture could not be read or captured. */
    private static final Set<String> FAILED = new HashSet<>();
    /** Derived keys, computed once per entry until the environment changes. */
    private static final Map<StyleEntry, String> KEYS = new HashMap<>();

    /**
     * Null until first asked for, and again while refresh recomputes it.
     */
    private static @Nullable String environment;
    private static boolean pruned;

    /** The folder that holds the pictures. */
    private static Path dir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("zalvira").resolve("thumbnails");
    }

    /**
     * Everything a picture could have been drawn with that this mod can see: the cache revision,
     * the game version, the selected packs and every mod and version installed.
     */
    private static String environment() {
        // Computed once and kept, so pack or mod changes go unseen until refresh is called.
        if (environment == null) {
            StringBuilder b = new StringBuilder("v").append(11)
                    .append('|').append(SharedConstants.getCurrentVersion().getName());
            b.append("|packs:").append(String.join(",", Minecraft.getInstance().getResourcePackRepository().getSelectedIds()));
            b.append("|mods:");
            // Sorted so the key does not depend on the order mods are listed in; each entry ends
            // with a comma, including the last.
            ModList.get().getMods().stream().map(m -> m.getModId() + "@" + m.getVersion()).sorted()
                    .forEach(s -> b.append(s).append(','));
            environment = b.toString();
        }
        return environment;
    }

    /** Recomputes the environment; if it changed, forgets all keys and releases the loaded pictures. */
    static void refresh() {
        String before = environment;
        environment = null;
        // A first call, or an unchanged environment, keeps every key, texture and failure already
        // known.
        if (before == null || before.equals(environment())) return;
        // Old keys can no longer match, so the files named by them may be pruned again.
        pruned = false;
        MISSING.clear();
        FAILED.clear();
        KEYS.clear();
        Minecraft mc = Minecraft.getInstance();
        // Textures are freed on the GPU before their handles are dropped; otherwise they would
        // stay registered under keys never asked for again.
        for (Thumb t : LOADED.values()) mc.getTextureManager().release(t.texture());
        LOADED.clear();
    }

    /** The key a design's picture is known by. */
    static String key(StyleEntry e) {
        return KEYS.computeIfAbsent(e, ThumbnailCache::computeKey);
    }

    /**
     * What a picture is of: the signature style, or else the entry's default configuration, plus
     * the {@linkplain #environment() environment}, hashed with SHA-1.
     */
    private static String computeKey(StyleEntry e) {
        // A signature style is keyed by its style key and cottage flag alone; any other entry by
        // its encoded default configuration.
        String design = e.signature() != null ? "signature:" + e.style().key + (e.cottage() ? ":cottage" : "")
                : e.defaultConfig().encode();
        try {
            byte[] h = MessageDigest.getInstance("SHA-1")
                    .digest((environment() + "|" + design).getBytes(StandardCharsets.UTF_8));
            // Only the first 12 of SHA-1's 20 bytes are kept, giving a 24-character hex name.
            return HexFormat.of().formatHex(h, 0, 12);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The picture for an entry, loading it if it is on disk; {@code null} if there is none. */
    static @Nullable Thumb get(StyleEntry e) {
        String k = key(e);
        Thumb t = LOADED.get(k);
        // A known-missing key returns the null held in t without touching the disk; FAILED is not
        // checked here, so a failed read is tried again on each call.
        if (t != null || MISSING.contains(k)) return t;
        Path file = dir().resolve(k + ".png");
        if (!Files.isRegularFile(file)) {
            MISSING.add(k);
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            // On success the image is handed to the texture and not closed here.
            return register(k, NativeImage.read(in));
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("[zalvira] Could not read the catalogue thumbnail {}: {}", file, ex.toString());
            FAILED.add(k);
            return null;
        }
    }

    /** Puts an image on the GPU under its key's own texture, and remembers it. */
    private static Thumb register(String k, NativeImage img) {
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("zalvira", "thumbnail/" + k);
        Minecraft.getInstance().getTextureManager().register(loc, new DynamicTexture(img));
        Thumb t = new Thumb(loc, img.getWidth());
        LOADED.put(k, t);
        MISSING.remove(k);
        return t;
    }

    /**
     * Reads a picture off the screen it was drawn on and saves it. Must be called in the frame
     * that drew it.
     *
     * @param size the picture's edge in GUI pixels
     */
    static void capture(StyleEntry e, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        double scale = mc.getWindow().getGuiScale();
        // GUI coordinates are scaled to framebuffer pixels; at scale 3, x = 10 becomes px = 30 and
        // size 40 becomes pw = 120.
        int px = (int) Math.round(x * scale);
        int pw = (int) Math.floor(size * scale);
        // OpenGL's origin is the bottom-left corner; the GUI's is the top-left one.
        int py = mc.getMainRenderTarget().height - (int) Math.round(y * scale) - pw;
        // A picture that is empty or runs off the bottom or left of the framebuffer is not
        // captured.
        if (pw <= 0 || px < 0 || py < 0) return;
        String k = key(e);
        ByteBuffer buf = MemoryUtil.memAlloc(pw * pw * 4);
        NativeImage img = null;
        try {
            // Alignment 1 keeps rows tightly packed, so the buffer holds exactly pw * pw * 4 bytes
            // for any width.
            GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 1);
            GlStateManager._readPixels(px, py, pw, pw, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            img = new NativeImage(pw, pw, false);
            for (int row = 0; row < pw; row++) {
                for (int col = 0; col < pw; col++) {
                    int i = (row * pw + col) * 4;
                    int r = buf.get(i) & 0xFF;
                    int gr = buf.get(i + 1) & 0xFF;
                    int b = buf.get(i + 2) & 0xFF;
                    // The screen is bottom-up; the file is top-down.
                    img.setPixelRGBA(col, pw - 1 - row, 0xFF000000 | b << 16 | gr << 8 | r);
                }
            }
            Files.createDirectories(dir());
            img.writeToFile(dir().resolve(k + ".png"));
            // The image is written to disk first, so a write failure leaves nothing registered.
            register(k, img);
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("[zalvira] Could not keep the catalogue thumbnail {}: {}", k, ex.toString());
            FAILED.add(k);
            if (img != null) img.close();
        } finally {
            // The native buffer is freed on every path, including failures.
            MemoryUtil.memFree(buf);
        }
    }

    static boolean failed(StyleEntry e) {
        return FAILED.contains(key(e));
    }

    /**
     * Deletes picture files that belong to none of the given cards. Runs once, and again only
     * after the environment has changed.
     */
    static void prune(Iterable<StyleEntry> cards) {
        // Runs once per environment; refresh clears the flag.
        if (pruned) return;
        pruned = true;
        Set<String> keep = new HashSet<>();
        // Keys are built for the current environment, so files from any earlier environment are
        // deleted.
        for (StyleEntry e : cards) keep.add(key(e) + ".png");
        Path d = dir();
        if (!Files.isDirectory(d)) return;
        try (Stream<Path> files = Files.list(d)) {
            // Only .png files are touched; anything else in the folder stays.
            files.filter(p -> p.getFileName().toString().endsWith(".png")
                            && !keep.contains(p.getFileName().toString()))
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                            // Left in place for a later prune.
                        }
                    });
        } catch (IOException ex) {
            LOGGER.warn("[zalvira] Could not tidy the catalogue thumbnails: {}", ex.toString());
        }
    }
}
