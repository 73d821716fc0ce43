// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.audience.Audience;

public interface PlayerConfigurationConnection extends PlayerCommonConnection {
    Audience getAudience();

    PlayerProfile getProfile();

    /** Ends the configuration phase: the client joins the game. */
    void completeReconfiguration();
}
