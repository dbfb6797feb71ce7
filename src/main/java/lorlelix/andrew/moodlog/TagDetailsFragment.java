package lorlelix.andrew.moodlog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Calendar;

//Fragments require an empty public constructor

/******************************************************************************************************************
 * A simple {@link Fragment} subclass.
 * Use the {@link TagDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 ******************************************************************************************************************/
public class TagDetailsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_ENTITY_ID = "param1";
    private static final String ARG_ENTITY_TYPE = "param2";

    private FirebaseAnalytics mFirebaseAnalytics;
    private int entityType;
    private int entityId;

    private OnFragmentInteractionListener mListener;

    public TagDetailsFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param entityType type of the tag
     * @param entityId   id to be shown
     * @return A new instance of fragment TagDetailsFragment.
     */
    public static TagDetailsFragment newInstance(int entityType, long entityId) {
        // Creates the fragment with its arguments in a Bundle, so they are restored if the
        // fragment is recreated.
        TagDetailsFragment fragment = new TagDetailsFragment();
        Bundle args = new Bundle();

        //Add params to the bundle
        args.putInt(ARG_ENTITY_TYPE, entityType);
        args.putLong(ARG_ENTITY_ID, entityId);

        fragment.setArguments(args);
        return fragment;
    }

    //Declare options menu in the Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // requireContext is valid here because onAttach has already run.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        // Without arguments, entityType and entityId stay 0.
        if (getArguments() != null) {
            entityType = getArguments().getInt(ARG_ENTITY_TYPE);
            // The long stored by newInstance is narrowed to int for the database lookups.
            entityId = (int) getArguments().getLong(ARG_ENTITY_ID);
        }

    }

    /**
     * The fragment opts into the options menu but adds no items of its own.
     */
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_tag_details, container, false);

        // All queries run before any view is filled in, and the database is closed once the views
        // are set.
        MoodLogDatabase db = new MoodLogDatabase(getContext());
        db.open();

        //Grab DB info
        String label = db.getLabelById(entityType, entityId);
        long total = db.countTypeUses(entityType, entityId);
        long latestTime = db.getLatestTimeForType(entityType, entityId);
        float avg = db.averageSeverityForType(requireContext(), entityType, entityId, "severity");

        //Set stats title
        TextView statsTitle = view.findViewById(R.id.textView_tag_stats_title);
        statsTitle.setText(label + " " + getContext().getString(R.string.statistics));

        //Set total logs
        TextView totalLogs = view.findViewById(R.id.textView_total_logs);
        totalLogs.setText((total + ""));

        //Set MOST RECENT log date
        if (latestTime > 0) {
            //Create calendar from time
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(latestTime);

            //Format it as local date
            DateFormat df = MoodUtils.getDateFormat(getContext());
            String dateStr = df.format(cal.getTime());

            TextView mostRecentText = view.findViewById(R.id.textView_lastLog);
            mostRecentText.setText(dateStr);
        } else { //No logs, hide the most recent view
            view.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
        }

        //Set the average severity
        if (avg > 0) {
            TextView avgSeverityText = view.findViewById(R.id.textView_averageSeverity);
            avgSeverityText.setText(MoodUtils.round(avg, 2) + "");
        } else { //Hide the average view
            view.findViewById(R.id.linearLayout_avgSeverity).setVisibility(View.GONE);
        }

        db.close();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The hosting activity must implement OnFragmentInteractionListener. The context
            // passed in is not used for this check.
            mListener = (OnFragmentInteractionListener) requireActivity();
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that lacks the interface.
            throw new ClassCastException(requireActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Declares no methods. Hosts only need to implement it to pass the check in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }
}
