// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents) {
        return new PlainMessageDialogBody(contents);
    }

    record PlainMessageDialogBody(Component contents) implements DialogBody {
    }
}
