/*
 * Assembles Paper dialogs from messages.yml texts. Each public method picks a message prefix with
 * fallback texts, the text inputs and the dialog type, and build combines them into a base with a
 * title, one plain-message body and escape closing turned off. Inputs are identified by id strings
 * such as password and confirm_password, and whatever handles the clicks must read the values back
 * under those same ids. Buttons carry only their click key.
 */
package com.quasatro.sparklogin.dialog;

import com.quasatro.sparklogin.SparkLoginPlugin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;

/**
 * Builds the login, registration and account-reset dialogs. Their buttons send custom clicks with the
 * keys below, which DialogInputListener handles. None of them closes with escape.
 */
public class DialogFactory {

    /**
     * The click handler matches on these keys, so a key changed here stops the matching button
     * from doing anything.
     */
    public static final Key LOGIN_SUBMIT = Key.key("sparklogin", "login_submit");
    public static final Key LOGIN_CANCEL = Key.key("sparklogin", "login_cancel");
    public static final Key REGISTER_SUBMIT = Key.key("sparklogin", "register_submit");
    public static final Key REGISTER_CANCEL = Key.key("sparklogin", "register_cancel");
    public static final Key RESET_CONTINUE = Key.key("sparklogin", "reset_continue");

    private final SparkLoginPlugin plugin;

    public DialogFactory(SparkLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A confirmation dialog has exactly two buttons, here submit first and cancel second.
     */
    public Dialog buildLoginDialog(String name) {
        return build("dialog.login", "<gold>Login</gold>", "Welcome back, {name}! Enter your password to log in.",
                name, List.of(input("password", "dialog.login.password", "Password")),
                DialogType.confirmation(button("dialog.login.submit", "Log in", LOGIN_SUBMIT),
                        button("dialog.login.cancel", "Cancel", LOGIN_CANCEL)));
    }

    public Dialog buildRegisterDialog(String name) {
        List<DialogInput> inputs = new ArrayList<>();
        inputs.add(input("password", "dialog.register.password", "Password"));
        // With the option off, the dialog has only the password input, and confirm_password is
        // absent from what the client sends.
        if (plugin.getConfig().getBoolean("registration.require-confirmation-field", true)) {
            inputs.add(input("confirm_password", "dialog.register.confirm-password", "Confirm password"));
        }
        return build("dialog.register", "<gold>Register</gold>", "Welcome, {name}! Choose a password for your account.",
                name, inputs, DialogType.confirmation(button("dialog.register.submit", "Register", REGISTER_SUBMIT),
                        button("dialog.register.cancel", "Cancel", REGISTER_CANCEL)));
    }

    /**
     * A notice dialog has one button, and with no inputs the player can only press Continue.
     */
    public Dialog buildAccountResetDialog(String name) {
        return build("dialog.reset", "<red>Account reset</red>",
                "{name}, an administrator has reset your account. Register again to continue.", name, List.of(),
                DialogType.notice(button("dialog.reset.continue", "Continue", RESET_CONTINUE)));
    }

    /** A dialog with the title and body of messages key prefix, and the given inputs and buttons. */
    private Dialog build(String prefix, String title, String body, String name, List<DialogInput> inputs,
                         DialogType type) {
        Messages messages = plugin.getMessages();
        // Only the body receives the {name} placeholder; the title text is parsed as it is.
        DialogBase base = DialogBase.builder(messages.getComponent(prefix + ".title", title))
                .canCloseWithEscape(false)
                .body(List.of(DialogBody.plainMessage(messages.getComponent(prefix + ".body", body, Map.of("name", name)))))
                .inputs(inputs)
                .build();
        // The factory starts from an empty dialog, so only the base and type given here are set.
        return Dialog.create(factory -> factory.empty().base(base).type(type));
    }

    private DialogInput input(String id, String key, String label) {
        // Each text input uses the builder's defaults, so no initial value or length limit is set
        // here.
        return DialogInput.text(id, plugin.getMessages().getComponent(key, label)).build();
    }

    private ActionButton button(String key, String label, Key click) {
        // The custom click is created with a null payload, so the button adds nothing beyond its
        // key.
        return ActionButton.builder(plugin.getMessages().getComponent(key, label))
                .action(DialogAction.customClick(click, null))
                .build();
    }
}
