// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getId();

    String getName();
}
