package jn.jmobilemediaapp.musicplayer.tone.permission;

/**
 * Told by PermissionHelper how a runtime permission request ended.
 */
public interface PermissionCallback {

    /** Every requested permission was granted. */
    void onPermissionGranted();

    /** At least one requested permission was refused (or the request was cancelled). */
    void onPermissionDenied();
}
