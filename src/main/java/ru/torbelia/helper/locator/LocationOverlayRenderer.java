package ru.torbelia.helper.locator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Следит за перемещением игрока по зонам и показывает тосты (системные уведомления).
 *
 * <ul>
 *   <li><b>Вход</b>: "Добро пожаловать!" + название зоны</li>
 *   <li><b>Выход</b>: "Вы покинули" + название зоны</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class LocationOverlayRenderer {

    /** Текущая зона игрока. null = снаружи всех зон. */
    private static LocationZone currentZone = null;

    /** Вызвать при инициализации мода. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Clearing the zone here means rejoining inside a zone shows the entry toast again.
            // Leaving the world shows no exit toast.
            if (client.field_1724 == null) { currentZone = null; return; } // вне мира: зоны нет

            double px = client.field_1724.method_23317();
            double pz = client.field_1724.method_23321();
            LocationZone zone = LocationManager.getInstance().getZone(px, pz);

            // This is a reference comparison. getZone() returns instances from the same list, so
            // staying in a zone gives the same object.
            if (zone == currentZone) return; // зона не изменилась

            LocationZone oldZone = currentZone;
            currentZone = zone;

            // Moving straight from one zone into another shows only the entry toast of the new
            // zone. No exit toast is shown for the old one.
            if (zone != null) {
                // Вошли в зону — показываем тост
                client.method_1566().method_1999(new ZoneToast(zone.name, true));
            } else if (oldZone != null) {
                // Вышли из зоны — показываем тост
                client.method_1566().method_1999(new ZoneToast(oldZone.name, false));
            }
        });
    }
}
