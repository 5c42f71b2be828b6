package com.zalvira.client.gui;

import com.zalvira.client.placement.Placeable;
import com.zalvira.gen.proc.GenResult;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.prefab.PrefabHouse;
import com.zalvira.prefab.PrefabHouses;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.structure.StructureRepository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One pickable architecture style — or, when {@link #cottage()} is set, its cottage half.
 *
 * <p>Every style is two entries: the signature house, backed by a prefab when the style ships
 * one, and the cottage, which is built from {@link HouseConfig#cottageDefaults} only.
 */
public record StyleEntry(StyleId style, @Nullable PrefabHouse signature, boolean cottage) {

    /**
     * One signature entry per StyleId, in enum order; the list cannot be changed.
     */
    public static final List<StyleEntry> ALL;
    public static final List<StyleEntry> COTTAGES;

    /** Default configs, memoised per entry. */
    private static final Map<StyleEntry, HouseConfig> DEFAULTS = new ConcurrentHashMap<>();

    /**
     * Generic room labels left out of the rooms list for generated houses, along with circulation
     * rooms.
     */
    private static final Set<String> FILLER =
            Set.of("spare_room", "spare_bedroom", "cellar_room", "tower_room", "tower_hall", "lookout");

    static {
        List<StyleEntry> list = new ArrayList<>();
        List<StyleEntry> cottages = new ArrayList<>();
        for (StyleId id : StyleId.values()) {
            // Styles that ship no prefab get a null signature and fall back to the generated
            // default.
            list.add(new StyleEntry(id, PrefabHouses.byId(id.key).orElse(null), false));
            cottages.add(new StyleEntry(id, null, true));
        }
        ALL = List.copyOf(list);
        COTTAGES = List.copyOf(cottages);
    }

    public static List<StyleEntry> list(boolean cottages) {
        return cottages ? COTTAGES : ALL;
    }

    public int accent() {
        return style.accent;
    }

    private Component text(String suffix) {
        return Component.translatable("prefab.zalvira." + style.key + "." + suffix);
    }

    public Component name() {
        return text(cottage ? "cottage" : "name");
    }

    public Component shortName() {
        return text(cottage ? "cottage" : "short");
    }

    public Component description() {
        if (cottage) {
            return Component.translatable("ui.zalvira.cottage.description", text("short"));
        }
        return text("description");
    }

    public Component styleText() {
        return text("style");
    }

    public Component floors() {
        // A cottage's floor count comes from its config, since cottages have no per-style floors
        // text.
        if (cottage) return Component.translatable("ui.zalvira.cottage.floors", base().floors);
        return text("floors");
    }

    public Component sizeName() {
        return Component.translatable("ui.zalvira.size." + base().size().name().toLowerCase(Locale.ROOT));
    }

    public Component bestFor() {
        return text("best_for");
    }

    /** A fresh copy of the default config — callers may mutate it freely. */
    public HouseConfig defaultConfig() {
        // Callers get a copy, so editing it can't change the shared memoised default.
        return base().copy();
    }

    private HouseConfig base() {
        return DEFAULTS.computeIfAbsent(this, e -> e.cottage
                ? HouseConfig.cottageDefaults(e.style) : HouseConfig.defaults(e.style));
    }

    /** The generated house for the default config, or null when there is none yet. */
    public @Nullable GeneratedHouses.Generated generatedDefault() {
        // Returns null until a house for this config has been generated, so structure(),
        // placeable() and rooms() may be empty at first.
        return GeneratedHouses.nowPinned(base());
    }

    /** The structure at the default state: the loaded prefab for a signature, else the generated one. */
    public @Nullable PrefabStructure structure() {
        if (signature != null) {
            return StructureRepository.fromModJar(signature.structureId()).orElse(null);
        }
        GeneratedHouses.Generated g = generatedDefault();
        return g != null ? g.structure() : null;
    }

    /** The default state as a {@link Placeable}: the signature prefab, else the default config. */
    public @Nullable Placeable placeable() {
        PrefabStructure s = structure();
        if (s == null) return null;
        return signature != null ? Placeable.of(signature, s) : Placeable.of(defaultConfig(), s);
    }

    /** The signature's content rooms, else the generated default's rooms (not circulation or filler). */
    public List<Component> rooms() {
        if (signature != null) return signature.rooms();
        GeneratedHouses.Generated g = generatedDefault();
        if (g == null || g.result() == null) return List.of();
        // A LinkedHashSet drops duplicate labels and keeps the order they were generated in.
        Set<String> labels = new LinkedHashSet<>();
        for (GenResult.RoomInfo r : g.result().rooms) {
            if (!r.circulation() && !FILLER.contains(r.label())) labels.add(r.label());
        }
        List<Component> out = new ArrayList<>();
        for (String l : labels) out.add(Component.translatable("room.zalvira." + l));
        return out;
    }

    /** Cottage entries never carry a signature (they're config-only by construction). */
    public @Nullable PrefabHouse signature() {
        return signature;
    }
}
