package com.zalvira.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.placement.PlacementMath;
import com.zalvira.prefab.PrefabHouses;
import com.zalvira.site.BuildingSiteBlockEntity;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.structure.StructureRepository;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The 3D ghost of the house at a building site, plus a floating label in the world.
 *
 * <p>The ghost stands on its own footprint, where the house will be, and rises with progress. Only sites
 * within range are drawn.
 */
public final class SiteRenderer {

    /** Beyond this, we neither resolve the mesh nor draw anything at all. */
    private static final double RANGE = 192.0;
    /**
     * Progress is shown in this many even height steps.
     */
    private static final int STEPS = 8;

    private SiteRenderer() {}

    /** Looks up the site's structure once: a catalogue house from the mod jar, or a generated one from its design. */
    private static void resolve(BuildingSiteBlockEntity site) {
        // Flagged before the lookup, so a failed or still-pending lookup is not asked for again.
        site.structureAsked = true;
        if (site.design.isEmpty()) {
            PrefabHouses.byId(site.houseId)
                .flatMap(h -> StructureRepository.fromModJar(h.structureId()))
                .ifPresent(s -> site.structure = s);
            return;
        }
        try {
            // The result arrives later; until then site.structure stays null and only the label is
            // drawn.
            GeneratedHouses.request(HouseConfig.decode(site.design))
                .thenAccept(g -> { if (g.ok()) site.structure = g.structure(); });
        } catch (IllegalArgumentException notOurs) {
            // An undecodable design leaves the site with just its label.
        }
    }

    public static void renderWorld(RenderLevelStageEvent event) {
        if (BuildingSiteBlockEntity.CLIENT.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        for (BuildingSiteBlockEntity site : BuildingSiteBlockEntity.CLIENT) {
            if (site.isRemoved() || site.getLevel() != mc.level) {
                // Sites that are gone or belong to another level are dropped.
                BuildingSiteBlockEntity.CLIENT.remove(site);
                continue;
            }

            BlockPos at = site.getBlockPos();
            double distance = cam.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5);
            // The distance is compared squared to avoid a square root.
            if (distance > RANGE * RANGE) continue;

            if (!site.structureAsked) resolve(site);
            PrefabStructure s = site.structure;
            float progress = site.progress();

            if (s != null) {
                BlockPos origin = site.origin;
                // Rows from groundY - 1 up are split; everything below that is not drawn.
                int above = s.sizeY - s.groundY;
                // Progress in eighths sets the height that splits the built part from the rest.
                int step = Math.round(progress * STEPS);
                // At zero nothing counts as built; when done, everything does.
                int cut = step == 0 ? s.groundY - 2
                    : step == STEPS ? s.sizeY - 1
                    : s.groundY - 1 + above * step / STEPS;
                pose.pushPose();
                pose.translate(origin.getX() - cam.x, origin.getY() - cam.y, origin.getZ() - cam.z);
                // Rotate about the centre of the origin block.
                pose.translate(0.5, 0, 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(-PlacementMath.degrees(site.rotation)));
                pose.translate(-0.5, 0, -0.5);
                Matrix4f mv = new Matrix4f(event.getModelViewMatrix()).mul(pose.last().pose());

                // The built part: warm, almost opaque.
                if (cut >= s.groundY - 1) {
                    // Each cut value is its own cache key, so each of the eight steps builds its
                    // own mesh pair on first sight.
                    StructureMesh paid = MeshManager.get(s, s.groundY - 1, cut, false);
                    if (paid != null) paid.drawGhost(mv, event.getProjectionMatrix(), 0.6f, 1.0f, 0.7f, 0.70f);
                }
                // What remains: a pale blueprint tone.
                if (cut < s.sizeY - 1) {
                    // With cut at groundY - 2 the rest starts at groundY - 1, so the whole house
                    // is pale.
                    StructureMesh rest = MeshManager.get(s, Math.max(s.groundY - 1, cut + 1), s.sizeY - 1, false);
                    if (rest != null) rest.drawGhost(mv, event.getProjectionMatrix(), 0.75f, 0.88f, 1.0f, 0.40f);
                }
                pose.popPose();

                // A thin golden outline of the footprint just above ground level.
                BoundingBox box = PlacementMath.worldBox(s, origin, site.rotation);
                int ground = PlacementMath.groundLevel(s, origin);
                VertexConsumer lines = buffers.getBuffer(RenderType.lines());
                pose.pushPose();
                pose.translate(-cam.x, -cam.y, -cam.z);

                // The box is 0.05 high and sits one block above ground level; maxX and maxZ get +1
                // so the whole edge blocks are covered.
                LevelRenderer.renderLineBox(pose, lines,
                    box.minX(), ground + 1, box.minZ(), box.maxX() + 1, ground + 1.05, box.maxZ() + 1,
                    0.9f, 0.77f, 0.45f, 1.0f);
                pose.popPose();
                buffers.endBatch(RenderType.lines());
            }

            // The site's name and its progress in percent, facing the camera.
            Component label = Component.translatable("ui.zalvira.site.label",
                site.name, (int) Math.floor(progress * 100));
            Font font = mc.font;
            pose.pushPose();
            pose.translate(at.getX() + 0.5 - cam.x, at.getY() + 1.6 - cam.y, at.getZ() + 0.5 - cam.z);
            pose.mulPose(event.getCamera().rotation());
            // The negative Y scale turns text the right way up, as in the GUI.
            pose.scale(0.03f, -0.03f, 0.03f);
            font.drawInBatch(label, -font.width(label) / 2f, 0, 0xFFFFFFFF, false,
                pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0x60000000, 0xF000F0);
            pose.popPose();
            buffers.endBatch();
        }

        // drawGhost sets a tint per mesh, and this resets it for the rest of the level rendering.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }
}
