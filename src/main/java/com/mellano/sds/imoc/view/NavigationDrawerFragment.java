/*
 * Builds and runs the side navigation drawer: a list of headers and selectable entries chosen from
 * the user's profiles, tied to the action bar's home button. The host activity must implement
 * NavigationDrawerCallbacks, which onAttach checks. It must call setUp once the view exists; setUp
 * fills the list, records where the settings and update rows are, and creates the drawer toggle.
 * selectItem checks the tapped row, closes the drawer and gives the row's text to the host. It
 * remembers the position only for section rows, so settings and update act as one-off actions, and
 * the remembered position is kept across recreation in saved state.
 */
package com.mellano.sds.imoc.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.view.row.BaseItem;
import com.mellano.sds.imoc.view.row.SingleTextHolder;
import com.mellano.sds.imoc.view.row.StringItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Starts at 1, which in every list setUp builds is the first row after the leading header.
	 */
	private int mCurrentSelectedPosition = 1;

	/**
	 * Positions of the update and settings rows, set in setUp, with -1 meaning not placed;
	 * choosing either row leaves mCurrentSelectedPosition and the checked row unchanged.
	 */
	private int mUpdatePosition = -1;

	private int mSettingsPosition = -1;

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationSectionSelected(String title);
	}

	private NavigationDrawerCallbacks mCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
		// Re-selects the remembered row so the host opens that section on start and after
		// recreation.
		selectItem(mCurrentSelectedPosition);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.navigation_drawer, container, false);
		mDrawerListView = (ListView) root.findViewById(R.id.navigation_drawer_list);
		TextView appVersion = (TextView) root.findViewById(R.id.navigation_drawer_app_versionText);
		try {
			// The checked lookup exception is rethrown as an unchecked one, so the app fails
			// rather than showing no version.
			appVersion.setText("v. " + getActivity()
					.getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		return root;
	}

	public boolean isDrawerOpen() {
		// False until setUp has set the layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * 
	 * @param fragmentId The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 * @param profiles The profiles that decide which sections are shown.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, HashSet<String> profiles) {
		// Taps go through selectItem; rows the adapter disables, headers and the current row, do
		// not get here.
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		
		// Rows are built in a fixed order, each header (id 1) followed by its entries (id 0). The
		// alerts header shows when either alert profile is held, with entries only for the
		// profiles present. The settings group always comes last, with an update row if the
		// profile set holds the update menu title string.
		List<BaseItem> navigationItems = new ArrayList<BaseItem>();
		if (profiles.contains(getString(R.string.palert_profile)) 
				|| profiles.contains(getString(R.string.p0alert_profile))) {
			navigationItems.add(new StringItem(1, getString(R.string.palerts_nav_header)));

			if (profiles.contains(getString(R.string.p0alert_profile))) {
				navigationItems.add(new StringItem(0, getString(R.string.p0alerts_nav_title)));
			}
			
			if (profiles.contains(getString(R.string.palert_profile))) {
				navigationItems.add(new StringItem(0, getString(R.string.palerts_nav_title)));
			}
		}
		
		if (profiles.contains(getString(R.string.t1ps_profile))) {
			navigationItems.add(new StringItem(1, getString(R.string.t1ps_nav_header)));
			navigationItems.add(new StringItem(0, getString(R.string.t1ps_nav_title)));
		}

		if (profiles.contains(getString(R.string.oms_dashboard_profile))) {
			navigationItems.add(new StringItem(1, getString(R.string.dashboards_nav_header)));
			navigationItems.add(new StringItem(0, getString(R.string.oms_dashboard_nav_title)));
		}
		
		navigationItems.add(new StringItem(1, getString(R.string.settings_nav_header)));
		navigationItems.add(new StringItem(0, getString(R.string.settings_nav_title)));
		// Positions are taken right after each add, so they match adapter positions; e.g. with
		// only the t1ps profile the rows are header 0, t1ps 1, settings header 2 and settings 3,
		// so mSettingsPosition is 3.
		mSettingsPosition = navigationItems.size() - 1;
		
		if (profiles.contains(getString(R.string.app_update_menu_title))) {
			navigationItems.add(new StringItem(0, getString(R.string.app_update_menu_title)));
			mUpdatePosition = navigationItems.size() - 1;
		}
		
		mDrawerListView.setAdapter(new NavigationDrawerAdapter(navigationItems));
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

		// Set up the drawer.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),                    /* host Activity */
				mDrawerLayout,                    /* DrawerLayout object */
				R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
				R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
				R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment has been removed, when
				// getActivity would return null.
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void  onDrawerOpened (View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Section rows become checked. For settings and update the previous section is checked again
	 * and the tapped row unchecked, so the highlight does not move. The host then gets the row's
	 * text, and mCurrentSelectedPosition changes only while a host is attached.
	 */
	private void selectItem(int position) {
		if (mDrawerListView != null) {
			if (position != mUpdatePosition && position != mSettingsPosition) {
				mDrawerListView.setItemChecked(position, true);
			} else {
				mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
				mDrawerListView.setItemChecked(position, false);
			}
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			StringItem item = (StringItem) mDrawerListView.getAdapter().getItem(position);
			mCallbacks.onNavigationSectionSelected(item.text);
			if (position != mUpdatePosition && position != mSettingsPosition) {
				mCurrentSelectedPosition = position;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Any host that does not implement the interface fails here with a message.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerFragment.OnFragmentInteractionListener.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so selectItem does not call an activity that is no longer attached.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// While the drawer is open the action bar shows the app name in standard navigation mode.
		if (mDrawerLayout != null && isDrawerOpen()) {
			restoreActionBar();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home icon by opening or closing the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void restoreActionBar() {
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);	
		actionBar.setTitle(R.string.app_name);
	}


	/**
	 * 
	 * Navigation drawer adapter
	 *
	 */
	class NavigationDrawerAdapter extends ArrayAdapter<BaseItem> {
		public NavigationDrawerAdapter(List<BaseItem> items) {
			super(getActivity(), 0, items);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False makes the list ask isEnabled for each position.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers (type 1) and the row already selected are disabled, so tapping them does
			// nothing; every other row is enabled.
			return getItemViewType(position) == 1 ? false : position == mCurrentSelectedPosition ? false : true;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The item id is the view type: 0 for an entry and 1 for a header, so recycled views
			// always match their layout.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			SingleTextHolder holder;

			if (convertView == null) {
				// The layout is chosen by type; both layouts use the same TextView id, which the
				// holder caches in the view's tag.
				holder = new SingleTextHolder();
				switch (type) {
				case 0:
					convertView = getActivity().getLayoutInflater().inflate(R.layout.navigation_drawer_item, null);
					break;
				case 1:
					convertView = getActivity().getLayoutInflater().inflate(R.layout.navigation_drawer_item_header, null);
					break;
				default:
					break;
				}

				holder.textView = (TextView) convertView.findViewById(R.id.navigation_drawer_item_value);
				convertView.setTag(holder);
			} else {
				holder = (SingleTextHolder) convertView.getTag();
			}

			StringItem item = (StringItem) getItem(position);
			holder.textView.setText(item.text);

			return convertView;
		}
		
	}

}
