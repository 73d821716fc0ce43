/*
 * Parses the migrate subcommand and starts an AuthMe import through a new MigrationService. Each
 * progress callback and the final counts are relayed to the sender as legacy colour-coded text.
 * The command returns at once, and the messages arrive as the migration reports them.
 */
package com.quasatro.sparklogin.command;

import com.quasatro.sparklogin.SparkLoginPlugin;
import com.quasatro.sparklogin.migration.MigrationService;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/**
 * /sparklogin migrate authme: imports AuthMe's accounts, reporting progress and the result to the sender.
 */
public class MigrateAuthMeCommand {

    private final SparkLoginPlugin plugin;

    public MigrateAuthMeCommand(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /** args are those of /sparklogin, so args[0] is "migrate". */
    public boolean execute(CommandSender sender, String[] args) {
        // The second argument is compared case-insensitively, so AuthMe also works; any arguments
        // after it are ignored.
        if (args.length < 2 || !args[1].equalsIgnoreCase("authme")) {
            sender.sendMessage(Component.text("§cUsage: /sparklogin migrate authme"));
            return true;
        }
        sender.sendMessage(Component.text("§eStarting AuthMe migration..."));
        // Each run builds its own MigrationService, so this command keeps no state between
        // migrations.
        new MigrationService(plugin, plugin.getDatabaseManager(), plugin.getAccountDAO())
                .migrateAuthMe((percentage, status) ->
                        sender.sendMessage(Component.text("§7[" + percentage + "%] §f" + status)))
                .thenAccept(result -> sender.sendMessage(Component.text("§aAuthMe migration finished: total "
                        + result.totalAuthMeAccounts + ", imported " + result.imported
                        + ", skipped " + result.skippedExisting + " existing, unsupported " + result.unsupportedHashes
                        + " hashes, failed " + result.failedImports + ", in " + result.durationMs + " ms")));
        return true;
    }
}
