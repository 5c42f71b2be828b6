package com.zalvira.expansion;

import com.mojang.logging.LogUtils;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Per-world record of placed prefab houses, houses still being delivered and
 * claimed sites. Persists in the level's data storage.
 */
public final class HouseRegistry extends SavedData {

    /** An annex joined to a house: its own origin, rotation and box. */
    public record Annex(String code, BlockPos origin, Rotation rotation, BoundingBox box) {}

    /**
     * @param lift per-column floor-raise over the prefab's footprint grid
     *     ({@code sizeX * sizeZ} entries), or {@code null} when there is none
     * @param placed sorted packed positions of the cells recorded as part of
     *     the house, or {@code null} when untagged
     */
    public record House(UUID id, @Nullable UUID owner, String houseId,
                        String design, BlockPos origin,
                        Rotation rotation, BoundingBox box,
                        List<Annex> annexes, @Nullable byte[] lift,
                        @Nullable long[] placed) {

        /** Whether {@code p} is one of the recorded cells of the house. */
        public boolean placed(BlockPos p) {
            // A null array means no cells are recorded, so every position counts as not placed.
            // The search relies on add() having sorted a copy, and load() does not sort what it
            // reads back.
            return placed != null && Arrays.binarySearch(placed, p.asLong()) >= 0;
        }

        /** Lift for house-local column {@code (x, z)} — {@code 0} when there
         *  is no lift, the grid doesn't match the prefab's size, or the
         *  column is off the footprint. */
        public int lift(PrefabStructure h, int x, int z) {
            // A stored grid whose length no longer matches sizeX * sizeZ is ignored instead of
            // indexed, so a prefab resized after saving can't throw here. For example, a 4x3
            // footprint needs exactly 12 entries.
            if (lift == null || lift.length != h.sizeX * h.sizeZ
                    || x < 0 || z < 0 || x >= h.sizeX || z >= h.sizeZ) return 0;
            // Row-major by z: with sizeX 4, column (1, 2) is entry 2 * 4 + 1 = 9. The byte is
            // sign-extended, so stored values run from -128 to 127.
            return lift[z * h.sizeX + x];
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String NAME = "zalvira_houses";
    private static final SavedData.Factory<HouseRegistry> FACTORY =
            new SavedData.Factory<>(HouseRegistry::new, HouseRegistry::load, null);

    private final List<House> houses = new ArrayList<>();

    /**
     * A player-requested house whose delivery is in progress. Persisted so it
     * survives a server restart.
     */
    public record Pending(UUID id, @Nullable UUID owner, String houseId,
                          String design, BlockPos origin, Rotation rotation) {}

    private final List<Pending> pending = new ArrayList<>();

    public List<Pending> pending() { return List.copyOf(pending); }

    public Pending addPending(@Nullable UUID owner, String houseId, String design,
                              BlockPos origin, Rotation rotation) {
        Pending p = new Pending(UUID.randomUUID(), owner, houseId, design,
                origin.immutable(), rotation);
        pending.add(p);
        setDirty();
        return p;
    }

    public void removePending(UUID id) {
        if (pending.removeIf(p -> p.id().equals(id))) setDirty();
    }

    /**
     * A site the player has claimed for a house to be set on. Keyed by its
     * position.
     */
    public record Site(BlockPos pos, java.util.UUID owner, BoundingBox box) {}

    private final List<Site> sites = new ArrayList<>();

    public List<Site> sites() { return List.copyOf(sites); }

    public void addSite(BlockPos pos, java.util.UUID owner, BoundingBox box) {
        sites.removeIf(s -> s.pos().equals(pos));           // one claim per position
        sites.add(new Site(pos.immutable(), owner, box));
        setDirty();
    }

    public void removeSite(BlockPos pos) {
        if (sites.removeIf(s -> s.pos().equals(pos))) setDirty();
    }

    /** The registry stored in {@code level}'s data storage. */
    public static HouseRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public List<House> houses() { return List.copyOf(houses); }

    /**
     * @param lift per-column lift (see {@link House#lift}); {@code null} otherwise
     * @return the recorded unit
     */
    public House add(@Nullable UUID owner, String houseId, String design,
                     BlockPos origin, Rotation rotation, BoundingBox box,
                     @Nullable byte[] lift, @Nullable long[] placed) {
        // The caller's array is cloned before sorting, so the caller's copy keeps its order and
        // later edits to it can't unsort the record.
        if (placed != null) Arrays.sort(placed = placed.clone());     // binary-searched
        House h = new House(UUID.randomUUID(), owner, houseId, design,
                origin, rotation, box, List.of(), lift, placed);
        houses.add(h);
        setDirty();
        return h;
    }

    /** The recorded unit with {@code id}, or {@code null}. */
    @Nullable
    public House byId(UUID id) {
        for (House h : houses) if (h.id().equals(id)) return h;
        return null;
    }

    public void remove(UUID id) {
        if (houses.removeIf(h -> h.id().equals(id))) setDirty();
        // Fixtures are dropped even when no house matched the id, so stray fixture entries are
        // cleared as well.
        fixtures.remove(id);                        // fixtures die with their unit
    }

    /**
     * A recorded fixture of a house: its cells (three ints per cell) with the
     * block states before and after, one entry per cell. At most one fixture
     * per {@code kind} on a house.
     */
    public record Fixture(String kind, int[] cells, List<String> before, List<String> after) {}

    private final java.util.Map<UUID, List<Fixture>> fixtures = new java.util.HashMap<>();

    public List<Fixture> fixtures(UUID house) {
        return List.copyOf(fixtures.getOrDefault(house, List.of()));
    }

    /** Replace the fixture for {@code f.kind()} on {@code house}. */
    public void setFixture(UUID house, Fixture f) {
        // The stored list is immutable, so it is copied before editing and stored immutable again.
        // Readers holding an earlier list never see it change.
        java.util.List<Fixture> list = new ArrayList<>(fixtures.getOrDefault(house, List.of()));
        // Dropping any fixture of the same kind first keeps at most one per kind on a house.
        list.removeIf(o -> o.kind().equals(f.kind()));
        list.add(f);
        fixtures.put(house, List.copyOf(list));
        setDirty();
    }

    /** The recorded house whose box, grown by one block, contains {@code pos},
     *  or {@code null}. The smallest containing box wins. */
    @Nullable
    public House at(BlockPos pos) {
        House best = null;
        for (House h : houses) {
            // The one-block margin also matches positions just outside the walls, such as a block
            // touching the house from outside.
            var layer = h.box().inflatedBy(1);
            if (!layer.isInside(pos)) continue;
            // The strict comparison keeps the first-listed house when two containing boxes have
            // the same volume.
            if (best == null || volume(h.box()) < volume(best.box())) best = h;
        }
        return best;
    }

    private static long volume(BoundingBox b) {
        // Spans are inclusive, so a single block has volume 1. The cast to long comes before the
        // multiplication so large boxes don't overflow int.
        return (long) b.getXSpan() * b.getYSpan() * b.getZSpan();
    }

    /** Record another joined annex on the house with {@code houseId}, growing
     *  its occupied box. Returns the updated unit, or {@code null} if absent. */
    @Nullable
    public House addAnnex(UUID houseId, Annex annex) {
        BoundingBox annexBox = annex.box();
        for (int i = 0; i < houses.size(); i++) {
            House h = houses.get(i);
            if (!h.id().equals(houseId)) continue;
            List<Annex> list = new ArrayList<>(h.annexes());
            list.add(annex);
            // grow the house box to cover the annex
            BoundingBox box = BoundingBox.encapsulatingBoxes(
                    List.of(h.box(), annexBox)).orElse(h.box());
            // Records are immutable, so the house is rebuilt with the same id and swapped in at
            // the same index.
            House updated = new House(h.id(), h.owner(), h.houseId(), h.design(),
                    h.origin(), h.rotation(), box, List.copyOf(list), h.lift(), h.placed());
            houses.set(i, updated);
            setDirty();
            return updated;
        }
        return null;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (House h : houses) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", h.id());
            if (h.owner() != null) t.putUUID("owner", h.owner());
            t.putString("house", h.houseId());
            t.putString("design", h.design());
            t.put("origin", NbtUtils.writeBlockPos(h.origin()));
            t.putString("rotation", h.rotation().name());
            t.putIntArray("box", boxArray(h.box()));
            ListTag annexes = new ListTag();
            for (Annex a : h.annexes()) {
                CompoundTag at = new CompoundTag();
                at.putString("code", a.code());
                at.put("origin", NbtUtils.writeBlockPos(a.origin()));
                at.putString("rotation", a.rotation().name());
                at.putIntArray("box", boxArray(a.box()));
                annexes.add(at);
            }
            t.put("annexes", annexes);
            // Nothing is written for null arrays, and load() reads a missing key back as null, so
            // null survives a save and load.
            if (h.lift() != null) t.putByteArray("lift", h.lift());
            if (h.placed() != null) t.putLongArray("placed", h.placed());
            // fixtures ride their unit's tag
            ListTag fl = new ListTag();
            for (Fixture f : fixtures.getOrDefault(h.id(), List.of())) {
                CompoundTag ft = new CompoundTag();
                ft.putString("kind", f.kind());
                ft.putIntArray("cells", f.cells());
                ListTag before = new ListTag();
                for (String b : f.before()) before.add(StringTag.valueOf(b));
                ft.put("before", before);
                ListTag after = new ListTag();
                for (String b : f.after()) after.add(StringTag.valueOf(b));
                ft.put("after", after);
                fl.add(ft);
            }
            // Empty lists are left out. load() reads a missing list as empty, so the result is the
            // same.
            if (!fl.isEmpty()) t.put("fixtures", fl);
            list.add(t);
        }
        tag.put("houses", list);
        // deliveries in progress survive a restart
        ListTag building = new ListTag();
        for (Pending p : pending) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", p.id());
            if (p.owner() != null) t.putUUID("owner", p.owner());
            t.putString("house", p.houseId());
            t.putString("design", p.design());
            t.put("origin", NbtUtils.writeBlockPos(p.origin()));
            t.putString("rotation", p.rotation().name());
            building.add(t);
        }
        // Omitted when empty, like the other optional lists. Missing keys load as empty lists.
        if (!building.isEmpty()) tag.put("pending", building);
        ListTag set = new ListTag();
        for (Site st : sites) {
            CompoundTag t = new CompoundTag();
            t.put("pos", NbtUtils.writeBlockPos(st.pos()));
            // Unlike houses and pending entries, a site always has an owner, so this key is always
            // written.
            t.putUUID("owner", st.owner());
            t.putIntArray("box", boxArray(st.box()));
            set.add(t);
        }
        if (!set.isEmpty()) tag.put("sites", set);
        return tag;
    }

