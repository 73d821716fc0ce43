// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {

    interface Builder extends DialogRegistryEntry {
        Builder base(DialogBase dialogBase);

        Builder type(DialogType dialogType);
    }
}
