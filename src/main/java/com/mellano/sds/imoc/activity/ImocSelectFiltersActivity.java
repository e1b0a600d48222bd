/*
 * Shows a filter screen for systems and priorities and returns the user's choice to the caller.
 * The intent carries four lists (available and selected systems, available and selected
 * priorities), which go straight into a SelectFiltersFragment. The fragment calls back onApply or
 * onCancel. Apply returns RESULT_OK with the chosen lists under the same SELECTED_* keys the
 * caller used as input. Cancel returns RESULT_CANCELED with no data.
 */
package com.mellano.sds.imoc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.view.SelectFiltersFragment;

import java.util.ArrayList;

public class ImocSelectFiltersActivity extends Activity implements SelectFiltersFragment.SelectFiltersListener {

	/**
	 * Each key is the canonical class name with the suffix appended directly, with no separator,
	 * so callers must use these constants rather than rebuilding the strings.
	 */
	public static final String SYSTEMS_LIST_EXTRA = ImocSelectFiltersActivity.class.getCanonicalName() + "systems_list";
	public static final String PRIORITIES_LIST_EXTRA = ImocSelectFiltersActivity.class.getCanonicalName() + "priorities_list";
	public static final String SELECTED_SYSTEMS_EXTRA = ImocSelectFiltersActivity.class.getCanonicalName() + "selected_systems_list";
	public static final String SELECTED_PRIORITIES_EXTRA = ImocSelectFiltersActivity.class.getCanonicalName() + "selected_priorities_list";

    Fragment filtersFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.fragment_container);

		ArrayList<String> systems = getIntent().getStringArrayListExtra(SYSTEMS_LIST_EXTRA);
		ArrayList<String> priorities = getIntent().getStringArrayListExtra(PRIORITIES_LIST_EXTRA);
		ArrayList<String> selectedSystems = getIntent().getStringArrayListExtra(SELECTED_SYSTEMS_EXTRA);
		ArrayList<String> selectedPriorities = getIntent().getStringArrayListExtra(SELECTED_PRIORITIES_EXTRA);

		// A fragment is built on every create, but it is only added on first creation. After
		// recreation the container shows the fragment restored by the fragment manager, not this
		// one.
		filtersFragment = SelectFiltersFragment.newInstance(systems, selectedSystems, priorities, selectedPriorities);
		
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

        // Add the filters fragment on top of the container; a recreated activity gets it back
        // from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, filtersFragment)
                    .commit();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown on this screen.
		return false;
	}

	@Override
	public void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onApply(ArrayList<String> selectedSystems, ArrayList<String> selectedPriorities) {
		// The result reuses the SELECTED_* keys, so the caller can pass the returned lists back in
		// as the preselection next time.
		Intent result = new Intent();
		result.putStringArrayListExtra(SELECTED_SYSTEMS_EXTRA, selectedSystems);
		result.putStringArrayListExtra(SELECTED_PRIORITIES_EXTRA, selectedPriorities);
		setResult(RESULT_OK, result);
		finish();
	}

}
