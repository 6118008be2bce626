/*
 * Declares one callback, onDismiss, which takes no arguments and returns nothing.
 */
package app.adapter;

public interface OverlayListener {
    void onDismiss();
}
