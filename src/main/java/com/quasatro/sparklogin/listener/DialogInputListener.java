/*
 * Routes dialog button clicks in the sparklogin key namespace to cancel, reset, login and
 * registration handling, split by whether the click comes from a configuration-phase connection or
 * an in-game player. Pre-join handlers reply through the connection's audience and finish by
 * deregistering the join connection and completing the pending auth that
 * ConnectionConfigureListener blocks on: true lets that wait complete reconfiguration, false makes
 * it disconnect. Post-join handlers act only for players the post-join auth manager holds as
 * pending, and finish by unlocking or kicking them. Both paths verify or register through the auth
 * service and then create a session in one composed future chain, whose exceptionally stage
 * handles any database failure.
 */
package com.quasatro.sparklogin.listener;

import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.dialog.DialogFactory;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Processes custom submit button triggers inside response client dialogs.
 * Handles behavior for configuration (pre-join) and in-game (post-join) submissions.
 */
public class DialogInputListener implements Listener {

    /**
     * Shared plugin handle that every handler uses to reach the DAO, auth, session, dialog,
     * message and configuration services.
     */
    private final SparkLoginPlugin plugin;

    public DialogInputListener(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerCustomClick(PlayerCustomClickEvent event) {
        Key clickId = event.getIdentifier();
        // A null identifier or any namespace other than sparklogin returns at once, so clicks from
        // unrelated dialogs are ignored here.
        if (clickId == null || !clickId.namespace().equals("sparklogin")) {
            return;
        }

        // The connection type picks the phase: a configuration connection means the player has not
        // joined yet, and a game connection means they are in game. Any other connection type
        // matches neither branch and nothing happens.
        if (event.getCommonConnection() instanceof PlayerConfigurationConnection connection) {
            // --- PRE-JOIN stage logic (within configuration connection) ---
            UUID uuid = connection.getProfile().getId();
            String playerName = connection.getProfile().getName();
            // Without both an id and a name there is no key for the pending auth and no name for
            // the rebuilt dialogs, so the click is dropped.
            if (uuid == null || playerName == null) return;

            DialogResponseView responseView = event.getDialogResponseView();
            Audience audience = connection.getAudience();

            // Handle Cancel Buttons
            if (DialogFactory.LOGIN_CANCEL.equals(clickId) || DialogFactory.REGISTER_CANCEL.equals(clickId)) {
                // After this message the pending auth is completed as false, so showDialogAndBlock
                // sees a failed result and, if the client is still connected, disconnects it with
                // its own failure text.
                audience.sendMessage(plugin.getMessages().getComponent("general.canceled", "<red>Authentication process canceled. Connection terminated.</red>"));
                plugin.deregisterActiveJoinConnection(uuid);
                plugin.completePendingAuth(uuid, false);
                return;
            }

            // Handle Reset "Continue" button
            if (DialogFactory.RESET_CONTINUE.equals(clickId)) {
                // Only the dialog is swapped for registration; the pending auth stays open, so the
                // blocked configuration wait keeps running under its original five-minute limit.
                audience.showDialog(plugin.getDialogFactory().buildRegisterDialog(playerName));
                return;
            }

            // Handle Login Submit
            if (DialogFactory.LOGIN_SUBMIT.equals(clickId)) {
                // Click ids in the namespace that match none of the four checks fall through and
                // get no response.
                handleLoginSubmit(connection, audience, responseView, uuid, playerName);
                return;
            }

            // Handle Registration Submit
            if (DialogFactory.REGISTER_SUBMIT.equals(clickId)) {
                handleRegisterSubmit(connection, audience, responseView, uuid, playerName);
                return;
            }

        } else if (event.getCommonConnection() instanceof PlayerGameConnection gameConnection) {
            // --- POST-JOIN stage logic (in-game player) ---
            Player player = gameConnection.getPlayer();
            // A game connection without a player object cannot be unlocked or kicked, so the click
            // is dropped.
            if (player == null) return;
            UUID uuid = player.getUniqueId();
            String playerName = player.getName();

            // Only process events if the player is pending post-join authentication
            if (!plugin.getPostJoinAuthManager().isPending(uuid)) {
                // Players not held as pending, such as those already unlocked, get no response, so
                // a stale dialog cannot run login or registration again.
                return;
            }

            DialogResponseView responseView = event.getDialogResponseView();

            // Handle Cancel Buttons
            if (DialogFactory.LOGIN_CANCEL.equals(clickId) || DialogFactory.REGISTER_CANCEL.equals(clickId)) {
                // The pending mark is removed before the kick, the same order every post-join kick
                // path in this listener uses.
                plugin.getPostJoinAuthManager().removePending(uuid);
                player.kick(plugin.getMessages().getComponent("general.canceled", "<red>Authentication process canceled. Connection terminated.</red>"));
                return;
            }

            // Handle Reset "Continue" button
            if (DialogFactory.RESET_CONTINUE.equals(clickId)) {
                // As in the pre-join branch, this only swaps dialogs; the player stays pending
                // until a registration submit unlocks them.
                player.showDialog(plugin.getDialogFactory().buildRegisterDialog(playerName));
                return;
            }

            // Handle Login Submit
            if (DialogFactory.LOGIN_SUBMIT.equals(clickId)) {
                handlePostJoinLoginSubmit(player, responseView, uuid, playerName);
                return;
            }

            // Handle Registration Submit
            if (DialogFactory.REGISTER_SUBMIT.equals(clickId)) {
                handlePostJoinRegisterSubmit(player, responseView, uuid, playerName);
                return;
            }
        }
    }

    private String resolvePlayerIp(Player player) {
        try {
            // Returns null when the socket address or its inner InetAddress is null, and also when
            // any exception is thrown, so callers may pass a null IP on to updateLastLogin or
            // registerNewAccount.
            return player.getAddress() == null || player.getAddress().getAddress() == null
                    ? null : player.getAddress().getAddress().getHostAddress();
        } catch (Exception ignored) { return null; }
    }

    // =========================================================================
    // POST-JOIN Handlers (in-game player)
    // =========================================================================

    private void handlePostJoinLoginSubmit(Player player, DialogResponseView responseView, UUID uuid, String playerName) {
        // A missing response view is treated like an empty password; no database access has
        // happened yet, so the login dialog is re-shown straight away.
        String password = responseView == null ? null : responseView.getText("password");
        if (password == null || password.isEmpty()) {
            player.sendMessage(Component.text("Password input cannot be empty."));
            player.showDialog(plugin.getDialogFactory().buildLoginDialog(playerName));
            return;
        }

        // The DB callbacks may run off the main thread. Player-facing state changes such as
        // unlock, kick and dialogs are therefore scheduled with runTask.
        // Every stage is composed into this chain, so a failure in any of them reaches exceptionally.
        plugin.getAccountDAO().getAccount(uuid).thenCompose(account -> {
            // The player may have quit during the lookup; completing with null ends the chain
            // without touching them.
            if (!player.isOnline()) return CompletableFuture.completedFuture(null);

            if (account == null) {
                // With no account on record, the player is offered registration instead. The
                // dialog goes through runTask because this callback may run off the main thread.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.showDialog(plugin.getDialogFactory().buildRegisterDialog(playerName)));
                return CompletableFuture.completedFuture(null);
            }

            // Returning the composed verifyPassword future keeps any failure it raises inside the
            // chain, so it still reaches exceptionally.
            return plugin.getAuthService().verifyPassword(password, account).thenCompose(matches -> {
                if (!player.isOnline()) return CompletableFuture.completedFuture(null);

                if (matches) {
                    // Success runs in order: reset attempts, record login time and IP, upgrade the
                    // hash, then create the session. createSession starts only after
                    // autoUpgradeHash completes, and the unlock only after the session exists.
                    plugin.getAuthService().resetAttempts(uuid);
                    String ip = resolvePlayerIp(player);
                    plugin.getAccountDAO().updateLastLogin(uuid, System.currentTimeMillis(), ip);
                    return plugin.getAuthService().autoUpgradeHash(account, password)
                            .thenCompose(v -> plugin.getSessionManager().createSession(uuid)).thenAccept(token -> {
                                // A second online check, since the player can leave while the hash
                                // upgrade and session creation are running.
                                if (!player.isOnline()) return;
                                plugin.getServer().getScheduler().runTask(plugin, () -> {
                                    plugin.getPostJoinAuthManager().unlock(player);
                                    player.sendMessage(plugin.getMessages().getComponent(
                                            "login.status.success",
                                            "<green>Successfully authenticated. Welcome to the server!</green>"));
                                });
                            });
                } else {
                    // incrementAttempts returns the new count. With the default maximum of 3, the
                    // first two wrong passwords give 1/3 and 2/3 and a retry; the third gives 3
                    // and the kick.
                    int attempts = plugin.getAuthService().incrementAttempts(uuid);
                    int maxAttempts = plugin.getConfig().getInt("security.max-login-attempts", 3);

                    if (attempts >= maxAttempts) {
                        // The kick runs on the main thread and then resets the counter, so a later
                        // connection starts again from zero attempts.
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            plugin.getPostJoinAuthManager().removePending(uuid);
                            player.kick(plugin.getMessages().getComponent(
                                    "login.status.too-many-attempts",
                                    "<red>Too many incorrect login attempts! Please reconnect.</red>"));
                            plugin.getAuthService().resetAttempts(uuid);
                        });
                    } else {
                        Map<String, String> ph = new HashMap<>();
                        ph.put("attempts", String.valueOf(attempts));
                        ph.put("max_attempts", String.valueOf(maxAttempts));
                        Component errMsg = plugin.getMessages().getComponent(
                                "login.status.incorrect-password",
                                "<red>Incorrect password! ({attempts}/{max_attempts})</red>",
                                ph);

                        // The delay is in milliseconds and becomes scheduler ticks of 50 ms each:
                        // the default 1500 gives 30 ticks. Integer division truncates, so any
                        // value under 50 gives a delay of 0 ticks.
                        long delay = plugin.getConfig().getLong("security.brute-force-delay-ms", 1500L);
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            // By the time the delay ends the player may have quit or been kicked,
                            // so the retry dialog is shown only while they are online and still
                            // pending.
                            if (!player.isOnline() || !plugin.getPostJoinAuthManager().isPending(uuid)) return;
                            player.sendMessage(errMsg);
                            player.showDialog(plugin.getDialogFactory().buildLoginDialog(playerName));
                        }, delay / 50L);
                    }
                }
                return CompletableFuture.completedFuture(null);
            });
        }).exceptionally(err -> {
            // Reached by a failure in getAccount, verifyPassword, autoUpgradeHash or
            // createSession. Returning null completes the chain normally after the kick is
            // scheduled on the main thread.
            plugin.getLogger().severe("DB failure on post-join login for " + uuid + ": " + err.getMessage());
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getPostJoinAuthManager().removePending(uuid);
                player.kick(Component.text("Data loading failed. Try connecting again."));
            });
            return null;
        });
    }

    private void handlePostJoinRegisterSubmit(Player player, DialogResponseView responseView, UUID uuid, String playerName) {
        // The confirmation value is read every time but only checked when the confirmation setting
        // is on.
        String password = responseView == null ? null : responseView.getText("password");
        String confirm = responseView == null ? null : responseView.getText("confirm_password");

        if (password == null || password.isEmpty()) {
            player.sendMessage(Component.text("Password must not be blank."));
            // Unlike the empty-password path in post-join login, the dialog here is re-shown
            // through runTask.
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    player.showDialog(plugin.getDialogFactory().buildRegisterDialog(playerName)));
            return;
        }

        // The decision comes from isPasswordLengthValid. The min and max values read here, with
        // defaults 6 and 64, only fill the {min} and {max} placeholders of the message text.
        if (!plugin.getAuthService().isPasswordLengthValid(password)) {
            Map<String, String> limits = new HashMap<>();
            limits.put("min", String.valueOf(plugin.getConfig().getInt("registration.min-password-length", 6)));
            limits.put("max", String.valueOf(plugin.getConfig().getInt("registration.max-password-length", 64)));
            player.sendMessage(plugin.getMessages().getComponent(
                    "register.status.password-too-short",
                    "<red>Password too short! Min {min} characters.</red>",
                    limits));
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    player.showDialog(plugin.getDialogFactory().buildRegisterDialog(playerName)));
            return;
        }

        boolean reqConfirm = plugin.getConfig().getBoolean("registration.require-confirmation-field", true);
        // The confirmation is required by default. A missing confirm field counts as a mismatch;
        // when the setting is off, confirm is not looked at.
        if (reqConfirm && (confirm == null || !confirm.equals(password))) {
            player.sendMessage(plugin.getMessages().getComponent(
                    "register.status.passwords-dont-match",
                    "<red>Passwords do not match!</red>"));
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    player.showDialog(plugin.getDialogFactory().buildRegisterDialog(playerName)));
            return;
        }

        String ip = resolvePlayerIp(player);
        // Registration and session creation run back to back. The online check comes only after
        // the session has been created and guards the unlock alone.
        plugin.getAuthService().registerNewAccount(uuid, playerName, password, ip)
                .thenCompose(newAccount -> plugin.getSessionManager().createSession(uuid)).thenAccept(token -> {
                    if (!player.isOnline()) return;
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getPostJoinAuthManager().unlock(player);
                        player.sendMessage(plugin.getMessages().getComponent(
                                "register.status.success",
                                "<green>Registration complete! Enjoy your play!</green>"));
                    });
                })
                .exceptionally(err -> {
                    // Any failure in registerNewAccount or createSession lands here; the pending
                    // mark is removed and the player is kicked on the main thread.
                    plugin.getLogger().severe("DB registration failure for " + uuid + ": " + err.getMessage());
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getPostJoinAuthManager().removePending(uuid);
                        player.kick(Component.text("Registration failed. Try again."));
                    });
                    return null;
                });
    }

    /**
     * Prefers getClientAddress and falls back to getAddress only when the first yields no address
     * or throws. With both failing it returns null, which makes ConnectionConfigureListener skip
     * its per-IP limit and IP-change checks.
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

    private void handleLoginSubmit(PlayerConfigurationConnection connection, Audience audience,
                                   DialogResponseView responseView, UUID uuid, String playerName) {
        // A missing response view counts as an empty password, and the login dialog is rebuilt and
        // shown again at once.
        String password = responseView == null ? null : responseView.getText("password");
        if (password == null || password.isEmpty()) {
            audience.sendMessage(Component.text("Password input cannot be empty."));
            Dialog loginDialog = plugin.getDialogFactory().buildLoginDialog(playerName);
            audience.showDialog(loginDialog);
            return;
        }

        // Every stage is composed into this chain, so a failure in any of them reaches exceptionally.
        plugin.getAccountDAO().getAccount(uuid).thenCompose(account -> {
            // The client may have closed during the lookup; returning a completed null future ends
            // the chain quietly.
            if (!connection.isConnected()) return CompletableFuture.completedFuture(null);

            // No account exists, so registration is offered; the pending auth is left open and the
            // blocked configuration wait continues.
            if (account == null) {
                Dialog reg = plugin.getDialogFactory().buildRegisterDialog(playerName);
                audience.showDialog(reg);
                return CompletableFuture.completedFuture(null);
            }

            // verifyPassword is composed rather than awaited, so its failure also reaches
            // exceptionally.
            return plugin.getAuthService().verifyPassword(password, account).thenCompose(matches -> {
                if (!connection.isConnected()) return CompletableFuture.completedFuture(null);

                if (matches) {
                    // Correct password
                    plugin.getAuthService().resetAttempts(uuid);

                    // Update last login info, including the IP used for the IP-change check
                    String ip = resolveIp(connection);
                    // The IP stored here is what ConnectionConfigureListener compares on the next
                    // join when security.require-login-on-ip-change is enabled.
                    plugin.getAccountDAO().updateLastLogin(uuid, System.currentTimeMillis(), ip);

                    // Upgrade the stored password hash if needed.
                    // Then create the session token and complete.
                    return plugin.getAuthService().autoUpgradeHash(account, password)
                            .thenCompose(v -> plugin.getSessionManager().createSession(uuid)).thenAccept(token -> {
                                if (!connection.isConnected()) return;
                                Component welcome = plugin.getMessages().getComponent(
                                        "login.status.success",
                                        "<green>Successfully authenticated. Welcome to the server!</green>");
                                audience.sendMessage(welcome);
                                // Deregistering and then completing the pending auth as true
                                // releases the blocked configuration wait, which completes
                                // reconfiguration if the client is still connected.
                                plugin.deregisterActiveJoinConnection(uuid);
                                plugin.completePendingAuth(uuid, true);
                                // Greet the player one tick later if they are in game by then
                                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                                    // One tick later the player may not be in game yet; getPlayer
                                    // then returns null and the greeting is skipped.
                                    Player player = plugin.getServer().getPlayer(uuid);
                                    if (player != null && player.isOnline()) {
                                        player.sendMessage(Component.text("§aLogged In. Enjoy!"));
                                    }
                                }, 1L);
                            });
                } else {
                    // Incorrect password
                    int attempts = plugin.getAuthService().incrementAttempts(uuid);
                    // The attempt counter works as in post-join login: with the default of 3, the
                    // third wrong password disconnects.
                    int maxAttempts = plugin.getConfig().getInt("security.max-login-attempts", 3);

                    if (attempts >= maxAttempts) {
                        Component kick = plugin.getMessages().getComponent(
                                "login.status.too-many-attempts",
                                "<red>Too many incorrect login attempts! Please reconnect.</red>");
                        // Disconnecting first means the blocked wait finds the client gone and
                        // skips its own failure disconnect after the pending auth completes as
                        // false.
                        connection.disconnect(kick);
                        plugin.deregisterActiveJoinConnection(uuid);
                        plugin.completePendingAuth(uuid, false);
                        plugin.getAuthService().resetAttempts(uuid);
                    } else {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("attempts", String.valueOf(attempts));
                        placeholders.put("max_attempts", String.valueOf(maxAttempts));
                        Component errMsg = plugin.getMessages().getComponent(
                                "login.status.incorrect-password",
                                "<red>Incorrect password! Please try again ({attempts}/{max_attempts}).</red>",
                                placeholders);
                        // The message goes out at once; only the re-shown dialog waits for the
                        // delay.
                        audience.sendMessage(errMsg);

                        // Apply configurable brute-force delay before allowing retry
                        long delay = plugin.getConfig().getLong("security.brute-force-delay-ms", 1500L);
                        // Same conversion as post-join: milliseconds divided by 50 give ticks,
                        // 1500 giving 30.
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            // Only re-show the dialog if the player is still connecting
                            if (plugin.isPlayerConnecting(uuid) && connection.isConnected()) {
                                // The dialog comes back only while the player is still registered
                                // as connecting and the client is connected, so a cancel or
                                // disconnect during the delay suppresses it.
                                audience.showDialog(plugin.getDialogFactory().buildLoginDialog(playerName));
                            }
                        }, delay / 50L);
                    }
                }
                return CompletableFuture.completedFuture(null);
            });
        }).exceptionally(err -> {
            plugin.getLogger().severe("Database failure checking login for " + uuid + ": " + err.getMessage());
            // Any failure in the lookup, verification, hash upgrade or session creation
            // disconnects the client, deregisters it and completes the pending auth as false.
            connection.disconnect(Component.text("Data loading failed. Try connecting again."));
            plugin.deregisterActiveJoinConnection(uuid);
            plugin.completePendingAuth(uuid, false);
            return null;
        });
    }

    private void handleRegisterSubmit(PlayerConfigurationConnection connection, Audience audience,
                                      DialogResponseView responseView, UUID uuid, String playerName) {
        // Both fields read as null when the response view is missing, so a missing view fails the
        // blank-password check below.
        String password = responseView == null ? null : responseView.getText("password");
        String confirm = responseView == null ? null : responseView.getText("confirm_password");

        if (password == null || password.isEmpty()) {
            audience.sendMessage(Component.text("Password must not be blank."));
            Dialog regDialog = plugin.getDialogFactory().buildRegisterDialog(playerName);
            audience.showDialog(regDialog);
            return;
        }

        // As in post-join registration, isPasswordLengthValid decides; the configured min and max
        // values only fill the message placeholders.
        if (!plugin.getAuthService().isPasswordLengthValid(password)) {
            Map<String, String> limits = new HashMap<>();
            limits.put("min", String.valueOf(plugin.getConfig().getInt("registration.min-password-length", 6)));
            limits.put("max", String.valueOf(plugin.getConfig().getInt("registration.max-password-length", 64)));
            Component lenErr = plugin.getMessages().getComponent(
                    "register.status.password-too-short",
                    "<red>Your password is too short! Minimum length is {min} characters.</red>",
                    limits);
            audience.sendMessage(lenErr);
            Dialog regDialog = plugin.getDialogFactory().buildRegisterDialog(playerName);
            audience.showDialog(regDialog);
            return;
        }

        boolean reqConfirm = plugin.getConfig().getBoolean("registration.require-confirmation-field", true);
        // When confirmation is required, a missing confirm field is treated as a mismatch and the
        // register dialog is rebuilt.
        if (reqConfirm && (confirm == null || !confirm.equals(password))) {
            Component matchErr = plugin.getMessages().getComponent(
                    "register.status.passwords-dont-match",
                    "<red>Passwords do not match! Please verify your spelling.</red>");
            audience.sendMessage(matchErr);
            Dialog regDialog = plugin.getDialogFactory().buildRegisterDialog(playerName);
            audience.showDialog(regDialog);
            return;
        }

        // Validation passed, proceed with registration
        String ip = resolveIp(connection);
        // The connection check between registration and session creation skips the session if the
        // client left. The account is already stored by then.
        plugin.getAuthService().registerNewAccount(uuid, playerName, password, ip).thenCompose(newAccount -> {
            if (!connection.isConnected()) return CompletableFuture.completedFuture(null);

            // Create session token and complete; a failure here also reaches exceptionally.
            return plugin.getSessionManager().createSession(uuid).thenAccept(token -> {
                // A last connection check before messaging and releasing the blocked configuration
                // wait.
                if (!connection.isConnected()) return;
                Component success = plugin.getMessages().getComponent(
                        "register.status.success",
                        "<green>Registration complete! Your profile is safe. Enjoy your play!</green>");
                audience.sendMessage(success);
                // Same release order as a successful login: deregister, then complete the pending
                // auth as true so reconfiguration can finish.
                plugin.deregisterActiveJoinConnection(uuid);
                plugin.completePendingAuth(uuid, true);
                // Greet the player one tick later if they are in game by then
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    Player player = plugin.getServer().getPlayer(uuid);
                    if (player != null && player.isOnline()) {
                        player.sendMessage(Component.text("§aSuccessfully registered. Enjoy!"));
                    }
                }, 1L);
            });
        }).exceptionally(err -> {
            // Reached by a failure in registerNewAccount or createSession; the client is
            // disconnected and the pending auth completed as false.
            plugin.getLogger().severe("Database registration failure for " + uuid + ": " + err.getMessage());
            connection.disconnect(Component.text("Registration failed due to database load issues. Try again."));
            plugin.deregisterActiveJoinConnection(uuid);
            plugin.completePendingAuth(uuid, false);
            return null;
        });
    }
}
