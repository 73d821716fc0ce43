/*
 * Answers /accounts for a player. It takes the host address of their connection, asks the DAO for
 * the names registered from it, and replies with the count, the configured per-IP limit and the
 * names. The reply is sent when the DAO's future completes, so it arrives after onCommand has
 * returned.
 */
package com.quasatro.sparklogin.command;

import com.quasatro.sparklogin.SparkLoginPlugin;

import java.net.InetSocketAddress;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /accounts: the accounts registered from the player's current IP, against the per-IP limit.
 */
public class AccountsCommand implements CommandExecutor {

    private final SparkLoginPlugin plugin;

    public AccountsCommand(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().getComponent("general.players-only",
                    "<red>Only players can use this command.</red>"));
            return true;
        }
        InetSocketAddress address = player.getAddress();
        // When the connection has no address, the query runs with an empty string instead of
        // stopping here.
        String ip = address == null || address.getAddress() == null ? "" : address.getAddress().getHostAddress();
        // The limit is only shown here, not enforced, and the default of 3 applies when the key is
        // absent.
        String max = String.valueOf(plugin.getConfig().getInt("registration.max-accounts-per-ip", 3));
        // The count is names.size(), so two names with the default limit read (2/3); an empty list
        // is shown as none.
        plugin.getAccountDAO().getUsernamesForIp(ip).thenAccept(names -> player.sendMessage(
                plugin.getMessages().getComponent("accounts.list",
                        "<yellow>Accounts registered from your IP ({count}/{max}): {accounts}</yellow>",
                        Map.of("count", String.valueOf(names.size()), "max", max,
                                "accounts", names.isEmpty() ? "none" : String.join(", ", names)))));
        return true;
    }
}
