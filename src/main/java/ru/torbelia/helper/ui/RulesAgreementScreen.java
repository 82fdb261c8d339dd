/*
 * Shows server rules fetched from a wiki page and keeps the accept button disabled until the
 * checkbox is ticked and the text has been scrolled near its end. method_25426 centres the panel
 * and either starts the async fetch or re-wraps paragraphs already loaded. prepareRenderLines
 * turns paragraphs into 10 px lines and computes maxScroll. method_41843 rebuilds the checkbox,
 * the accept button and, after a failed fetch, a retry button. The wheel and the scrollbar drag
 * both move scrollOffset and call updateButtonState. Accepting stores rulesAccepted in ModConfig
 * and saves it, and until then Escape is swallowed.
 */
package ru.torbelia.helper.ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

import ru.torbelia.helper.config.ModConfig;
import ru.torbelia.helper.wiki.WikiFetcher;
import ru.torbelia.helper.wiki.WikiParser;
import ru.torbelia.helper.wiki.WikiRenderHelper;

@Environment(EnvType.CLIENT)
public class RulesAgreementScreen extends class_437 {

    private static final int GUI_WIDTH = 320;
    private static final int GUI_HEIGHT = 220;

    private int guiLeft;
    private int guiTop;

    /**
     * Null means nothing has been fetched yet. method_25426 uses this to choose between fetching
     * and re-wrapping.
     */
    private List<WikiParser.WikiParagraph> wikiParagraphs = null;
    /**
     * Holds one entry per wrapped line, drawn 10 px apart. Its size drives maxScroll and the
     * slider height.
     */
    private final List<WikiRenderLine> renderLines = new ArrayList<>();
    private boolean loading = true;
    private boolean loadingError = false;

    private int scrollOffset = 0;
    private int maxScroll = 0;

    private boolean isDraggingScrollbar = false;

    private class_4286 agreementCheckbox;
    private class_4185 acceptButton;

    /**
     * linkUrl holds the first link found in the paragraph this line came from, or null. The
     * drawing code uses only text.
     */
    @Environment(EnvType.CLIENT)
    public static class WikiRenderLine {
        public final String text;
        public final String linkUrl;

        public WikiRenderLine(String text, String linkUrl) {
            this.text = text;
            this.linkUrl = linkUrl;
        }
    }

    public RulesAgreementScreen() {
        super(class_2561.method_43470("Пользовательское соглашение"));
    }

    @Override
    protected void method_25426() {
        this.guiLeft = (this.field_22789 - GUI_WIDTH) / 2;
        this.guiTop = (this.field_22790 - GUI_HEIGHT) / 2;

        // The fetch runs only once. Later calls reuse the stored paragraphs and only re-wrap them
        // for the new layout.
        if (wikiParagraphs == null) {
            loadRules();
        } else {
            prepareRenderLines();
        }

        method_41843(); // rebuild buttons
    }

    private void loadRules() {
        loading = true;
        loadingError = false;
        // A null result, or any exception while storing and wrapping, switches to the error state.
        // Both paths rebuild the widgets so the retry button appears.
        WikiFetcher.fetchPageAsync("https://rules.example/wiki/i/rules", parsed -> {
            if (parsed == null) {
                loading = false;
                loadingError = true;
                this.method_41843();
                return;
            }
            try {
                this.wikiParagraphs = parsed.paragraphs();
                loading = false;
                prepareRenderLines();
                this.method_41843();
            } catch (Exception e) {
                loading = false;
                loadingError = true;
                this.method_41843();
            }
        });
    }

