// Stand-in for a Paper server (not Paper itself): the dialog that Dialog.create builds.
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.StringJoiner;
import java.util.function.Consumer;

public final class StandInDialog implements Dialog, DialogRegistryEntry.Builder,
        RegistryBuilderFactory<Dialog, DialogRegistryEntry.Builder> {
    private DialogBase base;
    private DialogType type;

    /**
     * Factory, builder and dialog are one object here, unlike Paper's registry-built dialog:
     * empty() returns the dialog itself, so base and type are stored on it and nothing checks that
     * both were given.
     */
    public static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        StandInDialog dialog = new StandInDialog();
        value.accept(dialog);
        return dialog;
    }

    @Override
    public DialogRegistryEntry.Builder empty() {
        return this;
    }

    @Override
    public DialogRegistryEntry.Builder base(DialogBase dialogBase) {
        this.base = dialogBase;
        return this;
    }

    @Override
    public DialogRegistryEntry.Builder type(DialogType dialogType) {
        this.type = dialogType;
        return this;
    }

    /** What the client shows: title, body text, input ids and buttons with their click keys. */
    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(" | ", "dialog \"" + StandInServer.plain(base.title()) + "\": ", "");
        for (DialogBody body : base.body()) {
            if (body instanceof DialogBody.PlainMessageDialogBody message) {
                text.add(StandInServer.plain(message.contents()));
            }
        }
        StringJoiner inputs = new StringJoiner(", ", "inputs: ", "").setEmptyValue("no inputs");
        base.inputs().stream().map(DialogInput::key).forEach(inputs::add);
        text.add(inputs.toString());
        StringJoiner buttons = new StringJoiner(", ", "buttons: ", "");
        for (ActionButton button : type.buttons()) {
            String key = button.action() instanceof DialogAction.CustomClickAction click ? click.id().asString() : "-";
            buttons.add("[" + StandInServer.plain(button.label()) + "] " + key);
        }
        return text.add(buttons.toString()).add(base.canCloseWithEscape() ? "escape closes" : "escape does not close")
                .toString();
    }
}
