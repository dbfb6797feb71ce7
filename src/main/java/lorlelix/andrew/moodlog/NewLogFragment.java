package lorlelix.andrew.moodlog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment for creating or editing a mood log with tags, medications and a severity rating.
 * Tags can be filtered by their positive/negative type or their mental/physical type.
 */
public class NewLogFragment extends Fragment implements View.OnClickListener {

    // initialize variables ===============================
    private LogCallbacks callbacks;

    /**
     * 0 selects the 0 to 10 scale. Any other value shows circles 1 to 5 only.
     */
    private int moodScale;

    // initialize views
    private HorizontalScrollView severityScroll;
    private TextView startDateView;
    private TextView startTimeView;

    private FirebaseAnalytics analytics;

	// array tag keys (used for saving state)
	private final static String SAVED_TIMESTAMP_KEY = "saved_timestamp";
	private final static String SAVED_SEVERITY_KEY = "saved_severity";
	private final static String SAVED_TAG_INFO_KEY = "saved_tag_info_array_tag";
	private final static String SAVED_TAG_LABELS_KEY = "saved_tag_labels_array_tag";
	private final static String SAVED_MEDICATION_INFO_KEY = "saved_medication_info_array_tag";
	private final static String SAVED_MEDICATION_LABELS_KEY = "saved_medication_labels_array_tag";

	// arguments keys
	private static final String LOG_ID_KEY = "headache_log_id";
	private static final String DATE_KEY = "param2";

	// log id only used if an existing log is set to be loaded
	private long logId = -1;

    // Date if this was launched from the calendar list, without selecting an existing log
    private Calendar initialDate = null;

	// columns used for data arrays
	private int tagIdColumn = 0;        // id of tag (row ID in database table)
	private int positiveColumn = 1;     // positive/negative type
	private int mentalColumn = 2;       // mental/physical type
	private int tagSelectedColumn = 3;  // 1 if selected, 0 if not
	private int rowViewIdColumn = 4;

	// medication columns
	private int medicationIdColumn = 0;
	private int medicationAmountColumn = 1;

    // color list for the severity circles
    private int[] severityColors = null;

    // circle that is currently selected
    private int severity = 5;
    /**
     * 0 means initializeViews has not filled it yet. Otherwise it holds epoch milliseconds.
     */
    private long logTime = 0;

	private SharedPreferences preferences;
	// set to false before leaving so the exit is not confirmed again
	boolean confirmExit = true;

    // =====================================================

	/**
	 * Returns the circle view from the severity graphic matching the specified severity value
	 * @param severity severity value from 0 to 10
	 * @return the circle view, or null if the value is out of range
     */
	private View getSeverityCircleView(int severity) {
		View currentCircle = null;

		switch (severity) {
			case 0: currentCircle = requireActivity().findViewById(R.id.button_severity_circle0); break;
			case 1: currentCircle = requireActivity().findViewById(R.id.button_severity_circle1); break;
			case 2: currentCircle = requireActivity().findViewById(R.id.button_severity_circle2); break;
			case 3: currentCircle = requireActivity().findViewById(R.id.button_severity_circle3); break;
			case 4: currentCircle = requireActivity().findViewById(R.id.button_severity_circle4); break;
			case 5: currentCircle = requireActivity().findViewById(R.id.button_severity_circle5); break;
			case 6: currentCircle = requireActivity().findViewById(R.id.button_severity_circle6); break;
			case 7: currentCircle = requireActivity().findViewById(R.id.button_severity_circle7); break;
			case 8: currentCircle = requireActivity().findViewById(R.id.button_severity_circle8); break;
			case 9: currentCircle = requireActivity().findViewById(R.id.button_severity_circle9); break;
			case 10: currentCircle = requireActivity().findViewById(R.id.button_severity_circle10); break;
		}
		return currentCircle;
	}

	/**
	 * Returns {id, amount} pairs for medications with an amount above 0, or null when none has
	 * one.
	 */
	private ArrayList<Integer[]> getMedicationAmountsList() {
		ArrayList<Integer[]> medicationList = new ArrayList<>();
		for (int[] item : medicationAmounts) {
			if (item[medicationAmountColumn] > 0) {
				medicationList.add(new Integer[]{item[medicationIdColumn], item[medicationAmountColumn]});
			}
		}
		if (medicationList.size() > 0) {
			return medicationList;
		}
		else {
			return null;
		}
	}

	/**
	 * Returns a list of integer id numbers from the Tags table for each selected tag
	 * @return ArrayList<Integer> of identifiers or null if no tags have been selected
	 */
	private ArrayList<Integer> getSelectedTagIds() {
		ArrayList<Integer> selectedTagIds = new ArrayList<Integer>();
		for (int[] item : tagSelections) {
			if (item[tagSelectedColumn] == 1) {
				selectedTagIds.add(item[tagIdColumn]);
			}
		}
		if (selectedTagIds.size() > 0) {
			return selectedTagIds;
		}
		else {
			return null;
		}
	}

    /**
     * Returns the severity range color for the specified severity number
     * @param severity level from 0 to 10 (baseline)
     * @return color
     */
    private int getSeverityColor(int severity) {
        // Colors are fetched lazily and cached. severity is used directly as the array index.
        if (severityColors == null) {
            severityColors = MoodUtils.getMoodColors(getActivity());
        }
        return severityColors[severity];
    }

