package ru.torbelia.helper;

import java.nio.file.Path;

import game.Launcher;
import site.SiteServer;

/** Starts the site stand-in, then the game with the mod loaded by the loader stand-in (once a test JVM). */
public final class TestGame {
    private TestGame() {}

    public static Launcher start(Path gameDir) throws Exception {
        // The site server starts before the game, so requests made during the game's start find
        // it.
        SiteServer.start(Path.of("stubs/site"));
        return Launcher.start(gameDir);
    }
}
