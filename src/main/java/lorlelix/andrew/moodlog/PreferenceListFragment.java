package lorlelix.andrew.moodlog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library fragment that shows framework preferences in a ListView, the way the
 * framework's own PreferenceFragment does for framework fragments. The PreferenceManager
 * constructor and the methods that inflate, attach and release a preference screen are hidden in
 * the framework, so they are reached by reflection.
 */
public class PreferenceListFragment extends Fragment {

    /**
     * First request code the PreferenceManager hands out to preferences that start activities.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;

    /**
     * The screen built by inflateFromResource, or null before the first call.
     */
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(requireActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create a PreferenceManager", e);
        }
    }

    /**
     * Shows the screen that inflateFromResource built in onCreate. Clicks on a row reach the
     * preference's own click handling and listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());

        if (preferenceScreen != null) {
            preferenceScreen.bind(listView);
        }

        return listView;
    }

    /**
     * Lets open preference dialogs close with the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        invokeHidden("dispatchActivityDestroy", new Class<?>[0]);
    }

    /**
     * Adds the preferences of an XML resource to this fragment's screen. Call it from onCreate,
     * after super.onCreate, so the screen exists when the view is made.
     */
    public void inflateFromResource(int resId) {
        preferenceScreen = (PreferenceScreen) invokeHidden("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                requireActivity(), resId, preferenceScreen);

        invokeHidden("setPreferences", new Class<?>[]{PreferenceScreen.class}, preferenceScreen);
    }

    /**
     * Returns the preference with the given key, or null if the screen has none.
     */
    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    private Object invokeHidden(String name, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new RuntimeException("Cannot call PreferenceManager." + name, e);
        }
    }
}
