package ru.torbelia.helper.ui;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import ru.torbelia.helper.TestGame;

/** Rules accepted in the config before the game starts: joining a rules server opens nothing. */
class RulesAcceptedBeforeStartTest {

    @Test
    void acceptedInTheConfigFile(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // rulesAccepted is set before start, so the first join already sees it.
        Files.writeString(dir.resolve("config/torbelia-helper.json"), "{\"rulesAccepted\": true}");
        Launcher game = TestGame.start(dir);
        game.run("join play-alpha.example");
        game.run("tick");
        assertNull(game.client().field_1755);
    }
}
