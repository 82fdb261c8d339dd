// Stand-in for Minecraft's ClientConnection (class_2535): knows the remote address.
package net.minecraft;

import java.net.SocketAddress;

public class class_2535 {
    private final SocketAddress remote;

    public class_2535(SocketAddress remote) {
        this.remote = remote;
    }

    /** getAddress: the remote SocketAddress */
    public SocketAddress method_10755() {
        return remote;
    }
}
