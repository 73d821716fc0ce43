/*
 * On join, a player not already handled in the configuration phase is marked pending and has their
 * attempt count cleared. authenticate then runs on an async scheduler thread, blocking on DAO
 * futures to load the account. From it, the code chooses between an IP-limit refusal,
 * registration, the reset notice, an automatic session restore and the login dialog. Everything
 * that touches the player goes back to the main thread through onMain, and show checks again that
 * the player is online and still pending, since either can change while the lookup runs.
 */
package com.quasatro.sparklogin.listener;

import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.database.model.Account;

import io.papermc.paper.dialog.Dialog;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Asks a player who joined without the configuration phase to register or log in, deciding the same
 * three cases as ConnectionConfigureListener. The player stays pending until DialogInputListener
 * unlocks them.
 */
public class PostJoinAuthListener implements Listener {

    private final SparkLoginPlugin plugin;

    public PostJoinAuthListener(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // A player who already authenticated in the configuration phase only has the mark cleared.
        if (plugin.wasHandledByPreJoin(uuid)) {
            plugin.clearPreJoinHandled(uuid);
            return;
        }
        // The player is marked pending before the async lookup starts, so commands such as
        // /changepassword are refused while it runs.
        plugin.getPostJoinAuthManager().addPending(uuid);
        plugin.getAuthService().resetAttempts(uuid);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Any exception, including a failed DAO future that join rethrows as
                // CompletionException, ends in removing the pending mark and kicking the player.
                authenticate(player, uuid);
            } catch (Exception e) {
                plugin.getLogger().severe("Exception processing post-join auth for " + player.getName() + ": "
                        + e.getMessage());
                onMain(() -> {
                    plugin.getPostJoinAuthManager().removePending(uuid);
                    player.kick(Component.text("Data loading failed. Try connecting again."));
                });
            }
        });
    }

    /** Runs off the main thread, so the lookups block here; what the player sees goes to the main thread. */
    private void authenticate(Player player, UUID uuid) {
        String name = player.getName();
        InetSocketAddress address = player.getAddress();
        // Unlike /accounts, a missing address gives null here, and null skips both the IP limit
        // and the IP-change check.
        String ip = address == null || address.getAddress() == null ? null : address.getAddress().getHostAddress();
        Account account = plugin.getAccountDAO().getAccount(uuid).join();

        if (account == null) {
            int maxAccounts = plugin.getConfig().getInt("registration.max-accounts-per-ip", 3);
            // A limit of 0 or less turns the check off; with the default of 3, a fourth
            // registration is refused because the count 3 is already >= 3.
            if (maxAccounts > 0 && ip != null) {
                try {
                    if (plugin.getAccountDAO().countAccountsForIp(ip).join() >= maxAccounts) {
                        Component limitMsg = plugin.getMessages().getComponent(
                                "register.error.ip-limit",
                                "<red>Too many accounts are registered from your IP address. Registration is disabled for this IP.</red>");
                        // The setting is read on this thread and captured, so the main-thread task
                        // only acts on the captured value.
                        boolean kick = plugin.getConfig().getBoolean("registration.kick-on-limit", true);
                        onMain(() -> {
                            if (kick) {
                                plugin.getPostJoinAuthManager().removePending(uuid);
                                player.kick(limitMsg);
                            } else {
                                // Without a kick, the player only gets the message and stays
                                // pending with no dialog, because this branch returns before show.
                                player.sendMessage(limitMsg);
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    // A failed count does not stop registration: the code falls through to the
                    // register dialog.
                    plugin.getLogger().warning("Could not check IP limit for " + name + ", proceeding with registration.");
                }
            }
            show(player, plugin.getDialogFactory().buildRegisterDialog(name));
        } else if (account.isRequiresRegistration()) {
            show(player, plugin.getDialogFactory().buildAccountResetDialog(name));
        } else if (plugin.getSessionManager().isSessionValid(account) && !ipChanged(account, ip)) {
            plugin.getAccountDAO().updateLastLogin(uuid, System.currentTimeMillis(), ip);
            // The last-login update is not awaited, but the new session is: a fresh token with a
            // new expiry is stored before the player is unlocked, so each restore extends the
            // session by the full timeout.
            plugin.getSessionManager().createSession(uuid).join();
            plugin.getAuthService().resetAttempts(uuid);
            Component restored = plugin.getMessages().getComponent(
                    "session.restored",
                    "<green>Your login session was restored automatically. Welcome back!</green>");
            onMain(() -> {
                plugin.getPostJoinAuthManager().unlock(player);
                player.sendMessage(restored);
            });
        } else {
            show(player, plugin.getDialogFactory().buildLoginDialog(name));
        }
    }

    /** The IP-change rule: a known last IP that differs from the current one forces a login. */
    private boolean ipChanged(Account account, String ip) {
        String lastIp = account.getLastLoginIp();
        // Example with the default setting: a last IP of A and a current IP of B gives true, while
        // a null on either side gives false and keeps the session.
        return plugin.getConfig().getBoolean("security.require-login-on-ip-change", true)
                && lastIp != null && ip != null && !ip.equals(lastIp);
    }

    private void show(Player player, Dialog dialog) {
        onMain(() -> {
            // The check runs on the main thread when the dialog is about to open, so a player who
            // left or was unlocked in the meantime gets no dialog.
            if (player.isOnline() && plugin.getPostJoinAuthManager().isPending(player.getUniqueId())) {
                player.showDialog(dialog);
            }
        });
    }

    private void onMain(Runnable task) {
        // runTask schedules the task on the main server thread for a later tick, not immediately.
        plugin.getServer().getScheduler().runTask(plugin, task);
    }
}
