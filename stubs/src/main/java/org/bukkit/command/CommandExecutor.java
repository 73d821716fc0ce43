// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
