/*
 * Runs one game joined to a server and opens the wiki's AI chat through text commands, checking
 * the messages drawn as answers arrive from the site. Every test opens the chat itself or builds
 * the screen it needs, so the tests without an order do not rely on one another. Only the link
 * test is forced to run last. The site server is shared, and the failure test restarts it before
 * it returns.
 */
package ru.torbelia.helper.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import game.Launcher;
import net.minecraft.class_332;
import net.minecraft.class_437;
import ru.torbelia.helper.TestGame;
import ru.torbelia.helper.wiki.AiChatFetcher.PageContext;
import site.SiteServer;

/** The wiki's "AI" button opens a chat about the page; answers stream in as rendered Markdown. */
@TestMethodOrder(OrderAnnotation.class)
class AiChatTest {
    @TempDir
    static Path dir;
    static Launcher game;
    /** "→" is active again: the answer is complete, or failed. */
    static final String ANSWERED = "[button] → at";

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(dir);
        game.run("join mc.example.org");
        game.run("tick");
    }

    /** Renders until the text shows (network answers arrive as client tasks), 10 s at most. */
    static String waitFor(String text) throws Exception {
        // Renders once, then up to 50 more times 200 ms apart, which gives the 10 s limit. After
        // that it returns the last render even without the text, so the caller's assertion prints
        // it.
        String screen = game.run("render");
        for (int i = 0; i < 50 && !screen.contains(text); i++) {
            game.run("wait 200");
            screen = game.run("render");
        }
        return screen;
    }

    /** Right Shift opens the wiki, "AI" its chat. */
    static String openChat() throws Exception {
        // Closing any screen first makes Right Shift open a new wiki. " С чего начать" is waited
        // for so that the page has loaded before AI is pressed.
        game.client().method_1507(null);
        game.run("key 344");
        game.run("tick");
        waitFor(" С чего начать\n");
        game.run("press AI");
        return game.run("render");
    }

    static String ask(String question) throws Exception {
        // key 257 sends the typed question, and the render is taken at once; the waiting-state
        // test relies on this to see the inactive arrow and the typing note.
        game.run("type " + question);
        game.run("key 257");
        return game.run("render");
    }

    @Test
    void aQuestionTypedInTheChatGetsTheStreamedAnswerDrawn() throws Exception {
        assertTrue(openChat().contains("Привет! Я AI-ассистент"));
        ask("Где спавн?");
        // The answer is drawn as Markdown lines: the user's line starting with Вы, then a
        // paragraph line and a bullet line.
        String screen = waitFor(ANSWERED);
        assertTrue(screen.contains(" Вы Где спавн?\n"), screen);
        assertTrue(screen.contains(" На странице Вики Torbelia:\n"), screen);
        assertTrue(screen.contains(" • Спавн находится у точки 0 0 в верхнем мире.\n"), screen);
        assertTrue(screen.contains(ANSWERED), screen);
    }

    @Test
    void anEmptyQuestionSendsNothing() throws Exception {
        openChat();
        // → and a click at 100,215 come before anything is typed; then a question of spaces only,
        // sent with the key, adds no message, no typing note and no inactive arrow.
        game.run("press →");
        game.run("click 100 215");
        String screen = ask("   ");
        assertFalse(screen.contains(" Вы") || screen.contains("AI печатает") || screen.contains("inactive"), screen);
    }

    @Test
    void whileWaitingTheArrowIsInactiveAndClosingCancelsTheAnswer() throws Exception {
        openChat();
        String screen = ask("Где спавн?");
        assertTrue(screen.contains("[button] → (inactive)") && screen.contains("AI печатает"), screen);
        // The chat is kept after Escape closes it and is drawn by hand into a fresh context after
        // 1500 ms; no text containing Спавн means the late answer was not added to it.
        class_437 chat = game.client().field_1755;
        game.run("key 256");
        assertNull(game.client().field_1755);
        game.run("wait 1500");
        class_332 drawn = new class_332();
        chat.method_25394(drawn, 0, 0, 0);
        assertTrue(drawn.texts().stream().noneMatch(t -> t.text().contains("Спавн")), drawn.texts()::toString);
    }

    @Test
    void theServiceUnreachableOrRefusingShowsTheError() throws Exception {
        openChat();
        // The site stops after the chat has opened, so only the question fails; finally restarts
        // it even if a command throws, since the other tests need it.
        SiteServer.stop();
        try {
            game.run("type Где спавн?");
            game.run("press →");
            waitFor(ANSWERED);
        } finally {
            SiteServer.start(Path.of("stubs/site"));
        }
        String screen = game.run("render");
        assertTrue(screen.contains(" Ошибка: не удалось получить ответ от AI.") && screen.contains(ANSWERED), screen);

        // no page title: the service answers 400
        game.client().method_1507(new TorbeliaAiChatScreen(new PageContext(null, "/wiki", "")));
        // This refused request ends in the same error text and active arrow as the unreachable
        // service.
        ask("Где спавн?");
        assertTrue(waitFor(ANSWERED).contains(" Ошибка: не удалось получить ответ от AI."));
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: the wiki keeps /wiki/f/voice as its last page
    void clickingTheAnswersWikiLinkOpensTheWikiAtThatPage() throws Exception {
        // Opens the wiki directly at /wiki/f/voice; " Установка" appears once that page has
        // loaded.
        game.client().method_1507(new TorbeliaWikiScreen("/wiki/f/voice"));
        waitFor(" Установка");
        game.run("press AI");
        ask("Как установить мод?");
        String screen = waitFor(ANSWERED);
        // Finds the drawn position of the PlasmoVoice link in the answer and clicks 2 pixels below
        // its y; a match at 40,120 gives a click at 40,122. The click replaces the chat with a
        // wiki screen at that page.
        Matcher link = Pattern.compile("(\\d+),(\\d+) PlasmoVoice\n").matcher(screen);
        assertTrue(link.find(), screen);
        game.run("click " + link.group(1) + " " + (Integer.parseInt(link.group(2)) + 2));
        assertInstanceOf(TorbeliaWikiScreen.class, game.client().field_1755);
        assertTrue(waitFor(" Установка").contains(" Установка\n"));
    }
}
