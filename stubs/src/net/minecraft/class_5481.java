// Stand-in for Minecraft's OrderedText (class_5481): text ready to draw.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    /**
     * Minecraft's OrderedText has no asString; it visits styled characters instead.
     */
    String asString();
}
