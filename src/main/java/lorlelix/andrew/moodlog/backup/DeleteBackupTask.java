/*
 * Deletes one file from the root of the linked Dropbox account on a background thread and reports
 * the outcome in a long toast on the UI thread. Success shows a localized confirmation, and
 * failure shows the exception text kept in errorMessage.
 */
package lorlelix.andrew.moodlog.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import lorlelix.andrew.moodlog.R;
import lorlelix.andrew.moodlog.MoodUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

public class DeleteBackupTask extends AsyncTask<Void, Long, Boolean> {
	private DbxClientV2 client;
	private String fileName;
	private Context context;
	private String errorMessage = "";
	private boolean cancelled;

	public DeleteBackupTask(Context context, DbxClientV2 client, String fileName){
		// The application context is kept so that the task does not retain the caller, and the
		// field is cleared in onPostExecute after the toast.
		this.context = context.getApplicationContext();
		this.client = client;
		this.fileName = fileName;

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		try {
			if (cancelled) {
				return false;
			}
			// The name is prefixed with "/", so the file is always addressed at the account root.
			String remoteDeletePath = "/" + fileName;
			MoodUtils.log("DROPTEST", "deleteFilePath file: " + remoteDeletePath);
			client.files().deleteV2(remoteDeletePath);
			// result becomes true only if deleteV2 returns without throwing.
			result = true;
		} catch (DbxException ex) {
			ex.printStackTrace();
			errorMessage = ex.toString();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			showToast(context.getString(R.string.backup_deleted));
		} else {
			showToast(errorMessage);
		}
		context = null;

	}
	
	private void showToast(String errorMessage) {
		Toast error = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
		error.show();
	}

}
