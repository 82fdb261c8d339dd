/*
 * Draws a notice with a background sprite, an item icon and two text lines, all fixed when it is
 * built from a zone name and an entering flag; LocationOverlayRenderer creates one when the player
 * enters or leaves a zone. Its visibility starts at field_2210, method_61989 switches it after a
 * scaled display time, and method_61988 reports it.
 */
package ru.torbelia.helper.locator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;

/**
 * Системный тост-уведомление о входе/выходе из зоны.
 *
 * <p>Использует ванильный спрайт advancement-плашки;
 * вход и выход различаются заголовком и иконкой.</p>
 */
@Environment(EnvType.CLIENT)
public class ZoneToast implements class_368 {

    private static final class_2960 TOAST_SPRITE =
        class_2960.method_60656("toast/advancement");
    private static final long DISPLAY_MS = 5_000L;

    private final String header;
    private final String zoneName;
    private final class_1799 icon;

    /**
     * Shared by method_61989, which changes it once, and method_61988, which reads it; nothing
     * sets it back.
     */
    private class_368.class_369 wantedVisibility = class_368.class_369.field_2210;

    /**
     * @param zoneName  название зоны
     * @param entering  true = вход, false = выход
     */
    public ZoneToast(String zoneName, boolean entering) {
        // The header and the icon item are both chosen by entering, so the entry and exit toasts
        // differ only in those and in zoneName.
        this.header   = entering ? "Добро пожаловать!" : "Вы покинули";
        this.zoneName = zoneName;
        this.icon     = new class_1799(
            entering ? class_1802.field_8204 : class_1802.field_8251
        );
    }

    @Override
    public class_368.class_369 method_61988() {
        return wantedVisibility;
    }

    @Override
    public void method_61989(class_374 toastManager, long timeSinceLastVisible) {
        // The limit is DISPLAY_MS times the manager's method_48221 factor, truncated to long; a
        // factor of 1.5 gives 7500 ms.
        if (timeSinceLastVisible >= (long)(DISPLAY_MS * toastManager.method_48221())) {
            wantedVisibility = class_368.class_369.field_2209;
        }
    }

    /**
     * The sprite fills the toast's own size; the text colours carry full alpha in their high byte.
     */
    @Override
    public void method_1986(class_332 ctx, class_327 textRenderer, long timeSinceLastVisible) {
        // Фон плашки (ванильный спрайт)
        ctx.method_52706(
            class_10799.field_56883,
            TOAST_SPRITE,
            0, 0,
            method_29049(), method_29050()
        );

        // Иконка
        ctx.method_51445(icon, 8, 8);

        // Заголовок (жёлтый)
        ctx.method_51433(textRenderer, header,   30, 7,  0xFFFFFF55, false);
        // Название зоны (белый)
        ctx.method_51433(textRenderer, zoneName, 30, 18, 0xFFFFFFFF, false);
    }
}
