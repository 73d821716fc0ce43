package com.quasatro.sparklogin.listener;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.database.model.Account;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Holds connections in the configuration phase, before the player joins, until they authenticate through a dialog.
 */
public class ConnectionConfigureListener implements Listener {

    /**
     * Shared plugin state: pending-auth futures, the active join connection registry, services and
     * config.
     */
    private final SparkLoginPlugin plugin;

    public ConnectionConfigureListener(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * This event runs off the main thread, so the blocking join() and get() calls below hold only
     * this connection's configuration phase. The player does not enter the game until
     * completeReconfiguration() is called.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerConnectionConfigure(AsyncPlayerConnectionConfigureEvent event) {
        PlayerConfigurationConnection connection = event.getConnection();
        // A missing connection, profile, UUID or name leaves the event untouched and registers no
        // state for the player.
        if (connection == null) return;

        PlayerProfile profile = connection.getProfile();
        if (profile == null) return;

        UUID uuid = profile.getId();
        String name = profile.getName();
        if (uuid == null || name == null) return;

        Audience audience = connection.getAudience();

        // Fetch connecting IP (used for the per-IP account limit and session validation)
        String ip = resolveIp(connection);

        // Clear any previous login attempts
        plugin.getAuthService().resetAttempts(uuid);

        // 1. Register player in the active join connection list
        plugin.registerActiveJoinConnection(uuid, connection, audience);

        // Mark player as handled in the pre-join phase so the post-join fallback won't try to duplicate the dialog
        plugin.markPreJoinHandled(uuid);

        // 2. Query database for the player's account
        Account account;
        try {
            // This blocks until the lookup finishes. Any failure disconnects the player and
            // removes the registry entry added above, so no stale connection remains.
            account = plugin.getAccountDAO().getAccount(uuid).join();
        } catch (Exception e) {
            plugin.getLogger().severe("Exception processing pre-join configs for " + name + ": " + e.getMessage());
            connection.disconnect(Component.text("A database connection error occurred. Please try reconnecting."));
            plugin.deregisterActiveJoinConnection(uuid);
            return;
        }

        // Safety check: Verify that the connection did not close during the lookup
        if (!connection.isConnected()) {
            // If the client left during the lookup, forget its registry entry and pre-join mark and
            // return without showing a dialog.
            plugin.deregisterActiveJoinConnection(uuid);
            plugin.clearPreJoinHandled(uuid);
            return;
        }

        if (account == null) {
            // ------------------------------------------------------------------
            // CASE 1: NEW PLAYER (Show Registration Dialog)
            // ------------------------------------------------------------------
            // Enforce per-IP account limit before showing the registration dialog
            int maxAccounts = plugin.getConfig().getInt("registration.max-accounts-per-ip", 3);
            // A limit of 0 or less turns the per-IP check off. The check is also skipped when no
            // IP could be resolved. With the default of 3, a fourth registration from one address
            // is refused, because existing reaches 3.
            if (maxAccounts > 0 && ip != null) {
                try {
                    int existing = plugin.getAccountDAO().countAccountsForIp(ip).join();
                    if (existing >= maxAccounts) {
                        boolean kick = plugin.getConfig().getBoolean("registration.kick-on-limit", true);
                        Component limitMsg = plugin.getMessages().getComponent(
                                "register.error.ip-limit",
                                "<red>Too many accounts are registered from your IP address. Registration is disabled for this IP.</red>");
                        // When kick-on-limit is false the player is messaged instead. Any pending
                        // auth for the UUID is completed as failed, and the player joins without
                        // the pre-join mark, so the post-join fallback holds them as pending.
                        if (kick) {
                            connection.disconnect(limitMsg);
                        } else {
                            audience.sendMessage(limitMsg);
                            plugin.completePendingAuth(uuid, false);
                            plugin.clearPreJoinHandled(uuid);
                            connection.completeReconfiguration();
                        }
                        plugin.deregisterActiveJoinConnection(uuid);
                        return;
                    }
                } catch (Exception e) {
                    // If the count query fails, registration is allowed rather than blocked.
                    plugin.getLogger().warning("Could not check IP limit for " + name + ", proceeding with registration.");
                }
            }
            showDialogAndBlock(connection, audience, uuid, plugin.getDialogFactory().buildRegisterDialog(name));
        } else if (account.isRequiresRegistration()) {
            // ------------------------------------------------------------------
            // CASE 2: ACCOUNT REQUIRES REGISTRATION (Show Account Reset Warning Dialog)
            // ------------------------------------------------------------------
            showDialogAndBlock(connection, audience, uuid, plugin.getDialogFactory().buildAccountResetDialog(name));
        } else {
            // ------------------------------------------------------------------
            // CASE 3: EXISTING PLAYER — try session restoration first
            // ------------------------------------------------------------------
            boolean restored = false;

            // A valid session is not enough on its own. When the IP-change rule is on, a different
            // address forces the login dialog. The addresses are compared only when both the
            // stored and current IPs are known, so a null on either side keeps the session.
            if (plugin.getSessionManager().isSessionValid(account)) {
                // Check IP change condition
                boolean ipChanged = false;
                if (plugin.getConfig().getBoolean("security.require-login-on-ip-change", true)) {
                    String lastIp = account.getLastLoginIp();
                    if (lastIp != null && ip != null && !ip.equals(lastIp)) {
                        ipChanged = true;
                    }
                }

                if (!ipChanged) {
                    restored = true;
                    // Auto-login: update last-login stats and issue a fresh session token
                    plugin.getAccountDAO().updateLastLogin(uuid, System.currentTimeMillis(), ip);
                    try {
                        plugin.getSessionManager().createSession(uuid).join();
                    } catch (Exception e) {
                        plugin.getLogger().severe("Exception restoring the session of " + name + ": " + e.getMessage());
                        connection.disconnect(Component.text("A database connection error occurred. Please try reconnecting."));
                        plugin.deregisterActiveJoinConnection(uuid);
                        return;
                    }
                    // Notify player without showing a dialog
                    Component restoredMsg = plugin.getMessages().getComponent(
                            "session.restored",
                            "<green>Your login session was restored automatically. Welcome back!</green>");
                    audience.sendMessage(restoredMsg);
                    // Release the connection — player enters the game normally
                    plugin.getAuthService().resetAttempts(uuid);
                    plugin.deregisterActiveJoinConnection(uuid);
                    // Registry cleanup and attempt reset happen before release, because no dialog
                    // or pending future exists on this path.
                    connection.completeReconfiguration();
                }
            }

            if (!restored) {
                showDialogAndBlock(connection, audience, uuid, plugin.getDialogFactory().buildLoginDialog(name));
            }
        }
    }

    /**
     * Shows a dialog to the player and blocks the connection thread.
     * Handles timeout and completes or disconnects as appropriate.
     */
    private void showDialogAndBlock(
            PlayerConfigurationConnection connection, Audience audience, UUID uuid, Dialog dialog) {
        // The dialog is shown first, then the future is registered. The dialog handlers complete
        // this future through completePendingAuth.
        audience.showDialog(dialog);

        CompletableFuture<Boolean> authFuture = plugin.createPendingAuth(uuid);

        boolean authenticated;
        try {
            // Waits for at most five minutes. A timeout, interruption or failed future is treated
            // as a failed authentication.
            authenticated = authFuture.get(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            authenticated = false;
        } finally {
            // Cleanup runs on every outcome, so a late click after a timeout finds no pending
            // future or registry entry.
            plugin.cancelPendingAuth(uuid);
            plugin.deregisterActiveJoinConnection(uuid);
        }

        // The connection is checked again because the client may have left while waiting. Neither
        // completing nor disconnecting a closed connection is attempted.
        if (authenticated && connection.isConnected()) {
            connection.completeReconfiguration();
        } else if (connection.isConnected()) {
            connection.disconnect(Component.text("Authentication failed or timed out."));
        }
    }

    /**
     * Prefers the client address and falls back to the raw socket address. Returns null if neither
     * yields an InetSocketAddress with a resolved address, and callers skip their IP checks on
     * null.
     */
    private String resolveIp(PlayerConfigurationConnection connection) {
        try {
            InetSocketAddress addr = connection.getClientAddress();
            if (addr != null && addr.getAddress() != null) {
                return addr.getAddress().getHostAddress();
            }
        } catch (Exception ignored) {
        }
        try {
            SocketAddress raw = connection.getAddress();
            if (raw instanceof InetSocketAddress isa && isa.getAddress() != null) {
                return isa.getAddress().getHostAddress();
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
