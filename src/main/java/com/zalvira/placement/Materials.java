package com.zalvira.placement;

import com.zalvira.ZalviRa;
import com.zalvira.config.PrefabConfig;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * The materials a house costs to place. A material line either files under a
 * {@link Family} or names one exact item.
 */
public final class Materials {
    private Materials() {}

    /** A broad kind of building material; its item tag can claim items for it. */
    public enum Family {
        WOOD,
        STONE,
        GLASS,
        CLOTH,
        METAL,
        LIGHTING,
        GARDEN,
        FURNISHINGS;

        /**
         * The key doubles as the translation suffix, the item tag path and the config lookup for
         * the per-family multiplier, so renaming a constant changes all three.
         */
        public final String key = name().toLowerCase(Locale.ROOT);
        public final TagKey<Item> tag = TagKey.create(Registries.ITEM, ZalviRa.id("materials/" + key));

        public Component title() {
            return Component.translatable("material.zalvira." + key);
        }

        @Nullable
        public static Family byKey(String key) {
            for (var f : values()) {
                if (f.key.equals(key)) return f;
            }
            return null;
        }
    }

    /** A resource line: under a family, or one exact item. */
    public record Line(@Nullable Family family, Item item, int count) {
        public Component title() {
            return family != null ? family.title() : item.getDescription();
        }

        /**
         * Whether {@code stack} will go toward this line. An exact line takes its
         * item; a family line takes only stacks without component changes whose
         * item files under that family.
         */
        public boolean accepts(ItemStack stack) {
            // An empty stack never counts, even toward an exact line whose item is air.
            if (stack.isEmpty()) return false;
            return family == null
                    ? stack.is(item)
                    : stack.getComponentsPatch().isEmpty() && Materials.family(stack.getItem()) == family;
        }

        @Nullable
        public Family family() {
            return family;
        }
    }

    /**
     * Per-family block counts, cached per prefab. Weak keys, so an entry lives
     * only as long as its prefab.
     */
    private static final Map<PrefabStructure, int[]> COUNTS = new WeakHashMap<>();

    /** Forget the cached counts. */
    public static void forget() {
        synchronized (COUNTS) {
            COUNTS.clear();
        }
    }

    /** The family whose tag claims {@code item}, if any. */
    @Nullable
    private static Family tagged(Item item) {
        for (var f : Family.values()) {
            // Tags are checked in declaration order, so an item tagged for two families files
            // under the earlier one.
            if (item.builtInRegistryHolder().is(f.tag)) return f;
        }
        return null;
    }

    @Nullable
    public static Family family(Item item) {
        var tagged = tagged(item);
        if (tagged != null) return tagged;
        // Untagged block items fall back to the rules for their block's default state; other items
        // belong to no family.
        return item instanceof BlockItem b ? family(b.getBlock().defaultBlockState()) : null;
    }

    /**
     * Which family {@code b} is, or null when it has no item or is plain ground.
     */
    @Nullable
    public static Family family(BlockState b) {
        var item = b.getBlock().asItem();
        // Blocks without an item, and ground the terrain blender treats as ground, are never
        // charged.
        if (item == Items.AIR || TerrainBlender.ground(b)) return null;
        var tagged = tagged(item);
        if (tagged != null) return tagged;
        // Light level 10 or more wins over every later rule, so a glowing glass or metal block
        // counts as lighting.
        if (b.getLightEmission() >= 10) return Family.LIGHTING;
        if (b.is(BlockTags.WOOL) || b.is(BlockTags.WOOL_CARPETS) || b.is(BlockTags.BEDS)
                || b.is(BlockTags.BANNERS)) return Family.CLOTH;
        var sound = b.getSoundType();
        if (sound == SoundType.GLASS || b.is(BlockTags.IMPERMEABLE)) return Family.GLASS;
        // Anything with a block entity is furniture, whatever it is made of.
        if (b.hasBlockEntity()) return Family.FURNISHINGS;
        // Hoe- and shovel-mineable blocks land here before the axe and pickaxe checks, so
        // dirt-like blocks are garden, not stone.
        if (b.is(BlockTags.LEAVES) || b.is(BlockTags.FLOWERS) || b.is(BlockTags.SAPLINGS)
                || b.is(BlockTags.CROPS) || b.is(BlockTags.MINEABLE_WITH_HOE)
                || b.is(BlockTags.MINEABLE_WITH_SHOVEL)
                || b.getBlock() instanceof BushBlock || b.getBlock() instanceof VineBlock)
            return Family.GARDEN;
        // Before the tool tags: metal blocks are pickaxe-mineable too.
        if (sound == SoundType.METAL || sound == SoundType.ANVIL || sound == SoundType.CHAIN
                || sound == SoundType.LANTERN || sound == SoundType.COPPER
                || sound == SoundType.NETHERITE_BLOCK || b.is(BlockTags.CAULDRONS)
                || b.is(BlockTags.RAILS))
            return Family.METAL;
        // Axe is tried before pickaxe, so a block tagged for both counts as wood.
        if (b.is(BlockTags.MINEABLE_WITH_AXE)) return Family.WOOD;
        if (b.is(BlockTags.MINEABLE_WITH_PICKAXE)) return Family.STONE;
        // Anything no rule claims falls back to furnishings.
        return Family.FURNISHINGS;
    }

