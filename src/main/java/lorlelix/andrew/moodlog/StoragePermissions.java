/*
 * Asks for the external-storage write permission through dialogs and records each outcome as an
 * analytics event. showPermissionDialog is the entry point: it sets the shared analytics instance,
 * then shows either an explanation dialog or a permission-denied message, and in both cases its
 * positive button makes the system request. The requestCode is passed through unchanged to
 * ActivityCompat.requestPermissions, so the activity's result callback can tell callers apart. The
 * logging helpers use the analytics field, which holds whatever the most recent
 * showPermissionDialog call set and is null before the first call.
 */
package lorlelix.andrew.moodlog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

class StoragePermissions {

    /**
     * Passed to setResult when the user cancels; 0 equals Activity.RESULT_CANCELED.
     */
    private static final int NO_RESULT = 0;
    private static FirebaseAnalytics analytics;

    static void logPermissionEvent(Context context, String permissionEvent) {
        logAnalyticsEvent(context, permissionEvent);
    }

    /**
     * True only when the check returns PERMISSION_GRANTED.
     */
    static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The system reports the answer to the activity's permission-result callback with the same
     * requestCode.
     */
    private static void requestStoragePermission(Activity activity, int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    private static void logAnalyticsEvent(Context context, String eventAction) {
        AnalyticsLogger.logEvent(context, analytics, "permissions", eventAction);
    }

    /**
     * The flag is stored in preferences, so the choice between the two dialogs carries over
     * between runs of the app.
     */
    static void showPermissionDialog(final Activity activity, final int requestCode) {
        analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        boolean alreadyRequested = AppPreferences.isPermissionRequested(activity.getApplicationContext());
        String title = activity.getResources().getString(R.string.permissions);
        // Codes 3 and 8 switch the title to the Dropbox string; only the denied-message dialog
        // below uses this title.
        if (requestCode == 3 || requestCode == 8)
            title = activity.getResources().getString(R.string.dropbox);
        // Example: on the first call the flag is false, so the explanation shows and the flag is
        // set. If the user then blocks the permission and the system stops asking for a rationale,
        // later calls take the else branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !alreadyRequested) {
            AppPreferences.setPermissionRequested(activity.getApplicationContext(), true);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.permissions));
            builder.setMessage(activity.getResources().getString(R.string.permissions_dialog_message));
            builder.setPositiveButton(activity.getResources().getString(R.string.continue_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            StoragePermissions.logPermissionEvent(activity.getApplicationContext(), "permission granted");
                            requestStoragePermission(activity, requestCode);
                        }
                    }
            );
            builder.setNegativeButton(activity.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StoragePermissions.logPermissionEvent(activity.getApplicationContext(), "permission denied");
                            // Gives the host activity a cancelled result code before the dialog is
                            // closed.
                            activity.setResult(NO_RESULT);
                            dialog.dismiss();
                        }
                    }
            );

            AlertDialog dialog = builder.create();

            dialog.show();
        } else {
            // Reached only when the permission was asked for before and the system does not want a
            // rationale shown.
            MoodUtils.log("PERMZ", "permission always denied");
            AnalyticsLogger.logEvent(activity.getApplicationContext(), analytics, "permissions",
                    "permission permanently denied message");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(activity.getResources().getString(R.string.permissions_denied_dialog_message));
            builder.setPositiveButton(activity.getResources().getString(R.string.okay),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requests again anyway; with the permission blocked, the system may
                            // answer with a denial without showing its own prompt.
                            requestStoragePermission(activity, requestCode);
                        }
                    }
            );

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

}