    static HouseRegistry loadForTests(CompoundTag tag, HolderLookup.Provider registries) {
        return load(tag, registries);
    }

    private static HouseRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        HouseRegistry r = new HouseRegistry();
        ListTag list = tag.getList("houses", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // A malformed record is logged and skipped; the rest still load.
            try {
                List<Annex> annexes = new ArrayList<>();
                ListTag al = t.getList("annexes", Tag.TAG_COMPOUND);
                for (int k = 0; k < al.size(); k++) {
                    CompoundTag at = al.getCompound(k);
                    annexes.add(new Annex(at.getString("code"), pos(at, "origin"),
                            Rotation.valueOf(at.getString("rotation")),
                            box(at.getIntArray("box"))));
                }
                // The house is added before its fixtures are read. If a fixture part throws, the
                // house stays and none of its fixtures load.
                r.houses.add(new House(t.getUUID("id"),
                        t.hasUUID("owner") ? t.getUUID("owner") : null,
                        t.getString("house"), t.getString("design"), pos(t, "origin"),
                        Rotation.valueOf(t.getString("rotation")),
                        box(t.getIntArray("box")), List.copyOf(annexes),
                        // absent or differently typed entries read as null
                        t.contains("lift", net.minecraft.nbt.Tag.TAG_BYTE_ARRAY)
                                ? t.getByteArray("lift") : null,
                        t.contains("placed", net.minecraft.nbt.Tag.TAG_LONG_ARRAY)
                                ? t.getLongArray("placed") : null));
                // fixtures ride their unit's tag
                ListTag fl = t.getList("fixtures", Tag.TAG_COMPOUND);
                java.util.List<Fixture> fs = new ArrayList<>();
                for (int k = 0; k < fl.size(); k++) {
                    CompoundTag ft = fl.getCompound(k);
                    java.util.List<String> before = new ArrayList<>();
                    ListTag bl = ft.getList("before", net.minecraft.nbt.Tag.TAG_STRING);
                    for (int b = 0; b < bl.size(); b++) before.add(bl.getString(b));
                    java.util.List<String> after = new ArrayList<>();
                    ListTag al2 = ft.getList("after", net.minecraft.nbt.Tag.TAG_STRING);
                    for (int b = 0; b < al2.size(); b++) after.add(al2.getString(b));
                    int[] cells = ft.getIntArray("cells");
                    // Each cell needs three ints plus one before and one after state. For example,
                    // 2 states need exactly 6 ints. A fixture whose sizes don't agree is silently
                    // dropped.
                    if (cells.length == before.size() * 3 && after.size() == before.size()) {
                        fs.add(new Fixture(ft.getString("kind"), cells,
                                List.copyOf(before), List.copyOf(after)));
                    }
                }
                // Houses with no fixtures get no map entry, matching what fixtures() returns by
                // default.
                if (!fs.isEmpty()) r.fixtures.put(t.getUUID("id"), List.copyOf(fs));
            } catch (RuntimeException e) {
                // The whole raw tag is logged so the skipped record can be recovered by hand.
                LOGGER.warn("Skipped an unreadable house record ({}): {}", e.toString(), t);
            }
        }
        // Deliveries in progress. Same rule: skip the malformed, keep the rest.
        ListTag building = tag.getList("pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < building.size(); i++) {
            CompoundTag t = building.getCompound(i);
            try {
                r.pending.add(new Pending(t.getUUID("id"),
                        t.hasUUID("owner") ? t.getUUID("owner") : null,
                        t.getString("house"), t.getString("design"),
                        pos(t, "origin"), Rotation.valueOf(t.getString("rotation"))));
            } catch (RuntimeException ignored) { /* skip the malformed, keep the rest */ }
        }
        ListTag set = tag.getList("sites", Tag.TAG_COMPOUND);
        for (int i = 0; i < set.size(); i++) {
            CompoundTag t = set.getCompound(i);
            try {
                r.sites.add(new Site(pos(t, "pos"), t.getUUID("owner"),
                        box(t.getIntArray("box"))));
            } catch (RuntimeException ignored) { /* skip the malformed, keep the rest */ }
        }
        return r;
    }

    /** Read a position either as an X/Y/Z compound or via
     *  {@link NbtUtils#readBlockPos}; throws if neither is present. */
    private static BlockPos pos(CompoundTag t, String key) {
        // A compound holding X, Y and Z keys is tried first. Any other form is left to
        // NbtUtils.readBlockPos.
        if (t.contains(key, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag c = t.getCompound(key);
            return new BlockPos(c.getInt("X"), c.getInt("Y"), c.getInt("Z"));
        }
        // Throwing here instead of returning a default makes the caller's catch skip the whole
        // record rather than place it at a made-up position.
        return NbtUtils.readBlockPos(t, key).orElseThrow(
                () -> new IllegalArgumentException("no position " + key));
    }

    private static int[] boxArray(BoundingBox b) {
        // The order here, all minimums then all maximums, must match the indexes read back in
        // box().
        return new int[] { b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ() };
    }

    private static BoundingBox box(int[] b) {
        // An array shorter than 6 throws an index exception, which callers treat as a malformed
        // record.
        return new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
    }
}
