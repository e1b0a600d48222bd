/*
 * Shows the details of a single alert together with its application, both passed as serializable
 * intent extras. The action bar shows the application name as its title and the alert's truncated
 * ID in a custom view, and Up behaves like Back.
 */
package com.mellano.sds.imoc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.dto.PerfAlert;
import com.mellano.sds.imoc.view.AlertDetailsFragment;

public class ImocHistoricalAlertDetailsActivity extends Activity {
  
  /**
   * Both extra keys are the canonical class name with "app" or "alert" appended directly.
   */
  public final static String EXTRA_APP = 
      ImocHistoricalAlertDetailsActivity.class.getCanonicalName() + "app";
  
  public final static String EXTRA_ALERT = 
      ImocHistoricalAlertDetailsActivity.class.getCanonicalName() + "alert";
  
  AlertedApplication app;
  PerfAlert alert;
  Fragment detailsFragment;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.fragment_container);
    
    app = (AlertedApplication) getIntent().getSerializableExtra(EXTRA_APP);
    alert = (PerfAlert) getIntent().getSerializableExtra(EXTRA_ALERT);
    // Built on every onCreate but used only when the activity starts fresh; the true flag is
    // passed unchanged to AlertDetailsFragment.
    detailsFragment = AlertDetailsFragment.newInstance(app, alert, true);
    
    ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setCustomView(R.layout.alert_details_action_bar);
    actionBar.setDisplayOptions(
        ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(app.name);
    
    
    TextView alertIdTextView = 
        (TextView) actionBar.getCustomView()
            .findViewById(R.id.alert_details_action_bar_alertIdTextView);
    alertIdTextView.setText("- ID " + 
        alert.getTruncatedId());
        
    
    // A recreated activity gets its details fragment back from the fragment manager.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
        .add(R.id.fragment_container, detailsFragment).commit();
    }
    
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No options menu is shown.
    return false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    // The home item, which is the action bar's Up arrow, is handled as Back and reported as
    // consumed; other items go to the default handling.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }
    return ret;
  }

}
