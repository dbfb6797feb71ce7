/*
 * Decides on a background thread how the local mood database relates to the Dropbox backup found
 * by searching for MoodLogDatabase.databaseName, then passes a resolution code to a
 * ResolutionListener or asks the user to choose. doInBackground compares the stored version
 * preference with the rev of the first search match and records one of five ACTION_ codes.
 * onPostExecute maps that code to an onResolved call or to the conflict dialog. The preference
 * holds "" before any sync, MoodLogDatabase.localChangeMarker after local edits, or a remote rev,
 * which DownloadBackupTask writes. A false result means either nothing to do or an error, and
 * errorMessage is null only in the first case.
 */
package lorlelix.andrew.moodlog.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import lorlelix.andrew.moodlog.R;
import lorlelix.andrew.moodlog.MoodLogDatabase;
import lorlelix.andrew.moodlog.MoodUtils;
import lorlelix.andrew.moodlog.FileHelper;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.SearchV2Result;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class SyncCheckTask extends AsyncTask<Void, Long, Boolean> {
	
	private DbxClientV2 client;
	private String backupPath;
	private String errorMessage;
	private Context context;
	private boolean cancelled;
	/**
	 * Written by doInBackground and read by onPostExecute; it stays 0 when the task returns false,
	 * and 0 matches no branch.
	 */
	private int action;
    private static final boolean DEBUG = false;
    private static final int ACTION_ALREADY_SYNCED = 1;
	private static final int ACTION_NO_LOCAL_EVENTS = 2;
	private static final int ACTION_FIRST_SYNC = 3;
	private static final int ACTION_NO_REMOTE = 4;
	private static final int ACTION_CONFLICT = 5;
	/**
	 * Must be set through setListener before execute, because onPostExecute and the dialog call it
	 * without a null check.
	 */
	private ResolutionListener listener;
	private FileOutputStream outputStream;
	/**
	 * Formatted date-time strings that are filled only on the conflict path and shown as the two
	 * dialog items.
	 */
	private String remoteModified;
	private String localModified;
	private String statusMessage;

	public SyncCheckTask(Context context, DbxClientV2 client, String backupPath){
		// The caller's context is kept as given rather than the application context, because
		// showConflictDialog builds an AlertDialog from it.
		this.context = context;
		this.client = client;
		this.backupPath = backupPath;
	}

	/**
	 * Runs on the UI thread from onPostExecute. Item 0 is the local entry and item 1 the remote
	 * one, so a tap maps which 0 to "local" and anything else to "remote", always with resolution
	 * 7. Cancel dismisses the dialog without calling the listener.
	 */
	private void showConflictDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getResources().getString(R.string.syncing_conflict));
        View confirmView = LayoutInflater.from(context).inflate(R.layout.dialog_layout_conflict_resolution, null);

        alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setItems(new CharSequence[]{context.getResources().getString(R.string.local_last_modified)
				+ ":\n" + localModified, context.getResources().getString(R.string.remote_last_modified) + ":\n"
				+ remoteModified}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	MoodUtils.log("DROPTEST", "file selected: " + which);
            	String resolution = which == 0 ? "local" : "remote";
            	listener.onResolved(resolution, 7);
            }
        });
        
        alertDialog.setView(confirmView);
        alertDialog.create().show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		try {
			
			if (cancelled) {
				errorMessage = "Sync Interrupted";
				return false;
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The "" default stands for a device that has never stored a version, which the
			// first-sync branch below tests for.
			String currentVersion = prefs.getString(context.getResources().getString(R.string.pref_key_current_dropbox_db_version), "");
	    	
	    	// The search is by name, and only the first match is used, read as FileMetadata.
	    	SearchV2Result files = client.files().searchV2(MoodLogDatabase.databaseName);
            if (files.getMatches().isEmpty()) { //first time syncing, no remote backups to conflict with
                statusMessage = "no remote";
                action = ACTION_NO_REMOTE;
                return true;
            }

            FileMetadata backupMetadata = (FileMetadata) files.getMatches().get(0).getMetadata().getMetadataValue();

            String newVersion = backupMetadata.getRev();

			// The no-remote check runs before this one, so when no remote file exists even a first
			// sync reports ACTION_NO_REMOTE.
			if (currentVersion.equals("")) {
				action = ACTION_FIRST_SYNC;
				return true;
			} else if (currentVersion.equals(MoodLogDatabase.localChangeMarker)) { //local change since last sync
				int numOfEvents;
				// The database is opened only to count main logs and is closed right after; an
				// empty local log yields ACTION_NO_LOCAL_EVENTS even though local changes are
				// marked.
				MoodLogDatabase localDB = new MoodLogDatabase(context);
				localDB.open();
				numOfEvents = localDB.countMainLogs();
				MoodUtils.log("DROPTEST", "numOfEvents: " + numOfEvents);
				localDB.close();
	    		if (numOfEvents == 0) {
	    			statusMessage = "no local events";
	    			action = ACTION_NO_LOCAL_EVENTS;
				} else {
					String lastKnownRev = prefs.getString(context.getResources().getString(R.string.pref_key_last_known_dropbox_rev), "gibberish");//gibberish is just an arbitrary invalid rev
					// Example: if the recorded rev equals the remote rev, the remote file is
					// unchanged since that rev was recorded, giving ACTION_ALREADY_SYNCED; if the
					// revs differ, both sides have changed.
					if (lastKnownRev.equals(newVersion)) {
						//local changes and no remote changes
						action = ACTION_ALREADY_SYNCED;
					} else { //last known version does not match remote version so remote has changed since last check
						// The remote time comes from the server-modified metadata and the local
						// time from the database file's lastModified, and both use the app's date
						// and time formats for the dialog.
						Calendar remoteModifiedCal = Calendar.getInstance();
						remoteModifiedCal.setTimeInMillis(backupMetadata.getServerModified().getTime());

						String formattedRemoteDate = MoodUtils.getDateFormat(context).format(remoteModifiedCal.getTime());
						String formattedRemoteTime = MoodUtils.getTimeFormat(context).format(remoteModifiedCal.getTime());
						remoteModified = formattedRemoteDate + " " + formattedRemoteTime;
						
						File localBackupFile = FileHelper.getInternalDatabaseFile(context);
						Calendar localModifiedCal = Calendar.getInstance();
						localModifiedCal.setTimeInMillis(localBackupFile.lastModified());
						
						String formattedLocalDate = MoodUtils.getDateFormat(context).format(localModifiedCal.getTime());
						String formattedLocalTime = MoodUtils.getTimeFormat(context).format(localModifiedCal.getTime());
						localModified = formattedLocalDate + " " + formattedLocalTime;
						
						statusMessage = "show dates comparison";
						action = ACTION_CONFLICT;
					}
					
				}
			} 
			else { //currentVersion is a stored rev
				// Returning false with errorMessage still null produces neither a listener call
				// nor a toast in onPostExecute.
				if (currentVersion.equals(newVersion)) { //no change since last sync
					return false;
					
				} else { //remote differs so upload
					// A stored rev that differs from the remote one reuses ACTION_NO_LOCAL_EVENTS,
					// so it receives the same resolution 1 as an empty local log.
					action = ACTION_NO_LOCAL_EVENTS;
				}			
			}
			return true;
		} catch (DbxException e) {
			e.printStackTrace();
			errorMessage = e.toString();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {

        if (result){
			MoodUtils.log("DROPTEST", "action: " + action);
			// ACTION_NO_LOCAL_EVENTS and ACTION_FIRST_SYNC pass resolution 1, while
			// ACTION_ALREADY_SYNCED and ACTION_NO_REMOTE pass 8; the action string is the same
			// fixed value in all four calls.
			if (action == ACTION_NO_LOCAL_EVENTS) {
				listener.onResolved("wewew", 1);
			} else if (action == ACTION_ALREADY_SYNCED) {
				listener.onResolved("wewew", 8);
			} else if (action == ACTION_FIRST_SYNC) {
				listener.onResolved("wewew", 1);
			} else if (action == ACTION_NO_REMOTE) {
				listener.onResolved("wewew", 8);
			} else if (action == ACTION_CONFLICT) {
				showConflictDialog();
			}
        } else {
			MoodUtils.log("DROPTEST", "sync returned false");
			// errorMessage is set when the task is cancelled or the remote call fails, so only a
			// matching version shows no toast.
			if (errorMessage != null) {
				showToast(errorMessage);
			}

		}
		// The shown dialog keeps its own reference to the context, and its click handler uses only
		// listener, so clearing the field here does not affect it.
		context = null;
	}
	
	private void showToast(String errorMessage) {
		Toast error = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
		error.show();
	}

	public void setListener(ResolutionListener listener) {
		this.listener = listener;

	}

    /**
     * Receives a string naming the chosen side and an int resolution code from onPostExecute or
     * the conflict dialog.
     */
    public interface ResolutionListener {
	    void onResolved(String action, int resolution);
	}
}