    private void prepareRenderLines() {
        renderLines.clear();
        // When no paragraphs exist, this returns before recomputing maxScroll, so the previous
        // value is kept.
        if (wikiParagraphs == null) return;

        // Gives 296 px, the width every paragraph and divider is wrapped to.
        int wrapWidth = GUI_WIDTH - 24; // Leaves small padding inside scroll list (guiLeft + 10)

        for (WikiParser.WikiParagraph p : wikiParagraphs) {
            if (p.type == WikiParser.ParagraphType.HR) {
                // Wrap HR divider to the content width
                List<String> wrapped = WikiRenderHelper.wrapString(null, "§8------------------------------------------------", wrapWidth);
                for (String seq : wrapped) {
                    renderLines.add(new WikiRenderLine(seq, null));
                }
                continue;
            }

            // Construct stylized string sequence
            StringBuilder sb = new StringBuilder();
            String prefix = "";
            if (p.type == WikiParser.ParagraphType.H1) prefix = "§e§l";
            else if (p.type == WikiParser.ParagraphType.H2) prefix = "§6§l";
            else if (p.type == WikiParser.ParagraphType.H3) prefix = "§b§l";
            else if (p.type == WikiParser.ParagraphType.LI) prefix = "  • §r";
            else if (p.type == WikiParser.ParagraphType.BQ) prefix = "  §7§o";

            // Headings get colour and bold codes, while list items and quotes get an indent plus
            // their own style.
            sb.append(prefix);
            for (WikiParser.TextRun run : p.runs) {
                // Each run's own style codes come before its text, layered on top of the paragraph
                // prefix.
                sb.append(run.style);
                if (run.linkUrl != null) {
                    // Make links bright Blue with underline in wiki documents
                    sb.append("§b§n").append(run.text).append("§r").append(prefix.replaceAll("^[ •]+", ""));
                } else {
                    sb.append(run.text);
                }
            }

            // Word-wrap custom line
            List<String> wrapped = WikiRenderHelper.wrapString(null, sb.toString(), wrapWidth);
            for (String seq : wrapped) {
                // Every wrapped line of a paragraph gets the same linkUrl, taken from the first
                // linked run, even lines that hold no link text.
                String linkUrl = null;
                for (WikiParser.TextRun run : p.runs) {
                    if (run.linkUrl != null) {
                        linkUrl = run.linkUrl;
                        break;
                    }
                }
                renderLines.add(new WikiRenderLine(seq, linkUrl));
            }

            // Add vertical empty spacing line
            renderLines.add(new WikiRenderLine("", null));
        }

        // Calculate scroll boundary (content height vs box frame)
        int viewH = 155; // Visible content height above the checkbox
        int totalH = renderLines.size() * 10;
        // For example, 30 lines make 300 px and give maxScroll 300 - 155 = 145. Content of 15
        // lines or fewer gives 0, which means no scrolling, no scrollbar and no scroll
        // requirement.
        maxScroll = Math.max(0, totalH - viewH);
    }

    @Override
    protected void method_41843() {
        super.method_37067();

        // 1. Checkbox "I Accepted" at the bottom
        this.agreementCheckbox = class_4286.method_54787(
                class_2561.method_43470("Я прочитал и согласен с правилами"),
                this.field_22793)
                .method_54789(guiLeft + 10, guiTop + GUI_HEIGHT - 38)
                .method_54794(agreementCheckbox != null && agreementCheckbox.method_20372())
                .method_54791((cb, checked) -> updateButtonState())
                .method_54788();
        // The checked state given to the builder was read from the previous checkbox before the
        // field was replaced. Rebuilding after a fetch or a resize therefore keeps the tick, and
        // the first build starts unticked.
        method_37063(agreementCheckbox);

        // 2. Accept button at bottom right
        this.acceptButton = class_4185.method_46430(
                class_2561.method_43470("Принять и продолжить"),
                b -> {
                    // The config is saved before method_25419 runs, so the flag persists even
                    // though the screen closes straight after.
                    ModConfig.get().rulesAccepted = true;
                    ModConfig.save();
                    this.method_25419();
                })
                .method_46434(guiLeft + GUI_WIDTH - 145, guiTop + GUI_HEIGHT - 24, 135, 18)
                .method_46431();
        // Starts disabled, and updateButtonState below decides the real state once both widgets
        // exist.
        acceptButton.field_22763 = false;
        method_37063(acceptButton);

        // 3. Retry button if loading failed
        if (loadingError) {
            // Retry resets the flags through loadRules and rebuilds at once, so the button
            // vanishes and the loading text shows until the callback fires.
            method_37063(class_4185.method_46430(
                    class_2561.method_43470("Повторить"),
                    b -> { loadRules(); this.method_41843(); })
                    .method_46434(guiLeft + GUI_WIDTH / 2 - 50, guiTop + GUI_HEIGHT / 2, 100, 20)
                    .method_46431());
        }

        updateButtonState();
    }

