// Stand-in for a Paper server (not Paper itself): a client that has joined, as its Player and game connection.
package standin;

import io.papermc.paper.connection.PlayerGameConnection;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

final class StandInPlayer implements Player, PlayerGameConnection {
    private final Client client;

    StandInPlayer(Client client) {
        this.client = client;
    }

    @Override
    public String getName() {
        return client.name;
    }

    @Override
    public UUID getUniqueId() {
        return client.uuid;
    }

    @Override
    public boolean isOnline() {
        return client.connected;
    }

    @Override
    public boolean isConnected() {
        return client.connected;
    }

    @Override
    public InetSocketAddress getAddress() {
        return client.address;
    }

    @Override
    public InetSocketAddress getClientAddress() {
        return client.address;
    }

    /**
     * Ignores the permission name: an operator has every permission and anyone else none, whereas
     * Paper weighs each permission's own default and any attachments.
     */
    @Override
    public boolean hasPermission(String name) {
        return client.server.isOp(client.name);
    }

    @Override
    public void kick(Component message) {
        client.server.disconnect(client, "was kicked", message);
    }

    @Override
    public void disconnect(Component component) {
        kick(component);
    }

    @Override
    public Player getPlayer() {
        return this;
    }

    @Override
    public void sendMessage(Component message) {
        client.sendMessage(message);
    }

    @Override
    public void showDialog(DialogLike dialog) {
        client.showDialog(dialog);
    }

    @Override
    public void closeDialog() {
        client.closeDialog();
    }
}
