/*
 * Shows a blocking panel that lists detected forbidden mod file names and offers one button that
 * shuts the game down. method_25426 sizes the panel from the list length, capped at six rows, and
 * places the button near its bottom edge. method_25420 draws the dimmed backdrop, red frame,
 * warning text and names using the same row cap. The key handler, method_25422 and the empty
 * method_25419 together keep Escape and the default close path from dismissing the panel.
 */
package ru.torbelia.helper.ui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

import ru.torbelia.helper.wiki.WikiRenderHelper;

/**
 * Экран со списком найденных запрещённых модов.
 *
 * Возвращаться никуда нельзя — единственный способ закрыть GUI — кнопка
 * «Выйти из игры». Escape игнорируется.
 */
@Environment(EnvType.CLIENT)
public class ForbiddenModsScreen extends class_437 {

    private static final int GUI_WIDTH = 320;

    private final List<String> forbiddenMods;
    private int guiLeft;
    private int guiTop;
    private int guiHeight;

    public ForbiddenModsScreen(List<String> forbiddenMods) {
        super(class_2561.method_43470("Запрещённые модификации"));
        this.forbiddenMods = forbiddenMods;
    }

    @Override
    protected void method_25426() {
        // Each listed name adds 12 px, capped at six rows, so 3 names give 110 + 36 = 146 and 10
        // names give 110 + 72 = 182. The overflow line drawn as a seventh row at guiTop + 126
        // still sits above the button at guiTop + 157.
        guiHeight = 110 + Math.min(6, forbiddenMods.size()) * 12;
        guiLeft = (this.field_22789 - GUI_WIDTH) / 2;
        guiTop = (this.field_22790 - guiHeight) / 2;

        method_37067();

        // Единственная кнопка — закрыть игру
        class_4185 quitButton = class_4185.method_46430(class_2561.method_43470("Выйти из игры"), b -> {
            // If field_22787 is null, the button falls back to System.exit(0), which ends the JVM
            // at once.
            if (this.field_22787 != null) {
                this.field_22787.method_1592();
            } else {
                System.exit(0);
            }
        }).method_46434(
                guiLeft + GUI_WIDTH / 2 - 60,
                guiTop + guiHeight - 25,
                120,
                18)
                .method_46431();
        method_37063(quitButton);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Тёмный фон на весь экран
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFA050505);

        // Основная красная рамка
        WikiRenderHelper.drawPremiumBox(graphics, guiLeft, guiTop, GUI_WIDTH, guiHeight, 0xFF5555);

        graphics.method_25300(this.field_22793, "§c§lОБНАРУЖЕНЫ ЧИТЫ", guiLeft + GUI_WIDTH / 2, guiTop + 8, 0xFFFF5555);
        graphics.method_25294(guiLeft + 5, guiTop + 22, guiLeft + GUI_WIDTH - 5, guiTop + 23, 0x22FFFFFF);

        WikiRenderHelper.drawString(graphics, this.field_22793,
                "Использование сторонних модов запрещено.", guiLeft + 12, guiTop + 28, 0xDDDDDD, false);
        WikiRenderHelper.drawString(graphics, this.field_22793,
                "Пожалуйста, удалите следующие файлы:", guiLeft + 12, guiTop + 39, 0xAAAAAA, false);

        // Список файлов (первые 6, чтобы не вылезти за границы)
        int startY = guiTop + 54;
        for (int i = 0; i < forbiddenMods.size(); i++) {
            // Rows 0 to 5 show names, and row 6 shows how many are left instead. For example, 9
            // mods show six names and then "...и ещё 3 модов".
            if (i >= 6) {
                WikiRenderHelper.drawString(graphics, this.field_22793,
                        "  §7...и ещё " + (forbiddenMods.size() - 6) + " модов", guiLeft + 12, startY + i * 12, 0x888888, false);
                break;
            }
            String modName = forbiddenMods.get(i);
            // Names wider than 288 px are cut to 278 px before "..." is appended. The 10 px gap
            // leaves room for the dots.
            if (this.field_22793.method_1727(modName) > GUI_WIDTH - 32) {
                modName = this.field_22793.method_27523(modName, GUI_WIDTH - 42) + "...";
            }
            WikiRenderHelper.drawString(graphics, this.field_22793, "§c• §f" + modName, guiLeft + 12, startY + i * 12, 0xFFFFFF, false);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Игнорируем Escape — возвращаться некуда
        if (event.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            // Returning true marks Escape as handled, so the base class never receives it.
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25422() {
        return false; // Escape не закрывает экран
    }

    @Override
    public void method_25419() {
        // Намеренно пусто: сам экран никуда не возвращает.
    }
}
