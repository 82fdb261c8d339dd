/*
 * Checks MarkdownRenderer.render against the stub font, where each visible character is 6 pixels
 * wide and § codes add nothing, so a width is simply a character count. Each test renders one
 * Markdown string at one width. It maps every RenderedLine to a string through the projection it
 * passes in (kind and text, text and URL, or text and isFirst) and compares the whole list at
 * once.
 */
package ru.torbelia.helper.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import net.minecraft.class_327;
import ru.torbelia.helper.wiki.MarkdownRenderer.RenderedLine;

/** The AI answer's Markdown: block and inline rules, links, wrapping (the font: 6 pixels a character). */
class MarkdownRendererTest {

    /**
     * The projection decides which fields of each line are compared, so a test checks only the
     * parts it names.
     */
    static List<String> render(String markdown, int width, Function<RenderedLine, String> shown) {
        return MarkdownRenderer.render(new class_327(), markdown, width).stream().map(shown).toList();
    }

    @Test
    void blocksBecomeLinesOfTheirKind() {
        // The same divider line is expected twice: once for the "---" rule and once for the
        // table's header separator row "|---|:-:|".
        String rule = "DIVIDER §8──────────────────────────§r";
        // Each table cell becomes its own TABLE_ROW line. The empty second cell of "| 3 |  |"
        // yields nothing, and a BLANK separates table rows and follows the table. Inside the fence
        // the asterisks stay literal and the "java" tag is dropped. The trailing "\n\n" adds no
        // final BLANK.
        assertEquals(List.of("HEADING §e§lЗаголовок§r", "BLANK ", "HEADING §a§lМалый§r",
                "LIST_ITEM §7• §rпункт", "LIST_ITEM §7• §rзвезда", "LIST_ITEM §712. §rдвенадцатый", rule,
                "TABLE_ROW §8│ §rA", "TABLE_ROW §8│ §rB", rule, "TABLE_ROW §8│ §r1", "TABLE_ROW §8│ §r2", "BLANK ",
                "TABLE_ROW §8│ §r3", "BLANK ", "PARAGRAPH текст", "BLANK ", "CODE §b**как есть**§r", "PARAGRAPH конец"),
                render("\n# Заголовок\n### Малый\n- пункт\n* звезда\n12. двенадцатый\n---\n| A | B |\n|---|:-:|\n"
                        + "| 1 | 2 |\n| 3 |  |\nтекст\n```java\n**как есть**\n```\nконец\n\n", 300, l -> l.kind + " " + l.text));
    }

    @Test
    void inlineMarksBecomeCodesAndTheFirstLinkIsTheLinesUrl() {
        // Both marker styles map to the same codes. The underscores in totem_of_undying stay plain
        // text. The " null" entry is the BLANK line after the table, with empty text and no URL.
        assertEquals(List.of("§lж§r §lж§r §oк§r §oк§r §bкод§r §3§nвики§r §3§nсайт§r totem_of_undying /wiki/f/voice",
                        "§7• §r§3§nсайт§r https://x.example", "§8│ §r§3§nx§r /wiki/x", " null", "без ссылки null"),
                render("**ж** __ж__ *к* _к_ `код` [вики](/wiki/f/voice) [сайт](https://x.example) totem_of_undying\n"
                        + "- [сайт](https://x.example)\n| [x](/wiki/x) |\nбез ссылки", 1000, l -> l.text + " " + l.primaryUrl));
    }

    @Test
    void longLinesWrapAtSpacesAndLongWordsAreCutToTheWidth() {
        // The width of 60 holds 10 characters. "один два" is 8, since the bold codes count
        // nothing, and adding " три" would make 12, so it breaks there. "три четыре" fills exactly
        // 10. The 14-letter word has no space, so it is cut after 10 letters. isFirst is true only
        // on the first line produced from each source line.
        assertEquals(List.of("§lодин два§r true", "три четыре false", "абвгдеёжзи true", "йклм false"),
                render("**один два** три четыре\nабвгдеёжзийклм", 60, l -> l.text + " " + l.isFirst));
    }
}
