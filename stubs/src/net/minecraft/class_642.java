// Stand-in for Minecraft's ServerInfo (class_642): a server entry.
package net.minecraft;

public class class_642 {
    public String name;
    /** The address, "host[:port]". */
    public String field_3761;

    public class_642(String name, String address) {
        this.name = name;
        this.field_3761 = address;
    }
}
