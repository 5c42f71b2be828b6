/*
 * Holds a building site's bill and what has been delivered against it. bill() replaces the lines,
 * each Entry pairing a Materials.Line demand with delivered counts per item; complete(), empty(),
 * progress() and paid() are all computed from those lines. changed() marks the entity dirty and
 * sends a block update, whose packet carries the same tag that saveAdditional writes, so the
 * client copy holds the whole state. Client-side instances add themselves to CLIENT on load and
 * leave it when removed or unloaded.
 */
package com.zalvira.site;

import com.zalvira.placement.Materials;
import com.zalvira.registry.ModBlocks;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * What a site is waiting for, and what has already been paid.
 */
public final class BuildingSiteBlockEntity extends BlockEntity {

    /** One line of the bill: something that counts toward the house. */
    public static final class Entry {
        /**
         * The demand: either a family or a single item, plus the count needed.
         */
        public final Materials.Line line;
        /** Delivered so far, by item. */
        public final Map<Item, Integer> got = new LinkedHashMap<>();

        /**
         * Package-private, so entries are made only within this package, as in bill() and
         * loadAdditional.
         */
        Entry(Materials.Line line) { this.line = line; }

        /**
         * Sums the deliveries over every item; 3 of one item and 2 of another on the same line
         * give 5.
         */
        public int delivered() {
            int n = 0;
            for (int c : got.values()) n += c;
            return n;
        }

        /**
         * Clamped at zero: a count of 10 with 12 delivered gives 0, not -2.
         */
        public int missing() { return Math.max(0, line.count() - delivered()); }
    }

    /** Every site the client has loaded. */
    public static final Set<BuildingSiteBlockEntity> CLIENT = ConcurrentHashMap.newKeySet();

    /** Who this site belongs to. */
    @Nullable public UUID owner;
    /**
     * These defaults hold until they are set directly or by loadAdditional.
     */
    public String ownerName = "";
    public String houseId = "";
    public String genre = "";
    public String design = "";
    public Component name = Component.empty();
    public BlockPos origin = BlockPos.ZERO;
    public Rotation rotation = Rotation.NONE;
    /** The block state this site replaced. */
    public BlockState replaced = Blocks.AIR.defaultBlockState();

    /**
     * One Entry per bill line, in bill order; saveAdditional writes them in this order.
     */
    public final List<Entry> lines = new ArrayList<>();

    public boolean released;

    /**
     * loadAdditional clears this and resets structureAsked whenever the design changes, so a new
     * load can be requested.
     */
    @Nullable
    public PrefabStructure structure;
    /** Whether a load of the structure has been requested. */
    public boolean structureAsked;

