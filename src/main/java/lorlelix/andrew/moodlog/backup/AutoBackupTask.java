/*
 * Runs in the background to copy a local backup file to Dropbox under one of two fixed names,
 * trying the weekly slot first and the monthly slot only when the weekly one is not due. Each slot
 * is checked by searching the account for its name and counting whole days since the first match's
 * server-modified time. When a slot is due, backupFile is uploaded in overwrite mode to pathPrefix
 * plus that name. The Boolean result reports whether the upload returned metadata, and at most one
 * upload happens per run.
 */
package lorlelix.andrew.moodlog.backup;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.SearchV2Result;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

public class AutoBackupTask extends AsyncTask<Void, Long, Boolean>{
	
	private final DbxClientV2 client;
	private final String pathPrefix;
	private final File backupFile;
	private final String errorMessage = "default auto-backup error";

    /**
     * These names serve both as search queries and as path suffixes appended directly to
     * pathPrefix, so pathPrefix must supply any trailing slash.
     */
    private static final String MONTHLY_FILE_NAME = "monthly.adb";
	private static final String WEEKLY_FILE_NAME = "weekly.adb";

	public AutoBackupTask(Context context, DbxClientV2 client, String pathPrefix, File backupFile){
		this.client = client;
		this.pathPrefix = pathPrefix;
		this.backupFile = backupFile;
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
        String uploadPath = null;

		try {
            
			//check if latest weekly is at least 1 week old
			SearchV2Result weeklyFiles = client.files().searchV2(WEEKLY_FILE_NAME);
			if (weeklyFiles.getMatches().isEmpty()) {
				uploadPath = pathPrefix + WEEKLY_FILE_NAME;
			} else {
	        	// Only the first search match is examined, and its server-modified time is the
	        	// reference point for the age check.
	        	FileMetadata latestWeeklyFile = (FileMetadata) weeklyFiles.getMatches().get(0).getMetadata().getMetadataValue();
	        	Calendar latestWeeklyCalendar = Calendar.getInstance();
	        	latestWeeklyCalendar.setTimeInMillis(latestWeeklyFile.getServerModified().getTime());
	        	Calendar currentCalendar = Calendar.getInstance();
	        	
	        	// Example: a file modified 8 days ago gives a diff of about 691,200,000 ms, so
	        	// days = 8, which is at least 7, and the weekly slot is chosen.
	        	long diff = currentCalendar.getTimeInMillis() - latestWeeklyCalendar.getTimeInMillis();
	        	// Integer division drops partial days, so 7 days 23 hours gives days = 7.
	        	long days = diff / (1000 * 60 * 60 * 24);
	        	if (days >= 7) {
	        		uploadPath = pathPrefix + WEEKLY_FILE_NAME;
	        	}
			}
        	// The monthly slot is checked only when the weekly one is not due, so a run that
        	// refreshes the weekly file never touches the monthly one, even if it is also overdue.
        	if (uploadPath == null) {
        		//check if latest monthly is at least 1 month old
        		SearchV2Result monthlyFiles = client.files().searchV2(MONTHLY_FILE_NAME);
        		if (monthlyFiles.getMatches().isEmpty()) {
        			uploadPath = pathPrefix + MONTHLY_FILE_NAME;
        		} else {
	            	FileMetadata latestMonthlyFile = (FileMetadata) monthlyFiles.getMatches().get(0).getMetadata().getMetadataValue();
	            	Calendar latestMonthlyCalendar = Calendar.getInstance();
	            	latestMonthlyCalendar.setTimeInMillis(latestMonthlyFile.getServerModified().getTime());
	            	Calendar currentCalendar = Calendar.getInstance();
	            	
	            	long diff = currentCalendar.getTimeInMillis() - latestMonthlyCalendar.getTimeInMillis();
	            	// Uses the same whole-day count as the weekly branch, so a file 29 days 23
	            	// hours old gives 29 and is kept.
	            	long days = diff / (1000 * 60 * 60 * 24);
	            	// Likewise 30 days 23 hours gives days = 30.
	            	if (days >= 30) {
	            		uploadPath = pathPrefix + MONTHLY_FILE_NAME;
	            	}
        		}
        	}
		
			//have a file to upload/overwrite
			if (uploadPath != null) {
				// try-with-resources closes the stream after the upload whether or not it
				// succeeds; a missing backupFile throws FileNotFoundException, which reaches the
				// IOException handler and yields false.
				try (FileInputStream fis = new FileInputStream(backupFile)) {
		        
		        //upload/overwrite with the selected file and latest timestamp
				FileMetadata metadata =
						client.files().uploadBuilder(uploadPath).withMode(WriteMode.OVERWRITE).uploadAndFinish(fis);
				if (metadata != null) {
					result = true;				
				}
				}
			}
			
			return result;
	        
		} catch (DbxException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		
		
	}

}
