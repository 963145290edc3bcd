/*
 * Callback with one method to confirm and one to cancel.
 */
package jn.jmobilemediaapp.musicplayer.tone.g;

public interface SelectionCallback {
    void onConfirm();
    void onCancel();
}
