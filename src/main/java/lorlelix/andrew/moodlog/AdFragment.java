package lorlelix.andrew.moodlog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Banner shown in the ad container while the app is not upgraded; its button starts the host
 * activity's upgrade purchase.
 */
public class AdFragment extends Fragment {

    public AdFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ad, container, false);
        root.findViewById(R.id.button_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must implement RecordsTabsListener, as MainActivity does.
                ((RecordsTabsFragment.RecordsTabsListener) requireActivity()).onUpgradeRequested();
            }
        });
        return root;
    }
}
