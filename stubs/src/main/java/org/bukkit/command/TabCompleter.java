// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
