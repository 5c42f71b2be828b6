package com.zalvira.client.render;

import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zalvira.structure.PrefabStructure;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Renders a {@link StructureMesh} into a scissored GUI area, turned by the given yaw and pitch. Geometry
 * comes from {@link StructureMesh#draw}, the vertex stream built in {@link MeshManager}.
 */
public final class GuiStructureRenderer {

    private GuiStructureRenderer() {}

    /**
     * Shorthand for the full overload with no marked columns.
     */
    public static void render(GuiGraphics g, PrefabStructure s, StructureMesh mesh,
                              int x, int y, int w, int h, float yaw, float pitch, float zoom,
                              float houseRotDeg, float focusY, float radius, boolean withSpecials) {
        render(g, s, mesh, x, y, w, h, yaw, pitch, zoom, houseRotDeg, focusY, radius, withSpecials, List.of());
    }

    /**
     * {@code houseRotDeg} turns the camera with the house. Each entry of {@code marks} is
     * {@code {x, y, z, height}} and is outlined as a red column.
     */
    public static void render(GuiGraphics g, PrefabStructure s, StructureMesh mesh,
                              int x, int y, int w, int h, float yaw, float pitch, float zoom,
                              float houseRotDeg, float focusY, float radius, boolean withSpecials,
                              List<int[]> marks) {
        // Pending GUI draws are flushed first so they are not clipped by the scissor or lost under
        // the cleared depth.
        g.flush();
        g.enableScissor(x, y, x + w, y + h);
        // The preview starts with an empty depth buffer so earlier GUI depth cannot hide parts of
        // the house.
        RenderSystem.clear(GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        PoseStack pose = g.pose();
        pose.pushPose();

        // Fit a sphere of the given radius into the shorter side of the area.
        float scale = Math.min(w, h) / (2f * radius) * zoom;
        // The Z of 2000 lifts the house in front of the GUI drawn before it.
        pose.translate(x + w / 2f, y + h / 2f, 2000);
        // Y grows downwards in the GUI and upwards in the world: flip it for the whole house.
        pose.scale(scale, -scale, scale);
        // Pitch is applied after yaw in code, so it tilts around the screen's X axis rather than
        // the house's.
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // The house's own rotation, so the camera turns with it.
        pose.mulPose(Axis.YP.rotationDegrees(-houseRotDeg));
        // Centres the footprint on the origin and puts height focusY at the centre of the view.
        pose.translate(-s.sizeX / 2f, -focusY, -s.sizeZ / 2f);

        // The mesh draws with its own matrices, so the GUI model-view and the pose are combined
        // here.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.last().pose());
        // No fog over the preview.
        float fogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderColor(1, 1, 1, 1);

        mesh.draw(modelView, RenderSystem.getProjectionMatrix());
        if (withSpecials) {
            var buffers = g.bufferSource();
            Lighting.setupFor3DItems();
            mesh.renderSpecials(pose, buffers);
            buffers.endBatch();
        }
        if (!marks.isEmpty()) {
            MultiBufferSource.BufferSource buffers = g.bufferSource();
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            for (int[] m : marks) {
                // An inset of 0.02 keeps each outline just inside its column, so it is not hidden
                // by the block faces. A mark of {3, 1, 4, 2} spans 3.02..3.98, 1.02..2.98,
                // 4.02..4.98.
                LevelRenderer.renderLineBox(pose, lines, m[0] + 0.02, m[1] + 0.02, m[2] + 0.02,
                    m[0] + 0.98, m[1] + m[3] - 0.02, m[2] + 0.98, 1f, 0.25f, 0.25f, 1f);
            }
            buffers.endBatch(RenderType.lines());
        }

        // The old fog start is put back, because fog is global render state.
        RenderSystem.setShaderFogStart(fogStart);
        pose.popPose();
        // Clear the depth again so the preview leaves nothing behind for the rest of the GUI.
        RenderSystem.clear(GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        g.disableScissor();
    }
}
