/*
 * Drives one game through the wiki screen with text commands, then checks the rendered text, what
 * the commands print to System.out, the highlight fills and the saved config file. The game is
 * started once for the class and joined to a server. The tests run in @Order sequence and share
 * the game, the site server and the config, so each one calls reopen first to get a fresh screen.
 * Rendered lines read "x,y text", so assertions match positions such as 135,12, the top line of
 * the page text.
 */
package ru.torbelia.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import net.minecraft.class_332;
import ru.torbelia.helper.config.ModConfig;
import ru.torbelia.helper.wiki.WikiFetcher;
import site.SiteServer;

/** The wiki browser opened by Right Shift in the world, against the site stand-in. */
@TestMethodOrder(OrderAnnotation.class)
class WikiScreenTest {
    @TempDir
    static Path dir;
    static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        // Joining a server is what lets Right Shift open the wiki, as StartTest shows.
        game = TestGame.start(dir);
        game.run("join mc.example.org");
    }

    static String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        // Concatenates the output of every command, so a render among them becomes part of the
        // returned text.
        for (String line : lines) out.append(game.run(line));
        return out.toString();
    }

    /** Closes the wiki, then Right Shift opens a new one; returns it rendered. */
    static String reopen() throws Exception {
        // Dropping the current screen first makes the key open a new wiki screen; the 1000 ms wait
        // before render lets the page load.
        game.client().method_1507(null);
        return run("key 344", "tick", "wait 1000", "render");
    }

    /** What the lines print to System.out, where the browser stand-in says what it opens. */
    static String stdout(String... lines) throws Exception {
        // System.out is swapped only while the commands run and is restored in finally. The
        // returned text is empty when nothing was opened in the browser, which test 2 uses to tell
        // in-screen links from outside ones.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            run(lines);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** The search highlights drawn now: "y:current" or "y:other". */
    static List<String> highlights() {
        // Draws the open screen into a fresh context and keeps only fills whose low 24 bits are
        // 0xFFD700. A fill whose full value is 0x88FFD700 is labelled current and any other such
        // fill other, each by its top y; for example, that colour at y1 26 gives "26:current".
        class_332 context = new class_332();
        game.client().field_1755.method_25394(context, 0, 0, 0);
        return context.fills().stream().filter(f -> (f.color() & 0xFFFFFF) == 0xFFD700)
                .map(f -> f.y1() + (f.color() == 0x88FFD700 ? ":current" : ":other")).toList();
    }

    @Test
    @Order(1)
    void rightShiftShowsTheServedWikiPage() throws Exception {
        // Sidebar groups sit at x 30 and their pages are indented to x 38, 16 pixels apart; a long
        // page name is cut to "Рецепты напи..".
        String screen = reopen();
        assertTrue(screen.contains("  135,12 Вики Torbelia\n"), screen);
        assertTrue(screen.contains("  135,26 Добро пожаловать на вики сервера\n"), screen);
        // The bullet line wraps, and its rest is drawn 10 pixels lower, at 135,96.
        assertTrue(screen.contains("  135,86   • Прочитайте правила сервера перед\n  135,96 игрой.\n"), screen);
        assertTrue(screen.contains("  30,28 ▼ Главное\n  38,44 Главная\n  30,60 ▼ Информация\n  38,76 Правила\n"
                + "  38,92 F.A.Q.\n  30,108 ▼ Функции\n  38,124 PlasmoVoice\n  38,140 Рецепты напи..\n"), screen);
    }

    @Test
    @Order(2)
    void wikiLinksOpenInTheScreenOutsideLinksInTheBrowser() throws Exception {
        reopen();
        // A link that stays in the screen prints nothing, so the expected output is empty; the
        // next render shows the new page's title.
        assertEquals("", stdout("click 150 88", "wait 1000"), "link in the text");
        assertTrue(run("render").contains("  135,12 Правила сервера\n"));
        assertEquals("", stdout("click 40 126", "wait 1000"), "link in the sidebar");
        assertTrue(run("render").contains("  135,12 PlasmoVoice\n"));
        // The outside link and the В браузере button each print one line and leave the current
        // page in place, as the render after them shows.
        assertEquals("Opening in browser: https://plasmovoice.example.org\n", stdout("click 150 198"));
        // The button opens the current page, whose path /wiki/f/voice is the same one test 6 finds
        // saved as the last page.
        assertEquals("Opening in browser: https://torbelia.net/wiki/f/voice\n", stdout("press В браузере"));
        assertTrue(run("render").contains("  135,12 PlasmoVoice\n"));
        // The sidebar entry at y 92, F.A.Q., is a page the site does not serve, so loading it ends
        // in the error text and a Повторить button.
        String screen = run("click 40 94", "wait 1000", "render");
        assertTrue(screen.contains("Ошибка загрузки.") && screen.contains("[button] Повторить"), "a page the site has not (404): " + screen);
    }

    @Test
    @Order(3)
    void searchCountsHighlightsAndMovesBetweenMatches() throws Exception {
        reopen();
        // click 40 46 opens Главная, key 70 2 opens the search field, and the typed word is
        // searched on the page; the counter starts at 1/5 with the first match current.
        run("click 40 46", "wait 1000", "key 70 2", "type сервер");
        String screen = run("render");
        // the counter, and the buttons beside it, not over it
        assertTrue(screen.contains("  286,21 1/5\n") && screen.contains("[button] ↑ at 356,21\n  [button] ↓ at 372,21\n"), screen);
        assertEquals(List.of("26:current", "86:other", "176:other"), highlights());
        // key 257 steps to the next match, 2/5, which moves the current fill from y 26 to y 86.
        run("key 257");
        assertTrue(run("render").contains("  286,21 2/5\n"));
        assertEquals(List.of("26:other", "86:current", "176:other"), highlights());
        // ↓ also steps forward, to 3/5. Three presses of ↑ then go 3 to 2 to 1 to 5, wrapping from
        // the first match to the last.
        run("press ↓");
        assertTrue(run("render").contains("  286,21 3/5\n"));
        run("press ↑", "press ↑", "press ↑");
        assertTrue(run("render").contains("  286,21 5/5\n"));

        // This Escape closes only the search field, so key 70 2 can open it again for a word with
        // no match, which also hides the arrow buttons.
        run("key 256", "key 70 2", "type zzz");
        screen = run("render");
        assertTrue(screen.contains("Нет совпадений") && !screen.contains("[button] ↑"), screen);
        run("key 256");
        screen = run("render");
        assertFalse(screen.contains("[text field]") || screen.contains("Нет совпадений"), screen);
        // Escapes work in layers: the second one removes the field and the message, and only this
        // third one closes the wiki screen itself.
        run("key 256");
        assertEquals(null, game.client().field_1755);
    }

    @Test
    @Order(4)
    void wheelAndScrollbarScrollTheText() throws Exception {
        reopen();
        // One wheel step down at 200,100 scrolls "Добро" off the top and brings the next wrapped
        // line to y 24.
        String screen = run("click 40 46", "wait 1000", "scroll 200 100 -1", "render");
        assertTrue(screen.contains("  135,24 Torbelia. Здесь собраны правила,\n") && !screen.contains("Добро"), screen);
        // A click near the bottom of the scrollbar at 395,208 jumps towards the end. A press at
        // its top, 395,26, dragged to y 40, then moves back up to the part with "Спавн находится у
        // точки".
        screen = run("click 395 208", "release 395 208", "render");
        assertTrue(screen.contains("Новости сервера публикуются на внешнем\n") && !screen.contains("Torbelia. Здесь"), screen);
        screen = run("click 395 26", "drag 395 40", "release 395 40", "render");
        assertTrue(screen.contains("Спавн находится у точки") && !screen.contains("Новости"), screen);
    }

    @Test
    @Order(5)
    void failedLoadShowsErrorFallbackSidebarAndRetries() throws Exception {
        // Stopping the site and clearing WikiFetcher's cache makes the next open fail instead of
        // showing a page kept from earlier tests.
        SiteServer.stop();
        WikiFetcher.clearCache();
        String screen = reopen();
        assertTrue(screen.contains("Ошибка загрузки.") && screen.contains("[button] Повторить"), screen);
        // With the load failed, the sidebar shows the fallback list, which adds Модификации and
        // Команды and cuts the name "Музыкальные ..".
        assertTrue(screen.contains("  30,60 ▼ Информация\n  38,76 Правила\n  38,92 F.A.Q.\n  38,108 Модификации\n"
                + "  38,124 Команды\n  30,140 ▼ Функции\n  38,156 PlasmoVoice\n  38,172 Музыкальные ..\n"), screen);
        // The messages give the scroll offsets. The wheel goes to the end, offset 26, so Главная
        // moves from y 44 to 18; a click at the top of the bar goes back to 0; dragging to y 124
        // reaches half, 12, so Главная sits at 32.
        assertTrue(run("scroll 50 100 -10", "render").contains("  38,18 Главная\n"), "wheel: to the end (26)");
        assertTrue(run("click 125 26", "render").contains("  38,44 Главная\n"), "scrollbar: to the top");
        assertTrue(run("drag 125 124", "release 125 124", "render").contains("  38,32 Главная\n"), "dragged halfway (12)");

        // With the site back, Повторить loads the page again in the same screen.
        SiteServer.start(Path.of("stubs/site"));
        screen = run("press Повторить", "wait 1000", "render");
        assertTrue(screen.contains("  135,12 Вики Torbelia\n") && !screen.contains("Ошибка"), screen);
    }

    @Test
    @Order(6)
    void layoutFoldsAndLastPageAreSavedAndReadBack() throws Exception {
        // Starting the site here keeps this test from depending on test 5 having reached its own
        // restart.
        SiteServer.start(Path.of("stubs/site"));
        reopen();
        // click 30 30 folds Главное, which moves the entries below it up 16 pixels, so PlasmoVoice
        // sits at y 108 where click 40 110 hits it. « then hides the sidebar and [+] Увеличить
        // enlarges the screen.
        run("click 30 30", "click 40 110", "wait 1000", "press «", "render", "press [+] Увеличить");
        String screen = run("render");
        // Both buttons now show their opposite labels, and with the sidebar hidden Главное is no
        // longer drawn.
        assertTrue(screen.contains("[button] [-] Уменьшить") && screen.contains("[button] » Разделы")
                && screen.contains("PlasmoVoice") && !screen.contains("Главное"), screen);

        // The config file holds the size, the sidebar flag, the last page path, and the fold state
        // of each group under the group's name.
        Path file = dir.resolve("config/torbelia-helper.json");
        String json = Files.readString(file);
        for (String saved : new String[] {"\"wikiEnlarged\": true", "\"wikiSidebarHidden\": true",
                "\"wikiLastPageUrl\": \"/wiki/f/voice\"", "\"Главное\": false", "\"Функции\": true"}) {
            assertTrue(json.contains(saved), json);
        }
        // the game starts again with the file, the layout changed back in it
        Files.writeString(file, json.replace("\"wikiEnlarged\": true", "\"wikiEnlarged\": false")
                .replace("\"wikiSidebarHidden\": true", "\"wikiSidebarHidden\": false"));
        // Only the two layout flags are reset in the file. ModConfig.load reads it back, so the
        // reopened screen keeps the saved last page and fold but has the sidebar and the normal
        // size again.
        ModConfig.load();
        screen = reopen();
        assertTrue(screen.contains("  135,12 PlasmoVoice\n") && screen.contains("  30,28 ▶ Главное\n  30,44 ▼ Информация\n")
                && screen.contains("[button] [+] Увеличить") && screen.contains("[button] «"), screen);
    }
}
