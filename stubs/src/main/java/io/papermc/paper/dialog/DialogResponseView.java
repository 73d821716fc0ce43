// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package io.papermc.paper.dialog;

/** The values of a dialog's inputs, as the client sent them with a click. */
public interface DialogResponseView {
    String getText(String key);
}
