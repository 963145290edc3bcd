package jn.jmobilemediaapp.musicplayer.tone.h;

/**
 * Callbacks for the options of a selection.
 */
public interface SelectionActions {
    /**
     * The primary option has been selected.
     */
    void onPrimary();

    /**
     * The secondary option has been selected.
     */
    void onSecondary();

    /**
     * The tertiary option has been chosen.
     */
    void onTertiary();
}