    /**
     * The upper half of a two-block-tall block or the head of a bed, so each is
     * counted once.
     */
    private static boolean secondHalf(BlockState b) {
        return (b.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && b.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
                || b.getBlock() instanceof BedBlock && b.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    /**
     * How many blocks of each family the blueprint holds, walked once per prefab
     * and then answered from the cache. Air cells cost nothing.
     */
    private static int[] counts(PrefabStructure data) {
        synchronized (COUNTS) {
            var known = COUNTS.get(data);
            // Two threads may both miss and walk the blueprint; the later put wins with an equal
            // array, so the lock is held only around map access.
            if (known != null) return known;
        }
        // Items already in the exact price are not charged again as family material.
        var exact = new HashSet<Item>();
        for (var s : PlacementCost.vaultPrice(data)) exact.add(s.getItem());
        for (var s : PlacementCost.magicPrice(data)) exact.add(s.getItem());
        var n = new int[Family.values().length];
        for (int y = 0; y < data.sizeY; y++) {
            for (int x = 0; x < data.sizeX; x++) {
                for (int z = 0; z < data.sizeZ; z++) {
                    var b = data.get(x, y, z);
                    // Null cells are blueprint holes and are skipped like air.
                    if (b == null || b.isAir() || secondHalf(b)) continue;
                    var f = family(b);
                    // Compares the block's item, so a block whose item is in the vault or magic
                    // price is charged only there.
                    if (f == null || exact.contains(b.getBlock().asItem())) continue;
                    n[f.ordinal()]++;
                }
            }
        }
        synchronized (COUNTS) {
            COUNTS.put(data, n);
        }
        return n;
    }

    /** The families part of the bill, counting off the blueprint. */
    public static List<Line> families(PrefabStructure data) {
        var out = new ArrayList<Line>();
        var n = counts(data);
        double all = PrefabConfig.get(PrefabConfig.MATERIAL_MULTIPLIER, 0.5d);
        for (var f : Family.values()) {
            // Rounds up after a small epsilon, so float noise does not add a unit. For example, 7
            // blocks at 0.5 and multiplier 1 give ceil(3.5) = 4, while 6 blocks give exactly 3,
            // not 4.
            int count = (int) Math.ceil(n[f.ordinal()] * all
                    * PlacementCost.multiplier(PrefabConfig.MATERIAL_FAMILIES, f.key) - 1e-6);
            // Families rounding to zero are left off the bill; AIR is only a placeholder because
            // family lines match by family.
            if (count > 0) out.add(new Line(f, Items.AIR, count));
        }
        return out;
    }

    /** The whole bill for a house: the exact items, then the families. */
    public static List<Line> bill(PrefabStructure data, String genre) {
        var out = new ArrayList<Line>();
        // Exact items first, each on its own line.
        for (var s : PlacementCost.total(data, genre))
            out.add(new Line(null, s.getItem(), s.getCount()));
        out.addAll(families(data));
        return out;
    }

    /**
     * The same bill with what {@code player} holds taken away line by line.
     */
    public static List<Line> missing(Player player, List<Line> bill) {
        // Copies, so the player's own stacks are left untouched.
        var carried = PlacementCost.carried(player).map(ItemStack::copy).toList();
        var out = new ArrayList<Line>();
        for (var line : bill) {
            // Each carried copy is shrunk as lines consume it, so an item is not counted twice
            // across lines; earlier lines in the bill get first claim.
            int left = line.count();
            for (var s : carried) {
                if (left == 0) break;
                if (!line.accepts(s)) continue;
                int n = Math.min(left, s.getCount());
                s.shrink(n);
                left -= n;
            }
            // Lines fully covered are dropped; partly covered ones keep their family or item with
            // the shortfall.
            if (left > 0) out.add(new Line(line.family(), line.item(), left));
        }
        return out;
    }

    /**
     * Take up to {@code want} items off {@code player} that satisfy {@code line},
     * returning what was taken merged by item.
     */
    public static List<ItemStack> take(ServerPlayer player, Line line, int want) {
        var taken = new ArrayList<ItemStack>();
        int left = want;
        // Shrinks the player's real stacks, unlike missing, which works on copies.
        for (var s : PlacementCost.carried(player).toList()) {
            if (left == 0) break;
            if (!line.accepts(s)) continue;
            int n = Math.min(left, s.getCount());
            var item = s.getItem();
            s.shrink(n);
            left -= n;
            // Merges by item only, so taken stacks carry no components; exact lines may accept
            // stacks whose components are then not kept.
            var same = taken.stream().filter(t -> t.is(item)).findFirst().orElse(null);
            if (same != null) same.grow(n);
            else taken.add(new ItemStack(item, n));
        }
        return taken;
    }

    /** Take every line of {@code bill} off {@code player}. */
    public static List<ItemStack> take(ServerPlayer player, List<Line> bill) {
        var taken = new ArrayList<ItemStack>();
        // Takes what is there line by line; a short line just yields less, and nothing is handed
        // back.
        for (var line : bill) taken.addAll(take(player, line, line.count()));
        return taken;
    }

    public static Component describe(List<Line> bill) {
        var out = Component.empty();
        for (int i = 0; i < bill.size(); i++) {
            if (i > 0) out.append(", ");
            // Counts are grouped with commas in the root locale, e.g. 1234 shows as "1,234".
            out.append(String.format(Locale.ROOT, "%,d ", bill.get(i).count()))
                    .append(bill.get(i).title());
        }
        return out;
    }
}
