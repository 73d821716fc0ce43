package com.quasatro.sparklogin.auth;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The players who joined without the configuration phase and have not authenticated yet.
 */
public class PostJoinAuthManager {

    /**
     * This is a concurrent set because asynchronous join tasks and the main thread both read and
     * change it.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    public void addPending(UUID uuid) {
        pending.add(uuid);
    }

    public boolean isPending(UUID uuid) {
        return pending.contains(uuid);
    }

    public void removePending(UUID uuid) {
        pending.remove(uuid);
    }

    /** The player has authenticated: no longer pending, and the dialog is closed. */
    public void unlock(Player player) {
        // Removal comes first, so a show() queued on the main thread after this finds the player
        // no longer pending.
        pending.remove(player.getUniqueId());
        player.closeDialog();
    }
}
