/*
 * Prints structural facts about a saved page parsed with WikiParser.parseHtml. It prints the
 * paragraph count and the length of the first H1 text. It also prints the run count of the second
 * paragraph and the length of that paragraph's first run.
 */
package ru.torbelia.helper.wiki;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TestParseCountStandalone {
    public static void main(String[] args) throws Exception {
        String html = Files.readString(Path.of("temp_rules_now.html"));
        List<WikiParser.WikiParagraph> paras = WikiParser.parseHtml(html);
        System.out.println("Paragraphs count: " + paras.size());
        
        String title = extractTitle(paras);
        System.out.println("Title length: " + title.length());
        
        if (paras.size() > 1) {
            WikiParser.WikiParagraph p = paras.get(1);
            System.out.println("Second paragraph runs: " + p.runs.size());
            if (!p.runs.isEmpty()) {
                System.out.println("Run 0 length: " + p.runs.get(0).text.length());
            }
        }
    }

    /**
     * Returns the first run's text of the first H1 that has runs; if there is none, the literal
     * "Not found", so the printed length is 9.
     */
    private static String extractTitle(List<WikiParser.WikiParagraph> paras) {
        for (WikiParser.WikiParagraph p : paras) {
            if (p.type == WikiParser.ParagraphType.H1 && !p.runs.isEmpty()) {
                return p.runs.get(0).text;
            }
        }
        return "Not found";
    }
}
