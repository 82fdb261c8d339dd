/*
 * Prints the paragraph count of a saved rules page and then a line estimate. H1 paragraphs are
 * skipped and HR paragraphs count one line. Other paragraphs get a list or quote prefix and their
 * raw run text, and are wrapped with WikiRenderHelper.wrapString at width 185.
 */
package ru.torbelia.helper.wiki;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TestParseCount {
    public static void main(String[] args) throws Exception {
        String html = Files.readString(Path.of("temp_i_rules.html"));
        List<WikiParser.WikiParagraph> paras = WikiParser.parseHtml(html);
        System.out.println("Paragraphs: " + paras.size());
        
        int linesCount = 0;
        for (WikiParser.WikiParagraph p : paras) {
            if (p.type == WikiParser.ParagraphType.H1) {
                continue;
            }
            
            if (p.type == WikiParser.ParagraphType.HR) {
                linesCount += 1;
                continue;
            }

            StringBuilder sb = new StringBuilder();
            if (p.type == WikiParser.ParagraphType.LI) {
                sb.append("  • §r");
            } else if (p.type == WikiParser.ParagraphType.BQ) {
                sb.append("  §7§o");
            }

            for (WikiParser.TextRun run : p.runs) {
                // Only run text is appended here; run styles are not added to the string.
                sb.append(run.text);
            }

            if (sb.length() == 0) {
                linesCount += 1;
            } else {
                List<String> wrapped = WikiRenderHelper.wrapString(null, sb.toString(), 185);
                linesCount += wrapped.size();
            }
            // Each counted paragraph adds one more line after its text, so text that wraps to 2
            // lines counts 3.
            linesCount += 1;
        }
        // A fixed 3 lines are added once for the whole page.
        linesCount += 3;
        System.out.println("Lines: " + linesCount);
    }
}
