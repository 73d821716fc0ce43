// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

public interface DialogAction {
    static CustomClickAction customClick(Key id, BinaryTagHolder additions) {
        return new CustomClickAction(id, additions);
    }

    /** Sends the client's input values back to the server under the key id. */
    record CustomClickAction(Key id, BinaryTagHolder additions) implements DialogAction {
    }
}
