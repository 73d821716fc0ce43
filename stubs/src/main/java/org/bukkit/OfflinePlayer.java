// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
