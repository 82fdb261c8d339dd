// Stand-in for Fabric Loader itself: finds the mods (fabric.mod.json on the class path, and the jars in
// mods/), then creates the entrypoints of the class path's mods and calls `main`, then `client`.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private record Mod(String id, String name, Path origin, JsonObject json) implements ModContainer, ModMetadata {
        public ModMetadata getMetadata() { return this; }
        public ModOrigin getOrigin() { return () -> List.of(origin); }
        public String getId() { return id; }
        public String getName() { return name; }
    }

    private Path gameDir = Path.of("run");
    private final List<Mod> mods = new ArrayList<>();

    private FabricLoaderImpl() {}

    /** Discovers the mods of the game folder and the class path, then runs their entrypoints. */
    public void load(Path gameDir) throws Exception {
        this.gameDir = gameDir.toAbsolutePath();
        Files.createDirectories(getConfigDir());
        Files.createDirectories(this.gameDir.resolve("mods"));
        mods.clear();
        List<Mod> classPathMods = new ArrayList<>();
        Enumeration<URL> found = getClass().getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            try (InputStream in = url.openStream()) {
                String jar = url.getPath();
                Path origin = url.getProtocol().equals("jar")
                        ? Path.of(URI.create(jar.substring(0, jar.indexOf("!/")))) : Path.of(url.toURI()).getParent();
                Mod mod = read(in, origin);
                if (mod != null) classPathMods.add(mod);
            }
        }
        mods.addAll(classPathMods);
        try (Stream<Path> jars = Files.list(this.gameDir.resolve("mods"))) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry == null) continue;
                    Mod mod = read(zip.getInputStream(entry), jar);
                    if (mod != null) mods.add(mod);
                } catch (IOException e) {
                    System.err.println("Skipping unreadable mod file " + jar + ": " + e);
                }
            }
        }
        // Only the class-path mods get entrypoints run; jars in mods/ appear in getAllMods and
        // isModLoaded but none of their code is loaded, unlike Fabric Loader, which loads and
        // initialises them too.
        for (String kind : List.of("main", "client")) {
            for (Mod mod : classPathMods) {
                JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) continue;
                // Each entry must be a plain class-name string; Fabric Loader also accepts objects
                // with an adapter and a value, which this stub fails on.
                for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                    Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    if (kind.equals("main")) ((ModInitializer) entrypoint).onInitialize();
                    else ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            }
        }
    }

    private static Mod read(InputStream in, Path origin) {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (!json.isJsonObject() || !json.getAsJsonObject().has("id")) return null;
        JsonObject obj = json.getAsJsonObject();
        String id = obj.get("id").getAsString();
        String name = obj.has("name") ? obj.get("name").getAsString() : id;
        return new Mod(id, name, origin, obj);
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    @Override
    public boolean isModLoaded(String id) {
        // Only mods found by load() count here, while Fabric Loader also reports its built-in mods
        // such as minecraft and java.
        return mods.stream().anyMatch(m -> m.id().equals(id));
    }
}
