// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.connection;

public interface PlayerCommonConnection extends PlayerConnection {
}
