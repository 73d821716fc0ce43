// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Lacks the external title, pause and after-action settings that Paper's DialogBase and its
 * builder carry.
 */
public record DialogBase(Component title, boolean canCloseWithEscape, List<? extends DialogBody> body,
                         List<? extends DialogInput> inputs) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = body;
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = inputs;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, canCloseWithEscape, body, inputs);
        }
    }
}
