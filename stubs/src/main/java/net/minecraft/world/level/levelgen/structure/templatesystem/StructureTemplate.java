// Stand-in of the game for running the mod here.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** A structure file: size, palette, blocks (pos, state index, nbt) and entities, as the game stores them. */
public class StructureTemplate {
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
    public record StructureEntityInfo(double x, double y, double z, BlockPos blockPos, CompoundTag nbt) {}

    private BlockPos size = BlockPos.ZERO;
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();

    public BlockPos getSize() { return size; }
    public List<StructureBlockInfo> blocks() { return blocks; }
    public List<StructureEntityInfo> entities() { return entities; }
    public void setSize(BlockPos s) { size = s; }

    /** Mirrors then turns a position about the pivot, as templates are placed. */
    public static BlockPos transform(BlockPos p, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = p.getX(), y = p.getY(), z = p.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z; else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
        };
    }

    public void load(HolderGetter<Block> getter, CompoundTag tag) {
        blocks.clear(); entities.clear();
        ListTag s = tag.getList("size", Tag.TAG_INT);
        size = new BlockPos(s.getInt(0), s.getInt(1), s.getInt(2));
        // Only the first entry of palettes is read here; the game keeps every palette of the file.
        ListTag paletteTag = tag.contains("palettes", Tag.TAG_LIST) ? tag.getList("palettes", Tag.TAG_LIST).getList(0) : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.readBlockState(getter, paletteTag.getCompound(i)));
        ListTag bl = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < bl.size(); i++) {
            CompoundTag b = bl.getCompound(i);
            ListTag pos = b.getList("pos", Tag.TAG_INT);
            // A state index past the end of the palette throws here; the game reads it as air.
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(b.getInt("state")),
                    b.contains("nbt", Tag.TAG_COMPOUND) ? b.getCompound("nbt") : null));
        }
        ListTag el = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < el.size(); i++) {
            CompoundTag e = el.getCompound(i);
            ListTag pos = e.getList("pos", Tag.TAG_DOUBLE), bp = e.getList("blockPos", Tag.TAG_INT);
            entities.add(new StructureEntityInfo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2),
                    new BlockPos(bp.getInt(0), bp.getInt(1), bp.getInt(2)), e.getCompound("nbt")));
        }
    }

    public CompoundTag save(CompoundTag tag) {
        Map<BlockState, Integer> ids = new LinkedHashMap<>();
        ListTag bl = new ListTag();
        for (StructureBlockInfo b : blocks) {
            CompoundTag t = new CompoundTag();
            t.put("pos", ints(b.pos().getX(), b.pos().getY(), b.pos().getZ()));
            t.putInt("state", ids.computeIfAbsent(b.state(), k -> ids.size()));
            if (b.nbt() != null) t.put("nbt", b.nbt());
            bl.add(t);
        }
        ListTag palette = new ListTag();
        for (BlockState s : ids.keySet()) palette.add(NbtUtils.writeBlockState(s));
        ListTag el = new ListTag();
        for (StructureEntityInfo e : entities) {
            CompoundTag t = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(e.x())); pos.add(DoubleTag.valueOf(e.y())); pos.add(DoubleTag.valueOf(e.z()));
            t.put("pos", pos);
            t.put("blockPos", ints(e.blockPos().getX(), e.blockPos().getY(), e.blockPos().getZ()));
            t.put("nbt", e.nbt());
            el.add(t);
        }
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("entities", el);
        tag.put("blocks", bl);
        tag.put("palette", palette);
        // The data version is a fixed number here; the game writes its own current data version.
        tag.putInt("DataVersion", 3955);
        return tag;
    }
    private static ListTag ints(int... v) { ListTag l = new ListTag(); for (int i : v) l.add(IntTag.valueOf(i)); return l; }
}
