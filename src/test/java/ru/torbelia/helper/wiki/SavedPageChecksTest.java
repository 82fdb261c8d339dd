/*
 * Starts four main classes of this package as separate JVMs and compares everything each one
 * prints. Every JVM runs in a temporary folder that holds the same saved page under three file
 * names. A child process uses the test's own java binary and classpath, with UTF-8 forced on its
 * output so the Cyrillic text survives. Its stderr is merged into stdout, so a stack trace ends up
 * in the assertion message.
 */
package ru.torbelia.helper.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The saved-page mains, run in a folder holding their page, print its counts. */
class SavedPageChecksTest {
    /**
     * The page puts the sidebar outside the article, places comments inside a paragraph and a list
     * item, and ends with a long bold-led paragraph. The counts asserted below depend on each of
     * these.
     */
    static final String PAGE = """
            <html><body><aside class="sidebar"><a href="/wiki">Главная</a></aside>
            <article class="wiki-content">
            <h1>Напитки</h1>
            <p>Чай <!-- a --> и кофе.</p>
            <hr>
            <ul><li>Сок</li><li>Квас <!-- b --> холодный</li></ul>
            <p><strong>Сидр:</strong> яблоки, сахар, дрожжи и терпение на три недели</p>
            </article></body></html>
            """;

    /**
     * main is a simple class name, and the package prefix is added here. The returned text is
     * stdout and stderr combined.
     */
    static String run(Path dir, String main) throws Exception {
        // java.home finds the runtime that is running this test, and java.class.path passes the
        // test classpath so the mains and their dependencies load.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                "ru.torbelia.helper.wiki." + main).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor. If the parent waited first, a child
        // writing more than the pipe buffer holds would block forever.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test and shows what the child printed.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void theMainsPrintTheCountsOfTheSavedPage(@TempDir Path dir) throws Exception {
        // The same page is written under all three names, so whichever file a main reads has
        // identical content.
        for (String name : new String[] {"temp_f_drinks", "temp_i_rules", "temp_rules_now"})
            Files.writeString(dir.resolve(name + ".html"), PAGE);
        // paragraphs: H1, P (text either side of a comment), HR, LI, LI, P (a bold run, wraps in two)
        assertEquals("Total lines for Drinks: 6\n", run(dir, "TestParse"));
        assertEquals("Paragraphs: 6\nLines: 13\n", run(dir, "TestParseCount"));
        // "Напитки" is 7 characters. The second paragraph splits into 2 runs around its comment,
        // and run 0 is "Чай " with its trailing space, which makes 4.
        assertEquals("Paragraphs count: 6\nTitle length: 7\nSecond paragraph runs: 2\nRun 0 length: 4\n",
                run(dir, "TestParseCountStandalone"));
        // TestWrap prints the line count and then each line. The sentence breaks only at spaces,
        // never inside a word.
        assertEquals("""
                Lines: 7
                Это длинный
                текст, который
                должен быть
                разделен на
                несколько строк.
                Проверим, как он
                работает.
                """, run(dir, "TestWrap"));
    }
}
