// Stand-in for the app-update library's checker (AppUpdater's AppUpdaterUtils). Instead of
// asking an app store it reads the newest version from the system property "update.version"
// (default: the installed versionName, so no update) and its address from "update.url" (default:
// the app's Google Play page).
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.net.MalformedURLException;
import java.net.URL;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

/**
 * Compares the installed versionName with the newest one, part by part as numbers ("1.10" is
 * newer than "1.9"), and answers on the main thread.
 */
public class AppUpdaterUtils {

    /** Answer of an update check. */
    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private final Context context;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    /** The store to ask; the stand-in answers from the system properties for every store. */
    public AppUpdaterUtils setUpdateFrom(UpdateFrom store) {
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /** Runs the check; the listener hears of it once the current main-thread work is done. */
    public void start() {
        Runnable answer;
        try {
            // Unlike the library, this stub fetches no store page, so a check never fails for lack
            // of a network connection.
            String installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            String newest = System.getProperty("update.version");
            URL url = new URL(System.getProperty("update.url",
                    "https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            final Update update = new Update(url);
            // Without the property the newest version is the installed one.
            final boolean newer = newest != null && isNewer(installed, newest);
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(update, newer);
                }
            };
        } catch (PackageManager.NameNotFoundException | MalformedURLException | NumberFormatException e) {
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(AppUpdaterError.UPDATE_NOT_READABLE);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static boolean isNewer(String installed, String newest) {
        String[] have = installed.split("\\.");
        String[] latest = newest.split("\\.");
        for (int i = 0; i < Math.max(have.length, latest.length); i++) {
            int h = i < have.length ? Integer.parseInt(have[i]) : 0;
            int l = i < latest.length ? Integer.parseInt(latest[i]) : 0;
            if (h != l) {
                return l > h;
            }
        }
        return false;
    }
}
