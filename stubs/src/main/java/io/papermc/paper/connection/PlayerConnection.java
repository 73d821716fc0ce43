// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.kyori.adventure.text.Component;

public interface PlayerConnection {
    void disconnect(Component component);

    boolean isConnected();

    SocketAddress getAddress();

    InetSocketAddress getClientAddress();
}
