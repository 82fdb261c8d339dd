/*
 * Shows a client-side chat panel where the user asks questions about a wiki page and sees streamed
 * AI answers. Messages are kept in a list, and rebuildRenderedLines flattens them into fixed
 * 10-pixel rows tagged with their message index. Those rows drive drawing, scroll limits and click
 * hit-testing. sendMessage appends the user entry, locks sending and passes the prior history and
 * page context to AiChatFetcher. Its callbacks extend the last assistant message and flag a
 * rebuild, which the draw method performs at a throttled rate while pinning the view to the
 * bottom.
 */
package ru.torbelia.helper.ui;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

import ru.torbelia.helper.TorbeliaHelper;
import ru.torbelia.helper.wiki.AiChatFetcher;
import ru.torbelia.helper.wiki.MarkdownRenderer;
import ru.torbelia.helper.wiki.MarkdownRenderer.LineKind;
import ru.torbelia.helper.wiki.MarkdownRenderer.RenderedLine;
import ru.torbelia.helper.wiki.WikiRenderHelper;

@Environment(EnvType.CLIENT)
public class TorbeliaAiChatScreen extends class_437 {

    private static final int GUI_WIDTH = 380;
    private static final int GUI_HEIGHT = 230;
    /**
     * The message view starts 18 px below guiTop and is 175 px tall; every row is 10 px, so about
     * 17 rows are visible at once.
     */
    private static final int CONTENT_VIEW_Y = 18;
    private static final int CONTENT_VIEW_H = 175;
    /**
     * The input row sits at 206 px; with its 16 px height it ends at 222, inside the 230 px panel.
     */
    private static final int INPUT_Y = 206;

    private int guiLeft;
    private int guiTop;
    /**
     * The single source of truth for the conversation; every change to it must be followed by
     * rebuildRenderedLines, because row layout and maxScroll come only from renderedLines.
     */
    private final List<AiChatFetcher.ChatMessage> messages = new ArrayList<>();
    private final AiChatFetcher.PageContext currentPage;

    private final List<MsgLine> renderedLines = new ArrayList<>();
    private class_342 inputField;
    private class_4185 sendButton;

    private int scrollOffset = 0;
    private int maxScroll = 0;
    private boolean isDraggingScrollbar = false;
    private boolean waitingForResponse = false;
    /**
     * Volatile so a write from whichever thread runs the streaming callback is visible when the
     * draw method checks it.
     */
    private volatile boolean needsRebuild = false;
    private long lastRebuildTime = 0;
    private static final long REBUILD_INTERVAL_MS = 100;

    @Environment(EnvType.CLIENT)
    private static final class MsgLine {
        final RenderedLine line;
        final boolean isUser;
        /**
         * Index into messages, or -1 for the blank separator row added after each message; -1 rows
         * are skipped when computing message backgrounds.
         */
        final int msgIndex;

        MsgLine(RenderedLine line, boolean isUser, int msgIndex) {
            this.line = line;
            this.isUser = isUser;
            this.msgIndex = msgIndex;
        }

        boolean isBlank() { return line.isBlank(); }
    }

    private static final String ASSISTANT_PREFIX = "§d✦ Torbelia AI§r";
    private static final String USER_PREFIX = "§eВы§r";
    private static final String WELCOME_TEXT = "§7Привет! Я AI-ассистент вики Torbelia. Задай мне вопрос по текущей странице.";

    public TorbeliaAiChatScreen(AiChatFetcher.PageContext currentPage) {
        super(class_2561.method_43470("Torbelia AI"));
        this.currentPage = currentPage;
    }

    @Override
    protected void method_25426() {
        this.guiLeft = (this.field_22789 - GUI_WIDTH) / 2;
        this.guiTop = (this.field_22790 - GUI_HEIGHT) / 2;

        // Adding the greeting only when the list is empty means running this again keeps the
        // existing conversation instead of resetting it.
        if (messages.isEmpty()) {
            messages.add(new AiChatFetcher.ChatMessage("assistant", WELCOME_TEXT, System.currentTimeMillis()));
        }

        method_41843();
        rebuildRenderedLines();
    }

