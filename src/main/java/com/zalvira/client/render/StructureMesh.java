package com.zalvira.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * The baked, GPU-ready form of a structure: one {@link VertexBuffer} per chunk render layer,
 * plus a list of special blocks (chests and bed heads) that are drawn per frame as single
 * block models.
 *
 * <p>Chunk buffers are drawn with a zero chunk offset; the caller's model-view matrix places
 * the structure.
 */
public final class StructureMesh implements AutoCloseable {

    /** A block drawn per frame as a single block model rather than as baked quads. */
    public record Special(BlockPos pos, BlockState state) {}

    private final Map<RenderType, VertexBuffer> layers;
    private final List<Special> specials;
    private boolean closed;

    StructureMesh(Map<RenderType, VertexBuffer> layers, List<Special> specials) {
        this.layers = layers;
        this.specials = specials;
    }

    /**
     * Draws the structure, one render layer at a time, each with its own render state, and
     * unbinds the vertex buffer afterwards.
     */
    public void draw(Matrix4f modelView, Matrix4f projection) {
        if (closed) return;
        for (RenderType type : RenderType.chunkBufferLayers()) {
            VertexBuffer vb = layers.get(type);
            if (vb == null) continue;
            // Each layer sets its own shader, so the shader is read again for every layer rather
            // than once before the loop.
            type.setupRenderState(); // sets the layer's shader and textures
            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null) {
                // The offset is zeroed because the vertices are not chunk-relative; the modelView
                // matrix alone places the structure.
                if (shader.CHUNK_OFFSET != null) shader.CHUNK_OFFSET.set(0f, 0f, 0f);
                vb.bind();
                vb.drawWithShader(modelView, projection, shader);
            }
            type.clearRenderState();
        }
        // Unbinds once after all layers, so no structure buffer stays bound for later drawing.
        VertexBuffer.unbind();
    }

    /**
     * Draws the structure as a ghost: a depth-only pass selects the visible surface, then a
     * second pass blends it semi-transparently in the given color. {@code modelView}/
     * {@code projection} as in {@link #draw}; blend, depth and shader color are reset afterwards.
     */
    public void drawGhost(Matrix4f modelView, Matrix4f projection,
                          float r, float g, float b, float tintAlpha) {
        if (closed) return;
        // Binds the cutout shader for both passes instead of each layer's own shader, so one
        // shader and one color or blend setup covers all layers.
        RenderSystem.setShader(GameRenderer::getRendertypeCutoutShader);
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) return;
        // A subclass of ShaderInstance means the cutout shader was replaced (e.g. by a shader pack),
        // which may ignore the shader color; the tint is then applied through the constant blend color.
        boolean alphaGlint = shader.getClass() != ShaderInstance.class;
        if (shader.CHUNK_OFFSET != null) shader.CHUNK_OFFSET.set(0f, 0f, 0f);
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        // The light layer is turned on for the passes and turned off at the end, so it is not left
        // enabled for whatever renders next.
        Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.depthFunc(GL11.GL_LEQUAL); // the second pass must pass on the depth written by the first

        // Pass 1: color off, depth written — records only the nearest surface.
        RenderSystem.colorMask(false, false, false, false);
        // Depth writes must be on here; pass 2 disables them, and without this pass every
        // overlapping back face would be blended too.
        RenderSystem.depthMask(true);
        drawAllLayers(modelView, projection, shader);

        // Pass 2: color on, depth only tested, so only the nearest surface is blended.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The blend color is premultiplied by tintAlpha, so each rgb channel blends as src*c*a +
        // dst*(1 - c*a); with r=1, g=0.5, tintAlpha=0.4 the constant is (0.4, 0.2, 0, 0.4).
        if (alphaGlint) {
            float fr = r * tintAlpha, fg = g * tintAlpha, fb = b * tintAlpha;
            GL14.glBlendColor(fr, fg, fb, tintAlpha);
            // rgb = src * tint*alpha + dst * (1 - tint*alpha); alpha = src alpha
            RenderSystem.blendFuncSeparate(GL14.GL_CONSTANT_COLOR, GL14.GL_ONE_MINUS_CONSTANT_COLOR,
                    GL11.GL_ONE, GL11.GL_ZERO);
        } else {
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(r, g, b, tintAlpha);
        }
        drawAllLayers(modelView, projection, shader);

        // Resets the constant blend color only when it was set, so later passes that use constant
        // blending start from zero.
        if (alphaGlint) GL14.glBlendColor(0f, 0f, 0f, 0f);
        // Shader color is reset in both branches because a previous frame or caller may have left
        // it changed.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        Minecraft.getInstance().gameRenderer.lightTexture().turnOffLightLayer();
        VertexBuffer.unbind();
    }

    private void drawAllLayers(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        for (RenderType type : RenderType.chunkBufferLayers()) {
            VertexBuffer vb = layers.get(type);
            if (vb == null) continue;
            vb.bind();
            vb.drawWithShader(modelView, projection, shader);
        }
    }

    /**
     * Renders the special blocks per frame under {@code pose}. Chests and bed heads are drawn as
     * their block's default state, rotated to the original facing; other specials are skipped.
     * Rendering errors of a single block are ignored.
     */
    public void renderSpecials(PoseStack pose, MultiBufferSource buffers) {
        if (closed || specials.isEmpty()) return;
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        for (Special s : specials) {
            BlockState state = s.state();
            float yaw = 0f;
            if (state.getBlock() instanceof ChestBlock) {
                // The facing is read before the state is replaced by the default state, which
                // loses it; the rotation then restores the orientation.
                yaw = yawFor(state.getValue(ChestBlock.FACING));
                state = state.getBlock().defaultBlockState();
            } else if (state.getBlock() instanceof BedBlock) {
                // only the head part is drawn, re-oriented to its facing
                if (state.getValue(BedBlock.PART) != BedPart.HEAD) continue;
                yaw = yawFor(state.getValue(BedBlock.FACING));
                state = state.getBlock().defaultBlockState();
            } else {
                continue;
            }
            pose.pushPose();
            // Rotation happens about the block centre: move to the centre, rotate, then shift back
            // by half a block so the model stays inside its cell.
            pose.translate(s.pos().getX() + 0.5f, s.pos().getY(), s.pos().getZ() + 0.5f);
            pose.mulPose(Axis.YP.rotationDegrees(yaw));
            pose.translate(-0.5f, 0f, -0.5f);
            // A failure in one block is swallowed so the other specials still render; popPose
            // below still runs and keeps the pose stack balanced.
            try {
                dispatcher.renderSingleBlock(state, pose, buffers,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
            } catch (RuntimeException ignored) {
            }
            pose.popPose();
        }
    }

    private static float yawFor(Direction facing) {
        // Directions other than the four horizontal ones, for example UP, fall through to no
        // rotation.
        return switch (facing) {  // SOUTH = identity
            case NORTH -> 180f;
            case EAST -> 90f;
            case WEST -> 270f;
            default -> 0f;
        };
    }

    /** {@code true} when there are neither baked layers nor special blocks. */
    public boolean isEmpty() {
        return layers.isEmpty() && specials.isEmpty();
    }

    @Override
    public void close() {
        // Closing twice is a no-op, so buffers are never closed twice; every draw method also
        // returns early once closed.
        if (closed) return;
        closed = true;
        layers.values().forEach(VertexBuffer::close);
        // Clearing makes isEmpty report no baked layers after close.
        layers.clear();
    }
}
