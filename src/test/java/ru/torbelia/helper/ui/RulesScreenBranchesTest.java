/*
 * Runs one game through ordered tests on the rules screen: a failed load and retry, what holds the
 * screen back, scrolling with the accept button, and the rules once accepted. The tests depend on
 * their order. Test 3 works on the rules screen that test 2 ends with, and test 4 accepts what
 * test 3 has ticked and scrolled to the end. The site is stopped and started again inside test 1.
 */
package ru.torbelia.helper.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import net.minecraft.class_437;
import net.minecraft.class_746;
import ru.torbelia.helper.TestGame;
import site.SiteServer;

/** The rules screen's branches: server names, a screen or no player holding it back, a failed load,
 *  Escape, the wheel and the scrollbar, and the rules accepted earlier in the game. */
@TestMethodOrder(OrderAnnotation.class)
class RulesScreenBranchesTest {
    static final String ACCEPT = "[button] Принять и продолжить at";
    @TempDir static Path dir;
    static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir);
    }

    static String run(String... commands) throws Exception {
        // Returns only the last command's output, so callers end with render when they need the
        // screen.
        String out = "";
        for (String c : commands) out = game.run(c);
        return out;
    }

    @Test @Order(1)
    void failedLoadShowsTheErrorAndRetryLoadsAgain() throws Exception {
        // With the site stopped the rules load fails, and Escape does not close the rules before
        // they are accepted.
        SiteServer.stop();
        String screen = run("join play-beta.example", "tick", "wait 1000", "render");
        assertTrue(screen.contains("Ошибка загрузки правил сервера.") && screen.contains("[button] Повторить at"), screen);
        class_437 rules = game.client().field_1755;
        run("key 256");
        assertSame(rules, game.client().field_1755, "Escape before accepting does nothing");
        SiteServer.start(Path.of("stubs/site"));
        // Right after Повторить the render shows the loading text; the rules arrive only after the
        // wait.
        assertTrue(run("press Повторить", "render").contains("Загрузка правил..."));
        screen = run("wait 1000", "render");
        assertTrue(screen.contains("63,34 Правила сервера") && !screen.contains("Ошибка"), screen);
    }

    @Test @Order(2)
    void otherServerScreenOpenOrNoPlayerHoldTheRulesBack() throws Exception {
        // Closing whatever test 1 left open lets Right Shift open the wiki; a rules server joined
        // while the wiki is open does not replace it.
        game.client().method_1507(null);
        run("join mc.example.org", "key 344", "tick");
        assertInstanceOf(TorbeliaWikiScreen.class, game.client().field_1755);
        run("join play-gamma.example", "tick");
        assertInstanceOf(TorbeliaWikiScreen.class, game.client().field_1755);
        // Escape closes the wiki, and with field_1724 null a tick opens nothing; once it is
        // restored, the next tick opens the rules.
        run("key 256");
        class_746 player = game.client().field_1724;
        game.client().field_1724 = null;
        run("tick");
        assertNull(game.client().field_1755);
        game.client().field_1724 = player;
        run("tick");
        assertInstanceOf(RulesAgreementScreen.class, game.client().field_1755);
    }

    @Test @Order(3)
    void wheelAndScrollbarScrollTheRules() throws Exception {
        // The box is ticked first, so the button shows as soon as the end is reached.
        run("press Я прочитал и согласен с правилами");
        String screen = run("scroll 200 100 -1", "render");
        // One wheel step down moves the text 12 pixels, from y 54 to 42, and one step up brings it
        // back.
        assertTrue(screen.contains("63,42 Играя на сервере") && !screen.contains(ACCEPT), screen);
        assertTrue(run("scroll 200 100 1", "render").contains("63,34 Правила сервера"));
        // A click near the bottom of the bar at 365,189 jumps to the end and shows the button; one
        // at its top, 365,34, goes back and hides it.
        assertTrue(run("click 365 189", "render").contains(ACCEPT), "a click at the bottom of the bar");
        assertFalse(run("click 365 34", "render").contains(ACCEPT), "a click at its top");
        // Dragging to the bottom reaches the end; the drag to 34 after the release does not move
        // the text, so the button stays.
        screen = run("drag 365 189", "release 365 189", "drag 365 34", "render");
        assertTrue(screen.contains(ACCEPT) && screen.contains("изменениях сообщается заранее."), screen);
    }

    @Test @Order(4)
    void acceptedRulesOpenNoMoreAndEscapeClosesThem() throws Exception {
        // After accepting, joining a rules server opens nothing, and a rules screen opened by hand
        // closes on Escape, unlike in test 1.
        run("press Принять и продолжить", "join play-alpha.example", "tick");
        assertNull(game.client().field_1755);
        game.client().method_1507(new RulesAgreementScreen());
        run("key 256");
        assertNull(game.client().field_1755);
    }
}
