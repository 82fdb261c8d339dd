/*
 * Creates the inventoryprofilesnext config folder before the game starts, then reads the file that
 * the start writes there and checks the auto-refill blacklist. The second test rewrites the file
 * and calls ModScanner.checkAndDisableIpnTotem directly. The totem is appended to an existing
 * entry, and a file that already names it, even after a space, is left exactly as it was.
 */
package ru.torbelia.helper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

import ru.torbelia.helper.TestGame;

/** With IPN's config folder, the totem goes into IPN's auto-refill blacklist. */
@TestMethodOrder(OrderAnnotation.class)
class IpnConfigTest {
    @TempDir static Path dir;
    static Path ipn;

    @BeforeAll
    static void start() throws Exception {
        // Only the folder is created; the json file exists only once the start has written it.
        ipn = Files.createDirectories(dir.resolve("config/inventoryprofilesnext")).resolve("inventoryprofiles.json");
        TestGame.start(dir);
    }

    /**
     * Reads AutoRefillSettings.autorefill_blacklist as one string; it throws if the file, the
     * object or the key is missing.
     */
    static String blacklist() throws Exception {
        return JsonParser.parseString(Files.readString(ipn)).getAsJsonObject()
                .getAsJsonObject("AutoRefillSettings").get("autorefill_blacklist").getAsString();
    }

    @Test @Order(1)
    void startBlacklistsTheTotem() throws Exception {
        assertEquals("minecraft:totem_of_undying", blacklist());
    }

    @Test @Order(2)
    void totemAppendedAfterACommaOrFileLeftAloneWhenThere() throws Exception {
        // The totem is appended after a bare comma, while the check for an existing entry also
        // accepts it after ", ".
        Files.writeString(ipn, "{\"AutoRefillSettings\":{\"autorefill_blacklist\":\"minecraft:apple\"}}");
        ModScanner.checkAndDisableIpnTotem();
        assertEquals("minecraft:apple,minecraft:totem_of_undying", blacklist());
        String has = "{\"AutoRefillSettings\":{\"autorefill_blacklist\":\"minecraft:apple, minecraft:totem_of_undying\"}}";
        Files.writeString(ipn, has);
        ModScanner.checkAndDisableIpnTotem();
        assertEquals(has, Files.readString(ipn));
    }
}
