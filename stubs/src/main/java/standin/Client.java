// Stand-in for a Paper server (not Paper itself): one client, as its configuration-phase connection,
// profile and screen. What it is shown is printed with its name.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.connection.PlayerConfigurationConnection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

final class Client implements PlayerConfigurationConnection, PlayerProfile, Audience {
    final StandInServer server;
    final String name;
    final UUID uuid;
    final InetSocketAddress address;
    volatile boolean connected = true;
    /** Set when the client joins the game. */
    volatile StandInPlayer player;

    Client(StandInServer server, String name, String ip) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        // The port is fixed; on Paper it is the client's own source port.
        this.address = new InetSocketAddress(ip, 25565);
    }

    /** The connection a click arrives on: the game one once joined, else the configuration one. */
    PlayerCommonConnection connection() {
        StandInPlayer joined = player;
        return joined != null ? joined : this;
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name + " <- " + StandInServer.plain(message));
    }

    @Override
    public void showDialog(DialogLike dialog) {
        server.print(name + " sees " + dialog);
    }

    @Override
    public void closeDialog() {
        server.print(name + "'s dialog closed");
    }

    @Override
    public Audience getAudience() {
        return this;
    }

    @Override
    public PlayerProfile getProfile() {
        return this;
    }

    @Override
    public void completeReconfiguration() {
        server.join(this);
    }

    @Override
    public void disconnect(Component reason) {
        server.disconnect(this, "disconnected", reason);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public SocketAddress getAddress() {
        return address;
    }

    @Override
    public InetSocketAddress getClientAddress() {
        return address;
    }

    @Override
    public UUID getId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }
}
