/*
 * Checks WikiParser.parseHtml, WikiParser.parseSidebar and WikiRenderHelper.wrapString on inline
 * HTML strings. runs() flattens each paragraph into style, text and an optional "->url", joined by
 * "|", so one string comparison covers every run.
 */
package ru.torbelia.helper.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The parsing and wrapping the wiki browser rests on: tables, images, links, the sidebar, blocks, wrapping. */
class WikiParserTest {

    private static String runs(WikiParser.WikiParagraph p) {
        // The arrow and URL appear only on runs that have a link. An empty style adds nothing, as
        // the plain "Миры" heading shows.
        return p.runs.stream().map(r -> r.style + r.text + (r.linkUrl == null ? "" : "->" + r.linkUrl))
                .collect(Collectors.joining("|"));
    }

    @Test
    void tablesImagesAndLinks() {
        // The nav menu sits outside the article and must not appear in the result.
        List<WikiParser.WikiParagraph> page = WikiParser.parseHtml("<nav>меню</nav><article class=\"wiki-content\">"
                + "<h1>Миры</h1><table><tr><th>Мир</th><th>Порт</th><th>Назначение</th></tr>"
                + "<tr><td>Фермы</td><td><b>5316</b></td><td>Ресурсы</td></tr><tr><td>Ад</td><td></td><td>Нет</td></tr></table>"
                + "<p>См. <a href=\"/wiki/i/rules\">правила</a>, <a href=\"#top\">наверх</a>"
                + "<img src=\"/images/a.png\" alt=\"Окно\"><img src=\"https://img.example.org/b.png\"></p></article>");
        // The three paragraphs are the heading, the whole table as one paragraph, and the p.
        // Nothing comes from the nav.
        assertEquals(3, page.size());
        assertEquals(WikiParser.ParagraphType.H1, page.get(0).type);
        assertEquals("Миры", runs(page.get(0)));
        // rows after the header: the first cell as a bullet, the others under the header's names; empty cells left out
        assertEquals("§6§l• |Фермы|\n|  §7Порт: §r|§l5316|\n|  §7Назначение: §e|Ресурсы|\n|\n"
                + "|§6§l• |Ад|\n|  §7Назначение: §e|Нет|\n", runs(page.get(1)));
        // a link keeps its URL, an anchor does not; an image is a link labelled by its alt
        assertEquals("См. |правила->/wiki/i/rules|, |наверх|§b§n[Окно]->https://wiki.example/images/a.png"
                + "|§b§n[Изображение]->https://img.example.org/b.png", runs(page.get(2)));
    }

    @Test
    void sidebarTakesTheWikiLinksOfTheAside() {
        // The nav link lies outside the aside. The icon element adds no text, the whitespace is
        // trimmed and &amp; is decoded. The external link and the image-only link are both
        // expected to be dropped.
        List<WikiParser.SidebarLink> links = WikiParser.parseSidebar("<nav><a href=\"/wiki/x\">Не то</a></nav>"
                + "<aside class=\"sidebar\"><a href=\"/wiki\"><span class=\"truncate\">Главная</span></a>"
                + "<a href=\"/wiki/i/faq\"><i class=\"icon\"></i>\n  F.A.Q. &amp; ответы </a>"
                + "<a href=\"https://out.example.org\">Вне</a><a href=\"/wiki/f/x\"><img src=\"/i.png\"></a></aside>");
        assertEquals("Главная=/wiki, F.A.Q. & ответы=/wiki/i/faq",
                links.stream().map(l -> l.title + "=" + l.url).collect(Collectors.joining(", ")));
        // With no sidebar aside, the result is an empty list rather than the page's other wiki
        // links.
        assertEquals(List.of(), WikiParser.parseSidebar("<main><a href=\"/wiki\">Главная</a></main>"));
    }

    @Test
    void divBlocksEndAtTheirOwnClosingTag() {
        // Both blocks contain nested divs. The trailing footer div holds a wiki link that must
        // fall in neither the sidebar nor the content.
        String html = "<div class=\"sidebar\"><div><a href=\"/wiki\">Главная</a></div><div><a href=\"/wiki/i/faq\">FAQ</a></div></div>"
                + "<div class=\"wiki-content\"><div class=\"note\"><p>Первый</p></div><p>Второй</p></div><div><a href=\"/wiki/x\">Подвал</a></div>";
        assertEquals("Главная=/wiki, FAQ=/wiki/i/faq",
                WikiParser.parseSidebar(html).stream().map(l -> l.title + "=" + l.url).collect(Collectors.joining(", ")));
        // The paragraph inside the nested note div counts, and "Подвал" does not.
        assertEquals("Первый, Второй", WikiParser.parseHtml(html).stream().map(WikiParserTest::runs).collect(Collectors.joining(", ")));
    }

    @Test
    void wrappingATooNarrowWidthTakesACharacterALine() {
        // A width of 4 is narrower than one 6-pixel character. Each character is expected on its
        // own line with the § codes repeated, and the timeout turns a wrap that never advances
        // into a failure instead of a hang.
        assertEquals(List.of("§6§lП", "§6§lр", "§6§lо"), assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> WikiRenderHelper.wrapString(null, "§6§lПро", 4)));
    }
}
