// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
