/*
 * Runs completeness checks over a loaded PrefabStructure and gathers each failure as a text line:
 * palette namespaces, enchanting power around tables, storage, anvil and grindstone, and mine
 * volume. The design-dependent checks go through has(), which treats a missing or undecodable
 * design as containing every room, so those checks then apply. The summary string is built whether
 * or not problems were found.
 */
package com.zalvira.structure;

import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.RoomType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Automated completeness check for structures: lists problems found and a short summary.
 */
public final class StructureVerifier {
    private StructureVerifier() {
    }

    /**
     * ok() is true exactly when no problem line was added.
     */
    public record Report(List<String> problems, String summary) {
        public boolean ok() {
            return problems.isEmpty();
        }
    }

    /**
     * Each check appends to the same list, so a structure can report several problems at once.
     */
    public static Report verify(PrefabStructure s) {
        List<String> problems = new ArrayList<>();

        // Palette must use vanilla blocks only.
        for (BlockState st : s.palette) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(st.getBlock());
            if (!"minecraft".equals(key.getNamespace())) {
                problems.add("non-vanilla block " + key);
            }
        }

        // Enchanting: count bookshelves around each table that have a power transmitter between them.
        int bestPower = 0;
        int tables = 0;
        for (int y = 0; y < s.sizeY; y++) {
            for (int z = 0; z < s.sizeZ; z++) {
                for (int x = 0; x < s.sizeX; x++) {
                    BlockState st = s.get(x, y, z);
                    if (st == null || !st.is(Blocks.ENCHANTING_TABLE)) {
                        continue;
                    }
                    tables++;
                    int power = 0;
                    // The midpoint uses integer division, which truncates toward zero: a shelf at
                    // (-2, 1, -1) is tested through the cell at (-1, 1, 0).
                    for (BlockPos off : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
                        BlockState shelf = s.get(x + off.getX(), y + off.getY(), z + off.getZ());
                        BlockState mid = s.get(x + off.getX() / 2, y + off.getY(), z + off.getZ() / 2);
                        boolean transmits = mid != null && mid.is(BlockTags.ENCHANTMENT_POWER_TRANSMITTER);
                        if (shelf != null && shelf.is(Blocks.BOOKSHELF) && transmits) {
                            power++;
                        }
                    }
                    // Only the best table counts, so a second, weaker table never lowers the
                    // result.
                    bestPower = Math.max(bestPower, power);
                }
            }
        }
        boolean magic = has(s, RoomType.MAGIC);
        if (magic && tables == 0) {
            problems.add("no enchanting table");
        } else if (magic && bestPower < 15) {
            problems.add("enchanting power only " + bestPower);
        }

        // Starter storage: chests and barrels.
        int chests = s.count(Blocks.CHEST);
        int barrels = s.count(Blocks.BARREL);
        // Chests and barrels are pooled, so two of each passes.
        if (chests + barrels < 4) {
            problems.add("too little starter storage");
        }

        // Anvil, grindstone.
        if (magic && s.count(Blocks.ANVIL) == 0) {
            problems.add("no anvil");
        }
        if (magic && s.count(Blocks.GRINDSTONE) == 0) {
            problems.add("no grindstone");
        }

        // Without a mine spec, the air below groundY - 8 counts as the mine volume.
        int mineAir = 0;
        // Only rows below groundY - 8 are scanned; with groundY 8 or less, no row qualifies and
        // the volume is 0.
        for (int y = 0; y < Math.max(0, s.groundY - 8); y++) {
            for (int z = 0; z < s.sizeZ; z++) {
                for (int x = 0; x < s.sizeX; x++) {
                    BlockState st = s.get(x, y, z);
                    if (st != null && st.isAir()) {
                        mineAir++;
                    }
                }
            }
        }
        // A decoded mine spec skips this volume check entirely.
        if (s.mine == null && mineAir < 800 && has(s, RoomType.MINE)) {
            problems.add("mine too small (" + mineAir + " air blocks)");
        }

        // Dimensions are printed in X, Z, Y order, and the block count is solidCount(), meaning
        // all non-air cells.
        String summary = String.format("%dx%dx%d, %d blocks, enchanting power %d, %d chests + %d barrels, %s",
                s.sizeX, s.sizeZ, s.sizeY, s.solidCount(), bestPower, chests, barrels,
                s.mine != null ? "deep mine " + s.mine.type() + "/" + s.mine.size() : "mine volume " + mineAir);
        return new Report(problems, summary);
    }

    /** Whether the design includes the room type; true when there is no design or it can't be decoded. */
    public static boolean has(PrefabStructure s, RoomType t) {
        if (s.design == null || s.design.isEmpty()) {
            return true;
        }
        try {
            return HouseConfig.decode(s.design).rooms.contains(t);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
