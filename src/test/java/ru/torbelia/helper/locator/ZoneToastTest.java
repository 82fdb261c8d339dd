/*
 * Drives one game through ordered tests that join servers, move the player and change tab words,
 * and reads the newest toast from the render. Which zones apply depends on the world, which comes
 * from the port of the joined address, from tab list words, or from a connection set directly.
 * Zones of another dimension do not match, and where zones overlap the one earlier in the list is
 * shown.
 */
package ru.torbelia.helper.locator;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import net.minecraft.class_642;
import ru.torbelia.helper.TestGame;

/** Toasts on entering and leaving the zones of the server's world. */
@TestMethodOrder(OrderAnnotation.class)
class ZoneToastTest {
    @TempDir static Path dir;
    static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir);
    }

    /** Runs the commands, then a tick; returns the newest toast shown. */
    static String toast(String... commands) throws Exception {
        for (String command : commands) game.run(command);
        game.run("tick");
        String[] lines = game.run("render").split("\n");
        // Takes the last rendered line whatever it is, so with no toast drawn the equality in the
        // caller fails.
        return lines[lines.length - 1];
    }

    @Test @Order(1)
    void enteringAndLeavingSpawnShowToasts() throws Exception {
        // Joining port 5315 gives the world with Спавн and the welcome toast for it; moving to
        // 1000,1000 leaves it.
        assertEquals("Toast: Добро пожаловать! Спавн", toast("join host:5315"));
        assertEquals("Toast: Вы покинули Спавн", toast("pos 1000 1000"));
    }

    @Test @Order(2)
    void toastHidesAfterFiveSeconds() throws Exception {
        // After 5000 ms the toast is no longer drawn.
        game.run("wait 5000");
        assertFalse(game.run("render").contains("Toast:"));
    }

    @Test @Order(3)
    void worldFromTabWordsConnectionPortAddressPort() throws Exception {
        // Port 5316 gives the Фермы world. The tab words Мир построек, Мир ферм and Мир артов then
        // switch to the worlds with Спавн, Фермы and Арты in turn.
        assertEquals("Toast: Добро пожаловать! Фермы", toast("join host:5316", "wait 1100"));
        assertEquals("Toast: Добро пожаловать! Спавн", toast("tab Мир построек", "wait 1100"));
        assertEquals("Toast: Добро пожаловать! Фермы", toast("tab Мир ферм", "wait 1100"));
        assertEquals("Toast: Добро пожаловать! Арты", toast("tab Мир артов", "wait 1100"));
        // tab with no words, followed by a connection set to host:5316, makes that port choose
        // Фермы; joining host with no port gives the Спавн world.
        game.run("tab");
        game.client().setConnection(new class_642("S", "host:5316"), null);
        assertEquals("Toast: Добро пожаловать! Фермы", toast("wait 1100"));
        assertEquals("Toast: Добро пожаловать! Спавн", toast("join host", "wait 1100"));
    }

    @Test @Order(4)
    void zonesOfOtherDimensionsAndWorldsDoNotMatchFirstMatchWins() throws Exception {
        // The nether position matches no zone, so leaving Спавн is shown; in the overworld, 200,0
        // lies in Торговая зона.
        assertEquals("Toast: Вы покинули Спавн", toast("pos 0 0 nether"));
        assertEquals("Toast: Добро пожаловать! Торговая зона", toast("pos 200 0 overworld"));
        // The same position in the 5316 world is outside Торговая зона, which belongs to the other
        // world.
        assertEquals("Toast: Вы покинули Торговая зона", toast("join host:5316", "pos 200 0", "wait 1100"));
        // Reflection reaches the zones list of the LocationManager instance and appends a zone
        // Везде whose numbers span -999 to 999; it stays in that list for the rest of this JVM.
        // The next tick shows it at 200,0, but at 0,0 Фермы, earlier in the list, is shown
        // instead.
        Field zones = LocationManager.class.getDeclaredField("zones");
        zones.setAccessible(true);
        ((List<LocationZone>) zones.get(LocationManager.getInstance())).add(new LocationZone("", "Везде", -999, -999, 999, 999));
        assertEquals("Toast: Добро пожаловать! Везде", toast());
        assertEquals("Toast: Добро пожаловать! Фермы", toast("pos 0 0"));
    }
}
