/*
 * Holds the client settings as one shared object. load() replaces it with fresh defaults and then,
 * when the JSON file in Fabric's config folder exists and parses, with the parsed object. get()
 * hands out that object for callers to read and change in place, and save() writes its public
 * fields back as indented JSON. Read and write failures are logged, not thrown.
 */
package ru.torbelia.helper.config;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import ru.torbelia.helper.TorbeliaHelper;

/**
 * Settings of the mod, kept as pretty JSON in {@code config/torbelia-helper.json}.
 * A missing or unreadable file gives the defaults.
 */
@Environment(EnvType.CLIENT)
public class ModConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as defaults, so get() before load() still gives a usable object; load() swaps the
     * object, so references taken earlier keep pointing at the old one.
     */
    private static ModConfig instance = new ModConfig();

    public boolean rulesAccepted = false;
    /** SHA-256 (hex) of mod jars found forbidden. */
    public List<String> blacklistedHashes = new ArrayList<>();
    public boolean wikiEnlarged = false;
    public boolean wikiSidebarHidden = false;
    public String wikiLastPageUrl = "";
    /** Wiki sidebar section name → expanded. */
    public Map<String, Boolean> wikiSectionExpanded = new LinkedHashMap<>();

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(TorbeliaHelper.MOD_ID + ".json");
    }

    public static void load() {
        // Reset first so a missing file or a failed parse ends with defaults rather than the
        // settings of an earlier load.
        instance = new ModConfig();
        Path file = file();
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson builds the object with its no-argument constructor, so fields absent from the
            // JSON keep their defaults; an empty file yields null, which keeps the defaults.
            ModConfig loaded = GSON.fromJson(reader, ModConfig.class);
            if (loaded != null) instance = loaded;
        } catch (Exception e) {
            TorbeliaHelper.LOGGER.error("Failed to read config {}, using defaults", file, e);
        }
    }

    public static ModConfig get() {
        return instance;
    }

    public static void save() {
        Path file = file();
        try {
            // Creates the config folder when absent, because opening the writer fails without it.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
        } catch (Exception e) {
            TorbeliaHelper.LOGGER.error("Failed to save config {}", file, e);
        }
    }
}
