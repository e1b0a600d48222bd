/*
 * Lets the user swipe through the alerts of one application, which comes in the intent along with
 * the index of the alert to open first. An AlertsPagerAdapter builds one AlertDetailsFragment per
 * alert in app.palerts. The activity listens for page changes to keep the action bar's alert ID
 * label matching the visible page, and selectedIndex holds that page.
 */
package com.mellano.sds.imoc.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mellano.sds.imoc.R;
import com.mellano.sds.imoc.dto.AlertedApplication;
import com.mellano.sds.imoc.dto.PerfAlert;
import com.mellano.sds.imoc.view.AlertDetailsFragment;
import com.mellano.sds.imoc.view.row.TabFragmentAdapter;

public class ImocAlertsPagerActivity extends Activity implements ViewPager.OnPageChangeListener{
  
  public final static String EXTRA_APP = 
      ImocAlertsPagerActivity.class.getCanonicalName() + "arg_app";
  
  public final static String EXTRA_SELECTED_ALERT_INDEX = 
      ImocAlertsPagerActivity.class.getCanonicalName() + "selected_alert_index";
  
  AlertedApplication app;
  TextView alertIdTextView;
  /**
   * Index into app.palerts of the page shown; it starts from the intent extra, which defaults to 0
   * when absent.
   */
  int selectedIndex;
  
  /**
   * Page count and page order follow app.palerts directly, so position n shows the n-th alert.
   */
  class AlertsPagerAdapter extends TabFragmentAdapter {

    private AlertedApplication alerts;
    
    AlertsPagerAdapter(FragmentManager fm, AlertedApplication alerts) {
      super(fm);
      this.alerts = alerts;
    }

    @Override
    public int getCount() {
      return alerts.palerts.size();
    }

    @Override
    public Fragment getItem(int position) {
      PerfAlert alert = alerts.palerts.get(position);
      // A new AlertDetailsFragment is created on every call; the false flag is passed unchanged.
      return AlertDetailsFragment.newInstance(alerts, alert, false);
    }
    
    
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_alerts_pager);
    
    app = (AlertedApplication) 
        getIntent().getSerializableExtra(EXTRA_APP);
    
    selectedIndex = 
        getIntent().getIntExtra(EXTRA_SELECTED_ALERT_INDEX, 0);
    
    ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setCustomView(R.layout.alert_details_action_bar);
    actionBar.setDisplayOptions(
        ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(app.name);
    
    
    alertIdTextView = (TextView) actionBar.getCustomView()
        .findViewById(R.id.alert_details_action_bar_alertIdTextView);
    // Sets the label for the starting alert here; later changes come from onPageSelected.
    alertIdTextView.setText("- ID " + 
        app.palerts.get(selectedIndex).getTruncatedId());
        
    AlertsPagerAdapter pageAdapter =
        new AlertsPagerAdapter(getFragmentManager(), app);
    ViewPager pager = (ViewPager) findViewById(R.id.alerts_pager);
    pager.setAdapter(pageAdapter);
    pager.setOnPageChangeListener(this);
    // The adapter must be set before moving to the selected page, because the pager needs the page
    // count to accept the index.
    pager.setCurrentItem(selectedIndex);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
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

  /**
   * Scroll progress is not used; only onPageSelected does any work.
   */
  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {
  }

  @Override
  public void onPageScrollStateChanged(int arg0) {
  }

  @Override
  public void onPageSelected(int page) {
    // Keeps selectedIndex and the ID label on the page that has just become current.
    selectedIndex = page;
    alertIdTextView.setText("- ID " + 
        app.palerts.get(selectedIndex).getTruncatedId());
  }

}
