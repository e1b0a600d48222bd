/*
 * Runs the main screen: a navigation drawer, a content container, and three headless worker
 * fragments that load alerts, alert history and the dashboard. The drawer gets the component IDs
 * from the launching intent, plus the update menu title when an update with a download URL was
 * passed. The workers are stored under fixed tags so a recreated activity finds them again. Their
 * load callbacks come back here and are forwarded to the fragment in the container when its type
 * matches, and the content fragments start, cancel and query loading through this activity.
 * Picking an alerts section swaps in new alert workers for that section's profile along with a new
 * pager.
 */
package com.mellano.sds.imoc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.dto.ApplicationUpdate;
import com.mellano.sds.imoc.dto.OmsDashboard;
import com.mellano.sds.imoc.gcm.RegistrationService;
import com.mellano.sds.imoc.task.AlertsFragment;
import com.mellano.sds.imoc.task.AlertsHistoryFragment;
import com.mellano.sds.imoc.task.OmsDashboardFragment;
import com.mellano.sds.imoc.view.AlertedAppsPagerFragment;
import com.mellano.sds.imoc.view.NavigationDrawerFragment;
import com.mellano.sds.imoc.view.OmsDashboardView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * 
 * Main activity; Presents the main screen with navigation menu
 * 
 */
public class ImocMainActivity extends Activity implements
		AlertsFragment.AlertsListener, AlertsHistoryFragment.HistoryListener,
		OmsDashboardFragment.DashboardListener,
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		AlertedAppsPagerFragment.OnFragmentInteractionListener,
		OmsDashboardView.OnFragmentInteractionListener {

	/** Extra string identifying the passed list of permitted component IDs */
	public static final String PROVISIONED_COMPONENTS_EXTRA = ImocMainActivity.class.getCanonicalName() + ".provisioned_components";

	/** Extra string identifying application update object */
	public static final String APPLICATION_UPDATE_EXTRA = ImocMainActivity.class.getCanonicalName() + ".application_update";

	/**
	 * Tags for the worker fragments; onCreate looks them up by these tags and each section switch
	 * re-adds new workers under the same tags, so a lookup after recreation returns the current
	 * workers.
	 */
	private final static String GET_ALERTED_APPS_TASK_FRAGMENT = "GET_ALERTED_APPS_TASK_FRAGMENT";
	private final static String GET_ALERTED_APPS_HISTORY_TASK_FRAGMENT = "GET_ALERTED_APPS_HISTORY_TASK_FRAGMENT";
	private final static String GET_OMS_DASHBOARD_TASK_FRAGMENT = "GET_OMS_DASHBOARD_TASK_FRAGMENT";

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private CharSequence mTitle;

	/**
	 * Content fragment in R.id.container. It is null after recreation until the first drawer
	 * selection adopts whatever the container already holds. Load results are only delivered to it
	 * when it is a pager or dashboard view.
	 */
	private Fragment currentFragment;
	private AlertsFragment alertedAppsTask;
	private AlertsHistoryFragment alertedAppsHistoryTask;
	private OmsDashboardFragment omsDashboardTask;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.activity_main);
		
		// The title is restored from the "mTitle" key written by onSaveInstanceState, so a rotated
		// screen keeps the last section title instead of the activity label.
		if(savedInstanceState == null) {
			mTitle = getTitle();						
		} else {
			mTitle = savedInstanceState.getCharSequence("mTitle");
		}

		FragmentManager fragmentManager = getFragmentManager();
		
		mNavigationDrawerFragment = (NavigationDrawerFragment) fragmentManager
				.findFragmentById(R.id.navigation_drawer);

		HashSet<String> permittedComponentIds = new HashSet<String>();
		// A missing array becomes an empty one, so the drawer gets an empty set rather than null.
		String[] passedComponentIds = getIntent().getExtras().getStringArray(PROVISIONED_COMPONENTS_EXTRA);
		if (passedComponentIds == null) {
			passedComponentIds = new String[] {};
		}
		permittedComponentIds.addAll(Arrays.asList(passedComponentIds));

		// Application update arrives as is serialized object or null, so we just save a control item 
		// to remind us to show this menu item
		ApplicationUpdate appUpdate = (ApplicationUpdate) getIntent()
				.getExtras().getSerializable(APPLICATION_UPDATE_EXTRA);
		
		// The update entry needs both an update object and a download URL. The menu title string
		// itself is added as the ID.
		if(appUpdate != null && appUpdate.downloadUrl != null) {
			permittedComponentIds.add(getString(R.string.app_update_menu_title));
		}
		
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout), permittedComponentIds);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		

		// An existing worker is reused and a new one is only added when none is registered, so
		// recreation does not stack a second worker under the same tag.
		alertedAppsTask = (AlertsFragment) fragmentManager				
				.findFragmentByTag(GET_ALERTED_APPS_TASK_FRAGMENT);

		if (alertedAppsTask == null) {
			// Create a new worker fragment to manage background task.
			alertedAppsTask = AlertsFragment.newInstance();

			fragmentManager.beginTransaction()
					.add(alertedAppsTask, GET_ALERTED_APPS_TASK_FRAGMENT)
					.commit();
		}
		
		alertedAppsHistoryTask = (AlertsHistoryFragment) fragmentManager				
				.findFragmentByTag(GET_ALERTED_APPS_HISTORY_TASK_FRAGMENT);

		if (alertedAppsHistoryTask == null) {
			// Create a new worker fragment to manage background task.
			alertedAppsHistoryTask = AlertsHistoryFragment.newInstance();

			fragmentManager.beginTransaction()
					.add(alertedAppsHistoryTask, GET_ALERTED_APPS_HISTORY_TASK_FRAGMENT)
					.commit();
		}

		omsDashboardTask = (OmsDashboardFragment) fragmentManager				
				.findFragmentByTag(GET_OMS_DASHBOARD_TASK_FRAGMENT);

		if (omsDashboardTask == null) {
			// Create a new worker fragment to manage background task.
			omsDashboardTask = OmsDashboardFragment.newInstance();

			fragmentManager.beginTransaction()
					.add(omsDashboardTask, GET_OMS_DASHBOARD_TASK_FRAGMENT)
					.commit();
		}

		// GCM registration starts only when checkPlayServices returns true; otherwise nothing is
		// registered on this launch.
		if(checkPlayServices()) {
	      // Start IntentService to register this application with GCM.
	      Intent intent = new Intent(this, RegistrationService.class);
	      startService(intent);
	    }
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. A user-resolvable error shows the
	 * platform dialog with request code 9000. Any other error logs and finishes the activity. Both
	 * failure paths return false, and onCreate still runs to its end after finish().
	 */
	private boolean checkPlayServices() {
	    final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (apiAvailability.isUserResolvableError(resultCode)) {
	        	apiAvailability.getErrorDialog(this, resultCode, 9000).show();
	        } else {
	            Log.i("imoc.ImocMainActivity", "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}

	@Override
	public void onNavigationSectionSelected(String name) {
		FragmentManager fragmentManager = getFragmentManager();
		
		// This branch ignores the chosen name: when the field is null but the container already
		// holds a fragment (for example after recreation), that fragment is shown again instead of
		// building the requested section.
		if (currentFragment == null && fragmentManager.findFragmentById(R.id.container) != null) {
			// Show again the fragment already placed in the container.
			currentFragment = fragmentManager.findFragmentById(R.id.container);
			fragmentManager
					.beginTransaction()
					.show(currentFragment)
					.commit();

		} else {
			// Replace fragment
			if (name.equals(getString(R.string.palerts_nav_title))) {
				// All three workers are cancelled before any section switch. The alert workers are
				// then removed and replaced in the same transaction that installs the new pager,
				// so the fields and the tags always point at the new workers.
				alertedAppsTask.cancelLoading();
				alertedAppsHistoryTask.cancelLoading();
				omsDashboardTask.cancelLoading();
				currentFragment = AlertedAppsPagerFragment.newInstance();
				
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();

				// Cancel old tasks and create new ones without a profile
				transaction.remove(alertedAppsTask);
				transaction.remove(alertedAppsHistoryTask);
				// The no-argument factories give workers with no profile, matching the no-argument
				// pager.
				alertedAppsTask = AlertsFragment.newInstance();
				alertedAppsHistoryTask = AlertsHistoryFragment.newInstance();
				transaction.add(alertedAppsTask, GET_ALERTED_APPS_TASK_FRAGMENT);
				transaction.add(alertedAppsHistoryTask,
						GET_ALERTED_APPS_HISTORY_TASK_FRAGMENT);
				// Added after the workers, so they are attached before the pager resumes and asks
				// them to load.
				transaction
						.replace(R.id.container, currentFragment);

				transaction.commit();

			} else if (name.equals(getString(R.string.p0alerts_nav_title))) {
				alertedAppsTask.cancelLoading();
				alertedAppsHistoryTask.cancelLoading();
				omsDashboardTask.cancelLoading();
				// The P0 profile string is passed to the pager and to both new workers, so all
				// three use the same profile.
				currentFragment = AlertedAppsPagerFragment.newInstance(getString(R.string.p0alert_profile));
				
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();

				// Cancel old tasks and create new ones with the P0 alert profile
				transaction.remove(alertedAppsTask);
				transaction.remove(alertedAppsHistoryTask);
				alertedAppsTask = AlertsFragment.newInstanceWithProfile(getString(R.string.p0alert_profile));
				alertedAppsHistoryTask = AlertsHistoryFragment
						.newInstanceWithProfile(getString(R.string.p0alert_profile));
				transaction.add(alertedAppsTask, GET_ALERTED_APPS_TASK_FRAGMENT);
				transaction.add(alertedAppsHistoryTask,
						GET_ALERTED_APPS_HISTORY_TASK_FRAGMENT);
				// Added after the workers, so they are attached before the pager resumes and asks
				// them to load.
				transaction
						.replace(R.id.container, currentFragment);

				transaction.commit();
	            
			} else if (name.equals(getString(R.string.t1ps_nav_title))) {
				alertedAppsTask.cancelLoading();
				alertedAppsHistoryTask.cancelLoading();
				omsDashboardTask.cancelLoading();
				// Same sequence as the P0 branch, using the T1ps profile for the pager and both
				// workers.
				currentFragment = AlertedAppsPagerFragment.newInstance(getString(R.string.t1ps_profile));
				
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();

				// Cancel old tasks and create new ones with T1ps
				transaction.remove(alertedAppsTask);
				transaction.remove(alertedAppsHistoryTask);
				alertedAppsTask = AlertsFragment.newInstanceWithProfile(getString(R.string.t1ps_profile));
				alertedAppsHistoryTask = AlertsHistoryFragment
						.newInstanceWithProfile(getString(R.string.t1ps_profile));
				transaction.add(alertedAppsTask, GET_ALERTED_APPS_TASK_FRAGMENT);
				transaction.add(alertedAppsHistoryTask,
						GET_ALERTED_APPS_HISTORY_TASK_FRAGMENT);
				// Added after the workers, so they are attached before the pager resumes and asks
				// them to load.
				transaction
						.replace(R.id.container, currentFragment);

				transaction.commit();

			} else if (name.equals(getString(R.string.oms_dashboard_nav_title))) {
				// The dashboard worker is not cancelled or replaced here. It is kept, and the
				// dashboard view triggers it through reload().
				alertedAppsTask.cancelLoading();
				alertedAppsHistoryTask.cancelLoading();
				
				currentFragment = OmsDashboardView.newInstance();

				fragmentManager
						.beginTransaction()
						.replace(R.id.container, currentFragment)
						.commit();
			} else if (name.equals(getString(R.string.settings_nav_title))) {
				// Settings opens its own activity and leaves currentFragment and the workers as
				// they are.
				Intent intent = new Intent(ImocMainActivity.this,
						ImocSettingsActivity.class);
				startActivity(intent);
			} else {
				// Every name not matched above lands here, including the update entry. The update
				// extra is forwarded exactly as this activity received it.
				Intent intent = new Intent(ImocMainActivity.this,
						ImocAppUpdateActivity.class);
				intent.putExtra(ImocAppUpdateActivity.EXTRA_APPLICATION_UPDATE,
						getIntent().getSerializableExtra(
								APPLICATION_UPDATE_EXTRA));
				startActivity(intent);
			}
		}
	}

	@Override
	public void setTitle(int titleResId) {
		// The resolved title is stored so restoreActionBar and onSaveInstanceState use it later.
		mTitle = getResources().getString(titleResId);
		super.setTitle(mTitle);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both paths return true. With the drawer open the menu is cleared, and with it closed the
		// action bar title is reset to mTitle.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			restoreActionBar();
			return true;
		} else {
			menu.clear();
		}
		return true;
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putCharSequence("mTitle", mTitle);
	}

	@Override
	public void onAlertsLoaded(List<AlertedApplication> results) {
		// Results that arrive while another kind of fragment (or none) is in the container are
		// dropped.
		if (currentFragment instanceof AlertedAppsPagerFragment) {
			AlertedAppsPagerFragment pagerFragment = (AlertedAppsPagerFragment)currentFragment;
			pagerFragment.setAlertedApps(results);
		}
	}

	@Override
	public void onDashboardLoaded(OmsDashboard dashboard) {
		if (currentFragment instanceof OmsDashboardView) {
			OmsDashboardView dashboardFragment = (OmsDashboardView)currentFragment;
			dashboardFragment.setDashboard(dashboard);
		}
	}

	@Override
	public void reload() {
		// Called by the dashboard view to start a load on the kept dashboard worker; the result
		// comes back through onDashboardLoaded.
		this.omsDashboardTask.startLoading();
	}
	
	@Override
	public void onHistoryLoaded(List<AlertedApplication> results) {		
		if (currentFragment instanceof AlertedAppsPagerFragment) {
			AlertedAppsPagerFragment pagerFragment = (AlertedAppsPagerFragment)currentFragment;
			pagerFragment.setHistoryApps(results);
		}
	}

	@Override
	public boolean isLoading() {
		return this.omsDashboardTask.isLoading();
	}

	@Override
	public void loadAlertedApps() {
		this.alertedAppsTask.startLoading();
	}

	@Override
	public boolean isLoadingAlertedApps() {
		return this.alertedAppsTask.isLoading();
	}

	@Override
	public void onHistoryTabSelected() {
		// Switching to the history tab stops any alert load in progress; onAlertedAppsTabSelected
		// does the reverse for history.
		this.alertedAppsTask.cancelLoading();
	}

	@Override
	public void loadAlertedAppsHistory() {
		this.alertedAppsHistoryTask.startLoading();
		
	}

	@Override
	public boolean isLoadingAlertedAppsHistory() {
		return this.alertedAppsHistoryTask.isLoading();
	}

	@Override
	public void onAlertedAppsTabSelected() {
		this.alertedAppsHistoryTask.cancelLoading();
	}

    @Override
    protected void onResume() {
        super.onResume();
        
        // clear notification bar
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification posted under tag "iMOC" with id 1 each time the screen comes to
		// the front.
		notificationManager.cancel("iMOC", 1);
    }

	
}