    @Override
    protected void method_41843() {
        // Widgets are cleared and recreated here, so the button's enabled state is copied from
        // waitingForResponse rather than defaulting to enabled mid-request.
        this.method_37067();

        inputField = new class_342(
                this.field_22793,
                guiLeft + 8,
                guiTop + INPUT_Y,
                GUI_WIDTH - 80,
                16,
                class_2561.method_43470("")
        );
        inputField.method_1880(500);
        inputField.method_47404(class_2561.method_43470("Задайте вопрос по вики..."));
        method_37063(inputField);

        sendButton = class_4185.method_46430(
                class_2561.method_43470("→"),
                b -> sendMessage()
        ).method_46434(guiLeft + GUI_WIDTH - 65, guiTop + INPUT_Y - 1, 55, 18).method_46431();
        sendButton.field_22763 = !waitingForResponse;
        method_37063(sendButton);

        method_25395(inputField);
        inputField.method_25365(true);
    }

    /**
     * Lays out each message as rows: user text is wrapped as one paragraph that begins with the
     * "Вы" label, while assistant text gets its own header row followed by the markdown renderer's
     * rows. maxScroll is the total row height beyond the view; for example, 20 rows give 200 − 175
     * = 25 px of scroll, and 15 rows give 0.
     */
    private void rebuildRenderedLines() {
        renderedLines.clear();
        // Leaves room for the 8 px text indent, the extra list/table indent and the scrollbar
        // inside the 380 px panel.
        int wrapWidth = GUI_WIDTH - 28;

        for (int msgIdx = 0; msgIdx < messages.size(); msgIdx++) {
            AiChatFetcher.ChatMessage msg = messages.get(msgIdx);
            boolean isUser = msg.role().equals("user");
            String prefix = isUser ? USER_PREFIX + "\n" : ASSISTANT_PREFIX + "\n";

            List<RenderedLine> parsed;
            if (isUser) {
                List<String> raw = WikiRenderHelper.wrapString(this.field_22793, prefix.trim() + " " + msg.content(), wrapWidth);
                parsed = new ArrayList<>();
                for (int i = 0; i < raw.size(); i++) {
                    parsed.add(new RenderedLine(raw.get(i), LineKind.PARAGRAPH, i == 0, null));
                }
            } else {
                parsed = new ArrayList<>();
                parsed.add(new RenderedLine(prefix.trim(), LineKind.PARAGRAPH, true, null));
                parsed.addAll(MarkdownRenderer.render(this.field_22793, msg.content(), wrapWidth));
            }

            for (RenderedLine rl : parsed) {
                renderedLines.add(new MsgLine(rl, isUser, msgIdx));
            }

            renderedLines.add(new MsgLine(RenderedLine.blank(), false, -1));
        }

        int viewH = CONTENT_VIEW_H;
        int totalH = renderedLines.size() * 10;
        maxScroll = Math.max(0, totalH - viewH);
    }

    private void scrollToBottom() {
        scrollOffset = maxScroll;
    }

