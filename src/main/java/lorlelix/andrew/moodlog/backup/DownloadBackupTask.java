/*
 * Downloads a database backup from Dropbox into a fixed local database path, verifies and imports
 * it, and records its revision so later sync checks treat the remote copy as current. The
 * constructor shows a progress dialog whose button sets cancelled and closes the shared output
 * stream. doInBackground opens that stream, downloads into it and closes it in finally.
 * onPostExecute dismisses the dialog and then either calls the DownloadListener with targetPath
 * and resolution 2 or toasts errorMessage. setListener must therefore be called before execute
 * whenever a success is possible.
 */
package lorlelix.andrew.moodlog.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import lorlelix.andrew.moodlog.R;
import lorlelix.andrew.moodlog.MoodUtils;
import lorlelix.andrew.moodlog.FileHelper;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadBackupTask extends AsyncTask<Void, Long, Boolean> {

	private Long fileSize;
	private DbxClientV2 client;
	private String targetPath;
	private String remotePath;
	private Context context;
	/**
	 * Built from the caller's context rather than the application context kept in the field,
	 * because a dialog needs a window to attach to.
	 */
	private final ProgressDialog progressDialog;
	private String errorMessage = "Default Download Error";
	private boolean cancelled;
	private DownloadListener listener;
	/**
	 * Shared between the worker thread and the dialog's click handler, so Cancel can close the
	 * stream while the download is writing to it.
	 */
	private FileOutputStream outputStream;

	public DownloadBackupTask(Context context, DbxClientV2 client, String remotePath, String targetPath) {
		this.context = context.getApplicationContext();
		this.targetPath = targetPath;
		this.client = client;
		this.remotePath = remotePath;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.downloading));

		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag only stops a task that has not yet reached the check at the top of
                // doInBackground; after that point, closing the stream is what interrupts the
                // download.
                cancelled = true;
                errorMessage = "Canceled";
                if (outputStream != null) {
	                try {
						outputStream.close();
					} catch (IOException ignored) { }
                }
            }
        });
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		try {

			if (cancelled) {
				return false;
			}

			// The download always lands at the database path for FileHelper.dropBoxBackupName, not
			// at targetPath; targetPath is only handed to the listener.
			File tempFile = context.getDatabasePath(FileHelper.dropBoxBackupName);
			try {
				// Opening a FileOutputStream creates or truncates the file, so any earlier copy
				// under that name is replaced.
				outputStream = new FileOutputStream(tempFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				errorMessage = e.toString();
				return false;
			}

			MoodUtils.log("DROPTEST", "tempfile path: " + tempFile.getPath());

            // The whole remote file is written into the stream, and the returned metadata supplies
            // the rev stored below.
            FileMetadata metadata = client.files().download(remotePath).download(outputStream);

			// Verification and import run before the preferences are written, so a file that fails
			// verification leaves both stored revisions unchanged.
			boolean verified = FileHelper.verifyAndImport(context, tempFile.getPath());
			if (!verified) {
				MoodUtils.log("DROPTEST", "unverified db");
				errorMessage = "Database not verified";
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The same rev is stored under both keys. SyncCheckTask compares these keys
				// with the rev of the remote entry, so after this download an unchanged remote counts
				// as already synced.
				prefs.edit().putString(context.getResources().getString(R.string.pref_key_current_dropbox_db_version), metadata.getRev()).apply();
				prefs.edit().putString(context.getResources().getString(R.string.pref_key_last_known_dropbox_rev), metadata.getRev()).apply();
				MoodUtils.log("DROPTEST", "downloaded file's rev is: " + metadata.getRev());
				result = true;
			}

		} catch (IOException | DbxException e) {
			e.printStackTrace();
			errorMessage = e.toString();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) { }
			}
		}
        
		return result;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Example: 512 of 2048 bytes gives 25.0, and adding 0.5 before the int cast rounds to the
		// nearest whole number, so 25.6 shows as 26.
		double percent = (double)progress[0]*100 / (double)fileSize;
		progressDialog.setProgress((int) (percent + 0.5));

	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		progressDialog.dismiss();
		
		if (result) {
			listener.onComplete(targetPath, 2);
		} else if (errorMessage != null) {
			showToast(errorMessage);
		}
        context = null;



	}
	
	private void showToast(String errorMessage) {
		Toast error = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
		error.show();
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
    
	public interface DownloadListener {
	    void onComplete(String filePath, int resolution);
	}


}
