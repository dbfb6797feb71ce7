/*
 * Shows a one-time notice after an app update and records the installed version code in default
 * shared preferences. Each call compares the installed version code with the one saved by the
 * previous call. It shows an AlertDialog with the update_msg text only when that text is non-empty
 * and the version has increased. It then saves the current code in either case.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

class UpdateDialog {
    private static final String SAVED_VERSION_KEY = "prefs_key_saved_version";

    /**
     * Displays an update message if the saved version is older than the current version,
     * and then saves the current version to preferences
     */
    static void showUpdateMessageIfNeeded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // These stay empty and 0 if the package lookup fails, and 0 is then saved.
        String versionName = "";
        int version = 0;

        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String msg = context.getResources().getText(R.string.update_msg).toString();

        MoodUtils.log("GGG", "version: "+version);

        if (msg.length() > 0) {
            int savedVer = prefs.getInt(SAVED_VERSION_KEY, 0);

            MoodUtils.log("GGG", "saved version: "+savedVer);

            // A saved value of 0 means no earlier call stored a version, as on a fresh install, so
            // no notice is shown then; version code 23 is also excluded.
            if (version > savedVer && savedVer != 0 && version != 23) {
                MoodUtils.log("GGG", "show update msg");

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(context.getResources().getText(R.string.app_name)
                        + " " + versionName);
                alertDialog.setMessage(msg);
                alertDialog.setPositiveButton(context.getResources()
                        .getText(R.string.continue_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }

        }

        // Saved whether or not the dialog was shown, so the next call compares against this
        // version and the notice does not repeat for it.
        editor.putInt(SAVED_VERSION_KEY, version).apply();
    }
}
