package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists rows from timeList but acts on fileList at the same position, so both extras must be
 * index-aligned and of equal length.
 */
public class BackupListActivity extends ListActivity {

	private static final int DELETE_ID = 234;
	private static final int IMPORT_ID = 3413;
	@SuppressWarnings ("CanBeFinal")
	private ArrayList<String> fileList;
	@SuppressWarnings ("CanBeFinal")
	private ArrayList<String	> timeList;


	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// Group 666 marks the items added in onCreateContextMenu; other context items fall
		// straight through to the superclass.
		if (item.getGroupId () == 666) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo ();
			// Captured as final so the dialog listeners can read it after this method has
			// returned.
			final int position = info.position;
			MoodUtils.log ("DROPTEST", "item and file: " + position + " "+ fileList.get (position));
			switch (item.getItemId ()) {
				case DELETE_ID:
					AlertDialog.Builder dialog = new AlertDialog.Builder (this);
					dialog.setMessage (getResources ().getString (R.string.menu_delete));
					dialog.setPositiveButton (getResources ().getString (R.string.menu_delete), new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							Intent resultData = new Intent ();
							resultData.putExtra ("file", fileList.get (position));
							// The caller tells the actions apart by this code: 6 here for delete,
							// 5 for import.
							resultData.putExtra ("dropboxAction", 6);
							// Nothing is deleted here; the result only carries the file name and
							// action code back to the calling activity.
							setResult (RESULT_OK, resultData);
							finish ();
						}
					});
					dialog.setNegativeButton (getResources ().getString (R.string.cancel), new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int which) {

						}
					});
					dialog.show ();

					break;
				case IMPORT_ID:
					AlertDialog.Builder alert = new AlertDialog.Builder (this);
					alert.setTitle (getResources ().getString (R.string.dialog_import_title));
					alert.setMessage (getResources ().getString (R.string.dropbox_delete_and_import_warning));
					alert.setPositiveButton (getResources ().getString (R.string.import_title), new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int whichButton) {
							Intent resultData = new Intent ();
							resultData.putExtra ("file", fileList.get (position));
							resultData.putExtra ("dropboxAction", 5);
							setResult (RESULT_OK, resultData);
							finish ();
						}
					});

					alert.setNegativeButton (getResources ().getString (R.string.cancel), new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});

					alert.show ();
					break;


			}
		}
		return super.onContextItemSelected (item);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_backups_list);
		Bundle b = getIntent ().getExtras ();
		if(b != null) {
			fileList = (ArrayList<String>) b.getSerializable ("list");
			timeList = (ArrayList<String>) b.getSerializable ("timeList");
		}

		// The adapter shows timeList, so row positions index both lists.
		setListAdapter (new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, timeList));
		registerForContextMenu (this.getListView ());
		getListView ().setChoiceMode (ListView.CHOICE_MODE_SINGLE);


	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The order values put import (9) above delete (10) in the menu.
		menu.add (666, DELETE_ID, 10, R.string.menu_delete);
		menu.add (666, IMPORT_ID, 9, R.string.import_title);
	}

	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick (l, v, position, id);
		// A plain tap opens the same context menu as a long press.
		v.showContextMenu ();
	}


}
