/*
 * Lists the tags of one type, loaded by a CursorLoader from TagListProvider at tagTypeTableUri
 * plus the type name. The list is narrowed by a filter index on the positive and mental columns
 * and sorted by label. newInstance stores the type and filter as arguments, and onCreate reads
 * them before starting the loader because onCreateLoader builds its URI and selection from them.
 * The options menu adds a tag, and the context menu renames or deletes one, each through the
 * content resolver. The type named by MoodLogDatabase.tagTypesTable also sets positive and mental
 * values with two spinners, and a plain click passes the row id to the host, which must implement
 * OnTagListActionListener.
 */
package lorlelix.andrew.moodlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnTagListActionListener}
 * interface.
 */
public class TagListFragment extends ListFragment implements AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument key for the tag type name, which is appended to the provider URI and turned into a
     * type id with LogTypes.
     */
    private static final String ARG_TAG_TYPE = "param1";
    /**
     * Argument key for the filter index. onCreate reads it into filterType, one of FILTER_ALL to
     * FILTER_OTHER.
     */
    private static final String ARG_FILTER_TYPE = "param2";
    /**
     * Id of the one loader started in onCreate.
     */
    private static final int LOADER_ID = 1;
    /**
     * Menu item ids and their group id. onCreateContextMenu adds both items under group
     * MENU_GROUP, and onContextItemSelected only acts on items in that group.
     */
    private static final int MENU_DELETE = 122;
    private static final int MENU_EDIT = 123;
    private static final int MENU_GROUP = 33;

    /**
     * Filter indexes. Each one also indexes MainActivity.navigationTitles, and the index plus one
     * is the page number passed to setPageTitle. onCreateLoader maps POSITIVE, NEGATIVE and
     * NEUTRAL to positive = 1, 2, 0 and MENTAL, PHYSICAL and OTHER to mental = 1, 2, 0.
     */
    static final int FILTER_ALL = 0;
    static final int FILTER_POSITIVE = 1;
    static final int FILTER_NEGATIVE = 2;
    static final int FILTER_NEUTRAL = 3;
    static final int FILTER_MENTAL = 4;
    static final int FILTER_PHYSICAL = 5;
    static final int FILTER_OTHER = 6;

    /**
     * Host activity, cast in onAttach and cleared in onDetach, so a click after detach reaches no
     * listener.
     */
    private OnTagListActionListener listener;
    private FirebaseAnalytics analytics;

    /**
     * Both stay at their defaults, null and 0, when the fragment has no arguments.
     */
    private String tagType;
    private int filterType;

    private SimpleCursorAdapter adapter;

    /**
     * The values go into the arguments so they survive re-creation through the empty constructor,
     * which fields set directly would not.
     */
    public static TagListFragment newInstance(String tagType, int filterType) {
        TagListFragment fragment = new TagListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAG_TYPE, tagType);
        args.putInt(ARG_FILTER_TYPE, filterType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TagListFragment() {
    }

    /**
     * Create a message to display when the list is empty. The message can be an
     * ImageView with a bitmap or the text for a TextView
     *
     * @param emptyText Either an image resource or a string
     */
    @Override
    public void setEmptyText(CharSequence emptyText) {

            // Only an empty view that is a TextView gets the text. Any other kind of empty view is
            // left unchanged.
            View empty = getListView().getEmptyView();

            if (empty instanceof TextView) {
                ((TextView)empty).setText(emptyText);
            }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu events reach every fragment. Items outside group MENU_GROUP fall through to
        // super at the end.
        if (item.getGroupId() == MENU_GROUP) {

            // The menu was registered on the ListView, so the info is an AdapterContextMenuInfo
            // whose id is the row's _id supplied by the cursor adapter.
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            // The label is read from the row's view rather than from the cursor.
            final String tagName = ((TextView) info.targetView.findViewById(R.id.textView_main)).getText().toString();
            switch (item.getItemId()) {

                case MENU_DELETE:
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    String message = requireActivity().getResources().getString(R.string.menu_delete);
                    String from = requireActivity().getString(R.string.from);
                    // filterType also serves as the tab index. The message joins the delete text,
                    // the quoted tag name, the "from" text and this tab title.
                    String tabTitle = MainActivity.navigationTitles.get(filterType);
                    builder.setMessage(message + " \"" + tagName + "\" " + from + " " + tabTitle + "?");
                    builder.setPositiveButton(requireActivity().getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The row id, as text, goes in the selection position of delete.
                            String tagToDelete = info.id + "";
                            AnalyticsLogger.logEvent(requireContext(), analytics, "tag_management", "delete_tag_" + LogTypes.getTypeLabel(LogTypes.typeIdForName(tagType), requireActivity()));
                            int numRowsDeleted = requireActivity().getContentResolver().delete(Uri.parse(TagListProvider.tagTypeTableUri
                                    + "/" + tagType), tagToDelete, null);
                            // The toast appears only when the provider reports at least one
                            // deleted row.
                            if (numRowsDeleted > 0) {

                                Toast t = Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.delete_successful), Toast.LENGTH_SHORT);
                                t.show();
                            }

                        }
                    });

                    builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                    builder.show();
                    return true;
                case MENU_EDIT:
                    AnalyticsLogger.logEvent(requireContext(), analytics, "tag_management", "rename_tag_" + LogTypes.getTypeLabel(LogTypes.typeIdForName(tagType), requireActivity()));
                    // Same id and label as info and tagName, read again from the menu info.
                    final long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
                    final String name = ((TextView) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.findViewById(R.id.textView_main)).getText().toString();
                    // Only this type has positive and mental settings, so it gets the full dialog.
                    // Every other type gets a bare rename field.
                    if (tagType.equals(MoodLogDatabase.tagTypesTable)) {
                        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View editTagView = inflater.inflate(R.layout.dialog_layout_new_tag, null);
                        TextView newTagTitle = editTagView.findViewById(R.id.textView_newTagTitle);
                        newTagTitle.setText(requireActivity().getResources().getString(R.string.menu_edit) + " " +
                                requireActivity().getResources().getString(R.string.tag));
                        final EditText newName = editTagView.findViewById(R.id.editText_tagName);
                        newName.setGravity(Gravity.CENTER);
                        newName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        newName.setText(name);

                        //set the spinners to the current setting of the tag
                        MoodLogDatabase db = new MoodLogDatabase(requireActivity());
                        db.open();
                        // Columns 2 and 3 of the row are read by position as the positive and
                        // mental values. They are used as spinner positions directly, since the
                        // spinner position is what gets saved back.
                        Cursor data = db.queryRowById(tagType, id);
                        data.moveToFirst();
                        int positiveSetting = data.getInt(2);
                        int mentalSetting = data.getInt(3);
                        // The cursor and the database are closed before the dialog opens.
                        data.close();
                        db.close();

                        final Spinner positiveSpinner = editTagView.findViewById(R.id.positive_spinner);
                        positiveSpinner.setSelection(positiveSetting);
                        final Spinner mentalSpinner = editTagView.findViewById(R.id.mental_spinner);
                        mentalSpinner.setSelection(mentalSetting);

                        AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
                        alert.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = newName.getText().toString();
                                // Spinner positions are stored as the column values without any
                                // mapping.
                                int positive = positiveSpinner.getSelectedItemPosition();
                                int mental = mentalSpinner.getSelectedItemPosition();

                                ContentValues values = new ContentValues();
                                values.put("label", value);
                                values.put("positive", positive);
                                values.put("mental", mental);
                                // The id is a long taken from the adapter, so the where clause
                                // compares _id with a plain number.
                                String where = "_id=" + id;
                                requireActivity().getContentResolver().update(Uri.parse(TagListProvider.tagTypeTableUri + "/" + tagType), values, where, null);
                            }
                        });
                        alert.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });


                        alert.setView(editTagView);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    } else {
                        AlertDialog.Builder popup = new AlertDialog.Builder(requireActivity());
                        popup.setMessage(requireActivity().getResources().getString(R.string.menu_rename) + " \"" + tagName + "\"");
                        final EditText input = new EditText(requireActivity());
                        input.setGravity(Gravity.CENTER);
                        input.setText(name);
                        popup.setView(input);

                        popup.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // This name is the edited text, and it shadows the original label.
                                String name = input.getText().toString();
                                ContentValues values = new ContentValues();
                                values.put("label", name);
                                String where = "_id=" + id;
                                // For types other than the tag table, only the label column is
                                // updated.
                                requireActivity().getContentResolver().update(Uri.parse(TagListProvider.tagTypeTableUri + "/" + tagType), values, where, null);
                            }
                        });

                        popup.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        popup.show();

                    }
                    return true;
                default:

            }

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu add the add-tag icon for this fragment.
        setHasOptionsMenu(true);
        analytics = FirebaseAnalytics.getInstance(requireContext());
        if (getArguments() != null) {
            tagType = getArguments().getString(ARG_TAG_TYPE);
            filterType = getArguments().getInt(ARG_FILTER_TYPE);
        }
        // Binds the label column to textView_main in each list_item row.
        String[] uiBindFrom = {"label"};
        int[] uiBindTo = {R.id.textView_main};
        // The adapter starts without a cursor, and FLAG_REGISTER_CONTENT_OBSERVER makes it watch
        // whichever cursor it later holds.
        adapter =
                new SimpleCursorAdapter(
                        requireActivity().getApplicationContext(),
                        R.layout.list_item,
                        null, // no Cursor initially
                        uiBindFrom,
                        uiBindTo,
                        SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(adapter);
        // Has to run after tagType and filterType are read, since onCreateLoader uses both.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_tag_icon_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_item, container, false);
        // Casts the host to MainActivity, so any other host fails here.
        MainActivity mainActivity = (MainActivity) requireActivity();
        // Page numbers start at 1: FILTER_ALL shows page 1 and FILTER_OTHER shows page 7.
        int page = filterType;
        page++;
        mainActivity.setPageTitle(page);

        return v;
    }

    // Called when a previously created loader has finished its load.
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor data) {
        // This swaps the new cursor into the adapter.
        adapter.swapCursor(data);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // Every other item falls through to super.
        if (id == R.id.action_add_tag) {


            // Presets the spinners so a new tag lands in the current filter. For example, filter
            // FILTER_NEGATIVE gives positive 2 and mental 0. FILTER_ALL and the default leave both
            // at 0.
            if (tagType.equals(MoodLogDatabase.tagTypesTable)) {
                // The tag dialog gets a name field plus positive and mental spinners preset from
                // the filter.
                int positiveSetting = 0;
                int mentalSetting = 0;

                switch (filterType) {
                    case FILTER_ALL:
                        break;
                    case FILTER_POSITIVE:
                        positiveSetting = 1;
                        break;
                    case FILTER_NEGATIVE:
                        positiveSetting = 2;
                        break;
                    case FILTER_NEUTRAL:
                        positiveSetting = 0;
                        break;
                    case FILTER_MENTAL:
                        mentalSetting = 1;
                        break;
                    case FILTER_PHYSICAL:
                        mentalSetting = 2;
                        break;
                    case FILTER_OTHER:
                        mentalSetting = 0;
                        break;
                    default:
                        break;
                }

                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_layout_new_tag, null);
                final EditText nameInput = layout.findViewById(R.id.editText_tagName);
                nameInput.setGravity(Gravity.CENTER);
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                final Spinner positiveSpinner = layout.findViewById(R.id.positive_spinner);
                positiveSpinner.setSelection(positiveSetting);
                final Spinner mentalSpinner = layout.findViewById(R.id.mental_spinner);
                mentalSpinner.setSelection(mentalSetting);

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(requireActivity());


                builder.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The analytics event is logged before the insert, whatever the insert's
                        // outcome.
                        AnalyticsLogger.logEvent(requireContext(), analytics, "tag_management", "new_detailed_tag_" + LogTypes.getTypeLabel(LogTypes.typeIdForName(tagType), requireActivity()));
                        String name = nameInput.getText().toString();
                        // As in the edit dialog, the spinner positions are saved as the column
                        // values.
                        int positive = positiveSpinner.getSelectedItemPosition();
                        int mental = mentalSpinner.getSelectedItemPosition();
                        ContentValues tagValues = new ContentValues();
                        tagValues.put("label", name);
                        tagValues.put("positive", positive);
                        tagValues.put("mental", mental);
                        requireActivity().getContentResolver().insert(Uri.parse(TagListProvider.tagTypeTableUri + "/" + tagType), tagValues);

                    }


                });

                builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                    }
                });
                builder.setView(layout);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {

                // Other types get a single name field under a title built from the type's label.
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                String name = LogTypes.getTypeLabel(LogTypes.typeIdForName(tagType), requireActivity());

                builder.setMessage(requireActivity().getResources().getString(R.string.new_capitalized) + " " + name);
                final EditText nameInput = new EditText(requireActivity());
                nameInput.setGravity(Gravity.CENTER);
                nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                builder.setView(nameInput);
                builder.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AnalyticsLogger.logEvent(requireContext(), analytics, "tag_management", "new_tag_" + LogTypes.getTypeLabel(LogTypes.typeIdForName(tagType), requireActivity()));
                        String name = nameInput.getText().toString();
                        ContentValues tagValues = new ContentValues();
                        tagValues.put("label", name);
                        // Only the label is inserted for these types.
                        requireActivity().getContentResolver().insert(Uri.parse(TagListProvider.tagTypeTableUri + "/" + tagType), tagValues);

                    }


                });

                builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                    }
                });
                builder.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Long-pressing a row opens the Edit and Delete menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // onItemLongClick returns false, so the long press is not consumed and the ListView goes
        // on to show the context menu.
        getListView().setOnItemLongClickListener(this);

    }

    // Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The cursor adapter needs _id for row ids, and label is the text it displays.
        String[] dataColumns = {"_id", "label"};
        // Every filter starts with this clause, which drops rows whose _id is null or empty.
        String selectNull = "(_id NOTNULL) AND (_id != '' )";
        String where = null;
        // Each filter adds one column test: FILTER_NEGATIVE gives "(_id NOTNULL) AND (_id != '' )
        // AND positive = '2'".
        switch (filterType) {
            case FILTER_ALL:
                where = selectNull;
                break;
            case FILTER_POSITIVE:
                where = selectNull + " AND positive = '1'";
                break;
            case FILTER_NEGATIVE:
                where = selectNull + " AND positive = '2'";
                break;
            case FILTER_NEUTRAL:
                where = selectNull + " AND positive = '0'";
                break;
            case FILTER_MENTAL:
                where = selectNull + " AND mental = '1'";
                break;
            case FILTER_PHYSICAL:
                where = selectNull + " AND mental = '2'";
                break;
            case FILTER_OTHER:
                where = selectNull + " AND mental = '0'";
                break;
            // Unknown filter indexes show every row, the same as FILTER_ALL.
            default:
                where = selectNull;
                break;
        }

        // Returns a new CursorLoader
        Uri tagTypeUri = Uri.parse(TagListProvider.tagTypeTableUri + "/" + tagType);
        // Rows come back with only _id and label, ordered by label.
        return new CursorLoader(
                requireActivity(),   // Parent activity context
                tagTypeUri,        // Table to query
                dataColumns,     // Projection to return
                where,            // Selection clause
                null,            // No selection arguments
                "label"             // Sort order
        );

    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This resets the Adapter's cursor.
        adapter.swapCursor(null);

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Orders 5 and 10 put Edit above Delete. MENU_GROUP lets onContextItemSelected tell these
        // items from other fragments' items.
        menu.add(MENU_GROUP, MENU_EDIT, 5, R.string.menu_edit);

        menu.add(MENU_GROUP, MENU_DELETE, 10, R.string.menu_delete);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host has to implement OnTagListActionListener. Otherwise attaching fails with a
            // ClassCastException whose message names the host.
            listener = (OnTagListActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The event name carries the clicked row's _id.
        AnalyticsLogger.logEvent(requireContext(), analytics, "tag_management", "view_tag_stats_" + id);
        if (null != listener) {
            // The host receives a numeric type id from LogTypes, not the table name.
            int typeId = LogTypes.typeIdForName(tagType);
            listener.onTagViewed(typeId, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;

    }
    /**
     * Implemented by the host activity. onTagViewed gets the LogTypes type id and the tag row's
     * _id.
     */
    public interface OnTagListActionListener {
        void onTagViewed(int categoryType, long tagId);

        void onTagTypeSelected(String id);
    }

}
