// Stand-in of the loader (NeoForge) for running the mod here: a stage of drawing the world, with the camera and matrices.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    /**
     * Only four stages here; NeoForge's Stage is a class with more, such as after entities or
     * particles.
     */
    public enum Stage { AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_TRANSLUCENT_BLOCKS, AFTER_LEVEL }

    private final Stage stage;
    private final Camera camera;
    private final PoseStack poseStack;
    private final Matrix4f modelView, projection;

    public RenderLevelStageEvent(Stage stage, Camera camera, PoseStack poseStack, Matrix4f modelView, Matrix4f projection) {
        this.stage = stage; this.camera = camera; this.poseStack = poseStack; this.modelView = modelView; this.projection = projection;
    }

    public Stage getStage() { return stage; }

    public Camera getCamera() { return camera; }

    public PoseStack getPoseStack() { return poseStack; }

    public Matrix4f getModelViewMatrix() { return modelView; }

    public Matrix4f getProjectionMatrix() { return projection; }
}
