// Stand-in of the game for running the mod here.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** Server data (data/<ns>/...) read from the classpath, as the game reads its data packs. */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
    default Set<String> getNamespaces() { Set<String> s = new TreeSet<>(); listResources("", r -> true).keySet().forEach(r -> s.add(r.getNamespace())); return s; }

    ResourceManager CLASSPATH = new ResourceManager() {
        private ClassLoader loader() { return Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : ResourceManager.class.getClassLoader(); }

        @Override public Optional<Resource> getResource(ResourceLocation id) {
            // The class loader's first match wins, while the game takes the resource from the
            // highest-priority data pack.
            URL u = loader().getResource("data/" + id.getNamespace() + "/" + id.getPath());
            return Optional.ofNullable(u == null ? null : new Resource(u));
        }

        /** Every file under data/<ns>/<path>/ in every classpath root (folders and jars). */
        @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> out = new TreeMap<>();
            try {
                for (URL root : Collections.list(loader().getResources("data"))) {
                    boolean jar = root.getProtocol().equals("jar");
                    try (FileSystem fs = jar ? FileSystems.newFileSystem(Paths.get(new java.net.URI(root.getPath().substring(0, root.getPath().indexOf("!/"))))) : null) {
                        Path data = fs != null ? fs.getPath("/data") : Paths.get(root.toURI());
                        try (Stream<Path> nss = Files.list(data)) {
                            for (Path ns : (Iterable<Path>) nss::iterator) {
                                Path dir = path.isEmpty() ? ns : ns.resolve(path);
                                if (!Files.isDirectory(dir)) continue;
                                try (Stream<Path> files = Files.walk(dir)) {
                                    for (Path f : (Iterable<Path>) files::iterator) {
                                        if (!Files.isRegularFile(f)) continue;
                                        String rel = ns.relativize(f).toString().replace('\\', '/');
                                        ResourceLocation id = ResourceLocation.tryParse(ns.getFileName().toString().replace("/", "") + ":" + rel);
                                        // When several classpath roots hold the same id,
                                        // putIfAbsent keeps the first one found, while the game
                                        // keeps the copy from the highest-priority data pack.
                                        if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(f.toUri().toURL()));
                                    }
                                }
                            }
                        }
                    } catch (URISyntaxException | IOException e) {
                        // a root that cannot be walked holds nothing for us
                    }
                }
            } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
            return out;
        }
    };
}
