// Stand-in of the loader (NeoForge/FML) for running the mod here.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Finds the mods on the classpath by their META-INF/neoforge.mods.toml, constructs each @Mod class
 * with its mod bus, registers its @EventBusSubscriber classes and posts the mod-bus events in order.
 */
public final class ModLoader {
    private static final Pattern KEY = Pattern.compile("^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE);
    private static final Map<String, IEventBus> BUSES = new LinkedHashMap<>();
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TABS = new LinkedHashMap<>();
    private static boolean loaded;

    private ModLoader() {}

    private record Info(String getModId, String getVersion) implements IModInfo {}

    /** Loads every mod once for the given side. */
    public static synchronized void load(Dist dist) throws Exception {
        if (loaded) return;
        loaded = true;
        Map<ModContainer, List<Class<?>>> mods = new LinkedHashMap<>();
        for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Path root = root(url);
            // Only the first modId and version lines are read, by pattern, so a file that lists
            // several mods still yields one container; NeoForge parses the whole TOML instead.
            Matcher m = KEY.matcher(Files.readString(root.resolve("META-INF/neoforge.mods.toml"), StandardCharsets.UTF_8));
            Map<String, String> keys = new LinkedHashMap<>();
            while (m.find()) keys.putIfAbsent(m.group(1), m.group(2));
            ModContainer container = new ModContainer(new Info(keys.get("modId"), keys.getOrDefault("version", "0")));
            ModList.get().containers.put(container.getModId(), container);
            IModFile file = path -> root.resolve(String.join("/", path));
            ModList.get().files.put(container.getModId(), (IModFileInfo) () -> file);
            List<Class<?>> classes = annotated(root);
            // In a development run the mod's classes may sit in another classpath folder than its resources.
            if (classes.isEmpty())
                for (String e : System.getProperty("java.class.path").split(java.io.File.pathSeparator))
                    if (Files.isDirectory(Path.of(e)) && !Path.of(e).toAbsolutePath().equals(root.toAbsolutePath())) classes.addAll(annotated(Path.of(e)));
            mods.put(container, classes);
        }
        for (var e : mods.entrySet()) construct(e.getKey(), e.getValue(), dist);

        // Only these four registries get a RegisterEvent here, unlike NeoForge, which posts one
        // for every registry.
        post(new RegisterEvent(net.minecraft.core.registries.Registries.BLOCK, sink(BuiltInRegistries.BLOCK)));
        post(new RegisterEvent(net.minecraft.core.registries.Registries.ITEM, sink(BuiltInRegistries.ITEM)));
        post(new RegisterEvent(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, sink(BuiltInRegistries.BLOCK_ENTITY_TYPE)));
        post(new RegisterEvent(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, sink(BuiltInRegistries.CREATIVE_MODE_TAB)));
        post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) {
            post(new RegisterKeyMappingsEvent());
            post(new RegisterGuiLayersEvent());
        }
        List<ResourceKey<CreativeModeTab>> tabs = new ArrayList<>(List.of(CreativeModeTabs.TOOLS_AND_UTILITIES));
        BuiltInRegistries.CREATIVE_MODE_TAB.keySet().forEach(id -> tabs.add(ResourceKey.create(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, id)));
        // Contents are gathered once during load and kept for tabContents, rather than each time
        // the game builds its tabs.
        for (ResourceKey<CreativeModeTab> tab : tabs) TABS.put(tab, post(new BuildCreativeModeTabContentsEvent(tab)).getEntries());
    }

    /** What the mods added to a creative tab. */
    public static List<ItemStack> tabContents(ResourceKey<CreativeModeTab> tab) {
        return TABS.getOrDefault(tab, List.of());
    }

    /** Loads the configs of the given type from {@code dir}, e.g. a world's serverconfig folder. */
    public static void loadConfigs(ModConfig.Type type, Path dir) throws IOException {
        for (ModContainer c : ModList.get().containers.values())
            for (ModConfig config : c.getConfigs()) if (config.getType() == type) config.load(dir);
    }

    public static void unloadConfigs(ModConfig.Type type) {
        for (ModContainer c : ModList.get().containers.values())
            for (ModConfig config : c.getConfigs()) if (config.getType() == type) config.unload();
    }

    private static <T extends Event> T post(T event) {
        BUSES.values().forEach(bus -> bus.post(event));
        return event;
    }

    @SuppressWarnings("unchecked")
    private static java.util.function.BiConsumer<net.minecraft.resources.ResourceLocation, Object> sink(Registry<?> registry) {
        return (id, value) -> Registry.register((Registry<Object>) registry, id, value);
    }

    private static Path root(URL url) throws Exception {
        URI uri = url.toURI();
        if (uri.getScheme().equals("jar")) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            return fs.getPath("/");
        }
        return Path.of(uri).getParent().getParent();
    }

    /** The classes under the mod's root that carry @Mod or @EventBusSubscriber, found in their bytes without loading the rest. */
    private static List<Class<?>> annotated(Path root) throws IOException {
        byte[] mod = ("L" + Mod.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        byte[] sub = ("L" + EventBusSubscriber.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                byte[] b = Files.readAllBytes(p);
                if (!contains(b, mod) && !contains(b, sub)) continue;
                String name = root.relativize(p).toString().replace('\\', '/').replace('/', '.');
                try {
                    out.add(Class.forName(name.substring(0, name.length() - 6), false, ModLoader.class.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        }
        return out;
    }

    private static boolean contains(byte[] b, byte[] what) {
        outer:
        for (int i = 0; i + what.length <= b.length; i++) {
            for (int k = 0; k < what.length; k++) if (b[i + k] != what[k]) continue outer;
            return true;
        }
        return false;
    }

    private static void construct(ModContainer container, List<Class<?>> classes, Dist dist) throws Exception {
        IEventBus bus = BusBuilder.builder().build();
        BUSES.put(container.getModId(), bus);
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(container.getModId())) continue;
            // Only the first public constructor is used, and a parameter other than the bus,
            // container or side receives null, where FML rejects unsupported parameter types.
            Constructor<?> ctor = c.getConstructors()[0];
            ctor.newInstance(Arrays.stream(ctor.getParameterTypes())
                    .map(t -> t == IEventBus.class ? bus : t == ModContainer.class ? container : t == Dist.class ? dist : null).toArray());
        }
        for (Class<?> c : classes) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s == null || !s.modid().isEmpty() && !s.modid().equals(container.getModId()) || !Arrays.asList(s.value()).contains(dist)) continue;
            (s.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS).register(c);
        }
    }
}
