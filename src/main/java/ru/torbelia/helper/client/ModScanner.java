/*
 * Client-side checks that find disallowed mods and edit another mod's config file.
 * scanForForbiddenMods first matches loaded mod ids against FORBIDDEN_MOD_IDS. It then walks every
 * .jar in the game's mods directory, testing each jar's SHA-256 against the config's
 * blacklistedHashes, then the id in its fabric.mod.json, then its entry names against
 * SIGNATURE_PACKAGES. Every id or signature hit adds the jar's hash to blacklistedHashes, so a jar
 * caught once is matched by hash alone, and ModConfig.save runs only when that list grew.
 * checkAndDisableIpnTotem separately makes sure the totem item id is listed in
 * autorefill_blacklist of the inventoryprofilesnext config.
 */
package ru.torbelia.helper.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

import ru.torbelia.helper.TorbeliaHelper;
import ru.torbelia.helper.config.ModConfig;

@Environment(EnvType.CLIENT)
public class ModScanner {

    /**
     * Ids are matched exactly after the incoming id is lowercased, both for loaded mod metadata
     * and for the id inside each jar's fabric.mod.json, so every entry here must stay lowercase to
     * ever match.
     */
    public static final Set<String> FORBIDDEN_MOD_IDS = Set.of(
            "wurst", "meteor-client", "bleachhack", "aristois", "inertia", "liquidbounce", "impact",
            "baritone", "fabaritone", "autoattack", "totemswap", "totem-swap", "inventorytotem", "autofish",
            "xray", "xray-bolts", "xray-fabric", "chestesp", "diamondgen",
            "bedrockminer", "fastbreak", "nominingcooldown",
            "freecam", "camerautils", "cmdcam",
            "elytra-utilities", "elytrautilities", "elytra-swapper", "elytraswapper", "elytramace",
            "autoreconnect", "betterpvp", "xaerobetterpvp",
            "cleancut", "mousewheelie", "invmove",
            "tweakeroo", "trajectoryfabric", "clientveinminer", "veinminer", "walljump", "wall-jump",
            "seedcracker", "seedcrackerx", "librarian-trade-finder", "librariantradefinder",
            "booktrolling", "lavaclear");
    /**
     * Keys are slash-separated path prefixes as entry names appear inside a jar, and each value is
     * the label reported on a hit; Map.of has no fixed iteration order, so if one entry name fits
     * two prefixes, which label is reported is not fixed.
     */
    private static final Map<String, String> SIGNATURE_PACKAGES = Map.of(
            "net/wurstclient/", "Wurst Client",
            "meteorclient/", "Meteor Client",
            "baritone/", "Baritone",
            "fi/dy/abo/tweakeroo/", "Tweakeroo",
            "com/kamesuta/camerautils/", "Camera Utils",
            "net/chrizz/seedcracker/", "SeedCracker",
            "me/shedaniel/cleancut/", "CleanCut",
            "de/siphalor/mousewheelie/", "Mouse Wheelie");
    /**
     * Pretty printing only shapes the external config that checkAndDisableIpnTotem writes back; it
     * has no effect on parsing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Scans mods for known forbidden modifications by:
     * 1. Checking mod IDs from Fabric Loader and fabric.mod.json.
     * 2. Checking SHA-256 hashes of jars against the blacklist stored in the config.
     * 3. Scanning jar entries for known class package signatures.
     */
    public static List<String> scanForForbiddenMods() {
        // Labels returned to the caller; an empty list means no check matched.
        List<String> detected = new ArrayList<>();
        // Hashes already reported in this call. A loaded forbidden mod's hash goes into both the
        // blacklist and this set in step 1, so when step 2 meets that same jar it takes the hash
        // branch but is not reported a second time.
        Set<String> detectedHashes = new HashSet<>();
        ModConfig config = ModConfig.get();
        // An AtomicBoolean is used because the forEach lambda below cannot assign a captured
        // local; it records whether the blacklist grew, so the config is written at most once per
        // scan.
        AtomicBoolean configUpdated = new AtomicBoolean(false);

        // 1. Fabric checks (by modId)
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            // Lowercasing lets a mixed-case id such as "Freecam" match the lowercase entry
            // "freecam".
            String modId = mod.getMetadata().getId().toLowerCase();
            if (FORBIDDEN_MOD_IDS.contains(modId)) {
                String name = mod.getMetadata().getName();
                detected.add(name + " (" + modId + ")");

                // Add to hash blacklist
                ModOrigin origin = mod.getOrigin();
                // Only the first origin path is hashed, and only when it is a regular file, so a
                // mod whose origin is a directory is still reported by id but adds no hash.
                try {
                    List<Path> paths = origin.getPaths();
                    if (!paths.isEmpty()) {
                        Path jarPath = paths.get(0);
                        if (Files.isRegularFile(jarPath)) {
                            // calculateSHA256 returns an empty string on any read failure; the
                            // isEmpty check keeps that value out of the blacklist.
                            String hash = calculateSHA256(jarPath);
                            if (!hash.isEmpty() && !config.blacklistedHashes.contains(hash)) {
                                config.blacklistedHashes.add(hash);
                                configUpdated.set(true);
                                TorbeliaHelper.LOGGER.info("Added hash to blacklist: {} for mod {}", hash, modId);
                            }
                            // The hash is recorded even when it was already blacklisted, because
                            // step 2 relies on this set to skip jars that are already reported.
                            detectedHashes.add(hash);
                        }
                    }
                } catch (Exception e) {
                    TorbeliaHelper.LOGGER.error("Failed to get mod origin path for: " + modId, e);
                }
            }
        }

