// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    boolean isOnline();

    InetSocketAddress getAddress();

    void kick(Component message);
}
