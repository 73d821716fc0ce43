// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package com.destroystokyo.paper.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/** Fired when a client's connection closes, in any phase. */
public class PlayerConnectionCloseEvent extends Event {
    private final UUID playerUniqueId;

    public PlayerConnectionCloseEvent(UUID playerUniqueId) {
        this.playerUniqueId = playerUniqueId;
    }

    public UUID getPlayerUniqueId() {
        return playerUniqueId;
    }
}
