package ru.torbelia.helper.locator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

/**
 * Одна именованная область присутствия на карте.
 *
 * <p>Графически: Minecraft Z увеличивается на юг (вниз),
 * X увеличивается на восток (вправо).</p>
 *
 * <pre>
 *   (x1,z1) ──────── top edge
 *       │                │
 *  left edge          right edge
 *       │                │
 *   bottom edge ──── (x2,z2)
 * </pre>
 */
@Environment(EnvType.CLIENT)
public class LocationZone {

    /** Приветствие для зоны. */
    public final String greeting;

    /** Отображаемое название зоны. */
    public final String name;

    /** Левый угол: минимальный X. */
    public final int x1;
    /** Верхний угол: минимальный Z (север). */
    public final int z1;
    /** Правый угол: максимальный X. */
    public final int x2;
    /** Нижний угол: максимальный Z (юг). */
    public final int z2;

    /**
     * Порт (мир) сервера, на котором действует зона.
     * 0 = любой сервер.
     */
    public final int serverPort;

    /**
     * Окружение для этой зоны.
     * "overworld", "nether", "end" (и их варианты) или "any".
     * По умолчанию "any" — зона действует в любом окружении.
     */
    public final String dimension;

    public LocationZone(String greeting, String name, int x1, int z1, int x2, int z2, int serverPort, String dimension) {
        this.greeting = greeting;
        this.name     = name;
        // Corners are normalised, so they may be passed in any order. For example, (10, 5, -3, 8)
        // becomes x -3..10 and z 5..8.
        this.x1       = Math.min(x1, x2);
        this.z1       = Math.min(z1, z2);
        this.x2       = Math.max(x1, x2);
        this.z2       = Math.max(z1, z2);
        this.serverPort = serverPort;
        // Lowercasing and trimming let "Overworld " match. A null dimension becomes "any".
        this.dimension  = dimension != null ? dimension.toLowerCase().trim() : "any";
    }

    /** Без окружения (any). */
    public LocationZone(String greeting, String name, int x1, int z1, int x2, int z2, int serverPort) {
        this(greeting, name, x1, z1, x2, z2, serverPort, "any");
    }

    /** Без ограничения по серверу И без окружения. */
    public LocationZone(String greeting, String name, int x1, int z1, int x2, int z2) {
        this(greeting, name, x1, z1, x2, z2, 0, "any");
    }

    /**
     * Проверяет, подходит ли текущее окружение игрока для этой зоны.
     *
     * @param currentDim текущее измерение игрока
     * @return true если окружение подходит или "any"
     */
    public boolean matchesDimension(class_5321<class_1937> currentDim) {
        if (dimension.equals("any")) return true;
        // Keys are compared by reference with the three constants. Any other dimension matches
        // only a zone set to "any".
        if (currentDim == class_1937.field_25179) return dimension.equals("overworld") || dimension.equals("overworlds");
        if (currentDim == class_1937.field_25180) return dimension.equals("nether") || dimension.equals("nethers") || dimension.equals("hell");
        if (currentDim == class_1937.field_25181) return dimension.equals("end") || dimension.equals("ends") || dimension.equals("the_end");
        return false;
    }

    /**
     * @return {@code true}, если позиция (x, z) находится в пределах этой зоны.
     */
    public boolean contains(double x, double z) {
        // Bounds are inclusive, but coordinates are doubles. With x2 = 19, a player at x = 19.0 is
        // inside, while one at x = 19.5 is outside.
        return x >= x1 && x <= x2 && z >= z1 && z <= z2;
    }
}
