package com.zalvira.placement;

import com.zalvira.compat.MagicMods;
import com.zalvira.config.PrefabConfig;
import com.zalvira.structure.PrefabStructure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * What placing a house costs, and paying it out of a player's inventory.
 * <p>
 * Matching is by item, counted across the main inventory and the offhand.
 */
public final class PlacementCost {

    private PlacementCost() {
    }

    /**
     * A house's size class for pricing, by the floor area of its rooms above
     * ground; rooms under ground do not count.
     */
    public enum Size {
        TINY(400),
        SMALL(650),
        MEDIUM(1500),
        LARGE(2200),
        HUGE(Integer.MAX_VALUE);

        final int below;

        Size(int below) {
            this.below = below;
        }

        public static Size of(PrefabStructure data) {
            int area = 0;
            for (PrefabStructure.Room r : data.rooms) {
                if (!below(data, r)) {
                    // Bounds are inclusive, so a room from x 0 to 9 and z 0 to 4 adds 10 * 5 = 50
                    // to the area.
                    area += (r.x2() - r.x1() + 1) * (r.z2() - r.z1() + 1);
                }
            }
            // Sizes are tried in declared order and the first whose bound the area is under wins,
            // so the bounds must keep rising; an area of 400 is SMALL, 399 is TINY.
            for (Size s : values()) {
                if (area < s.below) {
                    return s;
                }
            }
            // Not reached while HUGE's bound is Integer.MAX_VALUE, since an int area is always
            // under it.
            return HUGE;
        }
    }

    /** Is a room's floor under the ground level of the house? */
    private static boolean below(PrefabStructure data, PrefabStructure.Room r) {
        // a front stepped down lowers the line a room must be under
        int stepped = data.lifts == null ? 0 : Math.max(0, -data.lifts[1]);
        // With lifts[1] at -2 and groundY 10, a room counts as under ground only with its floor
        // below 8; a zero or positive lift leaves the line at groundY.
        return r.floorY() < data.groundY - stepped;
    }

    /** The configured placement cost, scaled by size, genre, basement and mine. */
    public static List<ItemStack> price(PrefabStructure data, String genre) {
        // Multipliers stack by product: size 1.5 and genre 2 with a basement factor 1.2 give 3.6
        // times each configured count.
        double m = multiplier(PrefabConfig.COST_BY_SIZE, Size.of(data).name())
                * multiplier(PrefabConfig.COST_BY_GENRE, genre);
        boolean basement = data.rooms.stream().anyMatch(r -> below(data, r));
        if (basement) m *= PrefabConfig.get(PrefabConfig.BASEMENT_COST, 1.0);
        if (data.mine != null && PrefabConfig.get(PrefabConfig.DEEP_MINES, true)) m *= PrefabConfig.get(PrefabConfig.MINE_COST, 1.0);
        return price(m);
    }

    /** The placement cost together with the vault and magic block prices. */
    public static List<ItemStack> total(PrefabStructure data, String genre) {
        List<ItemStack> vault = vaultPrice(data);
        List<ItemStack> magic = magicPrice(data);
        return vault.isEmpty() && magic.isEmpty() ? price(data, genre) : merge(price(data, genre), vault, magic);
    }

    /** The items the house's magic-mod blocks are made of; empty when it has none. */
    public static List<ItemStack> magicPrice(PrefabStructure data) {
        return magicPrice(data, null);
    }

    /** As {@link #magicPrice(PrefabStructure)}, limited to the blocks of one mod when {@code only} is given. */
    public static List<ItemStack> magicPrice(PrefabStructure data, @Nullable MagicMods only) {
        if (data.magicMods == null) return List.of();
        List<ItemStack> out = new ArrayList<>();
        // Cells are packed as x, y, z triples; a trailing incomplete triple is ignored.
        for (int i = 0; i + 2 < data.magicMods.length; i += 3) {
            var s = data.get(data.magicMods[i], data.magicMods[i + 1], data.magicMods[i + 2]);
            if (s == null) continue;
            var id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
            // Blocks are matched to a mod by their registry namespace.
            if (only != null && !id.getNamespace().equals(only.modid)) continue;
            out.addAll(MagicMods.materials(s));
        }
        return merge(out);
    }

