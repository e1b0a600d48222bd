/*
 * Shows the notification preferences fragment in the shared container layout, with an action bar
 * Up button that acts like Back.
 */
package com.mellano.sds.imoc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.view.NotificationPreferencesFragment;

/**
 * 
 * Presents settings screen
 * 
 */
public class ImocSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.fragment_container);

        // replace is used on every create, so after recreation the restored preferences fragment
        // is swapped for a new instance instead of a second copy being stacked on top.
        Fragment newFragment = NotificationPreferencesFragment.newInstance();

        // Put the settings fragment into the container
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, newFragment)
                .commit();
        
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.title_settings);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
            // The Up button is enabled in onCreate; it is mapped to onBackPressed so it returns to
            // the caller instead of starting a new parent.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
