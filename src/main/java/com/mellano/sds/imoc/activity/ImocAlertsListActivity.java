/*
 * Shows the alerts of one application, which comes in the launching intent as a serializable
 * extra. onCreate reads it, titles the action bar with the application's name and alert count, and
 * puts an AlertsListFragment built from it into the fragment container. The Up button goes back
 * like the Back key.
 */
package com.mellano.sds.imoc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.view.AlertsListFragment;

public class ImocAlertsListActivity extends Activity {
  
  /**
   * Intent extra key: the class's canonical name followed directly by "arg_app", with no
   * separator.
   */
  public final static String EXTRA_APP = 
      ImocAlertsListActivity.class.getCanonicalName() + "arg_app";
  
  AlertedApplication app;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_container);
    
    app = (AlertedApplication) 
        getIntent().getSerializableExtra(EXTRA_APP);
    
    AlertsListFragment listFragment = AlertsListFragment.newInstance(app);
    
    ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setCustomView(R.layout.alerts_list_action_bar);
    actionBar.setDisplayOptions(
        ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(app.name);
    
    TextView alertsCountTextView = (TextView) actionBar.getCustomView()
        .findViewById(R.id.alerts_list_action_bar_alertsCountTextView);
    int count = app.palerts.size();
    // Only counts above one take the plural: 3 gives "- 3 Alerts", and 1 gives "- 1 Alert".
    alertsCountTextView.setText("- " + count + " Alert" + (count > 1 ? "s" : ""));
        
    getFragmentManager().beginTransaction()
        .add(R.id.fragment_container, listFragment).commit();
    
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown.
    return false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
      // The Up arrow acts as Back, and the item is reported as handled.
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
