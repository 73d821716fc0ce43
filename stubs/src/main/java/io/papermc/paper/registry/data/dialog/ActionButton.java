// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public record ActionButton(Component label, DialogAction action) {

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    /**
     * Keeps only a label and an action; Paper's builder also takes a tooltip and a width.
     */
    public static final class Builder {
        private final Component label;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, action);
        }
    }
}