    private void sendMessage() {
        String text = inputField.method_1882().trim();
        // The waitingForResponse check stops a second request while one is streaming, which covers
        // Enter presses as well as the button.
        if (text.isEmpty() || waitingForResponse) return;

        // The snapshot sent as history excludes the new user message. If only the greeting is
        // present, it is dropped so it is neither sent nor kept.
        List<AiChatFetcher.ChatMessage> history = new ArrayList<>(messages);
        if (history.size() == 1 && history.get(0).content().equals(WELCOME_TEXT)) {
            history.clear();
        }

        messages.clear();
        messages.addAll(history);
        messages.add(new AiChatFetcher.ChatMessage("user", text, System.currentTimeMillis()));

        inputField.method_1852("");
        waitingForResponse = true;
        sendButton.field_22763 = false;

        rebuildRenderedLines();
        scrollToBottom();

        // The callbacks mutate messages and the button but never rebuild directly during
        // streaming; they only raise needsRebuild.
        AiChatFetcher.sendMessage(text, currentPage, history, new AiChatFetcher.ChatCallback() {
            @Override
            public void onToken(String token) {
                String lastContent = messages.isEmpty() ? "" : messages.get(messages.size() - 1).content();
                // Right after sending, the last entry is the user message, so the first token
                // starts a new assistant message and later tokens append to it. A lone greeting is
                // also treated as "new" and is replaced.
                boolean isNewAssistant = messages.isEmpty() || !messages.get(messages.size() - 1).role().equals("assistant") || lastContent.equals(WELCOME_TEXT);

                if (isNewAssistant) {
                    if (!messages.isEmpty() && messages.get(messages.size() - 1).content().equals(WELCOME_TEXT)) {
                        messages.remove(messages.size() - 1);
                    }
                    messages.add(new AiChatFetcher.ChatMessage("assistant", token, System.currentTimeMillis()));
                } else {
                    AiChatFetcher.ChatMessage last = messages.get(messages.size() - 1);
                    // ChatMessage is rebuilt rather than edited, keeping the original timestamp
                    // while the content grows token by token.
                    messages.set(messages.size() - 1, new AiChatFetcher.ChatMessage("assistant", last.content() + token, last.timestamp()));
                }
                needsRebuild = true;
            }

            @Override
            public void onComplete(String fullContent) {
                waitingForResponse = false;
                sendButton.field_22763 = true;
                needsRebuild = true;
                // Resetting lastRebuildTime lets the next throttled check rebuild at once,
                // although an immediate rebuild follows anyway so the final text is laid out
                // without waiting.
                lastRebuildTime = 0;
                rebuildRenderedLines();
                scrollToBottom();
            }

            @Override
            public void onError(String error) {
                TorbeliaHelper.LOGGER.error("Torbelia AI chat error: " + error);
                waitingForResponse = false;
                sendButton.field_22763 = true;
                // The failure is shown as an assistant message so it appears in the conversation.
                // It is not removed, so later requests include it in their history.
                messages.add(new AiChatFetcher.ChatMessage("assistant", "§cОшибка: не удалось получить ответ от AI. Проверьте подключение к интернету.", System.currentTimeMillis()));
                needsRebuild = true;
                lastRebuildTime = 0;
                rebuildRenderedLines();
                scrollToBottom();
            }
        });
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25420(graphics, mouseX, mouseY, partialTick);

        // Streamed tokens only mark the layout dirty; rebuild at most once per interval
        if (needsRebuild) {
            long now = System.currentTimeMillis();
            if (now - lastRebuildTime >= REBUILD_INTERVAL_MS) {
                needsRebuild = false;
                lastRebuildTime = now;
                rebuildRenderedLines();
                scrollToBottom();
            }
        }

        final int accentColor = 0x7B68EE;

        WikiRenderHelper.drawPremiumBox(graphics, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, accentColor);

        WikiRenderHelper.drawString(graphics, this.field_22793, "§d✦ Torbelia AI", guiLeft + 8, guiTop + 5, 0xFFFFFF, false);

        renderMessages(graphics, mouseX, mouseY);

        graphics.method_25294(guiLeft + 5, guiTop + GUI_HEIGHT - 32, guiLeft + GUI_WIDTH - 5, guiTop + GUI_HEIGHT - 31, 0x22FFFFFF);

        if (waitingForResponse) {
            // Cycles 0–3 dots, changing every 500 ms; for example, at 1,700 ms, 1700/500 = 3 gives
            // three dots.
            int dots = (int) ((System.currentTimeMillis() / 500) % 4);
            String status = "§7AI печатает" + ".".repeat(dots);
            WikiRenderHelper.drawString(graphics, this.field_22793, status, guiLeft + GUI_WIDTH - 100, guiTop + GUI_HEIGHT - 38, 0x888888, false);
        }
    }