    /**
     * The type comes from the deferred holder, so this constructor works only after block entity
     * types are registered.
     */
    public BuildingSiteBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.BUILDING_SITE_ENTITY.get(), pos, state);
    }

    /** Set the demand from a bill. */
    public void bill(List<Materials.Line> bill) {
        // Clearing first also drops every earlier delivery, so calling bill() on a site that has
        // deliveries discards them.
        lines.clear();
        for (var l : bill) lines.add(new Entry(l));
    }

    public boolean complete() {
        // With no lines this returns true.
        for (var e : lines) if (e.missing() > 0) return false;
        return true;
    }

    /** True while nothing has been delivered. */
    public boolean empty() {
        for (var e : lines) if (e.delivered() > 0) return false;
        return true;
    }

    /** Fraction of the demand met. Caps each line at its count so a surplus on one line
     *  does not make up for another. */
    public float progress() {
        // Longs keep the sums from overflowing an int. Example: counts 10 and 5 with 12 and 0
        // delivered give have 10 of need 15, about 0.67; with no lines the result is 1.
        long need = 0, have = 0;
        for (var e : lines) {
            need += e.line.count();
            have += Math.min(e.line.count(), e.delivered());
        }
        return need == 0 ? 1f : (float) have / need;
    }

    /** Everything delivered, merged by item. */
    public List<ItemStack> paid() {
        Map<Item, Integer> all = new LinkedHashMap<>();
        // The same item delivered to two lines, 3 to one and 2 to the other, becomes one stack of
        // 5.
        for (var e : lines) e.got.forEach((i, n) -> all.merge(i, n, Integer::sum));
        List<ItemStack> out = new ArrayList<>();
        all.forEach((i, n) -> out.add(new ItemStack(i, n)));
        return out;
    }

    /** Mark dirty and push the current state to the client. */
    public void changed() {
        setChanged();
        // Only the block entity data changed, so the current state is passed as both the old and
        // the new state; flag 3 notifies neighbours and sends the change to clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The owner is written only when set; loadAdditional reads its absence back as null.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        tag.putString("House", houseId);
        tag.putString("Genre", genre);
        tag.putString("Design", design);
        // The name is stored as a JSON string and parsed back with the same registries.
        tag.putString("Name", Component.Serializer.toJson(name, registries));
        tag.put("Origin", NbtUtils.writeBlockPos(origin));
        tag.putString("Rotation", rotation.name());
        tag.put("Replaced", NbtUtils.writeBlockState(replaced));

        ListTag list = new ListTag();
        for (var e : lines) {
            CompoundTag t = new CompoundTag();
            // Each line writes either Family or Item, never both; loadAdditional tells the two
            // kinds apart by whether Family is present.
            if (e.line.family() != null) t.putString("Family", e.line.family().key);
            else t.putString("Item", BuiltInRegistries.ITEM.getKey(e.line.item()).toString());
            t.putInt("Count", e.line.count());
            ListTag got = new ListTag();
            // Each delivery is saved as an item id and a count, in the map's insertion order.
            e.got.forEach((item, n) -> {
                CompoundTag g = new CompoundTag();
                g.putString("Item", BuiltInRegistries.ITEM.getKey(item).toString());
                g.putInt("Count", n);
                got.add(g);
            });
            t.put("Got", got);
            list.add(t);
        }
        tag.put("Lines", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getString returns an empty string for an absent key, so a tag without these fields loads
        // them as empty strings.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        houseId = tag.getString("House");
        genre = tag.getString("Genre");
        // The old design is kept so that a change can be detected at the end.
        String wasDesign = design;
        design = tag.getString("Design");
        // An empty string, or a parse that yields null, falls back to an empty component.
        Component read = tag.getString("Name").isEmpty() ? null
                : Component.Serializer.fromJson(tag.getString("Name"), registries);
        name = read == null ? Component.empty() : read;
        // A missing origin falls back to BlockPos.ZERO.
        origin = NbtUtils.readBlockPos(tag, "Origin").orElse(BlockPos.ZERO);
        // An absent or unknown rotation name makes valueOf throw, and the rotation falls back to
        // NONE.
        try { rotation = Rotation.valueOf(tag.getString("Rotation")); }
        catch (IllegalArgumentException e) { rotation = Rotation.NONE; }
        replaced = NbtUtils.readBlockState(PrefabStructure.BLOCKS, tag.getCompound("Replaced"));

        // The lines are rebuilt from the tag alone, so nothing from the earlier list survives.
        lines.clear();
        ListTag list = tag.getList("Lines", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            Materials.Family family = t.contains("Family") ? Materials.Family.byKey(t.getString("Family")) : null;
            // A family line ignores any Item value and stores AIR as its item.
            Item item = family != null ? Items.AIR : item(t.getString("Item"));
            // A line whose item no longer resolves hands its deliveries to the first line.
            Entry e = family == null && item == Items.AIR ? (lines.isEmpty() ? null : lines.get(0))
                    : new Entry(new Materials.Line(family, item, t.getInt("Count")));
            // e is null only for an unresolved item line that comes before any other line, and
            // then its deliveries are dropped.
            if (e != null) {
                ListTag got = t.getList("Got", Tag.TAG_COMPOUND);
                for (int k = 0; k < got.size(); k++) {
                    Item g = item(got.getCompound(k).getString("Item"));
                    // Deliveries whose item no longer resolves are skipped; the rest are merged,
                    // so repeated entries for one item add up.
                    if (g != Items.AIR) e.got.merge(g, got.getCompound(k).getInt("Count"), Integer::sum);
                }
                // The check stops the first line from being added twice when an unresolved line
                // reused it.
                if (!lines.contains(e)) lines.add(e);
            }
        }
        // A different design needs its structure loaded again.
        if (!design.equals(wasDesign)) { structure = null; structureAsked = false; }
    }

    /**
     * Returns AIR for an id that does not parse; a well-formed but unknown id gets the item
     * registry's default, which is air.
     */
    private static Item item(String id) {
        var key = ResourceLocation.tryParse(id);
        return key == null ? Items.AIR : BuiltInRegistries.ITEM.get(key);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, so the client sees the same fields as the save.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only client-side instances are added to CLIENT; server instances never are.
        if (level != null && level.isClientSide) CLIENT.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Removing on both removal and chunk unload stops CLIENT from holding sites the client no
        // longer has; remove does nothing for an entity not in the set.
        CLIENT.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        CLIENT.remove(this);
    }

}
