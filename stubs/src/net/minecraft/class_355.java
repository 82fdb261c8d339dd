// Stand-in for Minecraft's PlayerListHud (class_355): the tab list, with the header and footer the server sends.
package net.minecraft;

public class class_355 {
    private class_2561 header;
    private class_2561 footer;

    public void setHeader(class_2561 header) {
        this.header = header;
    }
}