    /**
     * Draws in two passes. The first finds each message's top and bottom row on screen so a tinted
     * box with a 2 px accent strip can be drawn behind it. The second draws only rows that overlap
     * the view, coloured by line kind. Both passes use the same viewY + i·10 − scrollOffset
     * formula as the click handler.
     */
    private void renderMessages(class_332 graphics, int mouseX, int mouseY) {
        int viewX = guiLeft + 6;
        int viewY = guiTop + CONTENT_VIEW_Y;
        int viewW = GUI_WIDTH - 16;
        int viewH = CONTENT_VIEW_H;

        int[] msgStartY = new int[messages.size()];
        int[] msgEndY = new int[messages.size()];
        // Integer.MIN_VALUE marks a message with no non-blank rows, so no background box is drawn
        // for it.
        for (int m = 0; m < messages.size(); m++) { msgStartY[m] = Integer.MIN_VALUE; msgEndY[m] = Integer.MIN_VALUE; }

        for (int i = 0; i < renderedLines.size(); i++) {
            MsgLine ml = renderedLines.get(i);
            if (ml.msgIndex < 0 || ml.isBlank()) continue;
            int lineY = viewY + i * 10 - scrollOffset;
            if (msgStartY[ml.msgIndex] == Integer.MIN_VALUE) msgStartY[ml.msgIndex] = lineY;
            msgEndY[ml.msgIndex] = lineY + 9;
        }

        // Drawing between this call and method_44380 is given the view rectangle, so boxes and
        // rows partly outside it are bounded by the view.
        graphics.method_44379(viewX, viewY, viewX + viewW, viewY + viewH);

        for (int m = 0; m < messages.size(); m++) {
            if (msgStartY[m] == Integer.MIN_VALUE) continue;
            boolean isUser = messages.get(m).role().equals("user");
            int accentCol = isUser ? 0xFF5555FF : 0xFFDF64A2;
            int bgCol = isUser ? 0x14334CFF : 0x14DF64A2;
            int top = msgStartY[m] - 1;
            int bot = msgEndY[m] + 2;
            graphics.method_25294(viewX + 4, top, viewX + viewW - 2, bot, bgCol);
            graphics.method_25294(viewX + 4, top, viewX + 6, bot, accentCol);
        }

        for (int i = 0; i < renderedLines.size(); i++) {
            MsgLine ml = renderedLines.get(i);
            int lineY = viewY + i * 10 - scrollOffset;
            // Skips rows entirely above or below the view; rows straddling an edge are still
            // drawn.
            if (lineY + 10 < viewY || lineY > viewY + viewH) continue;

            if (ml.isBlank()) continue;
            RenderedLine rl = ml.line;
            LineKind kind = rl.kind;
            int textX = viewX + 8;
            if (kind == LineKind.LIST_ITEM || kind == LineKind.TABLE_ROW) textX += 4;

            if (kind == LineKind.DIVIDER) {
                WikiRenderHelper.drawString(graphics, this.field_22793, rl.text, textX, lineY, 0x666666, false);
            } else {
                int colour = switch (kind) {
                    case HEADING  -> 0xFFFFFF;
                    case CODE     -> 0xAAFFFF;
                    case TABLE_ROW -> 0xCCCCCC;
                    case LIST_ITEM -> 0xDDDDDD;
                    default       -> 0xCCCCCC;
                };
                WikiRenderHelper.drawString(graphics, this.field_22793, rl.text, textX, lineY, colour, false);
            }
        }

        graphics.method_44380();

        if (maxScroll > 0) {
            int sbX = guiLeft + GUI_WIDTH - 6;
            int sbH = viewH;
            graphics.method_25294(sbX, viewY, sbX + 3, viewY + sbH, 0x15FFFFFF);
            // Thumb height is the view's share of the content, floored at 15 px: 35 rows → 175·175
            // / 350 = 87 px.
            int sliderH = Math.max(15, sbH * sbH / (Math.max(1, renderedLines.size()) * 10));
            // Maps scrollOffset linearly onto the free track; with maxScroll 175 and an 87 px
            // thumb, full scroll places it 88 px below viewY.
            int sliderY = viewY + (sbH - sliderH) * scrollOffset / Math.max(1, maxScroll);
            graphics.method_25294(sbX, sliderY, sbX + 3, sliderY + sliderH, 0x88FFFFFF);
        }
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Enter or keypad Enter sends only while the text field has focus; otherwise the key falls
        // through to the default handling.
        if ((event.comp_4795() == GLFW.GLFW_KEY_ENTER || event.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) && inputField.method_25370()) {
            sendMessage();
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        double mouseX = event.comp_4798(), mouseY = event.comp_4799();

        int viewX = guiLeft + 6;
        int viewY = guiTop + CONTENT_VIEW_Y;
        int viewW = GUI_WIDTH - 16;
        int viewH = CONTENT_VIEW_H;

        if (mouseX >= viewX && mouseX <= viewX + viewW && mouseY >= viewY && mouseY <= viewY + viewH) {
            // Converts the click to a row using the same 10 px rows as drawing; for example, 25 px
            // into the view with scrollOffset 30 gives (25 + 30) / 10 = row 5.
            int lineIndex = (int)((mouseY - viewY + scrollOffset) / 10);
            if (lineIndex >= 0 && lineIndex < renderedLines.size()) {
                MsgLine ml = renderedLines.get(lineIndex);
                if (!ml.isBlank() && ml.line.primaryUrl != null && !ml.line.primaryUrl.isBlank()) {
                    navigateToUrl(ml.line.primaryUrl);
                    return true;
                }
            }
        }

        // The grab zone covers the rightmost 16 px of the panel, wider than the drawn 3 px bar.
        // Rows with links in that strip are handled first by the check above. Dragging is
        // unavailable while a response is streaming.
        if (!waitingForResponse && maxScroll > 0) {
            int sbX = guiLeft + GUI_WIDTH - 16;
            if (mouseX >= sbX && mouseX <= guiLeft + GUI_WIDTH && mouseY >= viewY && mouseY <= viewY + viewH) {
                isDraggingScrollbar = true;
                dragScrollbar(mouseY);
                return true;
            }
        }

        return super.method_25402(event, doubled);
    }

    /**
     * Paths starting with "/wiki" open the in-game wiki screen, and "http" links go to the system
     * opener. Any other string is ignored, and an exception from URI parsing or opening is
     * swallowed, so the click does nothing.
     */
    private void navigateToUrl(String url) {
        if (url.startsWith("/wiki")) {
            this.field_22787.method_1507(new TorbeliaWikiScreen(url));
        } else if (url.startsWith("http")) {
            try { class_156.method_668().method_673(URI.create(url)); }
            catch (Exception ignored) {}
        }
    }

    @Override
    public boolean method_25406(class_11909 event) {
        isDraggingScrollbar = false;
        return super.method_25406(event);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            dragScrollbar(event.comp_4799());
            return true;
        }
        return super.method_25403(event, dragX, dragY);
    }

    /**
     * Maps the pointer's position along the 175 px track to a proportional offset; for example, a
     * pointer 87.5 px down gives 0.5 · maxScroll. The result is clamped so dragging above or below
     * the track stops at the ends.
     */
    private void dragScrollbar(double mouseY) {
        int sbY = guiTop + CONTENT_VIEW_Y;
        int sbH = CONTENT_VIEW_H;
        double pct = (mouseY - sbY) / sbH;
        scrollOffset = (int)(pct * maxScroll);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll > 0) {
            // Each wheel notch moves 16 px, with upward scroll (positive scrollY) reducing the
            // offset, then clamps to 0..maxScroll.
            scrollOffset -= (int)(scrollY * 16);
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Cancels any in-flight request before the screen closes.
     */
    @Override
    public void method_25419() { AiChatFetcher.cancelRequest(); super.method_25419(); }
}
