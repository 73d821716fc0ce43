// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.event.connection.configuration;

import io.papermc.paper.connection.PlayerConfigurationConnection;

import org.bukkit.event.Event;

/** Fired off the main thread when a client enters the configuration phase. */
public class AsyncPlayerConnectionConfigureEvent extends Event {
    private final PlayerConfigurationConnection connection;

    public AsyncPlayerConnectionConfigureEvent(PlayerConfigurationConnection connection) {
        this.connection = connection;
    }

    public PlayerConfigurationConnection getConnection() {
        return connection;
    }
}
