// Stand-in of the game for running the mod here: render state; no GPU here, the values set are kept.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/**
 * Unlike the game's RenderSystem, no method here checks that it runs on the render thread, and the
 * state setters only record values without calling GL.
 */
public final class RenderSystem {
    private RenderSystem() {}

    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final Map<Integer, ResourceLocation> TEXTURES = new HashMap<>();
    private static final Matrix4f MODEL_VIEW = new Matrix4f(), PROJECTION = new Matrix4f();
    private static ShaderInstance shader;
    private static float fogStart;
    public static boolean blend, depthTest, cull, depthMask = true;
    public static boolean[] colorMask = {true, true, true, true};
    public static int depthFunc = 515;
    public static int[] blendFunc = {770, 771, 1, 0};

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static void setShader(Supplier<ShaderInstance> s) { shader = s.get(); }

    public static ShaderInstance getShader() { return shader; }

    public static void setShaderTexture(int unit, ResourceLocation texture) { TEXTURES.put(unit, texture); }

    public static ResourceLocation getShaderTexture(int unit) { return TEXTURES.get(unit); }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }

    public static Matrix4f getProjectionMatrix() { return PROJECTION; }

    /**
     * Clears nothing, whereas the game's version clears the buffers named in the mask.
     */
    public static void clear(int mask, boolean onOsx) {}

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static void defaultBlendFunc() { blendFunc = new int[] {770, 771, 1, 0}; }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        blendFunc = new int[] {srcRgb, dstRgb, srcAlpha, dstAlpha};
    }

    public static void enableDepthTest() { depthTest = true; }

    public static void enableCull() { cull = true; }

    public static void depthFunc(int func) { depthFunc = func; }

    public static void depthMask(boolean mask) { depthMask = mask; }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { colorMask = new boolean[] {r, g, b, a}; }
}
