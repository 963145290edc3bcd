package jn.jmobilemediaapp.musicplayer.tone.g;

import android.app.Activity;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Receives a saved ringtone's details in one call.
 */
public interface RingtoneSaveCallback {
    void onSaved(Activity activity, String name, long processedSize, String format, int newUriID, long fileId, ArrayList<Pair> pathPairs);
}
