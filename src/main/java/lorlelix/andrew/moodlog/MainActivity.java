/*
 * Hosts every screen of the app in one container: drawer selections replace the container's
 * fragment after clearing the back stack, while log editing and tag details stack on top of it,
 * and the fragments reach the activity through the listener interfaces it implements. At creation
 * it queries the upgrade purchase synchronously, imports a database file opened with the app,
 * resets the reminder alarms, builds the drawer titles and starts any due Dropbox jobs. The static
 * upgraded flag gates every Dropbox path. A Dropbox action asked for without a linked account
 * waits in pendingDropboxAction until onResume receives the sign-in token. Background tasks talk
 * to Dropbox and report back on the main thread through toasts, BackupListActivity or the
 * onResolved and onComplete callbacks.
 */
package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lorlelix.andrew.moodlog.backup.AutoBackupTask;
import lorlelix.andrew.moodlog.backup.DeleteBackupTask;
import lorlelix.andrew.moodlog.backup.DownloadBackupTask;
import lorlelix.andrew.moodlog.backup.SyncCheckTask;
import lorlelix.andrew.moodlog.billing.BillingResult;
import lorlelix.andrew.moodlog.billing.IabException;
import lorlelix.andrew.moodlog.billing.IabHelper;
import lorlelix.andrew.moodlog.billing.Purchase;

