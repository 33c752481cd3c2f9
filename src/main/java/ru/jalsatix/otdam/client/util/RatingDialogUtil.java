/*
 * Keeps a launch counter and an answered flag in a SharedPreferences file of its own, apart from
 * PrefsUtil's. getRateDialog only packages the activity and the threshold. Each show() call raises
 * the counter and, once the threshold is reached and no final answer is stored, builds an
 * AlertDialog whose three buttons update those two keys.
 */
package ru.jalsatix.otdam.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ru.jalsatix.otdam.client.R;

/**
 * Asks the user to rate the app once it has been opened a given number of times. "Later" starts
 * the count again; "Rate" and "No, thanks" are answers for good.
 */
public class RatingDialogUtil {

    private static final String PREFS_NAME = "ru.jalsatix.otdam.client.rating";
    private static final String LAUNCHES = "launches";
    private static final String ANSWERED = "answered";

    public static RateDialog getRateDialog(Activity activity, int launches) {
        return new RateDialog(activity, launches);
    }

    public static class RateDialog {

        private final Activity activity;
        private final int launches;

        RateDialog(Activity activity, int launches) {
            this.activity = activity;
            this.launches = launches;
        }

        /**
         * Counts this opening and shows the question when the count is reached.
         */
        public void show() {
            final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            // The count is raised before the check, so with launches = 5 the first four calls
            // return early and the fifth shows the dialog, since 5 is not below 5.
            int count = prefs.getInt(LAUNCHES, 0) + 1;
            // apply writes in the background, but reads through prefs see the new count at once.
            prefs.edit().putInt(LAUNCHES, count).apply();
            // After a final answer the counter keeps growing on each call, but the dialog is not
            // shown again.
            if (prefs.getBoolean(ANSWERED, false) || count < launches) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.rate_title)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(ANSWERED, true).apply();
                            // The link is built from this app's own package name, so the store
                            // opens on its page.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        }
                    })
                    .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Resetting to 0 means the question comes back only after another full
                            // run of launches show() calls.
                            prefs.edit().putInt(LAUNCHES, 0).apply();
                        }
                    })
                    .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(ANSWERED, true).apply();
                        }
                    })
                    .show();
        }
    }
}
