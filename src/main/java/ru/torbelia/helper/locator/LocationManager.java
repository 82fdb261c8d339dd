package ru.torbelia.helper.locator;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5321;

/**
 * Хранит все зоны присутствия и определяет по координатам,
 * в какой зоне находится игрок (или возвращает null).
 *
 * <p>Проверка идёт слева направо по списку — первая подходящая зона побеждает.
 * Чтобы расставить приоритеты, добавляйте более специфичные зоны ВЫШЕ общих.</p>
 */
@Environment(EnvType.CLIENT)
public class LocationManager {

    /**
     * The instance is built eagerly, so the zone list is filled once, before any call to
     * getInstance(). Only add() changes it, and add() is reached only from registerZones().
     */
    private static final LocationManager INSTANCE = new LocationManager();

    private final List<LocationZone> zones = new ArrayList<>();

    private LocationManager() {
        registerZones();
    }

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // РЕГИСТРАЦИЯ ЗОН
    // ─────────────────────────────────────────────────────────────────────────

    // Кеш определённого порта мира (обновляем раз в N мс)
    private static volatile int cachedWorldPort = 0;
    /**
     * Starts at 0, so the first getZone() call always runs detection instead of using the cached
     * port.
     */
    private static volatile long cachedWorldPortTime = 0;
    private static final long WORLD_PORT_CACHE_MS = 1000; // 1 сек

    private void registerZones() {
        // Зоны по мирам: 5315, 5316, 5317
        add("Добро пожаловать", "Спавн",              -42, -37,    19,   41,  5315, "overworld");
        add("Добро пожаловать", "Торговая зона",       132, -68,   258,   62,  5315, "overworld");
        add("Добро пожаловать", "Библиотека",          306, -107,  335, -41,  5315, "overworld");
        add("Добро пожаловать", "Бункер",              315, 39,    348,  70,  5315, "overworld");
        add("Добро пожаловать", "Карточная",           270,  113,  300,  133,  5315, "overworld");
        add("Добро пожаловать", "Мафия",               230,  129,  264,  158,  5315, "overworld");
        add("Добро пожаловать", "Гильдии",             103,  116,  162,  155,  5315, "overworld");
        add("Добро пожаловать", "Скупка",               44,   68,    79,  102,  5315, "overworld");
    add("Добро пожаловать", "Галлерея",          75, -118,  106, -87,  5315, "overworld");
    add("Добро пожаловать", "Сцена",            166, -173,  226, -122,  5315, "overworld");
    add("Добро пожаловать", "Церковь",          290, -223,  350, -139,  5315, "overworld");
    // This zone overlaps Spawn's coordinates but uses a different port. Only one of them can match
    // at a time.
    add("Добро пожаловать", "Фермы",            -100, -100,  100,  100,  5316, "overworld");
    add("Добро пожаловать", "Арты",             -50, -50,   50,   50,  5317, "overworld");
    }

    /** С полем окружения. */
    private void add(String greeting, String name, int x1, int z1, int x2, int z2, int serverPort, String dimension) {
        zones.add(new LocationZone(greeting, name, x1, z1, x2, z2, serverPort, dimension));
    }

    /** Без окружения (any). */
    private void add(String greeting, String name, int x1, int z1, int x2, int z2, int serverPort) {
        zones.add(new LocationZone(greeting, name, x1, z1, x2, z2, serverPort, "any"));
    }

