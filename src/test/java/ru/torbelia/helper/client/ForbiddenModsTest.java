/*
 * Starts one game over a mods folder of seven jars whose fabric.mod.json ids include wurst, and
 * walks the guard screen through ordered tests. The screen appears after a tick and saves the
 * wurst jar's hash, stays in place through Escape, joining and the wiki key, lists six names and a
 * count of the rest, and stops the client from its quit button. jar and sha256 are also used by
 * ForbiddenModsScanTest.
 */
package ru.torbelia.helper.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import ru.torbelia.helper.TestGame;

/** Forbidden mods in mods/ put up the guard screen, which holds the game until it is quit. */
@TestMethodOrder(OrderAnnotation.class)
class ForbiddenModsTest {
    @TempDir static Path dir;
    static Launcher game;

    /** A jar with fabric.mod.json of that id (none if null) and empty entries. */
    static Path jar(Path file, String id, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            if (id != null) {
                zip.putNextEntry(new ZipEntry("fabric.mod.json"));
                // The id goes into the JSON unescaped, so it must not contain quotes; getBytes
                // uses the platform charset, which makes no difference for these ASCII ids.
                zip.write(("{\"id\":\"" + id + "\"}").getBytes());
            }
            // Entries get names but no data; closing the stream writes the zip directory, so the
            // file is complete once the try ends.
            for (String entry : entries) zip.putNextEntry(new ZipEntry(entry));
        }
        return file;
    }

    static String sha256(Path file) throws Exception {
        // Hashes the whole file and formats it as lowercase hex, the same text the tests look for
        // in the config.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    @BeforeAll
    static void start() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        jar(mods.resolve("a.jar"), "wurst");
        // The counter names the six jars m0.jar to m5.jar.
        int i = 0;
        for (String id : List.of("xray", "freecam", "autofish", "baritone", "tweakeroo", "invmove"))
            jar(mods.resolve("m" + i++ + ".jar"), id);
        game = TestGame.start(dir);
    }

    @Test @Order(1)
    void wurstJarGivesTheGuardScreenAndItsHashIsSaved() throws Exception {
        game.run("tick");
        String screen = game.run("render");
        assertTrue(screen.contains("(ForbiddenModsScreen)") && screen.contains("ОБНАРУЖЕНЫ ЧИТЫ") && screen.contains("• wurst (wurst)"), screen);
        assertTrue(Files.readString(dir.resolve("config/torbelia-helper.json")).contains(sha256(dir.resolve("mods/a.jar"))));
    }

    @Test @Order(2)
    void sixNamesThenACountAndNothingElseOfTheModRuns() throws Exception {
        // The guard is kept and compared by identity, so even a new guard screen put in its place
        // would fail the check.
        var guard = game.client().field_1755;
        game.run("key 256");
        assertSame(guard, game.client().field_1755, "Escape does nothing");
        // Joining a server, pressing Right Shift and running two ticks all leave the same guard in
        // place, and no toast is drawn.
        game.run("join play-alpha.example:5315");
        game.run("key 344");
        game.run("tick 2");
        String screen = game.run("render");
        assertSame(guard, game.client().field_1755);
        // Splitting on • gives one piece more than there are bullets, hence the minus one: seven
        // jars give six names and "...и ещё 1 модов".
        assertEquals(6, screen.split("•").length - 1, screen);
        assertTrue(screen.contains("...и ещё 1 модов") && !screen.contains("Toast:"), screen);
    }

    @Test @Order(3)
    void quitButtonStopsTheGame() throws Exception {
        game.run("press Выйти из игры");
        assertFalse(game.client().isRunning());
    }
}
