// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;

/** Fired when a client presses a dialog button with a custom click action. */
public class PlayerCustomClickEvent extends Event {
    private final Key identifier;
    private final PlayerCommonConnection commonConnection;
    private final DialogResponseView responseView;

    public PlayerCustomClickEvent(Key identifier, PlayerCommonConnection commonConnection,
                                  DialogResponseView responseView) {
        this.identifier = identifier;
        this.commonConnection = commonConnection;
        this.responseView = responseView;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public PlayerCommonConnection getCommonConnection() {
        return commonConnection;
    }

    public DialogResponseView getDialogResponseView() {
        return responseView;
    }
}
