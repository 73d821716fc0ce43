/*
 * Handles /changepassword for a player in game. It checks the argument count and that the player
 * is not still pending post-join authentication, then loads the account and verifies the old
 * password against its stored hash. After that it checks the new password's length and stores a
 * bcrypt hash of it. Every step runs asynchronously through chained futures, and each outcome,
 * including any failure along the chain, ends in one message to the player.
 */
package com.quasatro.sparklogin.command;

import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.dialog.Messages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /changepassword <old> <new>: a logged-in player replaces their password.
 */
public class ChangePasswordCommand implements CommandExecutor {

    private final SparkLoginPlugin plugin;

    public ChangePasswordCommand(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages messages = plugin.getMessages();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getComponent("general.players-only", "<red>Only players can use this command.</red>"));
            return true;
        }
        // Exactly two arguments are required, so a password containing a space cannot be given.
        if (args.length != 2) {
            player.sendMessage(messages.getComponent("changepassword.usage",
                    "<red>Usage: /changepassword \\<old password> \\<new password></red>"));
            return true;
        }
        UUID uuid = player.getUniqueId();
        // Only the post-join pending set is checked, so any player not in it is treated as logged
        // in.
        if (plugin.getPostJoinAuthManager().isPending(uuid)) {
            player.sendMessage(messages.getComponent("changepassword.not-logged-in", "<red>You must log in first.</red>"));
            return true;
        }
        String oldPassword = args[0];
        String newPassword = args[1];
        // thenCompose lets each branch return its own future; the no-account and rejected branches
        // return an already completed one so the chain ends the same way.
        plugin.getAccountDAO().getAccount(uuid).thenCompose(account -> {
            if (account == null) {
                player.sendMessage(messages.getComponent("changepassword.not-registered",
                        "<red>You have no account. Reconnect to register.</red>"));
                return CompletableFuture.completedFuture(null);
            }
            return plugin.getAuthService().verifyPassword(oldPassword, account).thenCompose(matches -> {
                // The length check runs only after the old password matched, so a wrong old
                // password is reported even when the new one is also invalid.
                if (!matches) {
                    player.sendMessage(messages.getComponent("changepassword.wrong-password",
                            "<red>Your current password is incorrect.</red>"));
                } else if (!plugin.getAuthService().isPasswordLengthValid(newPassword)) {
                    // One message serves both bounds; it gets both min and max placeholders, so a
                    // messages.yml text can mention either one.
                    player.sendMessage(messages.getComponent("register.status.password-too-short",
                            "<red>Your password is too short! Minimum length is {min} characters.</red>",
                            Map.of("min", String.valueOf(plugin.getConfig().getInt("registration.min-password-length", 6)),
                                    "max", String.valueOf(plugin.getConfig().getInt("registration.max-password-length", 64)))));
                } else {
                    // The success message waits for the database update; if hashing or the update
                    // fails, the handler below sends the error message instead.
                    return plugin.getAuthService().changePassword(uuid, newPassword).thenRun(() -> player.sendMessage(
                            messages.getComponent("changepassword.success", "<green>Your password has been changed.</green>")));
                }
                return CompletableFuture.completedFuture(null);
            });
        }).exceptionally(err -> {
            // Any exception from the lookup, the verification or the update ends here, and
            // returning null completes the chain normally.
            player.sendMessage(messages.getComponent("changepassword.error",
                    "<red>Your password could not be changed. Try again later.</red>"));
            return null;
        });
        // Returning true stops Bukkit from printing the usage text, even while the work is still
        // in flight.
        return true;
    }
}
