/*
 * Manages a side navigation drawer of six pages and reports the chosen index to the host activity,
 * which onAttach requires to implement NavigationDrawerCallbacks. The selection lives in
 * currentPosition, which onCreate restores from saved state and onSaveInstanceState writes back.
 * selectItem checks the row, closes the drawer and notifies the host. The host calls setUp after
 * its layout is inflated, passing the DrawerLayout; on a fresh start the drawer opens until
 * userLearnedDrawer, persisted to default preferences in onStop, is true. Home-button and
 * configuration events go through the ActionBarDrawerToggle.
 */
package cn.garrerex.sdclean;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	ActionBarDrawerToggle drawerToggle;
	/**
	 * Loaded from the "navigation_drawer_learned" preference in onCreate and written back in
	 * onStop; while false, setUp opens the drawer on a fresh start.
	 */
	boolean userLearnedDrawer;
	/**
	 * True only when onCreate received saved state, so setUp does not reopen the drawer after a
	 * rotation or a restore.
	 */
	private boolean fromSavedInstanceState;
	private View fragmentContainerView;
	/**
	 * Index into the six-item list; 0, the first entry, on a fresh start.
	 */
	private int currentPosition = 0;
	private ListView drawerListView;
	private DrawerLayout drawerLayout;
	private NavigationDrawerCallbacks callbacks;

	public NavigationDrawerFragment() {
	}

	/**
	 * onCreate calls this before onCreateView has built the list and before setUp has supplied the
	 * drawer layout, so those steps are skipped then. callbacks is already set by onAttach, so the
	 * host still receives the first selection.
	 */
	final void selectItem(int position) {
		currentPosition = position;
		if (drawerListView != null)
			drawerListView.setItemChecked(position, true);
		if (drawerLayout != null)
			drawerLayout.closeDrawer(fragmentContainerView);
		if (callbacks != null)
			callbacks.onNavigationDrawerItemSelected(position);
	}

	private void setUpActionBar() {
		ActionBar actionBar = getActionBarInstance();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	private ActionBar getActionBarInstance() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Must run after the activity's views are inflated, since it looks up the drawer container by
	 * id; it also casts the host to ActionBarActivity to reach the action bar.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		ActionBar actionBar = getActionBarInstance();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		drawerToggle = new DrawerToggle(this, getActivity(), drawerLayout,
				R.drawable.ic_drawer, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		// Opens the drawer automatically only on a fresh start for a user who has not yet learned
		// the drawer.
		if (!userLearnedDrawer && !fromSavedInstanceState) {
			this.drawerLayout.openDrawer(fragmentContainerView);
		}
		drawerLayout.post(new DrawerOpenRunnable(this));
		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	public boolean isDrawerOpen() {
		return (drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView));
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedInstanceState = true;
		}
		selectItem(currentPosition);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the drawer is open, only the global menu is shown and the action bar shows the app
		// name instead of the page title.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			setUpActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		drawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		drawerListView.setOnItemClickListener(new DrawerItemClickListener(this));
		// The six labels follow the order in which SDCleanActivity maps positions to fragments, so
		// reordering them changes which page each row opens.
		drawerListView.setAdapter(new ArrayAdapter<String>(
				getActionBarInstance().getThemedContext(),
				android.R.layout.simple_list_item_1,
				android.R.id.text1,
				new String[] {
					getString(R.string.fragment_page_heaer_title_startup_fragment),
					getString(R.string.fragment_page_heaer_title_clean_system),
					getString(R.string.fragment_page_heaer_title_residue_file_fragment),
					getString(R.string.fragment_page_heaer_title_package_manage),
					getString(R.string.fragment_page_heaer_title_residue_data_fragment),
					getString(R.string.fragment_page_heaer_title_installed_data_fragment) }));
		// Re-checks the row remembered from saved state or from the earlier selectItem call.
		drawerListView.setItemChecked(currentPosition, true);
		return drawerListView;
	}

	public void onDetach() {
		super.onDetach();
		// Cleared so that a later selectItem does not call into a detached activity.
		callbacks = null;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press and opens or closes the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position", currentPosition);
	}

	public void onStop() {
		super.onStop();
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = defaultPreferences.edit();
		editor.putBoolean(
				"navigation_drawer_learned", userLearnedDrawer);
		editor.apply();
		editor.commit();
	}
}
