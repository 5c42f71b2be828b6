// Stand-in of the game for running the mod here.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0), STONE = new MapColor(11, 0x707070), WOOD = new MapColor(13, 0x8F7748);
    public final int id, col;
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
