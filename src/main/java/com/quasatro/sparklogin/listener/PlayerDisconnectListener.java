package com.quasatro.sparklogin.listener;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;
import com.quasatro.sparklogin.SparkLoginPlugin;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Forgets a client's authentication state when its connection closes, in any phase.
 */
public class PlayerDisconnectListener implements Listener {

    private final SparkLoginPlugin plugin;

    public PlayerDisconnectListener(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onConnectionClose(PlayerConnectionCloseEvent event) {
        // This event also fires for clients that close during the configuration phase, before
        // PlayerJoinEvent.
        UUID uuid = event.getPlayerUniqueId();
        // Cancelling releases a configure thread still waiting on this client's dialog.
        plugin.cancelPendingAuth(uuid);
        // The remaining steps each clear one record of this UUID. They are harmless when no record
        // exists.
        plugin.deregisterActiveJoinConnection(uuid);
        plugin.getPostJoinAuthManager().removePending(uuid);
        plugin.clearPreJoinHandled(uuid);
        // Clearing the count here means each new connection starts again from zero failures.
        plugin.getAuthService().resetAttempts(uuid);
    }
}
