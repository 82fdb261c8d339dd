/*
 * Joins a server in a fresh game, waits for the rules to load, and checks that the accept button
 * shows only when the box is ticked and the text has been scrolled to its end. The box is toggled
 * three times: ticked before reading, unticked after reading, and ticked again. Accepting then
 * closes the screen and writes rulesAccepted to the config.
 */
package ru.torbelia.helper.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import ru.torbelia.helper.TestGame;

/** Joining a rules server opens the rules; they are accepted only ticked and read to the end. */
class RulesAgreementTest {
    /**
     * BOX is a whole command, while ACCEPT is matched against renders; its trailing "at" makes it
     * match only the button line.
     */
    static final String BOX = "press Я прочитал и согласен с правилами", ACCEPT = "[button] Принять и продолжить at";

    @Test
    void joiningShowsTheRulesAndAcceptingSavesThem(@TempDir Path dir) throws Exception {
        Launcher game = TestGame.start(dir);
        game.run("join play-alpha.example");
        game.run("tick");
        game.run("wait 1000");
        String screen = game.run("render");
        assertTrue(screen.contains("141,16 EXAMPLE SERVER — ПРАВИЛА\n  63,34 Правила сервера\n  63,54 Играя на сервере, вы соглашаетесь со всеми\n"), screen);
        game.run(BOX);
        assertFalse(game.run("render").contains(ACCEPT), "ticked, not read to the end");
        // Thirty wheel steps down are enough to reach the end of these rules.
        game.run("scroll 200 100 -30");
        screen = game.run("render");
        assertTrue(screen.contains(ACCEPT) && screen.contains("изменениях сообщается заранее."), screen);
        game.run(BOX);
        assertFalse(game.run("render").contains(ACCEPT), "read, not ticked");
        game.run(BOX);
        game.run("press Принять и продолжить");
        assertNull(game.client().field_1755);
        assertTrue(Files.readString(dir.resolve("config/torbelia-helper.json")).contains("\"rulesAccepted\": true"));
    }
}
