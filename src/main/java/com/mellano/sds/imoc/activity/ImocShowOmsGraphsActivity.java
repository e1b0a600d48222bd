/*
 * Pages through graphs for a list of dashboard parameters passed in the intent, one
 * OmsGraphFragment per parameter. It opens on the parameter whose name matches the selected name.
 * When launched from the menu it requests sensor landscape. Any configuration change to portrait
 * closes the screen with RESULT_OK.
 */
package com.mellano.sds.imoc.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.OmsDashboardParameter;
import com.mellano.sds.imoc.view.OmsGraphFragment;
import com.mellano.sds.imoc.view.row.TabFragmentAdapter;

import java.util.ArrayList;

public class ImocShowOmsGraphsActivity extends Activity {
	
	public static final String ARG_OMS_PARAMETERS_LIST = ImocShowOmsGraphsActivity.class.getCanonicalName() + ".ARG_OMS_PARAMETERS_LIST";
	public static final String ARG_SELECTED_PARAMETER_NAME = ImocShowOmsGraphsActivity.class.getCanonicalName() + ".ARG_SELECTED_PARAMETER_NAME";
	public static final String ARG_STARTED_FROM_MENU_PARAMETER = ImocShowOmsGraphsActivity.class.getCanonicalName() + ".ARG_STARTED_FROM_MENU_PARAMETER";
    
	/**
	 * Set once from the intent in onCreate and defaults to false; it only decides whether
	 * landscape is requested.
	 */
	boolean startedFromMenu;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a portrait change ends the activity. Other configuration changes leave it open with
        // the current page.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	// Back in portrait: close the graphs and report success to the caller
        	setResult(RESULT_OK);
        	finish();
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_oms_graphs);
		
		ArrayList<OmsDashboardParameter> graphParameters = (ArrayList<OmsDashboardParameter>) getIntent().getSerializableExtra(ARG_OMS_PARAMETERS_LIST);
		String selectedParameterName = getIntent().getStringExtra(ARG_SELECTED_PARAMETER_NAME);
		startedFromMenu = getIntent().getBooleanExtra(ARG_STARTED_FROM_MENU_PARAMETER, false);
		
		// Search for index of selected parameter
		int initialPagerItem = 0;
		// Picks the first parameter whose name equals the selected name. For names [A, B, C] and
		// "B" the pager opens at 1. A name that is absent or not found leaves it at 0.
		for(int i = 0; i < graphParameters.size(); i++) {
			if(graphParameters.get(i).name.equals(selectedParameterName)) {
				initialPagerItem = i;
				break;
			}
		}
		
		OmsGraphsPagerAdapter adapter = new OmsGraphsPagerAdapter(getFragmentManager(), graphParameters);
		ViewPager pager = (ViewPager) findViewById(R.id.oms_graphs_pager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(initialPagerItem);
		
		if(startedFromMenu) {
			// Keep landscape, following the sensor
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	
    /**
     * Adapter over the parameter list. getItem builds a new graph fragment for the parameter at
     * the requested position, and the page count is the list size.
     */
    class OmsGraphsPagerAdapter extends TabFragmentAdapter {
    	
    	private ArrayList<OmsDashboardParameter> items;
    	
	    OmsGraphsPagerAdapter(FragmentManager fragmentManager, ArrayList<OmsDashboardParameter> items) {
	        super(fragmentManager);
	        this.items = items;
	    }

	    @Override
	    public int getCount() {	    	
	        return this.items.size();
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	return OmsGraphFragment.newInstance(this.items.get(position));
	    }
    }
    

}