    private void loadTagsFromDatabase() {
        MoodLogDatabase database = new MoodLogDatabase(requireActivity());

        database.open();
        // Throughout this class, type 0 is the tag table and type 4 the medication table.
        Cursor cr = database.queryAllLabels(LogTypes.getTypeTableName(LogTypes.tagType));
        if (cr != null) {
            // Rows are [id, positive, mental, selected, row view id]. Selected and row view id
            // start at 0, so every reload clears all selections. Cursor columns are 0 id, 1 label,
            // 2 positive and 3 mental. tagLabels stays parallel to tagSelections by index.
            tagSelections = new int[cr.getCount()][5];
            tagLabels = new String[cr.getCount()];
            int counter = 0;
            while(cr.moveToNext()) {
                tagSelections[counter][tagIdColumn] = cr.getInt(0);         // id
                tagSelections[counter][positiveColumn] = cr.getInt(2);      // positive
                tagSelections[counter][mentalColumn] = cr.getInt(3);        // mental

                tagLabels[counter] = cr.getString(1);
                counter ++;
            }
            cr.close();
        }
        else MoodUtils.log("GGG", "null cursor: ");

        Cursor medicationCursor = database.queryAllLabels(LogTypes.getTypeTableName(LogTypes.medicationType));
        if (medicationCursor != null) {
	        MoodUtils.log("TAGS", "medication array length: " + medicationCursor.getCount());
            // Rows are [id, amount]. Amounts start at 0, and medicationLabels stays parallel by
            // index.
            medicationAmounts = new int[medicationCursor.getCount()][2];
            medicationLabels = new String[medicationCursor.getCount()];
            int medicationCount = 0;
            while(medicationCursor.moveToNext()) {
                medicationAmounts[medicationCount][medicationIdColumn] = medicationCursor.getInt(0);  // id
                medicationLabels[medicationCount] = medicationCursor.getString(1);  // label
                medicationCount ++;
            }
            medicationCursor.close();
        }
        database.close();
    }

    /**
     * OK and dismissing the dialog both leave without saving. The neutral button saves, and
     * saveLog leaves by itself.
     */
    void confirmLeaveWithoutSaving() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setMessage(R.string.leaving_before_saving_warning);