    private void updateButtonState() {
        // The checkbox is created before acceptButton, so either field may still be null when this
        // runs.
        if (acceptButton == null || agreementCheckbox == null) return;
        // A 20 px tolerance counts "nearly at the end" as read. With maxScroll 145, any offset of
        // 125 or more qualifies.
        boolean scrolledToBottom = maxScroll <= 0 || scrollOffset >= maxScroll - 20;
        acceptButton.field_22763 = agreementCheckbox.method_20372() && scrolledToBottom;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The superclass background is drawn first, then the card and text on top.
        super.method_25420(graphics, mouseX, mouseY, partialTick);

        // Main Card
        WikiRenderHelper.drawPremiumBox(graphics, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, 0xDF64A2);

        // Header Title
        graphics.method_25300(this.field_22793, "EXAMPLE SERVER — ПРАВИЛА", guiLeft + GUI_WIDTH / 2, guiTop + 6, 0xFFFFFFFF);
        graphics.method_25294(guiLeft + 5, guiTop + 18, guiLeft + GUI_WIDTH - 5, guiTop + 19, 0x22FFFFFF);

        if (loading) {
            graphics.method_25300(this.field_22793, "Загрузка правил...", guiLeft + GUI_WIDTH / 2, guiTop + 100, 0xFF888888);
        } else if (loadingError) {
            graphics.method_25300(this.field_22793, "Ошибка загрузки правил сервера.", guiLeft + GUI_WIDTH / 2, guiTop + 85, 0xFFFF5555);
        } else {
            // Scrollable content rendering space
            int viewX = guiLeft + 10;
            int viewY = guiTop + 24;
            int viewW = GUI_WIDTH - 20;
            int viewH = 155; // Same height as in prepareRenderLines and the mouse handlers

            // Clip scrolling content vertically
            graphics.method_44379(viewX, viewY, viewX + viewW, viewY + viewH);

            for (int i = 0; i < renderLines.size(); i++) {
                WikiRenderLine line = renderLines.get(i);
                int lineY = viewY + (i * 10) - scrollOffset;

                // Render only what fits in visible bounds
                if (lineY + 10 >= viewY && lineY <= viewY + viewH) {
                    WikiRenderHelper.drawString(graphics, this.field_22793, line.text, viewX, lineY, 0xFFFFFF, false);
                }
            }

            graphics.method_44380(); // End clipping

            // Scrollbar track and slider
            if (maxScroll > 0) {
                int sbX = guiLeft + GUI_WIDTH - 7;
                int sbY = guiTop + 24;
                int sbW = 3;
                int sbH = viewH;

                graphics.method_25294(sbX, sbY, sbX + sbW, sbY + sbH, 0x33FFFFFF);
                // The slider is proportional to visible/total height with a 15 px minimum. For 300
                // px of content, 155 × 155 / 300 = 80.
                int sliderH = Math.max(15, (sbH * sbH) / (renderLines.size() * 10));
                // The slider travels sbH − sliderH pixels. At offset 145 of 145 with an 80 px
                // slider, sliderY = sbY + 75.
                int sliderY = sbY + ((sbH - sliderH) * scrollOffset) / maxScroll;
                graphics.method_25294(sbX, sliderY, sbX + sbW, sliderY + sliderH, 0x88FFFFFF);
            }

            // Hint prompt
            if (maxScroll > 0 && scrollOffset < maxScroll - 20) {
                WikiRenderHelper.drawString(graphics, this.field_22793,
                        "⬇ Пролистайте до конца", guiLeft + 10, guiTop + GUI_HEIGHT - 20, 0xFFAAAA, false);
            }
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        double mouseX = event.comp_4798();
        double mouseY = event.comp_4799();

        if (!loading && !loadingError && maxScroll > 0) {
            // The click zone spans guiLeft + 304 to guiLeft + 320, wider than the 3 px bar drawn
            // at guiLeft + 313, which makes it easier to grab.
            int sbX = guiLeft + GUI_WIDTH - 16;
            int sbY = guiTop + 24;
            int sbH = 155;

            // Handle click input on top of scrollbar widget area
            if (mouseX >= sbX && mouseX <= guiLeft + GUI_WIDTH && mouseY >= sbY && mouseY <= sbY + sbH) {
                // The drag stays active until any mouse release clears the flag in method_25406.
                isDraggingScrollbar = true;
                dragScrollbar(mouseY);
                return true;
            }
        }
        return super.method_25402(event, doubled);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        isDraggingScrollbar = false;
        return super.method_25406(event);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        double mouseY = event.comp_4799();
        if (isDraggingScrollbar) {
            dragScrollbar(mouseY);
            return true;
        }
        return super.method_25403(event, dragX, dragY);
    }

    private void dragScrollbar(double mouseY) {
        int sbY = guiTop + 24;
        int sbH = 155;
        // Maps the pointer's position in the 155 px track linearly to an offset. Halfway (77.5 px)
        // with maxScroll 145 gives 72, and positions outside the track are clamped below.
        double pct = (mouseY - sbY) / sbH;
        scrollOffset = (int) (pct * maxScroll);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        updateButtonState();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll > 0) {
            // Each wheel unit moves the text 12 px, and a positive scrollY scrolls toward the top.
            scrollOffset -= (int) (scrollY * 12);
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            updateButtonState();
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int keyCode = event.comp_4795();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape is swallowed only until the rules are accepted. Once rulesAccepted is true,
            // it reaches the base handler.
            if (!ModConfig.get().rulesAccepted) {
                return true; // Do not allow bypassing
            }
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
