/*
 * Shows a dialog of checkboxes, grouped by log type, for choosing which labels filter the records
 * list, and returns the choice to the host activity. A factory puts any earlier selection into the
 * fragment arguments. onCreateView copies it into selectedTagIds, then builds one collapsible
 * section per type enabled in the default shared preferences. Each checkbox click edits that list
 * and rebuilds a text summary from label names looked up in the database. The filter, clear and
 * cancel buttons close the dialog, and only the first two call the activity's
 * FilterSelectionListener.
 */
package lorlelix.andrew.moodlog;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class RecordsFilterDialog extends DialogFragment implements View.OnClickListener {

  // the fragment argument keys
  private static final String ARG_PARAM1_KEY = "param1";
  private static final String ARG_PARAM2_KEY = "param2";
  /**
   * Host activity, assigned in onCreateView; the button handler calls it, so it must be set before
   * any click.
   */
  FilterSelectionListener listener;
  private String filterTitle;
  private int sectionCount;
  /**
   * Outer index is a log type id; each inner list holds the database ids of the labels checked for
   * that type, each id at most once.
   */
  ArrayList<ArrayList<Integer>> selectedTagIds = new ArrayList<>();
  private TextView filterDetailsView;

  /**
   * filteredIds may be null, meaning no filter yet; it is stored as a Serializable argument so it
   * is there when the fragment is re-created.
   */
  public static RecordsFilterDialog newInstance(ArrayList<ArrayList<Integer>> filteredIds){
    RecordsFilterDialog rfd = new RecordsFilterDialog();
    Bundle args = new Bundle();
    args.putSerializable(ARG_PARAM2_KEY, filteredIds);
    rfd.setArguments(args);
    return rfd;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.records_filter_dialog, parent);
    ViewGroup filterDialogLayout = rootView.findViewById(R.id.filterDialogLayout);
    Bundle mArgs = getArguments();
    // Null arguments or a null stored list leave selectedTagIds empty.
    if(mArgs != null && ((ArrayList<ArrayList<Integer>>) getArguments().getSerializable(ARG_PARAM2_KEY)) != null) {
      // copied, so that checking boxes and then cancelling leaves the screen's filter as it was
      for (ArrayList<Integer> ids : (ArrayList<ArrayList<Integer>>) getArguments().getSerializable(ARG_PARAM2_KEY))
        selectedTagIds.add(new ArrayList<>(ids));
    }
    filterDetailsView = rootView.findViewById(R.id.textView_currentFilterDetails);
    // Runs before the list is padded, so with no earlier filter the list is still empty and the
    // no-filters text is shown.
    updateFilterSummary();
    try {
      // The host activity must implement FilterSelectionListener, or the cast fails and an
      // exception ends the dialog.
      listener = (FilterSelectionListener) getActivity();
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(getActivity().toString() + " must implement OnHeadlineSelectedListener");
    }

    getDialog().setTitle(getActivity().getResources().getString(R.string.filter_options));

    // Type ids 0 and 4 are used directly as indexes into this list, so it must hold at least five
    // entries before any section is built. A filter chosen earlier already holds them.
    if (selectedTagIds.isEmpty()) {
      selectedTagIds.add(new ArrayList<Integer>());
      selectedTagIds.add(new ArrayList<Integer>());
      selectedTagIds.add(new ArrayList<Integer>());
      selectedTagIds.add(new ArrayList<Integer>());
      selectedTagIds.add(new ArrayList<Integer>());
    }

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    // Counts the sections added so far; createTypeSection reads it to hide the divider on the
    // first section, so it is raised after each add.
    sectionCount=0;

    // Tag tracking defaults to on and medication to a resource value, and a disabled type gets no
    // section. Each section is inserted at position sectionCount, so the sections stay in order
    // ahead of the layout's other children.
    if(sharedPrefs.getBoolean(getActivity().getString(R.string.pref_key_track_tag), true)) {
      View section = createTypeSection(inflater,LogTypes.tagType);
      filterDialogLayout.addView(section,sectionCount);
      sectionCount++;
    }
    if(sharedPrefs.getBoolean(getActivity().getString(R.string.pref_key_track_medication), getActivity().getResources().getBoolean(R.bool.default_track_medication))) {
      View section = createTypeSection(inflater,LogTypes.medicationType);
      filterDialogLayout.addView(section,sectionCount);
      sectionCount++;
    }
    View cancelFilterButton = rootView.findViewById(R.id.button_dialog_cancel_filter_change);
    cancelFilterButton.setOnClickListener(this);
    View selectFilterButton = rootView.findViewById(R.id.button_dialog_filter);
    selectFilterButton.setOnClickListener(this);
    View clearFilterButton = rootView.findViewById(R.id.button_dialog_clear_filter);
    clearFilterButton.setOnClickListener(this);

    return rootView;
  }


  /**
   * Builds one collapsible section for a type: a label that toggles the list, and one checkbox per
   * row of the type's label table, pre-checked when its id is already selected. The database is
   * opened here and closed once the cursor has been read.
   */
  private View createTypeSection(LayoutInflater inflater, final int typeId) {
    MoodLogDatabase db = new MoodLogDatabase(getActivity());
    db.open();
    LinearLayout section = (LinearLayout) inflater.inflate(R.layout.records_filter_dialog_type_container, null);
    // The view id becomes the type id; each checkbox likewise takes its label's database id, which
    // the click handler reads back.
    section.setId(typeId);
    if(sectionCount == 0)
      section.findViewById(R.id.viewDivider).setVisibility(View.GONE);
    final LinearLayout tagContainer = section.findViewById(R.id.linearLayout_tagTypeContainer);
    final TextView sectionLabel = section.findViewById(R.id.textView_tagTypeLabel);
    sectionLabel.setText(LogTypes.getTypeLabel(typeId, getActivity()));
    // Sections start collapsed; the label's activated state records whether the section is
    // expanded and picks the arrow icon on each tap.
    tagContainer.setVisibility(View.GONE);
    sectionLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.isActivated()) {
          v.setActivated(false);
          ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.ic_action_arrow_down), null);
          ((View) v.getParent()).findViewById(R.id.linearLayout_tagTypeContainer).setVisibility(View.GONE);
        } else {
          v.setActivated(true);
          ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getResources().getDrawable(R.drawable.ic_action_arrow_up), null);
          ((View) v.getParent()).findViewById(R.id.linearLayout_tagTypeContainer).setVisibility(View.VISIBLE);
        }
      }
    });

    Cursor typeTags = db.queryAllLabels(LogTypes.getTypeTableName(typeId));


    while(typeTags.moveToNext()){
      LinearLayout checkBoxContainer = (LinearLayout) inflater.inflate(R.layout.records_filter_dialog_tag_item, null);
      CheckBox checkBox = checkBoxContainer.findViewById(R.id.checkBox_tagFilter);
      // Column 0 is the label id and column 1 its text.
      checkBox.setText(typeTags.getString(1));
      checkBox.setId(typeTags.getInt(0));
      if(selectedTagIds.get(typeId).contains(typeTags.getInt(0)))
        checkBox.setChecked(true);
      checkBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          CheckBox cb = (CheckBox) v;
          int id = cb.getId();
          if (cb.isChecked()) {
            if(!selectedTagIds.get(typeId).contains(id))
              selectedTagIds.get(typeId).add(id);
          } else {
            // lastIndexOf yields a position, so remove(int) drops that element; passing the id
            // itself would remove by index instead. The contains check before adding keeps one
            // copy per id.
            if(selectedTagIds.get(typeId).contains(id))
              selectedTagIds.get(typeId).remove(selectedTagIds.get(typeId).lastIndexOf(id));
          }
          updateFilterSummary();
        }
      });
      tagContainer.addView(checkBoxContainer);
    }
    typeTags.close();
    db.close();
    return section;
  }


  /**
   * Rebuilds the summary from scratch on each call, writing one line per type that has selections
   * and looking up each label name by type index and id.
   */
  private void updateFilterSummary(){
    MoodLogDatabase db = new MoodLogDatabase(getActivity());
    db.open();
    String summary = getActivity().getResources().getString(R.string.filters) + ":";
    if(selectedTagIds.size() > 0) {
      for (int i = 0; i < selectedTagIds.size(); i++) {
        ArrayList<Integer> typeIds = selectedTagIds.get(i);
        if(typeIds.size() > 0) {
          summary += "\n" + LogTypes.getTypeLabel(i, getActivity()) + ":";
          // With two picks named Calm and Tired, the line becomes "Label: Calm, Tired," before its
          // final comma is cut.
          for (int j = 0; j < typeIds.size(); j++) {
            summary += " " + db.getLabelById(i, typeIds.get(j)) + ",";
          }
          // drop the trailing comma
          summary = summary.substring(0, summary.length()-1);
        }
      }
    } else {
      // Reached only while selectedTagIds has no entries, as on the first call from onCreateView
      // without an earlier filter.
      summary = getActivity().getResources().getString(R.string.no_filters);
    }
    db.close();
    filterDetailsView.setText(summary);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId()) {
      case R.id.button_dialog_filter:
        // Hands over this dialog's copy, which holds one list per type even when all of them are
        // empty.
        listener.onFiltersSelected(selectedTagIds);
        dismiss();
        break;
      case R.id.button_dialog_clear_filter: {
        // Null tells the listener that the filter is removed.
        selectedTagIds = null;
        listener.onFiltersSelected(null);
        dismiss();
        break;
      }
      case R.id.button_dialog_cancel_filter_change: {
        // No callback, so the activity keeps its previous filter, which is unchanged because the
        // dialog edited a copy.
        dismiss();
        break;
      }
    }
  }

    /**
     * Receives the per-type lists of chosen label ids, or null when the filter is cleared.
     */
    public interface FilterSelectionListener {
      void onFiltersSelected(ArrayList<ArrayList<Integer>> selectedTagIds);
  }
}
