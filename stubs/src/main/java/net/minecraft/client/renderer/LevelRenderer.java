// Stand-in of the game for running the mod here: world drawing helpers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class LevelRenderer {
    /** The twelve edges of a box as line vertices, placed by the pose. */
    public static void renderLineBox(PoseStack pose, VertexConsumer out, double x1, double y1, double z1,
                                     double x2, double y2, double z2, float r, float g, float b, float a) {
        Matrix4f m = pose.last().pose();
        double[][] c = {{x1, y1, z1}, {x2, y1, z1}, {x2, y1, z2}, {x1, y1, z2}, {x1, y2, z1}, {x2, y2, z1}, {x2, y2, z2}, {x1, y2, z2}};
        int[] edges = {0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7};
        for (int i : edges) {
            Vector3f v = m.transformPosition(new Vector3f((float) c[i][0], (float) c[i][1], (float) c[i][2]));
            out.addVertex(v.x, v.y, v.z).setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255)).setNormal(0, 1, 0);
        }
    }
}
