package lorlelix.andrew.moodlog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Lets the user pick one of the four record orders of RecordsFragment2.getSortOrder. The choice
 * is stored as an int preference and the open records screen is refreshed.
 */
public class SortingDialogFragment extends DialogFragment {

    private static final String ARG_CURRENT = "current";

    static SortingDialogFragment newInstance(int current) {
        SortingDialogFragment fragment = new SortingDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT, current);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.sort);
        builder.setSingleChoiceItems(R.array.sort_order_array, requireArguments().getInt(ARG_CURRENT),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
                                .putInt(getString(R.string.pref_key_sorting_preference), which)
                                .apply();
                        Fragment records = getParentFragmentManager().findFragmentById(R.id.container);
                        if (records instanceof RecordsTabsFragment) {
                            ((RecordsTabsFragment) records).updateSorting();
                        }
                        dismiss();
                    }
                });
        return builder.create();
    }
}
