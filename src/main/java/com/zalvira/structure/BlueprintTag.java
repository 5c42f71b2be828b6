/*
 * Converts a Blueprint into a CompoundTag with vanilla-style structure keys ("size", "palette",
 * "blocks" and an empty "entities" list), plus an "rpgprefab" compound of mod data. toTag first
 * scans the grid once to build the palette and block entries together. It then serializes the
 * palette in the same order, and finally adds the metadata.
 */
package com.zalvira.structure;

import com.zalvira.gen.BS;
import com.zalvira.gen.Blueprint;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * A {@link Blueprint} in the block-list {@link CompoundTag} format {@link PrefabStructure#read}
 * takes. Only blocks and metadata are written; the entity list is always empty.
 */
public final class BlueprintTag {
	/**
	 * Written unchanged into the "DataVersion" field of every tag produced.
	 */
	public static final int DATA_VERSION = 3465;

	private BlueprintTag() {
	}

	/**
	 * Null cells are skipped, so "blocks" holds only filled positions. A draped blueprint (drape
	 * non-null) must also have a non-null site.
	 */
	public static CompoundTag toTag(Blueprint bp) {
		// Palette in first-use order, scanning y, then z, then x.
		Map<BS, Integer> palette = new LinkedHashMap<>();
		ListTag blocks = new ListTag();
		for (int y = 0; y < bp.sy; y++)
			for (int z = 0; z < bp.sz; z++)
				for (int x = 0; x < bp.sx; x++) {
					BS b = bp.get(x, y, z);
					if (b == null)
						continue;
					// The mapping function runs before insertion, so each new state gets the map's
					// current size as its id. For example, stone in the first filled cell gets 0,
					// oak next gets 1, and later stone reuses 0.
					int id = palette.computeIfAbsent(b, k -> palette.size());
					CompoundTag e = new CompoundTag();
					ListTag pos = new ListTag();
					pos.add(IntTag.valueOf(x));
					pos.add(IntTag.valueOf(y));
					pos.add(IntTag.valueOf(z));
					e.put("pos", pos);
					e.putInt("state", id);
					blocks.add(e);
				}

		ListTag pal = new ListTag();
		// LinkedHashMap iterates in insertion order, so each palette entry's list index equals the
		// "state" id given to it above.
		for (BS b : palette.keySet()) {
			CompoundTag p = new CompoundTag();
			p.putString("Name", b.name);
			// A state without properties gets no "Properties" key at all, rather than an empty
			// compound.
			if (!b.props.isEmpty()) {
				CompoundTag props = new CompoundTag();
				for (Map.Entry<String, String> e : b.props.entrySet())
					props.putString(e.getKey(), e.getValue());
				p.put("Properties", props);
			}
			pal.add(p);
		}

		CompoundTag tag = new CompoundTag();
		tag.putInt("DataVersion", DATA_VERSION);
		// Size is stored as x, y, z, the same order used for each block's "pos".
		ListTag size = new ListTag();
		size.add(IntTag.valueOf(bp.sx));
		size.add(IntTag.valueOf(bp.sy));
		size.add(IntTag.valueOf(bp.sz));
		tag.put("size", size);
		tag.put("entities", new ListTag());
		tag.put("palette", pal);
		tag.put("blocks", blocks);

		// Mod-specific sidecar data under "rpgprefab": ground level, levels with their
		// floor and cutaway heights, and the optional keys below.
		CompoundTag meta = new CompoundTag();
		meta.putInt("groundY", bp.groundY);
		ListTag levels = new ListTag();
		for (Blueprint.Level l : bp.levels) {
			CompoundTag lt = new CompoundTag();
			lt.putString("key", l.key());
			lt.putInt("floorY", l.floorY());
			lt.putInt("cutY", l.cutY());
			levels.add(lt);
		}
		meta.put("levels", levels);
		// Each optional key is written only when set.
		if (bp.mineSpec != null)
			meta.putString("mine", bp.mineSpec);
		if (bp.design != null)
			meta.putString("design", bp.design);
		if (bp.styleKey != null)
			meta.putString("style", bp.styleKey);
		if (bp.annexDoor != null)
			meta.putIntArray("annexDoor", bp.annexDoor);
		if (bp.footprint != null)
			meta.putIntArray("footprint", bp.footprint);
		if (bp.vault != null)
			meta.putIntArray("vault", bp.vault);
		if (bp.magicMods != null)
			meta.putIntArray("magicMods", bp.magicMods);
		if (bp.drape != null)
			meta.putByteArray("drape", bp.drape);
		if (bp.retain != null)
			meta.putString("retain", bp.retain);
		// Site data is only written for draped blueprints.
		if (bp.drape != null) {
			meta.putInt("terraceStep", bp.terraceStep);
			meta.putIntArray("site", bp.site.pack());
			meta.putInt("siteBias", bp.siteBias);
			meta.putInt("earthwork", bp.earthwork);
			meta.putInt("embed", bp.embed);
			meta.putInt("drop", bp.drop);
			if (bp.posts != null)
				meta.putString("posts", bp.posts);
			// Only a true value is stored; a false "wild" leaves the key absent.
			if (bp.wild)
				meta.putBoolean("wild", true);
			if (bp.lifts != null)
				meta.putIntArray("lifts", bp.lifts);
		}
		ListTag rooms = new ListTag();
		for (Blueprint.Room r : bp.rooms) {
			CompoundTag rt = new CompoundTag();
			// The room's name is stored under the key "label".
			rt.put("label", StringTag.valueOf(r.name()));
			rt.putInt("x1", r.x1());
			rt.putInt("z1", r.z1());
			rt.putInt("x2", r.x2());
			rt.putInt("z2", r.z2());
			rt.putInt("floorY", r.floorY());
			rt.putInt("height", r.height());
			rooms.add(rt);
		}
		meta.put("rooms", rooms);
		tag.put("rpgprefab", meta);
		return tag;
	}
}