/**
 * The app's only screen host. It opens the screens chosen in the navigation drawer, passes the
 * fragments' actions on, checks the upgrade purchase at start and runs the Dropbox jobs for
 * upgraded users.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        HomeFragment.HomeActionListener,
        RecordsFragment.RecordsListener,
        RecordsFragment2.OnRecordActionListener,
        RecordsGraphFragment.RecordsGraphListener,
        RecordsTabsFragment.RecordsTabsListener,
        ExtendedCalendarView.OnDayClickListener,
        NewLogFragment.LogCallbacks,
        DatePickerFragment.DateSelectionListener,
        TimePickerFragment.OnTimeChosenListener,
        RecordsFilterDialog.FilterSelectionListener,
        TagListFragment.OnTagListActionListener,
        TagDetailsFragment.OnFragmentInteractionListener,
        SettingsFragment.DropboxActions,
        SyncCheckTask.ResolutionListener,
        DownloadBackupTask.DownloadListener {

    /**
     * True only while the store reports the upgrade purchase as owned; showUpgradeDialog is its
     * opposite. Both are set at start and after a finished purchase.
     */
    static boolean upgraded = false;
    static boolean showUpgradeDialog = true;

    /**
     * Reads the static flag, so its answer holds for the whole process and stays false until
     * onCreate's inventory query or a finished purchase sets it.
     */
    static boolean isUpgraded() {
        return upgraded;
    }

    /**
     * The tag lists' titles in filter order, with the medications list last.
     */
    static ArrayList<String> navigationTitles = new ArrayList<>();

    /**
     * The HttpRequestor every Dropbox client uses. It defaults to the SDK's standard one.
     */
    static HttpRequestor dropboxHttpRequestor = StandardHttpRequestor.INSTANCE;

    /**
     * The product id looked up in the inventory at start and sent to the purchase flow; a finished
     * purchase only counts when its sku equals this.
     */
    static final String upgradeSku = "upgrade";
    private static final String dropboxTokenKey = "dropbox_access_token";
    /**
     * The sync copy sits at the Dropbox root under the database's own file name, apart from the
     * backup uploads, which use FileHelper.backupName.
     */
    private static final String dropboxSyncPath = "/" + MoodLogDatabase.databaseName;

    /**
     * purchaseRequestCode goes to the billing helper and backupListRequestCode to
     * BackupListActivity. The backup, share and import codes double as permission request codes,
     * so onRequestPermissionsResult can run the same job again.
     */
    private static final int purchaseRequestCode = 10001;
    private static final int backupListRequestCode = 10002;
    private static final int backupRequestCode = 11;
    private static final int shareRequestCode = 12;
    private static final int importRequestCode = 13;

    /**
     * Drawer positions, headers included: three screens, a header, seven tag lists and the
     * medications list, a header, then settings, the three database jobs and the rating prompt.
     */
    private static final int homePosition = 0;
    private static final int newLogPosition = 1;
    private static final int recordsPosition = 2;
    private static final int firstTagListPosition = 4;
    private static final int medicationsPosition = 11;
    private static final int settingsPosition = 13;
    private static final int backupPosition = 14;
    private static final int sharePosition = 15;
    private static final int importPosition = 16;
    private static final int ratePosition = 17;

    /**
     * The navigation drawer is found through the framework fragment manager, while the screens in
     * R.id.container use the support manager.
     */
    private NavigationDrawerFragment navigationDrawerFragment;
    private IabHelper billingHelper;
    /**
     * Titles indexed by drawer position; built once in onCreate and read by showTitle and
     * openNewLog.
     */
    private List<String> drawerTitles;
    /**
     * The last drawer screen that put a fragment in the container; back-stack screens and the
     * action-only items leave it unchanged. It is saved across recreation under "position".
     */
    private int currentPosition = homePosition;

    /**
     * The Dropbox action asked for before sign-in; it runs once a token comes back.
     */
    private int pendingDropboxAction = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billingHelper = new IabHelper(this);
        try {
            // The query runs on the main thread during creation, and any billing failure counts as
            // not upgraded, so the Dropbox paths stay closed.
            upgraded = billingHelper.queryInventory().hasPurchase(upgradeSku);
        } catch (IabException e) {
            upgraded = false;
        }
        // Set before runDueDropboxJobs reads upgraded further down.
        showUpgradeDialog = !upgraded;

        drawerTitles = new ArrayList<>();
        // The two empty strings take the header positions, so drawerTitles.get(position) matches
        // the position constants only while the resource arrays hold the counts those constants
        // assume: three screens, eight list titles, then the last section.
        drawerTitles.addAll(Arrays.asList(getResources().getStringArray(R.array.navigation_drawer_array)));
        drawerTitles.add("");
        // A new list replaces the static one, so setPageTitle and the other readers see this
        // activity's resources.
        navigationTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.tags_list)));
        drawerTitles.addAll(navigationTitles);
        drawerTitles.add("");
        drawerTitles.addAll(Arrays.asList(getResources().getStringArray(R.array.third_section_list)));

        // A database file opened with the app is imported before any screen reads the database.
        Intent intent = getIntent();
        // The savedInstanceState check keeps a recreated activity, after a rotation for example,
        // from importing the same file a second time.
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            FileHelper.importFromUri(this, intent.getData(), true, getContentResolver());
        }

        SettingsFragment.setDefaultReminderTimes(this);
        // Cancels all three alarm slots and schedules them again only when reminders are enabled,
        // so each start leaves the alarms matching the stored settings.
        AppInitializer.resetReminders(this);

        setContentView(R.layout.activity_main);

        // The records screen's period spinner stands in the action bar, in place of the title.
        ActionBar actionBar = getSupportActionBar();
        View spinner = findViewById(R.id.spinner_nav);
        ((ViewGroup) spinner.getParent()).removeView(spinner);
        actionBar.setCustomView(spinner);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // The count reaches 0 when the last stacked screen, such as a new log or
                        // tag details, is popped; its own title is then replaced by the current
                        // drawer screen's title again.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            showTitle(currentPosition);
                        }
                    }
                });

        if (savedInstanceState != null) {
            // The fragment manager restores the shown fragment itself, so only the position and
            // its title are restored, with no new selection.
            currentPosition = savedInstanceState.getInt("position");
            showTitle(currentPosition);
        } else if (AppPreferences.getStartScreen(this) != homePosition) {
            // The drawer opened Home already, while activity_main was inflated.
            navigationDrawerFragment.selectItem(AppPreferences.getStartScreen(this));
        }

        // Runs last, after upgraded is known and the layout exists.
        runDueDropboxJobs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the Dropbox sign-in: keep the token and run the action that asked for it.
        if (pendingDropboxAction != 0) {
            // The token is null when sign-in was not finished; the pending action then stays set
            // and is checked again on the next resume.
            String token = Auth.getOAuth2Token();
            if (token != null) {
                // apply updates the in-memory preferences at once, so the getDropboxClient call
                // inside requestSync already finds the token.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(dropboxTokenKey, token).apply();
                int action = pendingDropboxAction;
                // Cleared before the call so that a later resume does not run the same action
                // again.
                pendingDropboxAction = 0;
                requestSync("signed in", action);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", currentPosition);
    }

    @Override
    public void onBackPressed() {
        NewLogFragment newLog = getOpenNewLog();
        // With confirmExit set, back asks the open log for confirmation instead of popping it.
        if (newLog != null && newLog.confirmExit) {
            newLog.confirmLeaveWithoutSaving();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Navigation

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // New log, the three database jobs and rating leave fragment null, so the back stack,
        // currentPosition and the title stay as they are. Example: position 6 opens
        // TagListFragment for tagTypesTable with index 2, and position 11 opens the medications
        // list with index 7.
        Fragment fragment = null;
        if (position == homePosition) {
            fragment = HomeFragment.newInstance(null, null);
        } else if (position == newLogPosition) {
            openNewLog(-1, 0);
        } else if (position == recordsPosition) {
            fragment = RecordsTabsFragment.newInstance(0, null);
        } else if (position >= firstTagListPosition && position < medicationsPosition) {
            fragment = TagListFragment.newInstance(MoodLogDatabase.tagTypesTable,
                    position - firstTagListPosition);
        } else if (position == medicationsPosition) {
            fragment = TagListFragment.newInstance(MoodLogDatabase.medicationTypesTable,
                    medicationsPosition - firstTagListPosition);
        } else if (position == settingsPosition) {
            fragment = new SettingsFragment();
        } else if (position == backupPosition) {
            runDatabaseJob(backupRequestCode);
        } else if (position == sharePosition) {
            runDatabaseJob(shareRequestCode);
        } else if (position == importPosition) {
            runDatabaseJob(importRequestCode);
        } else if (position == ratePosition) {
            RatingManager.showUserRatingPrompt(this);
        }

        if (fragment != null) {
            currentPosition = position;
            FragmentManager manager = getSupportFragmentManager();
            // Drawer screens are top-level: the inclusive pop empties the whole back stack before
            // the replace, so back then leaves the activity.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            manager.beginTransaction().replace(R.id.container, fragment).commit();
            showTitle(position);
        }
    }

    /**
     * Shows the title of a drawer screen; the records screen shows its period spinner instead.
     */
    private void showTitle(int position) {
        if (getSupportActionBar() != null) {
            // Records shows its period spinner in the custom view, so the text title is hidden
            // only there.
            getSupportActionBar().setDisplayShowTitleEnabled(position != recordsPosition);
        }
        setTitle(drawerTitles.get(position));
    }

    /**
     * Shows the title of a page: page n is entry n - 1 of navigationTitles.
     */
    void setPageTitle(int page) {
        // Page 0 and pages past the list's end leave the title as it is. Example: page 1 shows
        // navigationTitles entry 0.
        if (page > 0 && page <= navigationTitles.size()) {
            setTitle(navigationTitles.get(page - 1));
        }
    }

    /**
     * Opens a new log, or the log logId when it is above -1, on the back stack. A date above 1
     * sets the new log's day.
     */
    private void openNewLog(long logId, long date) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, NewLogFragment.newInstance(logId, date))
                .addToBackStack(null)
                .commit();
        // Shown again because the records screen may have hidden the title; the back stack
        // listener restores the drawer title once this screen is popped.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(logId > -1 ? getString(R.string.menu_update) : drawerTitles.get(newLogPosition));
    }

    private NewLogFragment getOpenNewLog() {
        // Only the fragment now in the container counts; a new log hidden under another stacked
        // screen gives null.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof NewLogFragment ? (NewLogFragment) fragment : null;
    }

    /**
     * Opens the current drawer screen again, so that it shows the database as it is now.
     */
    void reloadScreen() {
        // Reselecting the position replaces the fragment and clears the back stack as a drawer tap
        // does.
        onNavigationDrawerItemSelected(currentPosition);
    }

    @Override
    public void onHomeAction(int action) {
        if (action == HomeFragment.HomeActionListener.NEW_LOG) {
            openNewLog(-1, 0);
        }
    }

    @Override
    public void onRecordUpdate(long recordId) {
        openNewLog(recordId, 0);
    }

    @Override
    public void onAddRecord(int requestCode) {
        openNewLog(-1, 0);
    }

    @Override
    public void onAddRecord(long date) {
        openNewLog(-1, date);
    }

    @Override
    public void onDayClick(AdapterView<?> adapterView, View view, int cellNumber, long cellId,
                           DayEntries dateInfo) {
    }

    @Override
    public void onLogLoaded() {
    }

    @Override
    public void clearInitialDate() {
    }

    /**
     * Shows the log's time in the open new log's date and time fields.
     */
    @Override
    public void setLogTime(Calendar logTime) {
        // Both pickers' handlers take the same Calendar, so one call fills the date and the time
        // fields.
        NewLogFragment newLog = getOpenNewLog();
        if (newLog != null) {
            newLog.onDatePicked(logTime);
            newLog.onTimePicked(logTime);
        }
    }

    @Override
    public void onDateChosen(Calendar date) {
        NewLogFragment newLog = getOpenNewLog();
        if (newLog != null) {
            newLog.onDatePicked(date);
        }
    }

    @Override
    public void onTimeChosen(Calendar time) {
        NewLogFragment newLog = getOpenNewLog();
        if (newLog != null) {
            newLog.onTimePicked(time);
        }
    }

    @Override
    public void onFiltersSelected(ArrayList<ArrayList<Integer>> selectedTagIds) {
        // Filters reach only a records screen now in the container; on any other screen they are
        // dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof RecordsTabsFragment) {
            ((RecordsTabsFragment) fragment).setFilter(selectedTagIds);
        }
    }

    @Override
    public void onTagViewed(int categoryType, long tagId) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TagDetailsFragment.newInstance(categoryType, tagId))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onTagTypeSelected(String id) {
    }

    // ---------------------------------------------------------------------------------------
    // Database file jobs

    /**
     * Runs a database file job once the storage permission is granted; without it, asks first.
     */
    private void runDatabaseJob(int requestCode) {
        // The job's code is also the permission request code, which onRequestPermissionsResult
        // passes back here once access is granted.
        if (!StoragePermissions.hasStoragePermission(this)) {
            StoragePermissions.showPermissionDialog(this, requestCode);
        } else if (requestCode == backupRequestCode) {
            FileHelper.backupDatabase(this);
        } else if (requestCode == shareRequestCode) {
            FileHelper.shareDatabase(this);
        } else if (requestCode == importRequestCode) {
            FileHelper.showImportDialog(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a denial or an empty result, as from a cancelled
        // request, runs nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            runDatabaseJob(requestCode);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Upgrade

    @Override
    public void onUpgradeRequested() {
        // Needs billingHelper from onCreate. The listener runs once the purchase result comes back
        // through onActivityResult.
        billingHelper.launchPurchaseFlow(this, upgradeSku, purchaseRequestCode,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(BillingResult result, Purchase info) {
                        // Only a successful result for the upgrade sku upgrades; anything else
                        // shows the store's message and leaves the flags as they were.
                        if (result.isSuccess() && info != null && upgradeSku.equals(info.getSku())) {
                            upgraded = true;
                            showUpgradeDialog = false;
                            // The banner is dropped from this screen right away rather than
                            // waiting for the next start.
                            Fragment banner = getSupportFragmentManager()
                                    .findFragmentById(R.id.ad_container);
                            if (banner != null) {
                                getSupportFragmentManager().beginTransaction().remove(banner)
                                        .commit();
                            }
                            Toast.makeText(MainActivity.this, R.string.upgrade_thanks,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.this, result.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public void onDropboxDisabled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title reads the upgrade word, a space, the app name and a question mark.
        builder.setTitle(getString(R.string.upgrade) + " " + getString(R.string.app_name) + "?");
        builder.setMessage(R.string.upgrade_prompt_msg);
        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onUpgradeRequested();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the first look at every result; when it takes one, the backup
        // list handling below is skipped.
        if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == backupListRequestCode && resultCode == RESULT_OK && data != null) {
            String file = data.getStringExtra("file");
            DbxClientV2 client = getDropboxClient();
            // BackupListActivity returns the chosen file name with an action code: 5 downloads
            // that backup from the root over the internal database, 6 deletes it.
            if (data.getIntExtra("dropboxAction", 0) == 5) {
                DownloadBackupTask task = new DownloadBackupTask(this, client, "/" + file,
                        FileHelper.getInternalDatabaseFile(this).getPath());
                task.setListener(this);
                task.execute();
            } else if (data.getIntExtra("dropboxAction", 0) == 6) {
                new DeleteBackupTask(this, client, file).execute();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dropbox

    /**
     * Returns a client for the stored access token, or null when the account is not linked.
     */
    private DbxClientV2 getDropboxClient() {
        // A missing token means the account was never linked; requestSync treats null as the cue
        // to start sign-in.
        String token = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(dropboxTokenKey, null);
        if (token == null) {
            return null;
        }
        // Every client is built with the static dropboxHttpRequestor, so replacing that field
        // changes the transport for all clients made afterwards.
        DbxRequestConfig config = DbxRequestConfig.newBuilder(FileHelper.appName)
                .withHttpRequestor(dropboxHttpRequestor).build();
        return new DbxClientV2(config, token);
    }

    /**
     * At start, for upgraded users with a linked account: the weekly or monthly backup when one
     * is due, and a sync while sync is on and due.
     */
    private void runDueDropboxJobs() {
        DbxClientV2 client = getDropboxClient();
        // Nothing runs for free users or without a linked account; sign-in is never started from
        // here.
        if (!upgraded || client == null) {
            return;
        }
        AppPreferences appPreferences = new AppPreferences(this);
        if (appPreferences.isDropboxBackupDue()) {
            new AutoBackupTask(this, client, "/", FileHelper.getInternalDatabaseFile(this))
                    .execute();
            // The time is stored as soon as the task starts, so a failed upload still counts as
            // this period's backup.
            appPreferences.recordDropboxBackupTime();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(getString(R.string.pref_key_dropbox_sync), false)
                && appPreferences.isDropboxSyncDue()) {
            // Action 8 makes requestSync start a sync check, as after a saved log.
            requestSync("start", 8);
            appPreferences.recordDropboxSyncTime();
        }
    }

    /**
     * Runs a Dropbox action: 3 (sync turned on) and 8 (a log saved) check the sync state, 4 backs
     * up now, 9 lists the backups. Without a linked account the sign-in starts first.
     */
    @Override
    public void requestSync(String subject, int action) {
        // Free users get no response at all here; the settings screen offers the upgrade through
        // onDropboxDisabled.
        if (!upgraded) {
            return;
        }
        DbxClientV2 client = getDropboxClient();
        if (client == null) {
            // The action waits for onResume, which stores the returned token and calls requestSync
            // again with it.
            pendingDropboxAction = action;
            Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key));
            return;
        }
        // Any action other than 3, 4, 8 or 9 does nothing once the client exists.
        if (action == 3 || action == 8) {
            SyncCheckTask task = new SyncCheckTask(this, client,
                    FileHelper.getInternalDatabaseFile(this).getPath());
            task.setListener(this);
            task.execute();
        } else if (action == 4) {
            // A plain backup upload: sync is false, so the stored rev keys stay as they were.
            new UploadTask(client, "/" + FileHelper.backupName, false).execute();
        } else if (action == 9) {
            new ListBackupsTask(client).execute();
        }
    }

    /**
     * The sync check's answer: 1 downloads the remote copy, 8 uploads the local database, 7 does
     * the side the conflict dialog chose.
     */
    @Override
    public void onResolved(String action, int resolution) {
        DbxClientV2 client = getDropboxClient();
        // Resolution 7 follows the dialog's choice: "remote" downloads, any other action string
        // uploads. Example: 7 with "local" uploads, and 1 downloads whatever the action. Other
        // resolutions do nothing.
        if (resolution == 1 || (resolution == 7 && action.equals("remote"))) {
            DownloadBackupTask task = new DownloadBackupTask(this, client, dropboxSyncPath,
                    FileHelper.getInternalDatabaseFile(this).getPath());
            task.setListener(this);
            task.execute();
        } else if (resolution == 8 || resolution == 7) {
            new UploadTask(client, dropboxSyncPath, true).execute();
        }
    }

    @Override
    public void onComplete(String filePath, int resolution) {
        // The download has replaced the database file, so the current screen is rebuilt to read it
        // again.
        reloadScreen();
    }

    /**
     * Uploads the database over path. A sync upload stores the new rev under both rev keys, as
     * DownloadBackupTask does, so that the next sync check finds nothing to do.
     */
    private class UploadTask extends AsyncTask<Void, Void, String> {
        private final DbxClientV2 client;
        private final String path;
        private final boolean sync;

        UploadTask(DbxClientV2 client, String path, boolean sync) {
            this.client = client;
            this.path = path;
            this.sync = sync;
        }

        @Override
        protected String doInBackground(Void... params) {
            File databaseFile = FileHelper.getInternalDatabaseFile(MainActivity.this);
            // The stream is closed by try-with-resources whether the upload succeeds or throws.
            try (InputStream in = new FileInputStream(databaseFile)) {
                FileMetadata metadata = client.files().uploadBuilder(path)
                        .withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                if (sync) {
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putString(getString(R.string.pref_key_current_dropbox_db_version),
                                    metadata.getRev())
                            .putString(getString(R.string.pref_key_last_known_dropbox_rev),
                                    metadata.getRev())
                            .apply();
                }
                // The success text or the exception text comes back as the result and is shown by
                // onPostExecute on the main thread.
                return getString(R.string.backup_uploaded);
            } catch (DbxException | IOException e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the backups in the app's Dropbox folder and opens BackupListActivity with their names
     * and dates.
     */
    private class ListBackupsTask extends AsyncTask<Void, Void, String> {
        private final DbxClientV2 client;
        /**
         * names and times are parallel: entry i of each describes the same file.
         */
        private final ArrayList<String> names = new ArrayList<>();
        private final ArrayList<String> times = new ArrayList<>();

        ListBackupsTask(DbxClientV2 client) {
            this.client = client;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The empty path lists the root of the app's Dropbox space; folders are skipped.
                for (Metadata entry : client.files().listFolder("").getEntries()) {
                    if (entry instanceof FileMetadata) {
                        names.add(entry.getName());
                        // Each line is the file name, a line break, then the server's modification
                        // date and time in the app's formats.
                        times.add(entry.getName() + "\n"
                                + MoodUtils.getDateFormat(MainActivity.this).format(
                                ((FileMetadata) entry).getServerModified()) + " "
                                + MoodUtils.getTimeFormat(MainActivity.this).format(
                                ((FileMetadata) entry).getServerModified()));
                    }
                }
                // Null means success; onPostExecute opens the list only then.
                return null;
            } catch (DbxException e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(MainActivity.this, BackupListActivity.class);
                intent.putExtra("list", names);
                intent.putExtra("timeList", times);
                // The chosen backup comes back in onActivityResult under backupListRequestCode.
                startActivityForResult(intent, backupListRequestCode);
            }
        }
    }
}