        b.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmExit = false;
                requireActivity().onBackPressed();
            }
        });

        b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setNeutralButton(getResources().getString(R.string.action_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveLog();
            }
        });

        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
	            confirmExit = false;
	            requireActivity().onBackPressed();
            }
        });

        AlertDialog alertDialog = b.create();
        alertDialog.show();
    }

    private int[][] tagSelections;
    private String[] tagLabels;
    private int[][] medicationAmounts;
    private String[] medicationLabels;

	/**
	 * Type 0 adds a tag with positive and mental values from the spinners, which start on their
	 * first item. Any other type adds a label only and reopens the medications dialog. After the
	 * insert the lists are reloaded, and earlier choices are put back by id.
	 */
	private void showAddTagDialog(final int type) {
		if (type == LogTypes.tagType) {
			LayoutInflater inflater = (LayoutInflater) requireActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_layout_new_tag, null);
			final EditText input = view.findViewById(R.id.editText_tagName);
			input.setGravity(Gravity.CENTER);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			final Spinner positiveSpinner = view.findViewById(R.id.positive_spinner);
			positiveSpinner.setSelection(0);
			final Spinner mentalSpinner = view.findViewById(R.id.mental_spinner);
			mentalSpinner.setSelection(0);

			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AnalyticsLogger.logEventWithName(getContext(), analytics, "tag_management", "New Detailed Tag", LogTypes.getTypeTableName(type));
					String label = input.getText().toString();
					int positive = positiveSpinner.getSelectedItemPosition();
					int mental = mentalSpinner.getSelectedItemPosition();

					ContentValues values = new ContentValues();
					values.put("label", label);
					values.put("positive", positive);
					values.put("mental", mental);

					requireActivity().getContentResolver().insert(
							Uri.parse(TagListProvider.tagTypeTableUri + "/" + LogTypes.getTypeTableName(type)), values);

					// copy the current tag list before reloading
					int[][] previousSelections = new int[tagSelections.length][];
					// Only row references are copied. loadTagsFromDatabase below builds new
					// arrays, so previousSelections keeps the old rows with their selected flags.
					System.arraycopy(tagSelections, 0, previousSelections, 0, tagSelections.length);
					// A new tag changes no medication, so the amounts entered so far are kept.
					int[][] keptAmounts = medicationAmounts;
					String[] keptMedicationLabels = medicationLabels;
					// reload tags
					loadTagsFromDatabase();
					medicationAmounts = keptAmounts;
					medicationLabels = keptMedicationLabels;

					// select tag that was previously selected after reloading
					for (int[] previousTag : previousSelections) {
						// Tags are matched by id rather than index, because the reload can change
						// the order and length of the list once the new tag exists.
						if (previousTag[tagSelectedColumn] == 1) {
							for (int i=0; i<tagSelections.length; i++) {
								if (tagSelections[i][tagIdColumn] == previousTag[tagIdColumn]) {
									tagSelections[i][tagSelectedColumn] = 1;
								}
							}
						}
					}

					// copy the current dialog list before reloading
					int[][] previousDialogSelections = new int[tagDialogSelections.length][];
					// The dialog's selections are restored separately from the committed ones,
					// since they can hold choices not yet confirmed with OK.
					System.arraycopy(tagDialogSelections, 0, previousDialogSelections, 0, tagDialogSelections.length);
					// re-load the tag selection source array, with rows of its own so that a cancelled
					// dialog leaves tagSelections as it was
					tagDialogSelections = copyRows(tagSelections);
					// put back each tag's state in the dialog, ticked or not
					for (int[] previousDialogTag : previousDialogSelections) {
						for (int i = 0; i< tagDialogSelections.length; i++) {
							if (tagDialogSelections[i][tagIdColumn] == previousDialogTag[tagIdColumn]) {
								tagDialogSelections[i][tagSelectedColumn] = previousDialogTag[tagSelectedColumn];
							}
						}
					}

					// re-show the tags dialog after adding a new tag (tags are now reloaded)
					showTagsDialog(type, tagDialogSelections);
				}
			});
			builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing else happens
				}
			});
			input.requestFocus();
			input.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(input, 0);
				}
			}, 200);
			builder.setView(view);
			builder.create().show();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
			builder.setTitle(requireActivity().getResources().getString(R.string.new_capitalized) + " " + LogTypes.getTypeLabel(type, requireActivity()));
			final EditText input = new EditText(requireActivity());
			input.setGravity(Gravity.CENTER);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			builder.setView(input);

			builder.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AnalyticsLogger.logEventWithName(getContext(), analytics, "tag_management", "new_tag", LogTypes.getTypeLabel(type, requireActivity()));
					String label = input.getText().toString();

					ContentValues values = new ContentValues();
					values.put("label", label);

					requireActivity().getContentResolver().insert(
							Uri.parse(TagListProvider.tagTypeTableUri + "/" + LogTypes.getTypeTableName(type)), values);

					// copy the current medication list before reloading
					int[][] previousAmounts = new int[medicationAmounts.length][];
					// Amounts above 0 are carried over by medication id, for the same reason as
					// the tag selections.
					System.arraycopy(medicationAmounts, 0, previousAmounts, 0, medicationAmounts.length);
					// A new medication changes no tag, so the tags chosen so far are kept.
					int[][] keptTagSelections = tagSelections;
					String[] keptTagLabels = tagLabels;
					// reload tags
					loadTagsFromDatabase();
					tagSelections = keptTagSelections;
					tagLabels = keptTagLabels;

					// restore the previous amounts after reloading
					for (int[] previousAmount : previousAmounts) {
						if (previousAmount[medicationAmountColumn] > 0) {
							for (int i=0; i<medicationAmounts.length; i++) {
								if (medicationAmounts[i][medicationIdColumn] == previousAmount[medicationIdColumn]) {
									medicationAmounts[i][medicationAmountColumn] = previousAmount[medicationAmountColumn];
								}
							}
						}
					}

					int[][] previousDialogAmounts = new int[medicationDialogAmounts.length][];
					System.arraycopy(medicationDialogAmounts, 0, previousDialogAmounts, 0, medicationDialogAmounts.length);
					// re-load the medication source array, with rows of its own as for the tags
					medicationDialogAmounts = copyRows(medicationAmounts);
					// restore the amounts that were previously entered in the dialog
					for (int[] previousDialogAmount : previousDialogAmounts) {
						for (int i=0; i<medicationDialogAmounts.length; i++) {
							if (medicationDialogAmounts[i][medicationIdColumn] == previousDialogAmount[medicationIdColumn]) {
								medicationDialogAmounts[i][medicationAmountColumn] = previousDialogAmount[medicationAmountColumn];
							}
						}
					}

					// re-show the medications dialog after adding a new one (medications are now reloaded)
					showMedicationsDialog(type, medicationDialogAmounts);
				}
			});
			builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing else happens
				}
			});
			input.requestFocus();
			input.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(input, 0);
				}
			}, 200);
			builder.show();
		}
	}

	/**
	 * Updates the filter layout to make visible or not visible any relevant items of each
	 * type. This is used to update the filter screen when one of the filter tabs are selected.
	 * It will show no items if both inputs match no items. A value of 4 for both selectors shows all.
	 * @param filterLayout - layout containing all the check box rows
	 * @param selectedTagInfo - array containing information about each of the tags
	 * @param firstSelector - positive type to match (tag is kept visible if it matches either)
	 * @param secondSelector - mental type to match (tag is kept visible if it matches either)
	 */
	private void updateSelectorVisibility(LinearLayout filterLayout, int[][] selectedTagInfo, int firstSelector, int secondSelector) {
		// A selector value of 4 means "all" only when both are 4. With one side at 4, matching
		// runs on the other column alone, as long as no tag stores 4 in that column. Row views are
		// found through rowViewIdColumn, so this works only after showTagsDialog has filled it.
		for (int[] tag : selectedTagInfo) {
			// SHOW all if both filters are "all"
			if (firstSelector == 4 && secondSelector == 4) {
				filterLayout.findViewById(tag[rowViewIdColumn]).setVisibility(View.VISIBLE);
			}
			// otherwise don't show all - only filters show
			else {
				if (firstSelector == tag[positiveColumn] || secondSelector == tag[mentalColumn]) {
					filterLayout.findViewById(tag[rowViewIdColumn]).setVisibility(View.VISIBLE);
				}
				// if not matching either, hide.
				else {
					filterLayout.findViewById(tag[rowViewIdColumn]).setVisibility(View.GONE);
				}
			}
		}
	}

    /**
     * Working arrays for the open dialog. Their rows are copies of those of tagSelections and
     * medicationAmounts, which take them only when the dialog's OK is pressed.
     */
    private int[][] tagDialogSelections;
    private int[][] medicationDialogAmounts;

    private static int[][] copyRows(int[][] rows) {
        int[][] copy = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            copy[i] = rows[i].clone();
        }
        return copy;
    }

    /**
     * Keeps medicationDialogAmounts in step with typed amounts. The row index comes from the view
     * id.
     */
    private class MedicationAmountWatcher implements TextWatcher {
		private View view;
        private MedicationAmountWatcher(View view) {
            this.view = view;
        }

        @Override
        @SuppressLint("ResourceType")
        public void afterTextChanged(Editable s) {
	                if (!s.toString().equals("")) {
                    try {
                    	// The input's id is 888 plus its row index, set in showMedicationsDialog,
                    	// so id 891 writes row 3. Empty text is skipped and the previous amount
                    	// stays. Text that is not a number is logged and ignored.
                    	medicationDialogAmounts[view.getId() - 888][medicationAmountColumn] = Integer.parseInt(s.toString());
                    }
                    catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }


    private void showTagsDialog(final int type, final int[][] tags) {
	    // Each row is copied, so that checkbox changes stay in the dialog until OK.
	    tagDialogSelections = copyRows(tags);
        LayoutInflater inflater = (LayoutInflater) requireActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_layout, null);

        LinearLayout tagsLayout = view.findViewById(R.id.tagsDialogLayout);
        for (int i=0; i< tagDialogSelections.length; i++) {
	        View row = inflater.inflate(R.layout.dialog_checkbox_row, null);

	        TextView rowLabel = row.findViewById(R.id.textView_rowLabel);
            rowLabel.setText(tagLabels[i]);

	        // Tag rows get id 777 plus their index, so row 3 gets 780. updateSelectorVisibility
	        // finds each row through the id stored in rowViewIdColumn, so the two values must stay
	        // equal.
	        row.setId(i + 777);

	        // set the current dialog's options' ID's in the selections array - this is used by the filter processor (updateSelectorVisibility)
	        tagDialogSelections[i][rowViewIdColumn] = i + 777;

	        // update checkbox value based on current tag states
	        ((CheckBox) row.findViewById(R.id.checkBox_tagCheck)).setChecked(tagDialogSelections[i][tagSelectedColumn] == 1);

	        // make the row clickable (not just the check box)
	        final int index = i;
	        row.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        CheckBox cb = v.findViewById(R.id.checkBox_tagCheck);
			        // toggle the checkbox when the row is tapped
			        cb.setChecked(!cb.isChecked());

			        if (cb.isChecked()) {
				        tagDialogSelections[index][tagSelectedColumn] = 1;
			        }
			        else {
				        tagDialogSelections[index][tagSelectedColumn] = 0;
			        }
		        }
	        });

            tagsLayout.addView(row);
        }

	    setupSelectorTabs(view);

	    AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
        b.setView(view);
        b.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                System.arraycopy(tagDialogSelections, 0, tagSelections, 0, tagDialogSelections.length);

                updateTagSummaryFields();
            }
        });
        b.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing happens
            }
        });
        b.setNeutralButton(requireActivity().getResources().getString(R.string.new_capitalized) + " " + LogTypes.getTypeLabel(type, requireActivity()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // show new tag dialog
                showAddTagDialog(type);
            }
        });

        b.show();

    }

	// =======================
	private View selectedTabView;
	private Drawable previousBackground;

	/**
	 * Passing false changes nothing. A tab loses its selected look only when previousBackground is
	 * put back on it.
	 */
	private void setTabSelected(View tab, boolean selected) {
		if (selected) {
			Drawable drawable = getResources().getDrawable(R.drawable.selected_tab);
			tab.setBackground(drawable);
		}
	}

	private void setupSelectorTabs(final LinearLayout view) {
		TextView allItem = view.findViewById(R.id.textView_selectorAll);
		TextView positiveItem = view.findViewById(R.id.textView_selectorPositive);
		TextView negativeItem = view.findViewById(R.id.textView_selectorNegative);
		TextView neutralItem = view.findViewById(R.id.textView_selectorNeutral);
		TextView mentalItem = view.findViewById(R.id.textView_selectorMental);
		TextView physicalItem = view.findViewById(R.id.textView_selectorPhysical);
		TextView otherItem = view.findViewById(R.id.textView_selectorOther);

		// set the default "all" tab as currently selected
		selectedTabView = allItem;
		setTabSelected(allItem, true);

		// All tab taps share this listener. Before the tapped tab gets the selected drawable, its
		// own background is kept in previousBackground, so it can be put back when another tab is
		// tapped. Positive passes 1, negative 2 and neutral 0 for the positive column. Mental
		// passes 1, physical 2 and other 0 for the mental column.
		View.OnClickListener tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// restore the background of the previous selection
				selectedTabView.setBackground(previousBackground);

				// save the background of the newly selected view
				previousBackground = v.getBackground();
				selectedTabView = v;

				// selected view to show
				switch (v.getId()) {
					case R.id.textView_selectorAll:
						setTabSelected(v, true);
						updateSelectorVisibility(view, tagDialogSelections, 4, 4);
						break;
					case R.id.textView_selectorMental:
						setTabSelected(v, true);
						updateSelectorVisibility(view, tagDialogSelections, 4, 1);
						break;
					case R.id.textView_selectorNegative:
						setTabSelected(v, true);
						updateSelectorVisibility(view, tagDialogSelections, 2, 4);
						break;
					case R.id.textView_selectorNeutral:
						setTabSelected(v, true);
						updateSelectorVisibility(view, tagDialogSelections, 0, 4);
						break;
					case R.id.textView_selectorOther:
						setTabSelected(v, true);
						updateSelectorVisibility(view, tagDialogSelections, 4, 0);
						break;
					case R.id.textView_selectorPhysical:
						setTabSelected(v, true);
						updateSelectorVisibility(view, tagDialogSelections, 4, 2);
						break;
					case R.id.textView_selectorPositive:
						setTabSelected(v, true);
						updateSelectorVisibility(view, tagDialogSelections, 1, 4);
						break;
				}
			}
		};

		allItem.setOnClickListener(tabClickListener);
		positiveItem.setOnClickListener(tabClickListener);
		negativeItem.setOnClickListener(tabClickListener);
		neutralItem.setOnClickListener(tabClickListener);
		mentalItem.setOnClickListener(tabClickListener);
		physicalItem.setOnClickListener(tabClickListener);
		otherItem.setOnClickListener(tabClickListener);
	}
	// =================================


	private void showMedicationsDialog(final int type, final int[][] medications) {
		// Each row is copied, so that amounts change in the dialog only until OK.
		medicationDialogAmounts = copyRows(medications);
		LayoutInflater inflater = (LayoutInflater) requireActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_layout, null);

		LinearLayout tagsLayout = view.findViewById(R.id.tagsDialogLayout);
		LinearLayout newLayout = view.findViewById(R.id.tagSelectorLayout);
		// medications have no filter tabs
		newLayout.setVisibility(View.GONE);
		for (int i=0; i<medicationDialogAmounts.length; i++) {
			View row = inflater.inflate(R.layout.dialog_number_row, null);

			TextView rowLabel = row.findViewById(R.id.textView_rowLabel);
			rowLabel.setText(medicationLabels[i]);

			row.setId(i + 777);

			final int index = i;
			final EditText amountInput = row.findViewById(R.id.editText_rowNumber);
			final ImageButton plusButton = row.findViewById(R.id.imageButton_increaseTag);
			plusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int num = medicationDialogAmounts[index][medicationAmountColumn] + 1;
					medicationDialogAmounts[index][medicationAmountColumn] = num;
					MoodUtils.log("GGG", "numpassed: " + num);
					amountInput.setText(num + "");
				}
			});

			ImageButton minusButton = row.findViewById(R.id.imageButton_decreaseTag);
			minusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The minus button stops at 0, and the plus button has no upper limit.
					if (medicationDialogAmounts[index][medicationAmountColumn] > 0) {
						int num = medicationDialogAmounts[index][medicationAmountColumn] - 1;
						medicationDialogAmounts[index][medicationAmountColumn] = num;
						amountInput.setText(num + "");
					}
				}
			});

			// the watcher finds the row index from this id
			amountInput.setId(i + 888);

			// The watcher is attached before setText, so filling in the starting amount also
			// passes through it and writes the same value back.
			amountInput.addTextChangedListener(new MedicationAmountWatcher(amountInput));
			amountInput.setText(medicationDialogAmounts[i][medicationAmountColumn] + "");

			tagsLayout.addView(row);
		}

		AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
		b.setTitle(LogTypes.getTypeLabel(type, requireActivity()));
		b.setView(view);
		b.setPositiveButton(requireActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.arraycopy(medicationDialogAmounts, 0, medicationAmounts, 0, medicationDialogAmounts.length);
				updateTagSummaryFields();
			}
		});
		b.setNegativeButton(requireActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing happens
			}
		});
		b.setNeutralButton(requireActivity().getString(R.string.new_capitalized) + " " + LogTypes.getTypeLabel(type, requireActivity()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// show new medication dialog
				showAddTagDialog(type);
			}
		});

		b.show();


	}

	/**
	 * Sets the log tags and medications into their summary fields (ex: "sick, crying")
	 */
	private void updateTagSummaryFields() {
		// update tags
		String summary = "";
		// Tags are joined with ", " in list order, such as "a, b". Medications show as "label
		// (amount)", such as "a (2), b (1)". Both value arrays must stay index-aligned with their
		// label arrays.
		for (int i=0; i<tagSelections.length; i++) {
			if (tagSelections[i][tagSelectedColumn] == 1) {
				if (!summary.equals("")) {
					summary = summary + ", ";
				}
				summary = summary + tagLabels[i];
			}
		}
		((EditText) requireView().findViewById(R.id.editText_tags)).setText(summary);


		// medications = amounts & labels
		String medicationSummary = "";
		for (int i=0; i<medicationAmounts.length; i++) {
			MoodUtils.log("TAGS", "" + medicationLabels[i] + " amount: " + medicationAmounts[i][medicationAmountColumn]);
			if (medicationAmounts[i][medicationAmountColumn] > 0) {
				if (!medicationSummary.equals("")) {
					medicationSummary = medicationSummary + ", ";
				}
				medicationSummary = medicationSummary + "" + medicationLabels[i] + " (" + medicationAmounts[i][medicationAmountColumn] + ")";
			}
		}
		((EditText) requireView().findViewById(R.id.editText_medications)).setText(medicationSummary);
	}

	/**
	 * Loads the log values (or an existing log) and updates the views
	 */
	private void initializeViews() {
		MoodLogDatabase db = new MoodLogDatabase(getActivity());
		db.open();
		// get the default Date and Time
		MoodUtils.log("FRAGZ", "initialize views logtime: " + logTime);
		Calendar calendar = Calendar.getInstance();

		// logTime is already set when restored from a saved state
		if (logTime == 0) {

			// initializeViews runs each time onStart does. logTime is 0 only before the first pass,
			// because restored state or an earlier pass makes it non-zero. So the defaults, the
			// argument date and the stored log are applied once, and later passes keep the user's
			// edits.
			logTime = calendar.getTimeInMillis();
			// Restored state already holds the arrays, and loading again would clear the restored
			// selections.
			if (tagSelections == null) {
				loadTagsFromDatabase();
			}

			// use the date passed in the arguments
			if (initialDate != null) {
				// The argument date replaces the current time and is used once: the activity is
				// told to clear it and the field is nulled.
				logTime = initialDate.getTimeInMillis();
				callbacks.clearInitialDate();
				initialDate = null;
			}

			// -1 means a new log. A stored log overrides both the current time and the argument
			// date, since its time is read afterwards.
			if (logId > -1) {
				Cursor logCursor = db.queryMainLogById(logId);
				if (logCursor != null && logCursor.moveToFirst()) {
					// the previous selection starts next to the saved value
					severity = 4;
					// The saved mood is turned back into a circle index for moodScale. Before
					// that, this.severity is set to a neighbour of the index. selectSeverity
					// resets this.severity and its two neighbours, so it must hold a value from 0
					// to 10 when called.
					int reverseIndex = MoodUtils.toColorIndexReversed(logCursor.getInt(3), moodScale);
					if (reverseIndex > 0) {
						severity = reverseIndex - 1;
					}
					else {
						severity = reverseIndex + 1;
					}
					// select the severity circle based on the saved value
					selectSeverity(getSeverityCircleView(reverseIndex), reverseIndex);
					// set the notes to what was saved
					((EditText) requireView().findViewById(R.id.editText_notes)).setText(logCursor.getString(4));
					// set the time to what was saved
					logTime = logCursor.getLong(1);

					// get tag selections corresponding to this log
					applyTagSelections(LogTypes.tagType, logId, db);
					// get medication amounts
					applyMedicationAmounts(LogTypes.medicationType, logId, db);
					logCursor.close();
				}
				// let the activity know the log was loaded
				callbacks.onLogLoaded();
			}
		} else {
			MoodUtils.log("SINS", "logtime is not 0");
		}

		// update summary fields
		updateTagSummaryFields();
		selectSeverity(getSeverityCircleView(severity), severity);

		calendar.setTimeInMillis(logTime);
		callbacks.setLogTime(calendar);

		db.close();
	}

	    private void applyMedicationAmounts(int type, long logId, MoodLogDatabase db) {
        // get all medication records for this log
        Cursor cr = db.queryRecordsByLogId(LogTypes.getLogTableName(type), logId);
        // Cursor column 2 holds the tag id and column 3 the amount. Records whose id is not in
        // medicationAmounts are ignored.
        if (cr != null && cr.getCount() > 0) {
            while(cr.moveToNext()) {
                // check each cursor's tag_id against all known id's
                // find matching id's and update the amount array
                for (int i=0; i< medicationAmounts.length; i++) {
                    if (medicationAmounts[i][medicationIdColumn] == cr.getInt(2)) {
                        medicationAmounts[i][medicationAmountColumn] = cr.getInt(3);
                    }
                }
            }
        }
        if (cr != null) {
            cr.close();
        }

    }

	    private void applyTagSelections(int type, long logId, MoodLogDatabase db) {
        // get all selected tags for this log
        Cursor cr = db.queryRecordsByLogId(LogTypes.getLogTableName(type), logId);
        // Matching tags are marked. Selections already set are kept, not cleared.
        if (cr != null && cr.getCount() > 0) {
            while(cr.moveToNext()) {
                // check each cursor's tag_id against all known id's
                // find matching id's and update the selection array
                for (int i=0; i<tagSelections.length; i++) {
                    if (tagSelections[i][tagIdColumn] == cr.getInt(2)) {
                        tagSelections[i][tagSelectedColumn] = 1;
                    }
                }
            }
        }
        if (cr != null) {
            cr.close();
        }
    }

    /**
     * Saves the log that this fragment represents to the database
     */
    private void saveLog() {
        MoodLogDatabase db = new MoodLogDatabase(requireActivity());
        db.open();
        String note = null;
        int mood = 0;
        boolean saved;
        String eventLabel;

        try {
            note = ((EditText) requireView().findViewById(R.id.editText_notes)).getText().toString();

            // override case 1111111 - toggles rounding
            if (note.equals("1111111")) {
                // toggle the developer override for rounding
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
                boolean val = defaultPrefs.getBoolean(requireActivity().getString(R.string.prefs_key_rounding), false);
                defaultPrefs.edit().putBoolean(requireActivity().getString(R.string.prefs_key_rounding), !val).apply();
                AnalyticsLogger.logEvent(getContext(), analytics, "Dev", "override " + val);
                Toast.makeText(requireActivity(), "" + !val, Toast.LENGTH_LONG).show();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
	    // severity is converted to the stored mood value for moodScale. Loading reverses it with
	    // MoodUtils.toColorIndexReversed.
	    mood = MoodUtils.toColorIndex(severity, moodScale);

        // -1 inserts a new log, and any other id updates that log. Empty tag or medication lists
        // are passed as null.
        if (logId > -1) {
            saved = db.updateLog(logId, logTime, 0, mood, getSelectedTagIds(), getMedicationAmountsList(), note, 0);
            eventLabel = "update log";
        }
        else {
            saved = db.insertLog(logTime, 0, mood, getSelectedTagIds(), getMedicationAmountsList(), note, 0);
            eventLabel = "save log";
        }

        db.close();

        if (saved) {
            Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.headache_saved), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.error_saving), Toast.LENGTH_LONG).show();
            eventLabel = "error saving log";
        }

        AnalyticsLogger.logEvent(getContext(), analytics, "log_management", eventLabel);

	    SharedPreferences sharedPreferences;
	    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Only sync if upgraded
	    if (MainActivity.upgraded && sharedPreferences.getBoolean(requireActivity().getResources().getString(R.string.pref_key_dropbox_sync), false)) {
		    // Sync also requires the sync preference to be on.
		    callbacks.requestSync("EWEWEW", 8);
        }

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder windowToken = null;
        try{
            // If no focused view is available the call throws. The error is logged and the
            // keyboard is left as it is.
            windowToken = requireActivity().getCurrentFocus().getWindowToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (windowToken != null) imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);

	    confirmExit = false;
	    requireActivity().onBackPressed();
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setCircleBackground(View circleView, GradientDrawable drawable, int color) {
		// setBackground needs API 16. Older versions get only the flat color.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			circleView.setBackground(drawable);
		}
		else circleView.setBackgroundColor(color);
	}

	/**
	 * circleView is the circle being selected and severity is its index, 0 to 10. The old
	 * circle and its neighbours are reset first and the new ones styled after. When the two groups
	 * overlap, as with adjacent values, the new styling wins. this.severity is updated only at the
	 * end because the reset pass reads the old value.
	 */
	private void selectSeverity(View circleView, int severity) {

		// un-select the current circle
		int currentCircleColor = getSeverityColor(this.severity);
		TextView currentCircleView = (TextView) getSeverityCircleView(this.severity);
		GradientDrawable currentCircleGradient = (GradientDrawable) getResources().getDrawable(R.drawable.selection_circle);
		currentCircleGradient.setColor(currentCircleColor);
		setCircleBackground(currentCircleView, currentCircleGradient, currentCircleColor);

		// un-select the circles currently displayed near the current circle
		if (this.severity > 0) {
			int nearCircleColor = getSeverityColor(this.severity - 1);
			TextView nearCircleView = (TextView) getSeverityCircleView(this.severity - 1);
			GradientDrawable selectionCirclePartially = (GradientDrawable) getResources().getDrawable(R.drawable.selection_circle);
			selectionCirclePartially.setColor(nearCircleColor);

			setCircleBackground(nearCircleView, selectionCirclePartially, nearCircleColor);
		}

		if (this.severity < 10) {
			int nearCircleColor = getSeverityColor(this.severity + 1);
			TextView nearCircleView = (TextView) getSeverityCircleView(this.severity + 1);
			GradientDrawable selectionCirclePartially = (GradientDrawable) getResources().getDrawable(R.drawable.selection_circle);
			selectionCirclePartially.setColor(nearCircleColor);

			setCircleBackground(nearCircleView, selectionCirclePartially, nearCircleColor);
		}

		// set the new circle to the selected style
		int newCircleColor = getSeverityColor(severity);
		// Where setCircleBackground falls back to a flat color, the selected circle shows the
		// primary color instead of its severity color.
		TextView newCircleView = (TextView) circleView;
		GradientDrawable newCircleGradient = (GradientDrawable) getResources().getDrawable(R.drawable.selection_circle_selected);
		newCircleGradient.setColor(newCircleColor);

		setCircleBackground(newCircleView, newCircleGradient, requireActivity().getResources().getColor(R.color.primary));

		// animate
		Animation bounceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.circle_selected);

		// The same Animation instance is started on the selected circle and on both neighbours.
		newCircleView.startAnimation(bounceAnimation);

		// set the circle that's nearby to partially selected
		TextView nearCircleView;
		GradientDrawable selectionCirclePartially;

		// color the circle that's on the left side of the current one
		if (severity > 0) {
			int nearCircleColor = getSeverityColor(severity - 1);
			nearCircleView = (TextView) getSeverityCircleView(severity - 1);
			selectionCirclePartially = (GradientDrawable) getResources().getDrawable(R.drawable.near_selection_circle);
			selectionCirclePartially.setColor(nearCircleColor);
			setCircleBackground(nearCircleView, selectionCirclePartially, nearCircleColor);

			nearCircleView.startAnimation(bounceAnimation);
		}

		// color the circle that's on the right
		if (severity < 10) {
			int nearCircleColor = getSeverityColor(severity + 1);
			nearCircleView = (TextView) getSeverityCircleView(severity + 1);
			selectionCirclePartially = (GradientDrawable) getResources().getDrawable(R.drawable.near_selection_circle);
			selectionCirclePartially.setColor(nearCircleColor);
			setCircleBackground(nearCircleView, selectionCirclePartially, nearCircleColor);

			nearCircleView.startAnimation(bounceAnimation);
		}



		// set selected severity value
		this.severity = severity;

		// scroll the HorizontalScrollView so the selected circle is near the center
		severityScroll.post(new Runnable() {
			@Override
			public void run() {
				// Integer math centres the chosen circle. Each step away from circle 5 moves one
				// fifth of the scroll width. With a width of 1000, severity 7 gives 500 + 200 × 2
				// = 900, and severity 5 gives 500. The value is read from this.severity when the
				// runnable runs, so after quick taps it scrolls to the latest one.
				int position = severityScroll.getWidth() / 2 + (severityScroll.getWidth() / 5 * (NewLogFragment.this.severity - 5));

				severityScroll.smoothScrollTo(position, 0);
			}
		});
	}

	/**
	 * logId -1 starts a new log. initialDate is in epoch milliseconds, and values of 1 or
	 * less are ignored.
	 */
	public static NewLogFragment newInstance(long logId, long initialDate) {
		NewLogFragment fragment = new NewLogFragment();
		Bundle args = new Bundle();
		args.putLong(LOG_ID_KEY, logId);
		args.putLong(DATE_KEY, initialDate);
		fragment.setArguments(args);

		return fragment;
	}

	public NewLogFragment() {
		// Required empty public constructor
	}

    // on picked
    void onDatePicked(Calendar date) {
        Calendar logCalendar = Calendar.getInstance();
        MoodUtils.log("SINS", "datePicked: " + logCalendar.getTime());

        logCalendar.setTimeInMillis(logTime);
        logCalendar.set(Calendar.YEAR, date.get(Calendar.YEAR));
        logCalendar.set(Calendar.MONTH, date.get(Calendar.MONTH));
        // DAY_OF_YEAR is set last, so together with YEAR it fixes the day. Hour, minute and
        // seconds stay those of logTime.
        logCalendar.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));

        MoodUtils.log("SINS", "datePicked 2: " + logCalendar.getTime());

        logTime = logCalendar.getTimeInMillis();

        // update UI
        try {
            CharSequence dateText = MoodUtils.getDateFormat(requireActivity()).format(logCalendar.getTime());
            startDateView.setText(dateText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onTimePicked(Calendar time) {
        Calendar logCalendar = Calendar.getInstance();
        // Only hour and minute change. Date, seconds and milliseconds stay those of logTime.
        logCalendar.setTimeInMillis(logTime);
        logCalendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        logCalendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        logTime = logCalendar.getTimeInMillis();

        // update UI
        try {
            CharSequence timeText = MoodUtils.getTimeFormat(requireActivity()).format(logCalendar.getTime());
            startTimeView.setText(timeText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.textView_startDate:
                DatePickerFragment datePicker = new DatePickerFragment();

                // send the log's current time to the date picker
                Bundle dateArgs = new Bundle();
                dateArgs.putLong("date", logTime);
                datePicker.setArguments(dateArgs);
                datePicker.show(getParentFragmentManager(), "datePicker");

                break;
            case R.id.textView_startTime:
                TimePickerFragment timePicker = new TimePickerFragment();

                // send the log's current time to the picker
                Bundle timeArgs = new Bundle();
                timeArgs.putLong("time", logTime);
                timePicker.setArguments(timeArgs);
                timePicker.show(getParentFragmentManager(), "timePicker");
                break;

	        case R.id.editText_tags:
		        showTagsDialog(LogTypes.tagType, tagSelections);
                break;

	        case R.id.editText_medications:
		        showMedicationsDialog(LogTypes.medicationType, medicationAmounts);
                break;

            // clicked any of the circles
            case R.id.button_severity_circle0:
                selectSeverity(v, 0);
                break;
	        case R.id.button_severity_circle1:
                selectSeverity(v, 1);
                break;
	        case R.id.button_severity_circle2:
                selectSeverity(v, 2);
                break;
	        case R.id.button_severity_circle3:
                selectSeverity(v, 3);
                break;
	        case R.id.button_severity_circle4:
                selectSeverity(v, 4);
                break;
	        case R.id.button_severity_circle5:
                selectSeverity(v, 5);
                break;
            case R.id.button_severity_circle6:
                selectSeverity(v, 6);
                break;
            case R.id.button_severity_circle7:
                selectSeverity(v, 7);
                break;
            case R.id.button_severity_circle8:
                selectSeverity(v, 8);
                break;
            case R.id.button_severity_circle9:
                selectSeverity(v, 9);
                break;
            case R.id.button_severity_circle10:
                selectSeverity(v, 10);
                break;

	        case R.id.fab_save_log:
		        saveLog();
		        break;
        }
    }

	/**
	 * Removes the fragment shown in the ad container, if there is one
	 */
	void removeAdFragment() {
		try {
			FragmentManager fm = getParentFragmentManager();
			Fragment frag = fm.findFragmentById(R.id.ad_container);

			if (frag != null) {
				fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(frag)
						.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Shows a fragment with either upgrade needed notification or watermark ad
     */
    void showAdFragment() {
        FragmentManager manager = getParentFragmentManager();
        manager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.ad_container, new AdFragment())
                .commit();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // A non-zero logTime restored here makes initializeViews skip the defaults and the
            // database load.
            logTime = savedInstanceState.getLong(SAVED_TIMESTAMP_KEY);
            severity = savedInstanceState.getInt(SAVED_SEVERITY_KEY);

	        tagSelections = (int[][]) savedInstanceState.getSerializable(SAVED_TAG_INFO_KEY);
	        tagLabels = savedInstanceState.getStringArray(SAVED_TAG_LABELS_KEY);

	        medicationAmounts = (int[][]) savedInstanceState.getSerializable(SAVED_MEDICATION_INFO_KEY);
	        medicationLabels = savedInstanceState.getStringArray(SAVED_MEDICATION_LABELS_KEY);
        }
        else {
            MoodUtils.log("SINS", "no saved instance state");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

        if (getArguments() != null) {
            logId = getArguments().getLong(LOG_ID_KEY);

            // A value of 0 or 1 means no date was passed. Only larger values set initialDate.
            if (getArguments().getLong(DATE_KEY) > 1) {
                initialDate = Calendar.getInstance();
                initialDate.setTimeInMillis(getArguments().getLong(DATE_KEY));
            }
        }

		analytics = FirebaseAnalytics.getInstance(requireContext());

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_new_log, container, false);

		moodScale = AppPreferences.getMoodScale(requireContext());

		MoodUtils.log("SINS", "init start date view");
		startDateView = view.findViewById(R.id.textView_startDate);
		startTimeView = view.findViewById(R.id.textView_startTime);

		view.findViewById(R.id.editText_medications).setOnClickListener(this);
		view.findViewById(R.id.editText_tags).setOnClickListener(this);
		startDateView.setOnClickListener(this);
		startTimeView.setOnClickListener(this);
		((FloatingActionButton) view.findViewById(R.id.fab_save_log)).setOnClickListener(this);

		// reset the colors and set up each of the severity circles
		severityColors = null;

		// severityColors was just cleared, so getSeverityColor fetches the colors again before the
		// circles are colored.
		setupSeverityCircles(view);

		if (!preferences.getBoolean(requireActivity().getString(R.string.pref_key_track_tag), true)) {
			view.findViewById(R.id.textView_label_tags).setVisibility(View.GONE);
			view.findViewById(R.id.editText_tags).setVisibility(View.GONE);
		}

		if (!AppPreferences.isTrackMedication(requireContext())) {
			view.findViewById(R.id.textView_label_medication).setVisibility(View.GONE);
			view.findViewById(R.id.editText_medications).setVisibility(View.GONE);
		}

		severityScroll = view.findViewById(R.id.horizontalScrollView_severity);

		return view;
    }

	private void setupSeverityCircle(View view, int circleNumber) {
		int circleColor = getSeverityColor(circleNumber);
		TextView textView = (TextView) view;
		// The layout's background is recolored in place. Each circle's background must be a
		// GradientDrawable, or the cast throws ClassCastException.
		GradientDrawable gradient = (GradientDrawable) textView.getBackground();
		gradient.setColor(circleColor);
		setCircleBackground(textView, gradient, circleColor);
		textView.setText(circleNumber + "");
		textView.setOnClickListener(this);
	}

	private void setupSeverityCircles(View view) {
		// circles 1 to 5 are always shown
		setupSeverityCircle(view.findViewById(R.id.button_severity_circle1), 1);
		setupSeverityCircle(view.findViewById(R.id.button_severity_circle2), 2);
		setupSeverityCircle(view.findViewById(R.id.button_severity_circle3), 3);
		setupSeverityCircle(view.findViewById(R.id.button_severity_circle4), 4);
		setupSeverityCircle(view.findViewById(R.id.button_severity_circle5), 5);

		// moodScale 0 uses all eleven circles, 0 to 10. Any other scale keeps only 1 to 5 tappable
		// and hides the rest.
		if (moodScale == 0) {
			setupSeverityCircle(view.findViewById(R.id.button_severity_circle0), 0);
			setupSeverityCircle(view.findViewById(R.id.button_severity_circle6), 6);
			setupSeverityCircle(view.findViewById(R.id.button_severity_circle7), 7);
			setupSeverityCircle(view.findViewById(R.id.button_severity_circle8), 8);
			setupSeverityCircle(view.findViewById(R.id.button_severity_circle9), 9);
			setupSeverityCircle(view.findViewById(R.id.button_severity_circle10), 10);


		}
		else {
			view.findViewById(R.id.button_severity_circle0).setVisibility(View.GONE);
			view.findViewById(R.id.button_severity_circle6).setVisibility(View.GONE);
			view.findViewById(R.id.button_severity_circle7).setVisibility(View.GONE);
			view.findViewById(R.id.button_severity_circle8).setVisibility(View.GONE);
			view.findViewById(R.id.button_severity_circle9).setVisibility(View.GONE);
			view.findViewById(R.id.button_severity_circle10).setVisibility(View.GONE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (isAdded()) {
			// save the current values so they can be restored
			outState.putLong(SAVED_TIMESTAMP_KEY, logTime);
			outState.putInt(SAVED_SEVERITY_KEY, severity);

			// The int[][] arrays are stored as Serializable and read back under the same keys in
			// onActivityCreated. The dialog working arrays are not saved.
			outState.putSerializable(SAVED_TAG_INFO_KEY, tagSelections);
			outState.putStringArray(SAVED_TAG_LABELS_KEY, tagLabels);

			outState.putSerializable(SAVED_MEDICATION_INFO_KEY, medicationAmounts);
			outState.putStringArray(SAVED_MEDICATION_LABELS_KEY, medicationLabels);
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		MoodUtils.log("FRAGZ", "onAttach New Log");

		try {
			// The host must implement LogCallbacks, or a ClassCastException is thrown.
			callbacks = (LogCallbacks) requireActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(requireActivity().toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		initializeViews();

		// Runs after initializeViews. The ad container is filled when
		// MainActivity.showUpgradeDialog is set and emptied otherwise.
		if (MainActivity.showUpgradeDialog) {
			showAdFragment();
		}
		else removeAdFragment();
	}

	// fragment -> activity communication
	public interface LogCallbacks {

		void onLogLoaded();
		void requestSync(String message, int code);
        void setLogTime(Calendar logTime);
		void clearInitialDate();
	}
}
