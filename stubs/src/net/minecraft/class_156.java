// Stand-in for Minecraft's Util (class_156): the operating system, which opens links in the browser.
// No browser here: opening prints the link.
package net.minecraft;

import java.net.URI;

public final class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {}

    /** getOperatingSystem */
    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    /** Util.OperatingSystem */
    public static final class class_158 {
        /** open(URI) */
        public void method_673(URI uri) {
            System.out.println("Opening in browser: " + uri);
        }
    }
}
