/*
 * Wraps runtime permission checks and requests so a caller receives a callback instead of handling
 * the activity result itself. requestPermissions stores the callback under a fresh code before
 * asking the system. The activity must forward its onRequestPermissionsResult here, where the code
 * is looked up, removed and answered.
 */
package jn.jmobilemediaapp.musicplayer.tone.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import jn.jmobilemediaapp.musicplayer.tone.utils.Myapplication;

/**
 * Checks and requests runtime permissions. Each request gets its own request code and keeps its
 * callback until the activity hands the result back through onRequestPermissionsResult.
 */
public class PermissionHelper {

    /**
     * Shared by all activities for the life of the process; an entry leaves only when the result
     * for its code arrives.
     */
    private static final Map<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();
    /**
     * Codes start at 1 and rise by one per request, so no two requests in one process share a
     * code.
     */
    private static int nextRequestCode = 1;

    public static boolean hasPermission(String permission) {
        // Checks against the application instance, so Myapplication.onCreate must have run first;
        // no activity is needed.
        return ContextCompat.checkSelfPermission(Myapplication.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        requestPermissions(activity, new String[]{permission}, callback);
    }

    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        // The callback is stored before the system call, so a result for this code always finds
        // it.
        int requestCode = nextRequestCode++;
        pendingCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Reports a result to the callback of the request with this code; codes this helper did not
     * hand out are ignored. An empty result is a cancelled request (the system cancels one made
     * while another is still showing): the user answered nothing, so neither method is called.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove makes each callback fire at most once; a second result with the same code finds
        // nothing.
        PermissionCallback callback = pendingCallbacks.remove(requestCode);
        if (callback == null || grantResults.length == 0) {
            return;
        }
        boolean granted = true;
        // A single refusal decides the outcome: results [GRANTED, DENIED] call onPermissionDenied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }
}
