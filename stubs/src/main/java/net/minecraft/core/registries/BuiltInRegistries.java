// Stand-in of the game for running the mod here.
package net.minecraft.core.registries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluids;

/**
 * The registries, filled at start from the block table stand-in/blocks.txt (vanilla blocks and items with
 * their kinds, properties and flags); tags come from the table and from data/<ns>/tags/<registry>/*.json.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, null);
    /**
     * The game loads structures as a data-driven worldgen registry, not a built-in one as here.
     */
    public static final Registry<Structure> STRUCTURE = new Registry<>(Registries.STRUCTURE, null);
    private static final Map<ResourceLocation, Registry<?>> BY_KEY = new HashMap<>();
    /** Vanilla tag members named by the table, by registry. */
    private static final Map<ResourceLocation, Set<Block>> TABLE_TAGS = new HashMap<>();

    static {
        for (Registry<?> r : List.of(BLOCK, ITEM, BLOCK_ENTITY_TYPE, CREATIVE_MODE_TAB, STRUCTURE)) BY_KEY.put(r.key().location(), r);
        BLOCK.tagSource = m -> { TABLE_TAGS.forEach((k, v) -> m.put(k, new HashSet<>(v))); readTags(BLOCK, "block", m); };
        ITEM.tagSource = m -> readTags(ITEM, "item", m);
        loadTable();
    }

    public static Registry<?> byKey(ResourceLocation registry) { return BY_KEY.get(registry); }

    /** Reads data/<ns>/tags/<folder>/**.json over what the map holds; "#ns:tag" entries pull in other tags. */
    private static <T> void readTags(Registry<T> reg, String folder, Map<ResourceLocation, Set<T>> into) {
        Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
        String prefix = "tags/" + folder + "/";
        ResourceManager.CLASSPATH.listResources("tags/" + folder, id -> id.getPath().endsWith(".json")).forEach((file, res) -> {
            ResourceLocation tag = file.withPath(file.getPath().substring(prefix.length(), file.getPath().length() - 5));
            try (Reader r = res.openAsReader()) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                List<String> vals = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("values")) vals.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                if (o.has("replace") && o.get("replace").getAsBoolean()) into.remove(tag);
                raw.computeIfAbsent(tag, k -> new ArrayList<>()).addAll(vals);
            } catch (IOException | RuntimeException e) { throw new IllegalStateException("Bad tag file " + file, e); }
        });
        for (ResourceLocation tag : new ArrayList<>(raw.keySet())) resolve(reg, tag, raw, into, new HashSet<>());
    }

    private static <T> Set<T> resolve(Registry<T> reg, ResourceLocation tag, Map<ResourceLocation, List<String>> raw, Map<ResourceLocation, Set<T>> into, Set<ResourceLocation> seen) {
        Set<T> set = into.computeIfAbsent(tag, k -> new HashSet<>());
        List<String> vals = raw.remove(tag);
        if (vals == null || !seen.add(tag)) return set;
        // Unknown ids and tag references are skipped silently, and the required field is ignored;
        // the game refuses to load a tag that is missing a required entry.
        for (String v : vals) {
            if (v.startsWith("#")) set.addAll(resolve(reg, ResourceLocation.parse(v.substring(1)), raw, into, seen));
            else reg.getOptional(ResourceLocation.parse(v)).ifPresent(set::add);
        }
        return set;
    }

    // ---- the block table ----

    private record Kind(String cls, List<String> props, List<String> flags) {}

    private static void loadTable() {
        Map<String, Kind> kinds = new HashMap<>();
        Map<String, BlockEntityType<?>> beTypes = new HashMap<>();
        Map<String, Set<Block>> beBlocks = new HashMap<>();
        InputStream in = BuiltInRegistries.class.getResourceAsStream("/stand-in/blocks.txt");
        if (in == null) throw new IllegalStateException("Missing block table stand-in/blocks.txt");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            int n = 0;
            for (String line; (line = r.readLine()) != null; ) {
                n++;
                line = line.replaceAll("#.*", "").trim();
                if (line.isEmpty()) continue;
                int colon = line.indexOf(" : ");
                String[] head = (colon < 0 ? line : line.substring(0, colon)).trim().split("\\s+");
                if (head[0].equals("kind")) {
                    String[] parts = line.split("\\|", 2);
                    String[] k = parts[0].trim().split("\\s+");
                    kinds.put(k[1], new Kind(k[2], List.of(k).subList(3, k.length), parts.length > 1 ? List.of(parts[1].trim().split("\\s+")) : List.of()));
                    continue;
                }
                if (colon < 0) throw new IllegalStateException("Block table line " + n + ": no ' : '");
                List<String> ids = new ArrayList<>();
                for (String tok : line.substring(colon + 3).trim().split("\\s+")) ids.addAll(expand(tok));
                if (head[0].equals("item")) {
                    for (String id : ids) Registry.register(ITEM, ResourceLocation.withDefaultNamespace(id), new Item(new Item.Properties().stacksTo(head.length > 1 ? Integer.parseInt(head[1]) : 64)));
                    continue;
                }
                Kind kind = kinds.get(head[0]);
                if (kind == null) throw new IllegalStateException("Block table line " + n + ": unknown kind " + head[0]);
                List<String> flags = new ArrayList<>(kind.flags);
                flags.addAll(List.of(head).subList(1, head.length));
                for (String id : ids) makeBlock(id, kind, flags, beTypes, beBlocks);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** a{b,c}d gives abd and acd; nested braces are not used. */
    private static List<String> expand(String tok) {
        int o = tok.indexOf('{');
        if (o < 0) return List.of(tok);
        int c = tok.indexOf('}', o);
        List<String> out = new ArrayList<>();
        for (String alt : tok.substring(o + 1, c).split(",", -1)) out.addAll(expand(tok.substring(0, o) + alt + tok.substring(c + 1)));
        return out;
    }

    private static void makeBlock(String id, Kind kind, List<String> flags, Map<String, BlockEntityType<?>> beTypes, Map<String, Set<Block>> beBlocks) {
        // Blocks without a hard flag keep stone's hardness 1.5 and resistance 6 instead of their
        // game values.
        BlockBehaviour.Properties p = BlockBehaviour.Properties.of().strength(1.5f, 6f);
        List<String> props = new ArrayList<>(kind.props);
        List<String> tags = new ArrayList<>();
        boolean item = true;
        String itemId = id;
        int stack = 64;
        String be = null;
        for (String f : flags) {
            String k = f.contains("=") ? f.substring(0, f.indexOf('=')) : f, v = f.contains("=") ? f.substring(f.indexOf('=') + 1) : "";
            switch (k) {
                case "air" -> { p.air(); p.noCollission(); p.replaceable(); item = false; }
                case "nosolid" -> p.noOcclusion();
                case "nocollide" -> p.noCollission();
                case "replaceable" -> p.replaceable();
                case "water" -> { p.fluid = Fluids.WATER; p.noCollission(); p.replaceable(); item = false; }
                case "lava" -> { p.fluid = Fluids.LAVA; p.noCollission(); p.replaceable(); p.lightLevel(s -> 15); item = false; }
                case "light" -> { int l = Integer.parseInt(v); p.lightLevel(s -> l); }
                case "lightlit" -> { int l = Integer.parseInt(v); p.lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? l : 0); }
                case "lightcandles" -> p.lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 3 * s.getValue(BlockStateProperties.CANDLES) : 0);
                case "sound" -> { p.soundType = SoundType.BY_NAME.get(v); if (p.soundType == null) throw new IllegalStateException("Unknown sound " + v + " for " + id); }
                case "hard" -> p.strength(Float.parseFloat(v), Float.parseFloat(v) < 0 ? 3600000f : Float.parseFloat(v));
                case "h" -> { p.height = Double.parseDouble(v); p.noOcclusion(); }
                case "partial" -> { p.height = 1; p.noOcclusion(); }
                case "be" -> be = v;
                case "tag" -> tags.addAll(List.of(v.split(",")));
                case "noitem" -> item = false;
                case "item" -> itemId = v;
                case "stack" -> stack = Integer.parseInt(v);
                case "animated" -> p.animated = true;
                case "dynamic" -> p.dynamicShape();
                case "noloot" -> p.noLootTable();
                default -> { if (k.startsWith("+")) props.add(f.substring(1)); else throw new IllegalStateException("Unknown flag " + f + " for " + id); }
            }
        }
        for (String prop : props) {
            String name = prop.contains("=") ? prop.substring(0, prop.indexOf('=')) : prop;
            Property<?> pr;
            try { pr = (Property<?>) BlockStateProperties.class.getField(name.toUpperCase(Locale.ROOT)).get(null); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException("Unknown property " + name + " for " + id); }
            Comparable<?> def = prop.contains("=") ? pr.getValue(prop.substring(prop.indexOf('=') + 1)).orElseThrow(() -> new IllegalStateException("Bad default " + prop + " for " + id)) : null;
            // A property named without a value starts at false or at its first possible value,
            // which need not match the game's default state for that block.
            p.stateProperties.put(pr, def != null ? def : pr.getValueClass() == Boolean.class ? Boolean.FALSE : pr.getPossibleValues().get(0));
        }
        if (be != null) {
            String[] b = be.split("/");
            int slots = b.length > 1 ? Integer.parseInt(b[1]) : 0;
            Set<Block> valid = beBlocks.computeIfAbsent(b[0], k -> new HashSet<>());
            // Only a kind ending in chest with 27 slots gets a ChestBlockEntity; other containers
            // get a plain BaseContainerBlockEntity rather than their game class, and the rest get
            // a bare BlockEntity.
            p.blockEntity = beTypes.computeIfAbsent(b[0], k -> Registry.register(BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace(k),
                    new BlockEntityType<>((pos, st) -> k.endsWith("chest") && slots == 27 ? new ChestBlockEntity(BLOCK_ENTITY_TYPE.get(ResourceLocation.withDefaultNamespace(k)), pos, st)
                            : slots > 0 ? new BaseContainerBlockEntity(BLOCK_ENTITY_TYPE.get(ResourceLocation.withDefaultNamespace(k)), pos, st, slots)
                            : new BlockEntity(BLOCK_ENTITY_TYPE.get(ResourceLocation.withDefaultNamespace(k)), pos, st), valid)));
        }
        Block block;
        try {
            block = (Block) Class.forName("net.minecraft.world.level.block." + kind.cls).getConstructor(BlockBehaviour.Properties.class).newInstance(p);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot make " + id + " as " + kind.cls, e); }
        ResourceLocation rl = ResourceLocation.withDefaultNamespace(id);
        Registry.register(BLOCK, rl, block);
        if (be != null) beBlocks.get(be.split("/")[0]).add(block);
        for (String t : tags) TABLE_TAGS.computeIfAbsent(ResourceLocation.withDefaultNamespace(t), k -> new HashSet<>()).add(block);
        ResourceLocation irl = ResourceLocation.withDefaultNamespace(itemId);
        if (item && !ITEM.containsKey(irl)) Item.BY_BLOCK.put(block, Registry.register(ITEM, irl, new BlockItem(block, new Item.Properties().stacksTo(stack))));
    }
}
