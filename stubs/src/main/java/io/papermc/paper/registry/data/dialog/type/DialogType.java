// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

/** The buttons a dialog shows at its foot. */
public interface DialogType {
    List<ActionButton> buttons();

    static DialogType confirmation(ActionButton yesButton, ActionButton noButton) {
        return () -> List.of(yesButton, noButton);
    }

    static DialogType notice(ActionButton action) {
        return () -> List.of(action);
    }
}