        // 2. Scan files directly in mods directory
        Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
        // Without a mods directory the file walk is skipped entirely, and the step 1 results are
        // returned as they are.
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> stream = Files.list(modsDir)) {
                // Only names ending in ".jar" are examined. Each return inside this lambda ends
                // the checks for the current jar only, so a jar stops at its first hit and the
                // walk moves on.
                stream.filter(p -> p.toString().endsWith(".jar")).forEach(jarPath -> {
                    try {
                        String currentHash = calculateSHA256(jarPath);

                        // Hash-based detection
                        if (!currentHash.isEmpty() && config.blacklistedHashes.contains(currentHash)) {
                            String filename = jarPath.getFileName().toString();
                            if (!detected.contains(filename) && !detectedHashes.contains(currentHash)) {
                                // The label joins the file name with Russian text meaning
                                // "detected by hash".
                                detected.add(filename + " (Обнаружен по хэшу)");
                                detectedHashes.add(currentHash);
                            }
                            return;
                        }

                        // Open as ZIP using basic java.util.zip
                        File file = jarPath.toFile();
                        if (!file.exists())
                            return;

                        try (ZipFile zipFile = new ZipFile(file)) {
                            // fabric.mod.json check
                            ZipEntry fabricEntry = zipFile.getEntry("fabric.mod.json");
                            // The manifest is read straight from the archive, so ids are checked
                            // even for jars the loader did not load; a jar without fabric.mod.json
                            // goes directly to the signature scan.
                            if (fabricEntry != null) {
                                try (var is = zipFile.getInputStream(fabricEntry)) {
                                    // Gson yields null for an empty stream, which is why the null
                                    // check follows; malformed JSON throws and is swallowed by the
                                    // per-jar catch.
                                    JsonObject modJson = GSON.fromJson(new InputStreamReader(is), JsonObject.class);
                                    if (modJson != null && modJson.has("id")) {
                                        String internalId = modJson.get("id").getAsString().toLowerCase();
                                        // These two ids end all checks for the jar with nothing
                                        // reported, which also skips the signature scan even if
                                        // the jar's entries would match a prefix.
                                        if (internalId.equals("legacy-freecam")
                                                || internalId.equals("litematica_printer"))
                                            return;
                                        if (FORBIDDEN_MOD_IDS.contains(internalId)) {
                                            // The label falls back to the id when the manifest has
                                            // no name field; for example, a manifest holding only
                                            // id "XRay" is reported as "xray (xray)".
                                            String name = modJson.has("name") ? modJson.get("name").getAsString()
                                                    : internalId;
                                            detected.add(name + " (" + internalId + ")");
                                            if (!currentHash.isEmpty()
                                                    && !config.blacklistedHashes.contains(currentHash)) {
                                                config.blacklistedHashes.add(currentHash);
                                                configUpdated.set(true);
                                            }
                                            detectedHashes.add(currentHash);
                                            return;
                                        }
                                    }
                                }
                            }

                            // Class signature peek scan
                            var entries = zipFile.entries();
                            while (entries.hasMoreElements()) {
                                ZipEntry entry = entries.nextElement();
                                String name = entry.getName();
                                for (var sig : SIGNATURE_PACKAGES.entrySet()) {
                                    if (name.startsWith(sig.getKey())) {
                                        // The label joins the mapped name with Russian text
                                        // meaning "detected by class signature".
                                        detected.add(sig.getValue() + " (Обнаружен по сигнатуре класса)");
                                        if (!currentHash.isEmpty() && !config.blacklistedHashes.contains(currentHash)) {
                                            config.blacklistedHashes.add(currentHash);
                                            configUpdated.set(true);
                                        }
                                        detectedHashes.add(currentHash);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception e) {
                // Only a failure to list the directory itself reaches this handler; per-jar errors
                // never get here.
                TorbeliaHelper.LOGGER.error("Failed to list mods directory", e);
            }
        }

        // The save happens once per scan and only when at least one new hash was added.
        if (configUpdated.get()) {
            ModConfig.save();
        }

        return detected;
    }

    /**
     * Makes sure "minecraft:totem_of_undying" appears in AutoRefillSettings.autorefill_blacklist
     * inside inventoryprofiles.json, creating the directory, the root object, the settings object
     * or the key when missing, and writes the file only when its content changed.
     */
    public static void checkAndDisableIpnTotem() {
        File configDir = FabricLoader.getInstance().getConfigDir().resolve("inventoryprofilesnext").toFile();
        File ipnConfigFile = new File(configDir, "inventoryprofiles.json");

        // Work proceeds when the mod is loaded or its config directory already exists; with
        // neither, nothing is created on disk.
        if (!FabricLoader.getInstance().isModLoaded("inventoryprofilesnext") && !configDir.exists()) {
            return;
        }

        // This branch runs for a loaded mod that has no directory yet, so the file can be written
        // into it below.
        if (!configDir.exists())
            configDir.mkdirs();

        try {
            JsonObject configJson;
            if (ipnConfigFile.exists()) {
                try (FileReader reader = new FileReader(ipnConfigFile)) {
                    configJson = GSON.fromJson(reader, JsonObject.class);
                }
            } else {
                configJson = new JsonObject();
            }

            // An empty file parses to null and a missing file starts as an empty object, so both
            // end as a fresh root; a top-level value that is not an object makes fromJson throw,
            // and the outer catch logs it.
            if (configJson == null)
                configJson = new JsonObject();

            // A missing key gives null and is replaced by a new object attached to the root, so
            // later edits end up in the tree that gets written; a non-object value here throws and
            // is logged.
            JsonObject refillSettings = configJson.getAsJsonObject("AutoRefillSettings");
            if (refillSettings == null) {
                refillSettings = new JsonObject();
                configJson.add("AutoRefillSettings", refillSettings);
            }

            String blacklist = "";
            if (refillSettings.has("autorefill_blacklist")) {
                blacklist = refillSettings.get("autorefill_blacklist").getAsString();
            }

            String totem = "minecraft:totem_of_undying";
            boolean modified = false;

            // The list is split on commas and compared after trim. "minecraft:apple,
            // minecraft:totem_of_undying" already holds the totem and stays untouched, while
            // "minecraft:apple" becomes "minecraft:apple,minecraft:totem_of_undying".
            if (!blacklist.isEmpty()) {
                String[] items = blacklist.split(",");
                boolean found = false;
                for (String item : items) {
                    if (item.trim().equals(totem)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    refillSettings.addProperty("autorefill_blacklist", blacklist + "," + totem);
                    modified = true;
                }
            } else {
                // An absent or empty value becomes the totem id alone, which avoids writing a
                // leading comma.
                refillSettings.addProperty("autorefill_blacklist", totem);
                modified = true;
            }

            if (modified) {
                // The whole root is written back, so other keys read from the file survive, but
                // the file's original formatting does not.
                try (FileWriter writer = new FileWriter(ipnConfigFile)) {
                    GSON.toJson(configJson, writer);
                    TorbeliaHelper.LOGGER
                            .info("Torbelia Helper automatically blacklisted totem in Inventory Profiles Next config.");
                }
            }
        } catch (Exception e) {
            TorbeliaHelper.LOGGER.error("Failed to modify Inventory Profiles Next config", e);
        }
    }

    /**
     * The file is streamed through SHA-256 in 8192-byte chunks, so memory use does not grow with
     * jar size. The result is 64 lowercase hex characters, and any failure gives an empty string,
     * which every caller treats as "no hash".
     */
    private static String calculateSHA256(Path path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (var is = Files.newInputStream(path)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps leading zeros and prints a negative byte as its unsigned value: byte
                // 10 becomes "0a" and byte -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