    /** One item for each vault block of the house that has an item form. */
    public static List<ItemStack> vaultPrice(PrefabStructure data) {
        if (data.vault == null) return List.of();

        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i + 2 < data.vault.length; i += 3) {
            var s = data.get(data.vault[i], data.vault[i + 1], data.vault[i + 2]);
            // Blocks with no item form add nothing to the price.
            if (s == null || s.isAir() || s.getBlock().asItem() == Items.AIR) continue;
            out.add(new ItemStack(s.getBlock().asItem()));
        }
        return merge(out);
    }

    /** The materials a list of states is made of. */
    public static List<ItemStack> priceOf(List<BlockState> states) {
        List<ItemStack> out = new ArrayList<>();
        for (BlockState s : states) out.addAll(MagicMods.materials(s));
        return merge(out);
    }

    /** Does every vault cell of the house hold a block? */
    public static boolean vaultBuildable(PrefabStructure data) {
        return buildable(data, data.vault);
    }

    /** Does every magic-mod cell of the house hold a block? */
    public static boolean magicBuildable(PrefabStructure data) {
        return buildable(data, data.magicMods);
    }

    private static boolean buildable(PrefabStructure data, int[] cells) {
        if (cells == null) return true;
        for (int i = 0; i + 2 < cells.length; i += 3) {
            var s = data.get(cells[i], cells[i + 1], cells[i + 2]);
            // A null or air state at any listed cell makes the whole set unbuildable; no cells at
            // all counts as buildable.
            if (s == null || s.isAir()) return false;
        }
        return true;
    }

    @SafeVarargs
    private static List<ItemStack> merge(List<ItemStack>... lists) {
        // Insertion order is kept, so the merged list lists items in the order they first appear
        // across the lists.
        Map<Item, Integer> counts = new LinkedHashMap<>();
        // Stacks of the same item are summed into one entry whose count may pass the item's normal
        // stack size.
        for (List<ItemStack> l : lists) for (ItemStack st : l) counts.merge(st.getItem(), st.getCount(), Integer::sum);
        List<ItemStack> out = new ArrayList<>();
        counts.forEach((item, n) -> out.add(new ItemStack(item, n)));
        return out;
    }

    private static List<ItemStack> price(double multiplier) {
        List<ItemStack> out = new ArrayList<>();
        for (String entry : PrefabConfig.get(PrefabConfig.PLACEMENT_COST, List.of())) {
            // Entries are "item=count"; anything that does not split into exactly two parts is
            // skipped.
            String[] p = entry.split("=");
            if (p.length != 2) continue;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(p[0]));
            // The small subtraction keeps float error from rounding up a whole item: 10 * 1.2
            // gives 12, not 13, while 10 * 1.25 still rounds up to 13.
            int count = (int) Math.ceil(Integer.parseInt(p[1]) * multiplier - 1e-6);
            // Unknown ids, air and counts that round to zero or below are left out of the price.
            if (item != null && item != Items.AIR && count > 0) out.add(new ItemStack(item, count));
        }
        return out;
    }

    static double multiplier(ModConfigSpec.ConfigValue<List<? extends String>> list, String key) {
        for (String entry : PrefabConfig.get(list, List.of())) {
            String[] p = entry.split("=");
            // The first entry whose key matches, ignoring case, wins; with no match the multiplier
            // is 1.
            if (p.length == 2 && p[0].equalsIgnoreCase(key)) return Double.parseDouble(p[1]);
        }
        return 1;
    }

    public static boolean exempt(Player player) {
        // Creative players are always exempt; operators at permission level 2 or more only while
        // the config allows it.
        return player.isCreative() || player.hasPermissions(2) && PrefabConfig.get(PrefabConfig.EXEMPT_OPERATORS, true);
    }

    /** The first stack of an item the player carries, offhand included. */
    public static Optional<ItemStack> find(Player player, Item item) {
        return carried(player).filter(s -> s.is(item)).findFirst();
    }

    /** Everything the player has on them that price may be paid out of. */
    static Stream<ItemStack> carried(Player player) {
        return Stream.concat(player.getInventory().items.stream(), player.getInventory().offhand.stream());
    }

    public static boolean affords(Player player, List<ItemStack> price) {
        return missing(player, price).isEmpty();
    }

    /** What the player is short — empty when they could pay in full. */
    public static List<ItemStack> missing(Player player, List<ItemStack> price) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack want : price) {
            // Counts are summed over every matching stack, so a price above one stack's size can
            // be met from several stacks.
            int have = carried(player).filter(s -> s.is(want.getItem())).mapToInt(ItemStack::getCount).sum();
            if (have < want.getCount()) out.add(new ItemStack(want.getItem(), want.getCount() - have));
        }
        return out;
    }

    public static void take(ServerPlayer player, List<ItemStack> price) {
        for (ItemStack want : price) {
            int left = want.getCount();
            // a snapshot list of the matching stacks, shrunk in place
            for (ItemStack s : carried(player).filter(s -> s.is(want.getItem())).toList()) {
                int n = Math.min(left, s.getCount());
                s.shrink(n);
                left -= n;
            }
        }
    }

    /** Gives the items back to the player, as copies. */
    public static void refund(ServerPlayer player, List<ItemStack> items) {
        // Copies are handed over so the caller's list is not emptied when the inventory absorbs
        // the stacks.
        for (ItemStack s : items) player.getInventory().placeItemBackInInventory(s.copy());
    }

    /** "3 Oak Planks, 4 Hay Bale" — readable in chat. */
    public static Component describe(List<ItemStack> price) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < price.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(price.get(i).getCount() + " ").append(price.get(i).getHoverName());
        }
        return out;
    }
}
