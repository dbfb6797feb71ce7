package lorlelix.andrew.moodlog;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Fragment showing the navigation drawer list.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Tracks whether the user has opened the drawer manually.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View fragmentContainerView;

	private NavDrawerAdapter adapter;

	private int currentPosition = 0;
	private int pendingPosition = -1;
	private boolean hasPendingSelection = false;

	public NavigationDrawerFragment () {
	}

	/**
	 * Returns the hosting activity's support action bar.
	 */
	private ActionBar getActionBar () {
		// Requires the host to be an AppCompatActivity; any other host fails this cast.
		return ((AppCompatActivity)getActivity ()).getSupportActionBar ();
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *  @param fragmentId The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp (int fragmentId, DrawerLayout drawerLayout) {
		fragmentContainerView = getActivity ().findViewById (fragmentId);
		this.drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		this.drawerLayout.setDrawerShadow (R.drawable.drawer_shadow, Gravity.START);

		// ActionBarDrawerToggle ties together the proper interactions
		// between the navigation drawer and the action bar app icon.
		drawerToggle = new ActionBarDrawerToggle (
				getActivity (),                  /* host Activity */
				this.drawerLayout,         /* DrawerLayout object */
				R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
				R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerOpened (View drawerView) {
				super.onDrawerOpened (drawerView);
				// Drawer events can arrive after the fragment is detached, when getActivity would
				// no longer return the host.
				if (!isAdded ()) {
					return;
				}

				if (!userLearnedDrawer) {
					// the user manually opened the drawer; store this flag to prevent auto-showing
					// the navigation drawer automatically in the future.
					userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (getActivity ());
					sp.edit ().putBoolean (PREF_USER_LEARNED_DRAWER, true).apply ();
				}

				getActivity ().invalidateOptionsMenu (); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerClosed (View drawerView) {
				super.onDrawerClosed (drawerView);
				if (!isAdded ()) {
					return;
				}

				getActivity ().invalidateOptionsMenu (); // calls onPrepareOptionsMenu()
			}
		};

		// if the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
		if (!userLearnedDrawer && !fromSavedInstanceState) {
			// Opens automatically only on a first, non-restored start for a user who has never
			// opened the drawer.
			this.drawerLayout.openDrawer (fragmentContainerView);
		}

		// defer code dependent on restoration of previous instance state.
		this.drawerLayout.post (new Runnable () {
			@Override
			public void run () {
				drawerToggle.syncState ();
			}
		});

		// Registered last, so the automatic open above does not pass through the toggle's
		// callbacks.
		this.drawerLayout.setDrawerListener (drawerToggle);
	}

	public boolean isDrawerOpen() {
		return this.drawerLayout != null && this.drawerLayout.isDrawerOpen (fragmentContainerView);
	}

	public void selectItem(int position) {
		// Called from onCreate before onCreateView and setUp, when the list and layout are still
		// null; then only the callback runs.
		MoodUtils.log ("GGG", "nav pos selected: "+ position);
		currentPosition = position;
		if (this.drawerListView != null) {
			this.drawerListView.setItemChecked (position, true);
		}
		if (this.drawerLayout != null) {
			this.drawerLayout.closeDrawer (fragmentContainerView);
		}
		if (callbacks != null) {
			// Null after onDetach, so a selection after detaching notifies nobody.
			callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	/**
	 * Moves the highlight and saved position without closing the drawer or notifying the host.
	 */
	public void setCheckedItem(int position) {
		currentPosition = position;
		if (this.drawerListView != null) {
			this.drawerListView.setItemChecked (position, true);
		}
	}

	interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private boolean fromSavedInstanceState;
	private boolean userLearnedDrawer;

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		// indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu (true);
	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach (activity);
		try {
			// onAttach runs before onCreate, so the selectItem call there already reaches the
			// host.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException ("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged (newConfig);
		// forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged (newConfig);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		// read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer. see PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (getActivity ());
		userLearnedDrawer = sp.getBoolean (PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			// Restoring also suppresses the automatic drawer opening in setUp.
			currentPosition = savedInstanceState.getInt (STATE_SELECTED_POSITION);
			fromSavedInstanceState = true;
		}

		// select either the default item (0) or the last selected item.
		selectItem (currentPosition);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		if (drawerLayout != null) {
			isDrawerOpen ();
		}
		super.onCreateOptionsMenu (menu, inflater);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {
		drawerListView = (ListView) inflater.inflate (
				R.layout.fragment_navigation_drawer, container, false);
		drawerListView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				selectItem (position);
			}
		});

		adapter = new NavDrawerAdapter (getActivity ().getApplicationContext ());

		String[] navMenuTitles = getResources ().getStringArray (R.array.navigation_drawer_array);


		for ( int i = 0; i < navMenuTitles.length; i++) {
			adapter.addItem (navMenuTitles[i]);
		}

		// adding the categories section
		adapter.addHeader ("");
		// adding the standard tags to the lower list
		String [] tagsTitles = getResources ().getStringArray (R.array.tags_list);


		for ( int i = 0; i < tagsTitles.length; i++) {
			adapter.addItem (tagsTitles[i]);
		}

		adapter.addHeader ("");
		String [] thirdSectionTitles = getResources ().getStringArray (R.array.third_section_list);

		for ( int i = 0; i < thirdSectionTitles.length; i++) {
			adapter.addItem (thirdSectionTitles[i]);
		}

		drawerListView.setAdapter (adapter);
		// Reapplies the position selected in onCreate, which ran before this list existed.
		drawerListView.setItemChecked (currentPosition, true);

		return drawerListView;
	}

	@Override
	public void onDetach () {
		super.onDetach ();
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// The toggle handles the home button first; other items go to the superclass.
		if (drawerToggle.onOptionsItemSelected (item)) {
			return true;
		}

		return super.onOptionsItemSelected (item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content view
		if (this.drawerLayout.isDrawerOpen (this.drawerListView)) {
			menu.clear ();
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		outState.putInt (STATE_SELECTED_POSITION, currentPosition);
	}
}
