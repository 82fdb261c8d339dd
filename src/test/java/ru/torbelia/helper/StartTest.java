/*
 * Starts the game in a temporary directory with stderr captured, then checks that the mod printed
 * its start message and that the loader reports it loaded. It then checks the mod's key and what
 * it does in two cases: with no server joined, a press and a tick leave no screen open; after
 * joining, the same press and tick open the wiki screen.
 */
package ru.torbelia.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import ru.torbelia.helper.ui.TorbeliaWikiScreen;

/** The loader finds the mod by its fabric.mod.json and runs both entrypoints. */
class StartTest {

    @Test
    void loaderStartsTheModAndRightShiftInTheWorldOpensTheWiki(@TempDir Path dir) throws Exception {
        // stderr is swapped for a UTF-8 buffer only around the start and restored in finally, so a
        // failed start still leaves System.err as it was.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        Launcher game;
        try {
            game = TestGame.start(dir);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString("UTF-8").contains("Torbelia Helper initialized."));
        assertTrue(FabricLoader.getInstance().isModLoaded(TorbeliaHelper.MOD_ID));

        // Index 0 requires the mod's key to be the first one registered in this game.
        class_304 key = class_304.registered().get(0);
        assertEquals("Открыть Вики сервера", key.getTranslationKey());
        assertEquals(344, key.getCode());
        assertEquals("torbelia-helper:category", key.getCategory().id().toString());

        game.run("key 344");
        game.run("tick");
        assertEquals(null, game.client().field_1755, "no world: the key does nothing");

        // Joining a server gives the client a world, so the same press and tick now put a
        // TorbeliaWikiScreen into field_1755.
        game.run("join mc.example.org");
        game.run("key 344");
        game.run("tick");
        assertInstanceOf(TorbeliaWikiScreen.class, game.client().field_1755);
    }
}