    /** Без ограничения по серверу И без окружения. */
    private void add(String greeting, String name, int x1, int z1, int x2, int z2) {
        zones.add(new LocationZone(greeting, name, x1, z1, x2, z2, 0, "any"));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ОПРЕДЕЛЕНИЕ СЕРВЕРА
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Возвращает порт текущего подключения.
     * Пытается try-cast до InetSocketAddress для надёжного получения порта.
     */
    public static int getCurrentServerPort() {
        class_310 mc = class_310.method_1551();

        // Способ 1: try-cast до InetSocketAddress — даёт точный remote-порт
        if (mc != null && mc.method_1562() != null &&
            mc.method_1562().method_48296() != null) {
            // Only an InetSocketAddress carries a port. Any other address type falls through to
            // the server-entry text.
            SocketAddress address = mc.method_1562().method_48296().method_10755();
            if (address instanceof InetSocketAddress inetAddr) {
                return inetAddr.getPort();
            }
        }

        // Способ 2: адрес записи сервера — "host:port", default 25565
        if (mc != null && mc.method_1558() != null && mc.method_1558().field_3761 != null) {
            String addr = mc.method_1558().field_3761;
            // The port is the text after the first colon, for example "host:5316" gives 5316. Text
            // that does not parse as an integer falls through to 25565.
            int colon = addr.indexOf(':');
            if (colon != -1) {
                try {
                    return Integer.parseInt(addr.substring(colon + 1).trim());
                } catch (NumberFormatException ignored) {}
            }
            return 25565; // дефолтный порт если не указан
        }
        // 0 means neither source was available. getZone() then matches only zones with serverPort
        // 0.
        return 0;
    }

    /**
     * Определяет "мир" сервера по текстовым полям Tab-списка (header/footer).
     * Возвращает порт: 5315, 5316, 5317 или 0 (неизвестно).
     */
    public static int detectServerWorldFromTab() {
        class_310 mc = class_310.method_1551();
        // Missing client objects give 0, which makes getZone() fall back to the connection port.
        if (mc == null || mc.field_1705 == null || mc.field_1705.method_1750() == null) return 0;

        // Any reflection failure also yields 0, so it is treated the same as "no keyword found".
        try {
            Object tabList = mc.field_1705.method_1750();

            // Java does not specify the order of getDeclaredFields(). The first text field
            // containing any keyword decides the result.
            for (Field f : tabList.getClass().getDeclaredFields()) {
                if (class_2561.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object val = f.get(tabList);
                    if (val != null) {
                        String text = ((class_2561) val).getString().toLowerCase();
                        // The text is lowercased first, so keywords must be lowercase. Groups are
                        // tested in the order 5315, 5316, 5317, so a text matching several groups
                        // gets the earlier port.
                        if (text.contains("построек") || text.contains("постр") || text.contains("поᴄᴛᴘоᴇᴋ"))
                            return 5315;
                        else if (text.contains("ферм") || text.contains("ɸᴇᴘм") || text.contains("ɸᴇᴘ"))
                            return 5316;
                        else if (text.contains("артов") || text.contains("арт") || text.contains("ᴀᴘᴛᴏв") || text.contains("ᴀᴘᴛᴏᴠ"))
                            return 5317;
                    }
                }
            }
        } catch (Exception e) {
            // тихо
        }
        return 0; // неизвестно
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ПОИСК
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Возвращает первую зону, которой принадлежат переданные координаты,
     * с учётом текущего измерения игрока и
     * текущего порта сервера.
     *
     * @param x координата X игрока
     * @param z координата Z игрока
     * @return найденная зона или {@code null}
     */
    public LocationZone getZone(double x, double z) {
        class_310 mc = class_310.method_1551();
        class_5321<class_1937> currentDim =
            (mc != null && mc.field_1724 != null)
                ? mc.field_1724.method_73183().method_27983()
                : class_1937.field_25179;

        // Возвращаем закэшированный порт мира (обновляем раз в 1 сек)
        long now = System.currentTimeMillis();
        // Detection runs at most once per WORLD_PORT_CACHE_MS. The tab list is read by reflection,
        // so it is not scanned on every call.
        if (now - cachedWorldPortTime >= WORLD_PORT_CACHE_MS) {
            // Сначала мир по Tab-списку
            int detected = detectServerWorldFromTab();
            // Fallback: порт подключения
            if (detected == 0) detected = getCurrentServerPort();
            // getCurrentServerPort() returns 25565 for an address without a port, and that case is
            // mapped to world 5315. A real connection on port 25565 is mapped the same way.
            if (detected == 25565) detected = 5315; // дефолтный порт без указания = 5315
            cachedWorldPort = detected;
            cachedWorldPortTime = now;
        }
        int currentPort = cachedWorldPort;

        for (LocationZone zone : zones) {
            // serverPort 0 matches any port. When currentPort is 0, every zone registered above is
            // skipped because each has a nonzero port.
            if (zone.serverPort != 0 && zone.serverPort != currentPort) continue;
            if (!zone.matchesDimension(currentDim)) continue;
            if (zone.contains(x, z)) return zone;
        }
        return null;
    }
}
