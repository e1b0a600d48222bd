package com.mellano.sds.imoc.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellano.sds.imoc.DateFormatter;
import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.activity.ImocAlertsListActivity;
import com.mellano.sds.imoc.activity.ImocAlertsPagerActivity;
import com.mellano.sds.imoc.activity.ImocHistoricalAlertDetailsActivity;
import com.mellano.sds.imoc.activity.ImocSelectFiltersActivity;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.dto.PerfAlert;
import com.mellano.sds.imoc.view.row.AlertEntry;
import com.mellano.sds.imoc.view.row.DualTextHolder;
import com.mellano.sds.imoc.view.row.TextHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AlertedAppsPagerFragment extends Fragment implements
		ViewPager.OnPageChangeListener {

	int currentTab = 0;
	
	OnFragmentInteractionListener listener;
	AlertedAppsTabsAdapter tabsAdapter;
	ViewPager pager;
	
	ArrayList<AlertedApplication> alertedApps = null;
	boolean failedToLoadAlertedApps = false;
	
	ArrayList<AlertedApplication> alertedAppsHistory = null;
	boolean failedToLoadHistory = false;
	
	ArrayList<String> selectedPriorities = null; 
	ArrayList<String> selectedSystems = null;

	ArrayList<String> systemsList;
	ArrayList<String> prioritiesList;
	String profile;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment AlertedAppsPagerFragment.
	 */
	public static AlertedAppsPagerFragment newInstance() {
		AlertedAppsPagerFragment fragment = new AlertedAppsPagerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment AlertedAppsPagerFragment.
	 */
	public static AlertedAppsPagerFragment newInstance(String selectedProfile) {
		AlertedAppsPagerFragment fragment = new AlertedAppsPagerFragment();
		Bundle args = new Bundle();
		
		args.putString("profile", selectedProfile);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Swaps the visible ListView with an animation, also optionally showing the
	 * "No items to show" message or the progress bar
	 * 
	 * @param showNoItemsView
	 *            whether to show the "no items to show message" or hide it
	 * @param view
	 *            the "no items to show" view
	 * @param progress
	 *            the progress bar
	 * @param list
	 *            the view of the list
	 * @param showList
	 *            whether to show the list or not
	 */
	private void switchViews(View view, View progress, View list,
			boolean showList, boolean showNoItemsView) {

		// Each branch acts only when its target view is not already showing, so repeated calls do
		// not replay the fade animations.
		if (showList) {
			if (list.getVisibility() == View.GONE) {
				// hide the progress bar
				view.setVisibility(View.GONE);
				progress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				list.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
				progress.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			}
		} else if (showNoItemsView) {
			if (view.getVisibility() == View.GONE) {
				// hide list
				list.setVisibility(View.GONE);
				progress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
				progress.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			// check if the list is already hidden
			if (list.getVisibility() == View.VISIBLE) {
				list.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_out));
				progress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				list.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			} else {
				// Reached when the list is already hidden, so the empty message is the view the
				// progress bar replaces.
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_out));
				progress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				view.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
		}
	}

	private int getTitleResId() {
		int titleResId = R.string.title_perf_alerts;
		// The profile is compared with localized string resources. A null or unmatched profile
		// gets the generic alerts title.
		if (profile != null && profile.equals(getString(R.string.p0alert_profile))) {
			titleResId = R.string.title_p0perf_alerts;
		} else if (profile != null && profile.equals(getString(R.string.t1ps_profile))) {
			titleResId = R.string.title_t1ps_alerts;
		}
		
		return titleResId;
	}
	
	@Override
	public void onPageSelected(int position) {
		// when the tab selection changes, refresh the content of the selected tab
		currentTab = position;
		
		switch (position) {
		case 0:

			showAlertedAppsContent(false);
			listener.onAlertedAppsTabSelected();
			break;
		default:
			showHistoryContent(false);
			listener.onHistoryTabSelected();
			break;
		}
		// change menu items
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onPageScrolled(final int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	/**
	 * Updates the filters set on the application
	 * 
	 * @param systems
	 *            the selected systems
	 * @param priorities
	 *            the selected priorities
	 */
	public void setFilters(ArrayList<String> systems,
			ArrayList<String> priorities) {
		selectedSystems = systems;
		selectedPriorities = priorities;

		// Redraws the history page at once with the new selection.
		showHistoryContent(false);
	}


	/**
	 * Set the alerted applications on the UI
	 * 
	 * @param apps
	 *            the alerted applications, or null if loading failed
	 */
	public void setAlertedApps(List<AlertedApplication> apps) {
		// set the data on the tab
		if (apps == null) {
			// A null list marks a failed load. It is kept apart from an empty result so the tab
			// shows the "unavailable" text instead of the "empty" text.
			alertedApps = null;
			failedToLoadAlertedApps = true;
		} else {
			failedToLoadAlertedApps = false;
			// Copying into an ArrayList keeps the field independent of the caller's list and
			// matches the type written to the saved state bundle.
			alertedApps = new ArrayList<AlertedApplication>();
			alertedApps.addAll(apps);
		}

		showAlertedAppsContent(false);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Show the history alerts tab content
	 * 
	 * @param loading
	 *            whether to show the loading control
	 */
	void showHistoryContent(boolean loading) {

		boolean showPostContent = false;
		boolean showEmptyContent = false;

		// get the content views of the history page, whichever tab is shown
		View view = tabsAdapter.getPageView(1);
		TextView textView = (TextView) view
				.findViewById(R.id.alerted_apps_history_list_empty);
		View progress = view
				.findViewById(R.id.alerted_apps_history_load_progress);
		StickyListHeadersListView stickyList = (StickyListHeadersListView) view
				.findViewById(R.id.alerted_apps_history_list);

		// When loading is true, all data checks are skipped and both flags stay false, so
		// switchViews shows the progress bar.
		if (!loading) {
			// With no data and no failure, both flags stay false, so the spinner shows while the
			// listener loads or starts loading.
			if (alertedAppsHistory == null) {
				if (failedToLoadHistory) {
					textView.setText(getText(R.string.alerts_history_list_unavailable));
					// Clearing the adapter drops rows left over from an earlier load.
					stickyList.setAdapter(null);
					showEmptyContent = true;
				} else if (listener.isLoadingAlertedAppsHistory()) {
					// show spinner if app is null, loading pending to load
					showPostContent = false;
				} else {
					// start loading history data
					listener.loadAlertedAppsHistory();
				}
			} else if (alertedAppsHistory.isEmpty()) {
				textView.setText(getText(R.string.alerts_history_list_empty));
				stickyList.setAdapter(null);
				showEmptyContent = true;
			} else {

				
				AlertedHistoryAdapter adapter = new AlertedHistoryAdapter(getActivity());
				
				adapter.loadItems(alertedAppsHistory, selectedSystems, selectedPriorities);

				stickyList.setAdapter(adapter);
				showPostContent = true;
			}
		}
		switchViews(textView, progress, stickyList, showPostContent,
				showEmptyContent);
	}
	
	/**
	 * Populate the systems list and the priorities list
	 */
	void buildFilterOptions() {
		Set<String> systemsSet = new HashSet<String>(); 
		Set<String> priorititesSet = new HashSet<String>(); 
		// The option lists are refilled in place, so a default selection that shares them
		// follows the new options.
		if (systemsList == null) {
			systemsList = new ArrayList<String>();
			prioritiesList = new ArrayList<String>();
		}
		systemsList.clear();
		prioritiesList.clear();
		// alertedAppsHistory must be set before this call, because it is iterated without a null
		// check. The sets give quick duplicate checks while the lists keep first-seen order; for
		// example, apps A, B, A yield systems [A, B].
		for (AlertedApplication app: alertedAppsHistory) {
			if (systemsSet.contains(app.name) == false) {
				systemsList.add(app.name);
				systemsSet.add(app.name);
			}
			for (PerfAlert palert: app.palerts) {
				if (priorititesSet.contains(palert.priority) == false) {
					prioritiesList.add(palert.priority);
					priorititesSet.add(palert.priority);
				}
			}
		}
		
	}

	/**
	 * Sets the data on the applications history
	 * 
	 * @param apps
	 *            the history apps data
	 */
	public void setHistoryApps(List<AlertedApplication> apps) {
		if (apps == null) {
			// As with the current alerts, null means the load failed and is kept distinct from an
			// empty history.
			alertedAppsHistory = null;
			failedToLoadHistory = true;
		} else {
			failedToLoadHistory = false;
			alertedAppsHistory = new ArrayList<AlertedApplication>();
			alertedAppsHistory.addAll(apps);
			
			// set the filters
			buildFilterOptions();
			// Every option is selected by default only when no selection exists yet, so a filter
			// the user chose survives a reload. The default selection shares the list object with
			// the options list rather than holding a copy, so it takes in new options too.
			if (selectedSystems == null) {
				selectedSystems = systemsList;
			}
			if (selectedPriorities == null) {
				selectedPriorities = prioritiesList;
			}
		}

		// show the history content and hide the loading bar
		showHistoryContent(false);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Shows the alerted applications tab content
	 * 
	 * @param loading
	 *            whether to show the loading pending control
	 */
	void showAlertedAppsContent(boolean loading) {

		boolean showPostContent = false;
		boolean showEmptyContent = false;

		// get the content views of the alerts page, whichever tab is shown
		View view = tabsAdapter.getPageView(0);
		TextView textView = (TextView) view
				.findViewById(R.id.alerted_apps_list_empty);
		View progress = view
				.findViewById(R.id.alerted_apps_load_progress);
		ListView list = (ListView) view
				.findViewById(R.id.alerted_apps_list);

		if (!loading) {
			if (alertedApps == null) {
				if (failedToLoadAlertedApps) {
					textView.setText(getText(R.string.alerted_apps_list_unavailable));
					// Clearing the adapter drops rows left over from an earlier load.
					list.setAdapter(null);
					showEmptyContent = true;
				} else if (listener.isLoadingAlertedApps()) {
					// show spinner if app is null, loading pending to load
					showPostContent = false;
				} else {
					// start loading alerted apps data
					listener.loadAlertedApps();
				}
			} else if (alertedApps.isEmpty()) {
				textView.setText(getText(R.string.alerted_apps_list_empty));
				list.setAdapter(null);
				showEmptyContent = true;
			} else {
				AlertedAppsAdapter adapter = new AlertedAppsAdapter(
						alertedApps);
				list.setAdapter(adapter);
				showPostContent = true;
			}
		}
		switchViews(textView, progress, list, showPostContent,
				showEmptyContent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// restore from any savedInstanceState
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			currentTab = savedInstanceState.getInt("mCurrentTabIndex", 0);
			alertedApps = (ArrayList<AlertedApplication>)savedInstanceState.getSerializable("mAlertedAppsList");
			failedToLoadAlertedApps = savedInstanceState.getBoolean("mFailedToLoadAlertedAppsList");
			
			alertedAppsHistory = (ArrayList<AlertedApplication>)savedInstanceState.getSerializable("mAlertedAppsHistoryList");
			failedToLoadHistory = savedInstanceState.getBoolean("mFailedToLoadAlertedAppsHistoryList");
			
			systemsList = savedInstanceState.getStringArrayList("mSystemsList");
			prioritiesList = savedInstanceState.getStringArrayList("mPrioritiesList");
			selectedPriorities = savedInstanceState.getStringArrayList("mSelectedPrioritiesList");
			selectedSystems = savedInstanceState.getStringArrayList("mSelectedSystemsList");
		}
		// The adapter is built after the saved lists are restored and after onCreateView has set
		// pager.
		tabsAdapter = new AlertedAppsTabsAdapter();
		pager.setAdapter(tabsAdapter);
		pager.setOnPageChangeListener(this);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1: {
			// Cancelled or other results leave the current filters unchanged.
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> selectedSystems = data
						.getStringArrayListExtra(ImocSelectFiltersActivity.SELECTED_SYSTEMS_EXTRA);
				ArrayList<String> selectedPrioritites = data
						.getStringArrayListExtra(ImocSelectFiltersActivity.SELECTED_PRIORITIES_EXTRA);
				setFilters(selectedSystems, selectedPrioritites);
			}
		}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the interface the host activity has to implement.
			throw new ClassCastException(
					"Activity must implement AlertedAppsPagerFragment.OnFragmentInteractionListener.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (savedInstanceState == null) {
			// The no-argument newInstance stores no profile, so profile is null here and
			// getTitleResId falls back to the default title.
			profile = getArguments().getString("profile");
		} else {
			profile = savedInstanceState.getString("profile");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.alerted_apps_pager_menu, menu);
		
		for (int inx=0; inx < menu.size(); inx++) {
			MenuItem item = menu.getItem(inx);
			String title = item.getTitle().toString();
			Spannable s = new SpannableString(title);
			s.setSpan(
	                new TextAppearanceSpan(getActivity(), R.style.ImocTextAppearance_Small), 0, s.length(),
	                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			item.setTitle(s);
			
		}

		// overriding default menu font and size to be smaller

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate the layout
		View view = inflater.inflate(R.layout.alerted_apps_pager, container, false);

		pager = (ViewPager) view.findViewById(R.id.alerted_apps_pager);

		PagerTabStrip tabStrip = (PagerTabStrip) view.findViewById(R.id.alerted_apps_pager_tabStrip);
		tabStrip.setBackgroundColor(getResources().getColor(R.color.charcoal_bg));
		tabStrip.setTabIndicatorColor(getResources().getColor(R.color.alerted_apps_tab_strip_selected));

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener is cleared on detach, so the callbacks above rely on the fragment being
		// attached.
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.action_refresh:
			
			switch(currentTab) {
			case 0:
				listener.loadAlertedApps();
				// Passing true forces the progress view regardless of the data currently held.
				showAlertedAppsContent(true);
				break;
			case 1:
			default:				
				listener.loadAlertedAppsHistory();
				showHistoryContent(true);
				break;
			}			
			
			// Rebuilding the menu lets onPrepareOptionsMenu hide the refresh item while the load
			// runs.
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.action_filter:

			// show the filtering activity
			Intent intent = new Intent(getActivity(),
					ImocSelectFiltersActivity.class);

			// The request code used below must match the case handled in onActivityResult.
			intent.putStringArrayListExtra(
					ImocSelectFiltersActivity.SYSTEMS_LIST_EXTRA, systemsList);
			intent.putStringArrayListExtra(
					ImocSelectFiltersActivity.PRIORITIES_LIST_EXTRA, prioritiesList);
			intent.putStringArrayListExtra(
					ImocSelectFiltersActivity.SELECTED_SYSTEMS_EXTRA, selectedSystems);
			intent.putStringArrayListExtra(
					ImocSelectFiltersActivity.SELECTED_PRIORITIES_EXTRA, selectedPriorities);
			
			// start the activity
			startActivityForResult(intent, 1);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// let the orientation follow the sensor detection again
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem item;

		switch (currentTab) {
		case 0:
			// hide the filtering option
			item = menu.findItem(R.id.action_refresh);
			if (item != null) {
				// Refresh is hidden while a load is running, so a second load cannot be started
				// from the menu.
				if (listener.isLoadingAlertedApps()) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}
			}

			item = menu.findItem(R.id.action_filter);
			if (item != null) {
				item.setVisible(false);
			}
			break;
		case 1:
		default:
			item = menu.findItem(R.id.action_refresh);

			if (item != null) {
				item.setVisible(listener.isLoadingAlertedAppsHistory() ? false : true);
			}

			// if there are no alerts to filter on (or list not loaded)
			// do not show the filter
			item = menu.findItem(R.id.action_filter);
			if (item != null) {
				// On the history tab, the filter is hidden while the history loads and when there
				// is nothing to filter. On the first tab it is always hidden.
				item.setVisible(listener.isLoadingAlertedAppsHistory()
						|| alertedAppsHistory == null
						|| alertedAppsHistory.isEmpty() == true ? false : true);
			}

			break;
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		getActivity().setTitle(getTitleResId());
		
		// ensure that the pager is displaying the correct page
		pager.setCurrentItem(currentTab);
		
		switch(currentTab) {
		case 0:
			showAlertedAppsContent(listener.isLoadingAlertedApps());
			break;
		case 1:
		default:
			showHistoryContent(listener.isLoadingAlertedAppsHistory());
			break;
		}
		
		// The portrait lock holds only while the fragment is resumed, and onPause returns the
		// orientation to the sensor.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// save the fragment state
		outState.putInt("mCurrentTabIndex", currentTab);
		
		outState.putSerializable("mAlertedAppsList", alertedApps);
		outState.putBoolean("mFailedToLoadAlertedAppsList", failedToLoadAlertedApps);
		
		outState.putSerializable("mAlertedAppsHistoryList", alertedAppsHistory);
		outState.putBoolean("mFailedToLoadAlertedAppsHistoryList", failedToLoadHistory);
		
		outState.putStringArrayList("mSystemsList", systemsList);
		outState.putStringArrayList("mPrioritiesList", prioritiesList);
		outState.putStringArrayList("mSelectedPrioritiesList", selectedPriorities);
		outState.putStringArrayList("mSelectedSystemsList", selectedSystems);
		
		outState.putString("profile", profile);
	}

	class AlertedAppsAdapter extends ArrayAdapter<AlertedApplication> {

		public AlertedAppsAdapter(ArrayList<AlertedApplication> apps) {
			super(getActivity(), 0, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// inflate the view if it not already inflated
			if (convertView == null) {
				LayoutInflater inflater = getActivity()
						.getLayoutInflater();
				convertView = inflater
						.inflate(R.layout.alerted_apps_list_item, null);
			}
			AlertedApplication app = getItem(position);
			// The click handler reads the application from the tag at click time, so a recycled
			// row opens the application it currently shows.
			convertView.setTag(app);

			TextView appName = (TextView) convertView
					.findViewById(R.id.systems_list_item_appName);
			appName.setText(app.name);

			TextView alertsCountView = (TextView) convertView
					.findViewById(R.id.systems_list_item_alertsCount);
			// Only counts above one add the plural, so zero reads "0 alert".
			String alertCountStr = app.palerts.size() + " alert";
			if (app.palerts.size() > 1)
				alertCountStr += "s";
			alertsCountView.setText(alertCountStr);

			ImageView statusImageView = (ImageView) convertView
					.findViewById(R.id.systems_list_item_statusImageView);

			String memberOutageStatus = app.status;
			// Keeps only the part after the last slash, upper-cased; for example, "group/down"
			// becomes "DOWN" and the row shows "D". A slash at index 0 is not stripped, and the
			// text then keeps its case. The status must be non-null, and the text left must be
			// non-empty for the first-letter substring below.
			int idx = memberOutageStatus.lastIndexOf('/');
			if (idx > 0) {
				memberOutageStatus = memberOutageStatus.substring(idx + 1).toUpperCase();
			}

			int imageLevel = 0;
			int colorResId = R.color.light_grey_text;
			// outageType must be non-null. "G", "O" and "R" select image levels 1 to 3 with
			// matching colours, and any other value leaves level 0 in grey.
			if (app.outageType.equals("G")) {
				imageLevel = 1;
				colorResId = R.color.green;

			} else if (app.outageType.equals("O")) {
				imageLevel = 2;
				colorResId = R.color.orange;

			} else if (app.outageType.equals("R")) {
				imageLevel = 3;
				colorResId = R.color.red;

			}

			TextView statusTextView = (TextView) convertView
					.findViewById(R.id.systems_list_item_statusTextView);
			statusTextView
					.setText(memberOutageStatus.substring(0, 1));
			statusTextView.setTextColor(getResources().getColor(colorResId));

			statusImageView.setImageLevel(imageLevel);

			// set on click event for opening the alerts
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertedApplication app = (AlertedApplication) v.getTag();

					// a single alert opens its details directly, otherwise show the list
					Intent intent;
					// With exactly one alert, the pager opens straight on index 0.
					if (app.palerts.size() == 1) {
						intent = new Intent(getActivity(),
								ImocAlertsPagerActivity.class);
						intent.putExtra(ImocAlertsPagerActivity.EXTRA_APP, app);
						intent.putExtra(
								ImocAlertsPagerActivity.EXTRA_SELECTED_ALERT_INDEX,
								0);
						
					} else {					
						intent = new Intent(getActivity(),
								ImocAlertsListActivity.class);
						intent.putExtra(
								ImocAlertsListActivity.EXTRA_APP, app);
					}

					startActivity(intent);
				}

			});
			return convertView;
		}
	}

	class AlertedAppsTabsAdapter extends PagerAdapter {

		// Creating Views
		View historyView;
		View alertedAppsView;

		public AlertedAppsTabsAdapter() {
		}

		@Override
		public int getCount() {
			// There are always two pages: position 0 holds the current alerts and every other
			// position holds the history.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch (position) {
			case 0:
				title = getResources().getString(R.string.alerts_tab_title);
				break;
			default:
				title = getResources().getString(
						R.string.alerts_history_tab_title);
				break;
			}
			return title;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = getPageView(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(getPageView(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		/**
		 * Returns the page view based on the position
		 * 
		 * @param position
		 *            the tab position
		 * @return the view of the page, inflated on first use
		 */
		public View getPageView(int position) {
			// Any position other than 0 maps to the history page. Each view is inflated once and
			// cached, so instantiateItem re-adds the same instance that destroyItem removed, and
			// isViewFromObject can compare by identity.
			View pageView = null;

			switch (position) {
			case 0:
				if (alertedAppsView == null) {
					alertedAppsView = getActivity()
							.getLayoutInflater().inflate(
									R.layout.alerted_apps_list, null);
				}
				pageView = alertedAppsView;
				break;

			default:
				if (historyView == null) {
					historyView = getActivity()
							.getLayoutInflater().inflate(
									R.layout.alerted_apps_history_list, null);
				}
				pageView = historyView;
				break;
			}

			return pageView;
		}

	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 * <p/>
	 * See the Android Training lesson <a href= "http://developer.android.com/training/basics/fragments/communicating.html"
	 * >Communicating with Other Fragments</a> for more information.
	 */
	public interface OnFragmentInteractionListener {

		/**
		 * Start the loading pending data operation
		 */
		public void loadAlertedApps();

		/**
		 * Check if the loading pending data operation is running
		 * 
		 * @return true while the operation is running
		 */
		public boolean isLoadingAlertedApps();
		
		/**
		 * Start the loading history operation
		 */
		public void loadAlertedAppsHistory();
		
		/**
		 * Check whether the loading history operation is running
		 */
		public boolean isLoadingAlertedAppsHistory();
		
		/**
		 * Called when the history tab gets selected
		 */
		public void onHistoryTabSelected();
		
		/**
		 * Called when the alerted applications tab gets selected
		 */
		public void onAlertedAppsTabSelected();
	}

	/**
	 * Adapter for showing the historical alerts, with date headers
	 * 
	 *
	 */
	class AlertedHistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private ArrayList<AlertEntry> items;
		private LayoutInflater inflater;
		private HashMap<String, Long> dateIds;
		
		AlertedHistoryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}


		public void loadItems(ArrayList<AlertedApplication> apps, ArrayList<String> selectedSystems, ArrayList<String> selectedPriorities) {
			// generate a complete list of all items

			long currentDateId = 0;
			Calendar calendar = GregorianCalendar.getInstance(DateFormatter.getInstance().getTimeZone(), Locale.US);

			// flatten - if a system is present in the list per application, it will have the entry.
			items = new ArrayList<AlertEntry>();
			dateIds = new HashMap<String, Long>();

			for (AlertedApplication app: apps) {
				// Both selection lists must be non-null here, and an empty list hides every entry.
				// If the filters match nothing, the list is still shown with no rows. The empty
				// message in showHistoryContent covers only an empty history.
				if (selectedSystems.contains(app.name) == false) {
					continue;
				}

				// build the entries for the application
				for(PerfAlert palert:app.palerts) {
					if (selectedPriorities.contains(palert.priority)) {
						// set calendar time to alert time
						calendar.setTime(palert.startDate);
						// Truncating to midnight in the zone the dates are shown in gives every
						// alert of one day the same date. Both the grouping and the sort rely on
						// that. Locale.US sets the calendar rules only, not the zone.
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						Date alertDate = calendar.getTime();

						String dayMonth = DateFormatter.getInstance().formatDayMonth(alertDate);
						if(dateIds.containsKey(dayMonth) == false) {
							// Ids are handed out in first-seen order across applications, not in
							// date order. The sticky list only needs equal ids within a day and
							// distinct ids between days. For example, alerts seen on the 5th, then
							// the 3rd, then the 5th again give the 5th id 0 and the 3rd id 1.
							dateIds.put(dayMonth, currentDateId);
							currentDateId++;
						}
						
						items.add(new AlertEntry(app, palert, alertDate));
					}
				}


			}

			// sort the items by timestamp
			Collections.sort(items, new Comparator<AlertEntry>() {

				@Override
				public int compare(AlertEntry b1, AlertEntry b2) {
					// The reversed comparison puts the newest day first. Entries of the same day
					// compare equal, and Collections.sort is stable, so they keep the loop's
					// order: application order, then alert order within each application.
					return b2.alertDate.compareTo(b1.alertDate); 
				}
			});

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows are not stable across reloads, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final DualTextHolder holder;
			if (view == null) {
				holder = new DualTextHolder();
				view = inflater.inflate(R.layout.alerted_apps_history_list_item, null);
				holder.title = (TextView) view.findViewById(R.id.alerted_apps_history_list_item_appNameTextView);
				holder.subtitle = (TextView) view.findViewById(R.id.alerted_apps_history_list_item_alertIdTextView);
				view.setTag(holder);
			} else {
				holder = (DualTextHolder) view.getTag();
			}

			final AlertEntry entry = (AlertEntry) getItem(position);
			holder.title.setText(entry.application.name);
			holder.subtitle.setText(String.format("ID %s", entry.perfAlert.getTruncatedId()));
			
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),
							ImocHistoricalAlertDetailsActivity.class);
					intent.putExtra(ImocHistoricalAlertDetailsActivity.EXTRA_APP,
							entry.application);
					intent.putExtra(ImocHistoricalAlertDetailsActivity.EXTRA_ALERT,
							entry.perfAlert);

					startActivity(intent);
				}

			});
			return view;
		}

		@Override
		public long getHeaderId(int position) {
			long headerId = 0;

			AlertEntry entry = (AlertEntry)getItem(position);
			
			String dayMonth = DateFormatter.getInstance().formatDayMonth(entry.alertDate);
			// Every entry's day-month key was stored while loading, so this lookup always finds a
			// value. Entries whose dates format to the same text share an id. Because the list is
			// sorted by day, those entries sit next to each other and fall under one sticky
			// header.
			headerId = dateIds.get(dayMonth);
			
			return headerId;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			final TextHolder holder;
			if (convertView == null) {
				holder = new TextHolder();
				convertView = inflater.inflate(R.layout.alerted_apps_history_list_item_header, null);
				holder.text = (TextView) convertView.findViewById(R.id.alerted_apps_history_list_item_separator_dateTextView);
				convertView.setTag(holder);
			} else {
				holder = (TextHolder) convertView.getTag();
			}

			AlertEntry entry = (AlertEntry) getItem(position);

			holder.text.setText(DateFormatter.getInstance().formatDayMonth(entry.alertDate));

			return convertView;
		}

	}
}
