/*
 * Builds a mods folder of four jars and a config whose hash blacklist holds one of them, starts
 * the game on it, and checks the guard screen's list after a tick. known.jar is found only by its
 * hash. plain.jar has no fabric.mod.json and is found by a class under meteorclient. The jars with
 * ids legacy-freecam and litematica_printer hold classes under net/wurstclient and baritone, yet
 * neither Wurst nor Baritone is listed. The hash of the jar found by its class is written to the
 * config.
 */
package ru.torbelia.helper.client;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.torbelia.helper.client.ForbiddenModsTest.jar;
import static ru.torbelia.helper.client.ForbiddenModsTest.sha256;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import ru.torbelia.helper.TestGame;

/** The guard's other ways of finding a forbidden jar: a blacklisted hash, a class package; two ids let through. */
class ForbiddenModsScanTest {
    @TempDir static Path dir;

    @Test
    void blacklistedHashAndClassSignatureFoundLetThroughIdsNot() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Path config = Files.createDirectories(dir.resolve("config")).resolve("torbelia-helper.json");
        // The config is written before the start so that the blacklist is there when the mods are
        // scanned; it holds the hash of the very jar just written.
        Files.writeString(config, "{\"blacklistedHashes\":[\"" + sha256(jar(mods.resolve("known.jar"), "harmless")) + "\"]}");
        Path meteor = jar(mods.resolve("plain.jar"), null, "meteorclient/Main.class");
        jar(mods.resolve("lf.jar"), "legacy-freecam", "net/wurstclient/A.class");
        jar(mods.resolve("lp.jar"), "litematica_printer", "baritone/A.class");
        Launcher game = TestGame.start(dir);
        game.run("tick");
        String screen = game.run("render");
        assertTrue(screen.contains("• known.jar (Обнаружен по хэшу)"), screen);
        assertTrue(screen.contains("• Meteor Client (Обнаружен по сигнатуре класса)"), screen);
        assertTrue(!screen.contains("Wurst") && !screen.contains("Baritone"), screen);
        assertTrue(Files.readString(config).contains(sha256(meteor)));
    }
}
